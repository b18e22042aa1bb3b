/*
 * Tests of the updateBPartner process, run with no record and with C_Cash_ID and XX_LoadOrder_ID
 * parameters. status joins IsActive and SOCreditStatus: "YO" is a partner left as inserted, and
 * "NS" one made inactive with credit status S. Only partners with unpaid cash-term invoices of the
 * load order that no journal line covers are expected to be blocked. An unreadable PaymentTermCash
 * setting is expected to fail without touching anyone.
 */
package com.mimelia.agrosilos.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.compiere.util.CacheMgt;

import org.junit.Test;

import com.mimelia.agrosilos.AgrosilosTestCase;

public class UpdateBPartnerTest extends AgrosilosTestCase
{
	private static final String PARTNER = "INSERT INTO C_BPartner (C_BPartner_ID, AD_Client_ID, AD_Org_ID, Value, Name, C_BP_Group_ID,"
			+ " SOCreditStatus) VALUES (%d, 11, 11, 'UBP%1$d', 'Partner %1$d', 103, 'O')";
	/**
	 * Arguments are id, partner, payment term, IsPaid and load order. %1$d reuses the id for
	 * DocumentNo, and every invoice totals 100.
	 */
	private static final String INVOICE = "INSERT INTO C_Invoice (C_Invoice_ID, AD_Client_ID, AD_Org_ID, DocumentNo, C_BPartner_ID,"
			+ " C_PaymentTerm_ID, C_Currency_ID, GrandTotal, IsPaid, XX_LoadOrder_ID, IsSOTrx, DocStatus)"
			+ " VALUES (%d, 11, 11, 'UBP%1$d', %d, %d, 100, 100, '%s', %d, 'Y', 'CO')";

	private static String status(int partnerId)
	{
		return stringValue("SELECT IsActive || SOCreditStatus FROM C_BPartner WHERE C_BPartner_ID=?", partnerId);
	}

	@Test
	public void blocksThePartnersWithOpenCashInvoicesOfTheLoadOrderThatAreNotInTheJournal()
	{
		sql("INSERT INTO XX_LoadOrder (XX_LoadOrder_ID, AD_Client_ID, AD_Org_ID, DocumentNo, DateDoc) VALUES"
				+ " (10001, 11, 11, 'LO-10001', '2026-11-20'), (10002, 11, 11, 'LO-10002', '2026-11-20')",
				"INSERT INTO C_Cash (C_Cash_ID, AD_Client_ID, AD_Org_ID, C_CashBook_ID, Name, StatementDate, DateAcct, DocStatus, DocAction)"
				+ " VALUES (10001, 11, 11, 101, 'UBP', '2026-11-20', '2026-11-20', 'DR', 'CO')");
		for (int partner = 10001; partner <= 10005; partner++)
			sql(String.format(PARTNER, partner));
		//	open cash, open cash, paid cash, open 30 days, open cash already in the journal; the journal also holds an expense
		sql(String.format(INVOICE, 10001, 10001, 105, "N", 10001), String.format(INVOICE, 10002, 10002, 105, "N", 10001),
				String.format(INVOICE, 10003, 10003, 105, "Y", 10001), String.format(INVOICE, 10004, 10004, 106, "N", 10001),
				String.format(INVOICE, 10005, 10005, 105, "N", 10001),
				"INSERT INTO C_CashLine (C_CashLine_ID, AD_Client_ID, AD_Org_ID, C_Cash_ID, Line, C_Invoice_ID, CashType, Amount)"
				+ " VALUES (10005, 11, 11, 10001, 10, 10005, 'I', 100), (10006, 11, 11, 10001, 20, NULL, 'E', -15)");

		// Load order 10002 has no invoices, so nobody is blocked.
		assertFalse(run("updateBPartner", null, 0, "C_Cash_ID=10001", "XX_LoadOrder_ID=10002").isError());
		for (int partner = 10001; partner <= 10005; partner++)
			assertEquals("YO", status(partner));

		assertFalse(run("updateBPartner", null, 0, "C_Cash_ID=10001", "XX_LoadOrder_ID=10001").isError());
		assertEquals("NS", status(10001));
		assertEquals("NS", status(10002));
		assertEquals("YO", status(10003));
		assertEquals("YO", status(10004));
		assertEquals("YO", status(10005));
	}

	@Test
	public void aPaymentTermSettingItCannotReadIsAnError()
	{
		sql("INSERT INTO XX_LoadOrder (XX_LoadOrder_ID, AD_Client_ID, AD_Org_ID, DocumentNo, DateDoc) VALUES (10011, 11, 11, 'LO-10011', '2026-11-20')",
				"INSERT INTO C_Cash (C_Cash_ID, AD_Client_ID, AD_Org_ID, C_CashBook_ID, Name, StatementDate, DateAcct, DocStatus, DocAction)"
				+ " VALUES (10011, 11, 11, 101, 'UBP', '2026-11-20', '2026-11-20', 'DR', 'CO')",
				String.format(PARTNER, 10011), String.format(INVOICE, 10011, 10011, 105, "N", 10011),
				//	two cash terms, as importInvoice reads them
				"UPDATE AD_SysConfig SET Value = '105,106' WHERE Name = 'PaymentTermCash'");
		// Clears the cached settings so the process reads the new PaymentTermCash value.
		CacheMgt.get().reset();
		try
		{
			assertTrue(run("updateBPartner", null, 0, "C_Cash_ID=10011", "XX_LoadOrder_ID=10011").isError());
		}
		finally
		{
			// Restores the single term and clears the cache even when the assertion fails, so
			// later tests see term 105 alone.
			sql("UPDATE AD_SysConfig SET Value = '105' WHERE Name = 'PaymentTermCash'");
			CacheMgt.get().reset();
		}
		assertEquals("YO", status(10011));
	}
}
