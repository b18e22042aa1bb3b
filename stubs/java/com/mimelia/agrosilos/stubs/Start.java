/*
 * The start: the ADempiere client's part and no more. It makes the databases (seed stand-in plus plug-in
 * schema), starts ADempiere on one, logs in as the demo client's user, org and role, and runs a registered
 * process with its parameters (and the window's table and record), printing what the process dialog shows.
 *
 *   setup                                              databases agrosilos and diasa
 *   [--user=Name] run <Process Value> [<TableName> <Record_ID>] [Name=value | Name=from..to] ...
 *   [--user=Name] window <TableName> <Record_ID> <ColumnName>=<value>   change a field; the tab runs its callouts
 *
 * Settings (system properties): agrosilos.db.host, .port, .user, .password, .name (agrosilos), .diasa (diasa).
 */
package com.mimelia.agrosilos.stubs;

import java.io.File;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Properties;

import org.adempiere.util.ProcessUtil;
import org.compiere.Adempiere;
import org.compiere.db.CConnection;
import org.compiere.model.DataStatusListener;
import org.compiere.model.GridField;
import org.compiere.model.GridTab;
import org.compiere.model.GridWindow;
import org.compiere.model.MQuery;
import org.compiere.model.MPInstance;
import org.compiere.model.MPInstancePara;
import org.compiere.model.MProcess;
import org.compiere.model.MProcessPara;
import org.compiere.model.MTable;
import org.compiere.process.ProcessInfo;
import org.compiere.process.ProcessInfoLog;
import org.compiere.util.DB;
import org.compiere.util.DisplayType;
import org.compiere.util.Env;
import org.compiere.util.KeyNamePair;
import org.compiere.util.Login;
import org.compiere.util.Trx;

public class Start
{
	/** Demo client, org and role of the seed */
	public static final int AD_Client_ID = 11;
	public static final int AD_Org_ID = 11;
	public static final int AD_Role_ID = 102;

	public static void main(String[] args) throws Exception
	{
		String user = "GardenAdmin";
		int arg = 0;
		if (args.length > 0 && args[0].startsWith("--user="))
			user = args[arg++].substring(7);
		if (args.length > arg && args[arg].equals("setup"))
		{
			setup(SeedDatabase.setting("name", "agrosilos"), SeedDatabase.setting("diasa", "diasa"));
			System.out.println("Databases " + SeedDatabase.setting("name", "agrosilos") + " and " + SeedDatabase.setting("diasa", "diasa") + " created");
		}
		else if (args.length > arg + 1 && args[arg].equals("run"))
		{
			startup(SeedDatabase.setting("name", "agrosilos"));
			login(user);
			String tableName = null;
			int recordId = 0;
			int first = arg + 2;
			if (args.length > first + 1 && !args[first].contains("="))
			{
				tableName = args[first];
				recordId = Integer.parseInt(args[first + 1]);
				first += 2;
			}
			String[] parameters = new String[args.length - first];
			System.arraycopy(args, first, parameters, 0, parameters.length);
			print(runProcess(args[arg + 1], tableName, recordId, parameters));
		}
		else if (args.length == arg + 4 && args[arg].equals("window") && args[arg + 3].contains("="))
		{
			startup(SeedDatabase.setting("name", "agrosilos"));
			login(user);
			String change = args[arg + 3];
			GridTab tab = changeField(args[arg + 1], Integer.parseInt(args[arg + 2]), change.substring(0, change.indexOf('=')),
					change.substring(change.indexOf('=') + 1), event -> {
						if (event.getInfo() != null)
							System.out.println("Status: " + event.getAD_Message() + ": " + event.getInfo());
					});
			System.out.println("Comments: " + (tab.getValue("Comments") == null ? "" : tab.getValue("Comments")));
		}
		else
		{
			System.err.println("usage: setup | [--user=Name] run <Process Value> [<TableName> <Record_ID>] [Name=value|Name=from..to]..."
					+ " | [--user=Name] window <TableName> <Record_ID> <ColumnName>=<value>");
			System.exit(2);
		}
		System.exit(0);
	}	//	main

	/**
	 * Create the database and the remote Diasa database, and point dblink_strconndiasa at Diasa
	 */
	public static void setup(String database, String diasa) throws Exception
	{
		SeedDatabase.create(diasa);
		SeedDatabase.create(database);
		try (Connection conn = SeedDatabase.connect(database);
				PreparedStatement pstmt = conn.prepareStatement("UPDATE AD_SysConfig SET Value=? WHERE Name='dblink_strconndiasa'"))
		{
			pstmt.setString(1, SeedDatabase.dblink(diasa));
			pstmt.executeUpdate();
		}
	}	//	setup

	/**
	 * Start ADempiere (server mode) on the database
	 */
	public static void startup(String database) throws Exception
	{
		File properties = File.createTempFile("Adempiere", ".properties");
		properties.deleteOnExit();
		Properties settings = new Properties();
		settings.setProperty("Connection", CConnection.get("PostgreSQL", SeedDatabase.host(), Integer.parseInt(SeedDatabase.port()),
				database, SeedDatabase.user(), SeedDatabase.password()).toStringLong());
		settings.setProperty("TraceLevel", "WARNING");
		try (FileWriter writer = new FileWriter(properties))
		{
			settings.store(writer, null);
		}
		System.setProperty("PropertyFile", properties.getAbsolutePath());
		if (!Adempiere.startup(false))
			throw new IllegalStateException("ADempiere did not start on " + database);
	}	//	startup

