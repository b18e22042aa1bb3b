/*
 * Tests of the importInvoice process on a cash journal. Each test inserts a load order, a journal,
 * partners and invoices through sql, runs the process with run(process, table, record,
 * parameters), then reads back the journal's C_CashLine rows and header. The first test expects
 * the lines to be rebuilt from the load order's unpaid cash-term invoices at their open amount,
 * and a later run to replace them. The second expects a journal with a generated line, or one
 * already completed, to make the run fail and keep its data.
 */
package com.mimelia.agrosilos.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.compiere.process.ProcessInfo;
import org.junit.Test;

import com.mimelia.agrosilos.AgrosilosTestCase;

public class ImportInvoiceTest extends AgrosilosTestCase
{
	/**
	 * Arguments are id, partner, payment term, grand total and IsPaid. %1$d reuses the id for
	 * DocumentNo without using up an argument, so String.format(INVOICE, 9002, 9002, 105, 200,
	 * "N") makes unpaid invoice IMP9002 of partner 9002, on term 105, for 200.
	 */
	private static final String INVOICE = "INSERT INTO C_Invoice (C_Invoice_ID, AD_Client_ID, AD_Org_ID, DocumentNo, C_BPartner_ID,"
			+ " C_PaymentTerm_ID, C_Currency_ID, GrandTotal, IsPaid, XX_LoadOrder_ID, IsSOTrx, DocStatus)"
			+ " VALUES (%d, 11, 11, 'IMP%1$d', %d, %d, 100, %d, '%s', 9001, 'Y', 'CO')";

	/**
	 * Gives one token per line of journal 9001, with its fields joined by colons and the tokens
	 * ordered by invoice, so the result compares as a fixed string.
	 */
	private static String lines()
	{
		return stringValue("SELECT string_agg(C_Invoice_ID || ':' || Amount || ':' || C_BPartner_ID || ':' || XXMontoBase || ':'"
				+ " || XXAfectaLibro || ':' || Tax_ID || ':' || ReferenceNo || ':' || CashType, ' ' ORDER BY C_Invoice_ID)"
				+ " FROM C_CashLine WHERE C_Cash_ID=9001");
	}

	@Test
	public void rebuildsTheCashJournalFromTheOpenCashInvoicesOfTheLoadOrder()
	{
		sql("INSERT INTO XX_LoadOrder (XX_LoadOrder_ID, AD_Client_ID, AD_Org_ID, DocumentNo, DateDoc) VALUES"
				+ " (9001, 11, 11, 'LO-9001', '2026-11-18'), (9002, 11, 11, 'LO-9002', '2026-11-19')",
				"INSERT INTO C_Cash (C_Cash_ID, AD_Client_ID, AD_Org_ID, C_CashBook_ID, Name, StatementDate, DateAcct, DocStatus, DocAction)"
				+ " VALUES (9001, 11, 11, 101, 'IMP', '2026-11-25', '2026-11-25', 'DR', 'CO')",
				"INSERT INTO C_BPartner (C_BPartner_ID, AD_Client_ID, AD_Org_ID, Value, Name, C_BP_Group_ID, TaxID) VALUES"
				+ " (9001, 11, 11, 'IMP1', 'IMP 1', 103, 'J-9001'), (9002, 11, 11, 'IMP2', 'IMP 2', 103, 'J-9002')");
		//	open cash, partly paid cash, paid cash, open on 30 days
		sql(String.format(INVOICE, 9001, 9001, 105, 100, "N"), String.format(INVOICE, 9002, 9002, 105, 200, "N"),
				String.format(INVOICE, 9003, 9001, 105, 300, "Y"), String.format(INVOICE, 9004, 9002, 106, 400, "N"),
				"INSERT INTO C_AllocationHdr (C_AllocationHdr_ID, AD_Client_ID, AD_Org_ID, DocumentNo, DocStatus) VALUES (9001, 11, 11, 'IMP', 'CO')",
				"INSERT INTO C_AllocationLine (C_AllocationLine_ID, AD_Client_ID, AD_Org_ID, C_AllocationHdr_ID, C_Invoice_ID, Amount,"
				+ " DiscountAmt, WriteOffAmt)"
				+ " VALUES (9001, 11, 11, 9001, 9002, 50, 0, 0)");
		// Invoice 9001 brings its 100, and invoice 9002 brings 200 less the 50 allocated, which is
		// 150. The paid invoice 9003 and the term 106 invoice 9004 bring nothing. Tax_ID is each
		// partner's TaxID, and ReferenceNo is the load order's DocumentNo.
		String expected = "9001:100:9001:0:Y:J-9001:LO-9001:I 9002:150:9002:0:Y:J-9002:LO-9001:I";

		ProcessInfo pi = run("importInvoice", "C_Cash", 9001, "XX_LoadOrder_ID=9001");
		assertEquals("Ok", pi.getSummary());
		assertEquals(expected, lines());
		// Both header dates are replaced by the load order's DateDoc, and the load order is
		// recorded on the header.
		assertEquals("2026-11-18 00:00:00|2026-11-18 00:00:00|9001", stringValue("SELECT DateAcct || '|' || StatementDate || '|'"
				+ " || XX_LoadOrder_ID FROM C_Cash WHERE C_Cash_ID=9001"));

		// A second run on the same load order must give the same two lines, not four.
		assertEquals("Ok", run("importInvoice", "C_Cash", 9001, "XX_LoadOrder_ID=9001").getSummary());
		assertEquals(expected, lines());

		// Load order 9002 has no invoices, so the old lines go and none replace them, yet the
		// header still moves to it.
		assertEquals("Ok", run("importInvoice", "C_Cash", 9001, "XX_LoadOrder_ID=9002").getSummary());
		assertEquals(0, intValue("SELECT COUNT(*) FROM C_CashLine WHERE C_Cash_ID=9001"));
		assertEquals(9002, intValue("SELECT XX_LoadOrder_ID FROM C_Cash WHERE C_Cash_ID=9001"));
	}

