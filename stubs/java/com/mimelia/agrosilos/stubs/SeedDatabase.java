/*
 * Stand-in for the ADempiere seed database, which can't be had here.
 * It builds in PostgreSQL the standard tables that the jobs and the host's code on their paths reach, each one
 * from the host's own I_<Table> interface (read without initialising it), with its dictionary rows (AD_Table,
 * AD_Column, AD_Element) and its AD_Sequence row; then seed.sql (database functions, views, the demo client),
 * the fiscal printer add-on's table (fiscalprinter.sql) and the plug-in's own schema (agrosilos.sql).
 */
package com.mimelia.agrosilos.stubs;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class SeedDatabase
{
	/** Host, port, user and password of the PostgreSQL server, as system properties agrosilos.db.* */
	public static String setting(String name, String defaultValue)
	{
		return System.getProperty("agrosilos.db." + name, defaultValue);
	}

	public static String host() { return setting("host", "localhost"); }
	public static String port() { return setting("port", "5432"); }
	public static String user() { return setting("user", "adempiere"); }
	public static String password() { return setting("password", "adempiere"); }

	public static Connection connect(String database) throws Exception
	{
		return DriverManager.getConnection("jdbc:postgresql://" + host() + ":" + port() + "/" + database, user(), password());
	}

	/** dblink connection string of a database on this server */
	public static String dblink(String database)
	{
		return "host=" + host() + " port=" + port() + " dbname=" + database + " user=" + user() + " password=" + password();
	}

	/**
	 * Drop and create the database, then build the seed stand-in and the plug-in schema in it
	 * @param database name
	 */
	public static void create(String database) throws Exception
	{
		try (Connection conn = connect("postgres"); Statement stmt = conn.createStatement())
		{
			stmt.execute("DROP DATABASE IF EXISTS " + database + " WITH (FORCE)");
			stmt.execute("CREATE DATABASE " + database);
		}
		try (Connection conn = connect(database))
		{
			conn.setAutoCommit(false);
			try (Statement stmt = conn.createStatement())
			{
				stmt.execute("CREATE SCHEMA " + user() + "; SET search_path TO " + user() + ", public; CREATE EXTENSION dblink");
			}
			createTables(conn);
			for (String script : new String[] {"seed.sql", "fiscalprinter.sql", "agrosilos.sql"})
				runScript(conn, script);
			conn.commit();
		}
	}	//	create

	/** Run a SQL script of the class path */
	public static void runScript(Connection conn, String resource) throws Exception
	{
		try (InputStream in = SeedDatabase.class.getClassLoader().getResourceAsStream(resource);
				Statement stmt = conn.createStatement())
		{
			stmt.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** Standard tables (seed-tables.txt: TableName AD_Table_ID [parent columns of a table without its own key]) */
	private static void createTables(Connection conn) throws Exception
	{
		Map<String, Integer> tables = new TreeMap<String, Integer>();
		Map<String, String> parents = new HashMap<String, String>();
		try (InputStream in = SeedDatabase.class.getClassLoader().getResourceAsStream("seed-tables.txt"))
		{
			for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n"))
			{
				String[] fields = line.trim().split("\\s+");
				if (fields.length < 2)
					continue;
				tables.put(fields[0], Integer.valueOf(fields[1]));
				parents.put(fields[0], fields.length > 2 ? "," + fields[2] + "," : "");
			}
		}
		Map<String, Map<String, Class<?>>> columnsOf = new TreeMap<String, Map<String, Class<?>>>();
		for (String tableName : tables.keySet())
		{
			Class<?> model = Class.forName("org.adempiere.core.domains.models.I_" + tableName, false,
					SeedDatabase.class.getClassLoader());
			Map<String, Class<?>> columns = new TreeMap<String, Class<?>>(String.CASE_INSENSITIVE_ORDER);
			for (Method method : model.getMethods())
				if (method.getName().startsWith("set") && method.getParameterCount() == 1)
					columns.put(method.getName().substring(3), method.getParameterTypes()[0]);
			for (String standard : new String[] {"AD_Client_ID", "AD_Org_ID", "CreatedBy", "UpdatedBy"})
				columns.put(standard, int.class);
			columns.put("IsActive", boolean.class);
			columns.put("Created", Timestamp.class);
			columns.put("Updated", Timestamp.class);
			columnsOf.put(tableName, columns);

			StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(tableName).append(" (");
			for (Map.Entry<String, Class<?>> column : columns.entrySet())
			{
				String name = column.getKey();
				ddl.append('"').append(name.toLowerCase()).append("\" ").append(sqlType(column.getValue()));
				// Only the key column gets a constraint in this stub. ADempiere's own seed
				// database also has foreign keys between its tables, so rows here may point to
				// records that do not exist.
				if (name.equalsIgnoreCase(tableName + "_ID"))
					ddl.append(" PRIMARY KEY");
				else if (name.equals("IsActive"))
					ddl.append(" DEFAULT 'Y'");
				else if (column.getValue() == boolean.class)
					ddl.append(" DEFAULT 'N'");
				else if (name.equals("AD_Client_ID") || name.equals("AD_Org_ID"))
					ddl.append(" DEFAULT 0");
				else if (name.equals("Created") || name.equals("Updated"))
					ddl.append(" DEFAULT now()");
				else if (name.equals("CreatedBy") || name.equals("UpdatedBy"))
					ddl.append(" DEFAULT 100");
				ddl.append(", ");
			}
			ddl.setLength(ddl.length() - 2);
			try (Statement stmt = conn.createStatement())
			{
				stmt.execute(ddl.append(")").toString());
			}
		}

		//	Dictionary
		Map<String, Integer> elements = new HashMap<String, Integer>();
		try (PreparedStatement table = conn.prepareStatement("INSERT INTO AD_Table (AD_Table_ID, TableName, Name, AccessLevel,"
					+ " EntityType, IsView, IsDeleteable, IsHighVolume, IsChangeLog, ReplicationType, IsDocument) VALUES (?,?,?,'7','D','N','Y','N','N','L',?)");
			PreparedStatement element = conn.prepareStatement("INSERT INTO AD_Element (AD_Element_ID, ColumnName, Name, PrintName, EntityType)"
					+ " VALUES (?,?,?,?,'D')");
			PreparedStatement column = conn.prepareStatement("INSERT INTO AD_Column (AD_Column_ID, AD_Table_ID, AD_Element_ID, ColumnName, Name,"
					+ " AD_Reference_ID, FieldLength, IsKey, IsParent, IsMandatory, IsUpdateable, IsIdentifier, IsTranslated, IsEncrypted,"
					+ " IsAllowLogging, IsAllowCopy, EntityType, Version)"
					+ " VALUES (?,?,?,?,?,?,?,?,?,'N','Y',?,'N','N','Y','Y','D',0)");
			PreparedStatement sequence = conn.prepareStatement("INSERT INTO AD_Sequence (AD_Sequence_ID, Name, Description, IsTableID,"
					+ " IsAutoSequence, IncrementNo, StartNo, CurrentNext, CurrentNextSys, IsAudited, StartNewYear) VALUES (?,?,?,'Y','Y',1,1000000,1000000,50000,'N','N')"))
		{
			int columnId = 0;
			int sequenceId = 1000;
			for (Map.Entry<String, Map<String, Class<?>>> entry : columnsOf.entrySet())
			{
				String tableName = entry.getKey();
				int tableId = tables.get(tableName);
				table.setInt(1, tableId);
				table.setString(2, tableName);
				table.setString(3, tableName);
				table.setString(4, entry.getValue().containsKey("DocAction") ? "Y" : "N");
				table.executeUpdate();
				for (Map.Entry<String, Class<?>> col : entry.getValue().entrySet())
				{
					String name = col.getKey();
					Integer elementId = elements.get(name.toLowerCase());
					if (elementId == null)
					{
						elementId = elements.size() + 1;
						elements.put(name.toLowerCase(), elementId);
						element.setInt(1, elementId);
						element.setString(2, name);
						element.setString(3, name);
						element.setString(4, name);
						element.executeUpdate();
					}
					boolean key = name.equalsIgnoreCase(tableName + "_ID");
					column.setInt(1, ++columnId);
					column.setInt(2, tableId);
					column.setInt(3, elementId);
					column.setString(4, name);
					column.setString(5, name);
					column.setInt(6, key ? 13 : reference(name, col.getValue()));
					// Every string column gets FieldLength 2000 and an unbounded VARCHAR here,
					// whereas ADempiere's dictionary gives each column its own length.
					column.setInt(7, col.getValue() == String.class ? 2000 : 0);
					column.setString(8, key ? "Y" : "N");
					column.setString(9, parents.get(tableName).contains("," + name + ",") ? "Y" : "N");
					column.setString(10, name.equals("Name") || name.equals("DocumentNo") ? "Y" : "N");
					column.executeUpdate();
				}
				sequence.setInt(1, ++sequenceId);
				sequence.setString(2, tableName);
				sequence.setString(3, "Table " + tableName);
				sequence.executeUpdate();
			}
		}
	}	//	createTables

	/** SQL type of a column by the type that its setter takes */
	private static String sqlType(Class<?> type)
	{
		if (type == int.class)
			return "NUMERIC(10)";
		if (type == BigDecimal.class)
			return "NUMERIC";
		if (type == Timestamp.class)
			return "TIMESTAMP";
		if (type == boolean.class)
			return "CHAR(1)";
		if (type == byte[].class)
			return "BYTEA";
		return "VARCHAR";
	}

	/** AD_Reference_ID of a column by its name and type */
	private static int reference(String name, Class<?> type)
	{
		if (type == int.class)
			return name.endsWith("_ID") ? 19 : 11;
		if (type == BigDecimal.class)
			return 12;
		if (type == Timestamp.class)
			return 16;
		if (type == boolean.class)
			return 20;
		if (type == byte[].class)
			return 23;
		return 10;
	}
}