	/**
	 * Log in as a user of the demo client, with its org and role
	 */
	public static void login(String userName)
	{
		Properties ctx = Env.getCtx();
		Env.setContext(ctx, "#AD_Client_ID", AD_Client_ID);
		Env.setContext(ctx, "#AD_User_ID", DB.getSQLValue(null, "SELECT AD_User_ID FROM AD_User WHERE Name=? AND AD_Client_ID=?",
				userName, AD_Client_ID));
		Env.setContext(ctx, "#AD_Role_ID", AD_Role_ID);
		new Login(ctx).loadPreferences(new KeyNamePair(AD_Org_ID, "HQ"), null, null, null);
	}	//	login

	/**
	 * Run a registered process the way the process dialog does: instance, parameters, then the host's ProcessUtil
	 * @param value process search key
	 * @param tableName window table or null
	 * @param recordId record id or 0
	 * @param parameters Name=value or Name=from..to
	 * @return process info
	 */
	public static ProcessInfo runProcess(String value, String tableName, int recordId, String... parameters)
	{
		Properties ctx = Env.getCtx();
		MProcess process = MProcess.get(ctx, MProcess.getProcess_ID(value, null));
		MPInstance instance = new MPInstance(ctx, process.getAD_Process_ID(), recordId);
		instance.saveEx();
		for (String parameter : parameters)
		{
			String name = parameter.substring(0, parameter.indexOf('='));
			String[] values = parameter.substring(name.length() + 1).split("\\.\\.", -1);
			MProcessPara definition = null;
			for (MProcessPara para : process.getParameters())
				if (para.getColumnName().equals(name))
					definition = para;
			if (definition == null)
				throw new IllegalArgumentException("Process " + value + " has no parameter " + name);
			MPInstancePara para = new MPInstancePara(instance, definition.getSeqNo());
			para.setParameterName(name);
			for (int i = 0; i < values.length; i++)
			{
				String text = values[i];
				if (text.isEmpty())
					continue;
				int displayType = definition.getAD_Reference_ID();
				if (DisplayType.isDate(displayType))
				{
					Timestamp date = Timestamp.valueOf(text.length() == 10 ? text + " 00:00:00" : text);
					if (i == 0) para.setP_Date(date); else para.setP_Date_To(date);
				}
				else if (DisplayType.isNumeric(displayType) || DisplayType.isID(displayType) || displayType == DisplayType.Integer)
				{
					if (i == 0) para.setP_Number(new BigDecimal(text)); else para.setP_Number_To(new BigDecimal(text));
				}
				else
				{
					if (i == 0) para.setP_String(text); else para.setP_String_To(text);
				}
			}
			para.saveEx();
		}
		int tableId = tableName == null ? 0 : MTable.getTable_ID(tableName);
		ProcessInfo pi = new ProcessInfo(process.getName(), process.getAD_Process_ID(), tableId, recordId);
		pi.setAD_PInstance_ID(instance.getAD_PInstance_ID());
		pi.setClassName(process.getClassname());
		pi.setAD_Client_ID(Env.getAD_Client_ID(ctx));
		pi.setAD_User_ID(Env.getAD_User_ID(ctx));
		ProcessUtil.startJavaProcess(ctx, pi, Trx.get(Trx.createTrxName("Start"), true));
		return pi;
	}	//	runProcess

	/**
	 * Open the record in the window tab of its table as the client does (the parent tab on the record's parent first),
	 * change one field and let the tab process the field change, which runs the field's callouts
	 * @param listener gets the status events that the tab fires after the change
	 * @return the tab on the changed record
	 */
	public static GridTab changeField(String tableName, int recordId, String columnName, String value, DataStatusListener listener)
	{
		int tableId = MTable.getTable_ID(tableName);
		GridWindow window = GridWindow.get(Env.getCtx(), 1, DB.getSQLValue(null, "SELECT MIN(AD_Window_ID) FROM AD_Tab WHERE AD_Table_ID=?", tableId));
		GridTab tab = null;
		for (int i = 0; tab == null; i++)
		{
			window.initTab(i);
			GridTab current = window.getTab(i);
			String keyColumn = current.getKeyColumnName();
			int id = current.getAD_Table_ID() == tableId ? recordId
					: DB.getSQLValue(null, "SELECT " + keyColumn + " FROM " + tableName + " WHERE " + tableName + "_ID=?", recordId);
			MQuery query = new MQuery(current.getTableName());
			query.addRestriction(keyColumn, MQuery.EQUAL, id);
			current.setQuery(query);
			current.query(false);
			for (int row = 0; row < current.getRowCount(); row++)
				if (current.getKeyID(row) == id)
					current.navigate(row);
			if (current.getAD_Table_ID() == tableId)
				tab = current;
		}
		tab.addDataStatusListener(listener);
		GridField field = tab.getField(columnName);
		int displayType = field.getDisplayType();
		tab.setValue(field, DisplayType.isNumeric(displayType) ? new BigDecimal(value)
				: DisplayType.isID(displayType) ? Integer.valueOf(value) : value);
		tab.processFieldChange(field);
		return tab;
	}	//	changeField

	/** Print summary, error flag and log lines */
	public static void print(ProcessInfo pi)
	{
		System.out.println("Summary: " + (pi.getSummary() == null ? "" : pi.getSummary()));
		System.out.println("Error: " + (pi.isError() ? "Y" : "N"));
		if (pi.getLogs() != null)
			for (ProcessInfoLog log : pi.getLogs())
				System.out.println("Log: " + (log.getP_Date() == null ? "" : log.getP_Date() + " ")
						+ (log.getP_Number() == null ? "" : log.getP_Number() + " ") + (log.getP_Msg() == null ? "" : log.getP_Msg()));
	}
}