	@Test
	public void aJournalWhoseLinesCannotBeReplacedIsLeftAsItWas()
	{
		sql("INSERT INTO XX_LoadOrder (XX_LoadOrder_ID, AD_Client_ID, AD_Org_ID, DocumentNo, DateDoc) VALUES (9011, 11, 11, 'LO-9011', '2026-11-18')",
				"INSERT INTO C_Cash (C_Cash_ID, AD_Client_ID, AD_Org_ID, C_CashBook_ID, Name, StatementDate, DateAcct, DocStatus, DocAction, Processed)"
				+ " VALUES (9011, 11, 11, 101, 'IMP', '2026-11-25', '2026-11-25', 'DR', 'CO', 'N'),"
				+ " (9012, 11, 11, 101, 'IMP', '2026-11-25', '2026-11-25', 'CO', 'CL', 'Y')",
				"INSERT INTO C_BPartner (C_BPartner_ID, AD_Client_ID, AD_Org_ID, Value, Name, C_BP_Group_ID) VALUES (9011, 11, 11, 'IMP11', 'IMP 11', 103)",
				"INSERT INTO C_Invoice (C_Invoice_ID, AD_Client_ID, AD_Org_ID, DocumentNo, C_BPartner_ID, C_PaymentTerm_ID, C_Currency_ID, GrandTotal,"
				+ " IsPaid, XX_LoadOrder_ID, IsSOTrx, DocStatus) VALUES (9011, 11, 11, 'IMP9011', 9011, 105, 100, 80, 'Y', 9011, 'Y', 'CO'),"
				+ " (9012, 11, 11, 'IMP9012', 9011, 105, 100, 120, 'N', 9011, 'Y', 'CO')",
				//	the cash payment of an invoice generated its line in the draft journal
				"INSERT INTO C_CashLine (C_CashLine_ID, AD_Client_ID, AD_Org_ID, C_Cash_ID, Line, C_Invoice_ID, CashType, Amount, IsGenerated)"
				+ " VALUES (9011, 11, 11, 9011, 10, 9011, 'I', 80, 'Y')");

		// The generated line of paid invoice 9011 blocks the rebuild: the line of 80 stays, and
		// unpaid invoice 9012 is not added.
		assertTrue(run("importInvoice", "C_Cash", 9011, "XX_LoadOrder_ID=9011").isError());
		assertEquals("9011:80", stringValue("SELECT string_agg(C_Invoice_ID || ':' || Amount, ' ') FROM C_CashLine WHERE C_Cash_ID=9011"));

		assertTrue(run("importInvoice", "C_Cash", 9012, "XX_LoadOrder_ID=9011").isError());
		// COALESCE turns a null XX_LoadOrder_ID into 0, so "0 0" means no lines and no load order
		// on the completed journal.
		assertEquals("0 0", stringValue("SELECT (SELECT COUNT(*) FROM C_CashLine l WHERE l.C_Cash_ID=c.C_Cash_ID) || ' '"
				+ " || COALESCE(XX_LoadOrder_ID, 0) FROM C_Cash c WHERE C_Cash_ID=9012"));
	}
}
