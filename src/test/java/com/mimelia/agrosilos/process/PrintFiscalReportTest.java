/*
 * Tests of the PrintFiscalReport process, which runs with no record and takes its printer from the
 * XX_FiscalPrinterConfig of the user logged in through Start.login. printer creates the spooler
 * folder, the config and the user. The tests then read the files in that folder: for model "H",
 * the .spl file named by PrinterId and spooler.log; for model "S", factura.txt and IntTFHKA.log.
 */
package com.mimelia.agrosilos.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.compiere.process.ProcessInfo;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mimelia.agrosilos.AgrosilosTestCase;
import com.mimelia.agrosilos.stubs.Start;

public class PrintFiscalReportTest extends AgrosilosTestCase
{
	/**
	 * Each test gets a new folder, deleted afterwards, so files never carry over between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A user of the demo client with a fiscal printer of the model, whose folders are made here */
	private File printer(int id, String model) throws Exception
	{
		File spooler = folder.newFolder("printer" + id);
		// %3$s puts the same spooler path, with a trailing slash, in both XX_PathSpooler and
		// XX_PathLog. PrinterId 7 names the 7.spl file read below.
		sql(String.format("INSERT INTO XX_FiscalPrinterConfig (XX_FiscalPrinterConfig_ID, AD_Client_ID, AD_Org_ID, Name,"
				+ " XX_FiscalPrintModel, PuertoRS, XX_Speed, XX_PathSpooler, XX_PathLog, PrinterId, XX_FSeparator)"
				+ " VALUES (%d, 11, 11, 'Printer %1$d', '%s', 'COM1', 9600, '%s/', '%3$s/', '7', ';')", id, model, spooler),
				String.format("INSERT INTO AD_User (AD_Client_ID, AD_Org_ID, AD_User_ID, Value, Name, XX_FiscalPrinterConfig_ID)"
				+ " VALUES (11, 11, %d, 'fiscal%1$d', 'Fiscal %1$d', %1$d)", id));
		Start.login("Fiscal " + id);
		return spooler;
	}

	private static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath())).trim();
	}

	@After
	public void loginAgain()
	{
		// Needed because printer and the last test leave a fiscal user logged in.
		Start.login("GardenAdmin");
	}

	@Test
	public void hasarReportsReachTheSpoolerWithTheirArguments() throws Exception
	{
		File spooler = printer(12001, "H");
		File command = new File(spooler, "7.spl");
		assertEquals("OK", run("PrintFiscalReport", null, 0, "ReportType=X").getSummary());
		// Each run overwrites the .spl file, so it holds only the latest command.
		assertEquals("DailyClose;X", read(command));

		assertEquals("OK", run("PrintFiscalReport", null, 0, "ReportType=Z").getSummary());
		assertEquals("DailyClose;Z", read(command));
		assertNotNull(stringValue("SELECT XX_LastZDate FROM XX_FiscalPrinterConfig WHERE XX_FiscalPrinterConfig_ID=12001"));

		assertEquals("OK", run("PrintFiscalReport", null, 0, "ReportType=T", "DateDoc=2026-11-01..2026-11-30").getSummary());
		// The range is sent as its first and last day in ddMMyy form.
		assertEquals("FiscalMemoryByDate;011126;301126;T", read(command));

		assertEquals("OK", run("PrintFiscalReport", null, 0, "ReportType=T", "Z_Report=10..20").getSummary());
		assertEquals("FiscalMemoryByNumber;10;20;T", read(command));
		// spooler.log gets one line per command sent, so four runs give four lines.
		assertEquals(4, read(new File(spooler, "spooler.log")).split("\n").length);

		// A T report with neither a date range nor a Z range is rejected.
		ProcessInfo pi = run("PrintFiscalReport", null, 0, "ReportType=T");
		assertTrue(pi.isError());
		assertEquals("Error Param", pi.getSummary());
	}

	@Test
	public void theFactoryReportsAreWrittenToFacturaAndSentByIntTFHKA() throws Exception
	{
		File spooler = printer(12002, "S");
		// Model "S" sends through an IntTFHKA.exe in the spooler folder. The copy taken from
		// stubs/IntTFHKA.exe writes one IntTFHKA.log line per command, ending with that command.
		Files.copy(new File("stubs/IntTFHKA.exe").toPath(), new File(spooler, "IntTFHKA.exe").toPath(), StandardCopyOption.COPY_ATTRIBUTES);
		run("PrintFiscalReport", null, 0, "ReportType=Z");
		assertEquals("I0Z", read(new File(spooler, "factura.txt")));
		run("PrintFiscalReport", null, 0, "ReportType=T", "DateDoc=2026-11-01..2026-11-30");
		assertEquals("I2M011126301126", read(new File(spooler, "factura.txt")));
		String[] sent = read(new File(spooler, "IntTFHKA.log")).split("\n");
		assertTrue(sent[0].endsWith(" I0Z"));
		assertTrue(sent[1].endsWith(" I2M011126301126"));

		//	a memory report by Z numbers has no command here: nothing is sent
		ProcessInfo pi = run("PrintFiscalReport", null, 0, "ReportType=T", "Z_Report=10..20");
		assertTrue(pi.isError());
		assertEquals("Error Param", pi.getSummary());
		assertEquals(2, read(new File(spooler, "IntTFHKA.log")).split("\n").length);

		// A spooler folder that does not exist makes the report fail.
		sql("UPDATE XX_FiscalPrinterConfig SET XX_PathSpooler = '" + spooler + "/missing/' WHERE XX_FiscalPrinterConfig_ID = 12002");
		assertTrue(run("PrintFiscalReport", null, 0, "ReportType=Z").isError());
	}

	@Test
	public void aUserWithoutFiscalPrinterGetsTheMessage()
	{
		sql("INSERT INTO AD_User (AD_Client_ID, AD_Org_ID, AD_User_ID, Value, Name) VALUES (11, 11, 12003, 'fiscal12003', 'Fiscal 12003')");
		Start.login("Fiscal 12003");
		// This message comes back when the user has no XX_FiscalPrinterConfig_ID.
		assertEquals("El usuario no tiene una impresora fiscal configurada", run("PrintFiscalReport", null, 0, "ReportType=X").getSummary());
	}
}
