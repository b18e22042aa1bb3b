/*
 * Stand-in for the Hasar fiscal printer's spooler driver (org.fp.util), a device that can't be had here.
 * Each report, with its arguments, becomes one command line (fields joined by the separator) that is written
 * into the spooler folder as <PrinterId>.spl (through the temporary folder when one is set), handed to the
 * spooler command when one is set, and logged with the port and speed in spooler.log of the log folder.
 */
package org.fp.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class HandlerSpooler
{
	private String port;
	private int speed;
	private String pathSpooler;
	private String pathLog;
	private String pathTmp;
	private String osCmd;
	private String printerId;
	private String separator;

	public HandlerSpooler(String port, int speed, String pathSpooler, String pathLog, String pathTmp,
			String osCmd, String printerId, String separator)
	{
		this.port = port;
		this.speed = speed;
		this.pathSpooler = pathSpooler;
		this.pathLog = pathLog;
		this.pathTmp = pathTmp;
		this.osCmd = osCmd;
		this.printerId = printerId;
		this.separator = separator == null || separator.isEmpty() ? "|" : separator;
	}

	/** Daily report without closing */
	public void printXReport() throws Exception
	{
		spool("DailyClose", "X");
	}

	/** Daily closing report */
	public void printZReport() throws Exception
	{
		spool("DailyClose", "Z");
	}

	/** Fiscal memory report between two dates */
	public void printFiscalMemReport(Timestamp dateFrom, Timestamp dateTo, String reportType) throws Exception
	{
		SimpleDateFormat format = new SimpleDateFormat("ddMMyy");
		spool("FiscalMemoryByDate", format.format(dateFrom), format.format(dateTo), reportType);
	}

	/** Fiscal memory report between two Z report numbers */
	public void printFiscalMemReport(int zFrom, int zTo, String reportType) throws Exception
	{
		spool("FiscalMemoryByNumber", String.valueOf(zFrom), String.valueOf(zTo), reportType);
	}

	private void spool(String... fields) throws Exception
	{
		String command = String.join(separator, fields);
		String fileName = printerId + ".spl";
		File file = new File(pathTmp == null || pathTmp.isEmpty() ? pathSpooler : pathTmp, fileName);
		Files.writeString(file.toPath(), command + "\n");
		if (!file.getParentFile().equals(new File(pathSpooler)))
			file = Files.move(file.toPath(), new File(pathSpooler, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING).toFile();
		if (osCmd != null && !osCmd.isEmpty())
		{
			Process process = new ProcessBuilder(osCmd, file.getAbsolutePath()).inheritIO().start();
			if (process.waitFor() != 0)
				throw new IOException(osCmd + " " + file + ": " + process.exitValue());
		}
		Files.writeString(new File(pathLog, "spooler.log").toPath(),
				new Timestamp(System.currentTimeMillis()) + " " + port + " " + speed + " " + command + "\n",
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}
}
