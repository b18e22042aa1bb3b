package com.mimelia.agrosilos;

import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.BeforeClass;

import com.mimelia.agrosilos.stubs.Start;

/**
 * Tests run on the database agrosilos_test (and diasa_test), made once per JVM by the setup of the start,
 * with ADempiere started on it and logged in as the demo user. Each test inserts its own rows with its own ids.
 */
public abstract class AgrosilosTestCase
{
	private static boolean started = false;

	@BeforeClass
	public static void start() throws Exception
	{
		// Every test class runs this @BeforeClass, but the flag is static and shared, so the
		// databases are set up and logged into only once per JVM.
		if (started)
			return;
		Start.setup("agrosilos_test", "diasa_test");
		Start.startup("agrosilos_test");
		Start.login("GardenAdmin");
		// Set only after all three steps return, so a failed setup is tried again by the next test
		// class.
		started = true;
	}

	/** Run SQL statements in their own transaction */
	protected static void sql(String... statements)
	{
		for (String statement : statements)
			DB.executeUpdateEx(statement, null);
	}

	protected static int intValue(String sql, Object... params)
	{
		return DB.getSQLValueEx(null, sql, params);
	}

	protected static String stringValue(String sql, Object... params)
	{
		return DB.getSQLValueStringEx(null, sql, params);
	}

	/** Run a registered process as the start does */
	protected static ProcessInfo run(String process, String tableName, int recordId, String... parameters)
	{
		return Start.runProcess(process, tableName, recordId, parameters);
	}
}
