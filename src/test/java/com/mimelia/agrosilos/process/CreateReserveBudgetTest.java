/*
 * Tests the CreateReserveBudget process, which writes completed reserve journals with PostingType
 * B, budget 100 and doc type 50002 for documents of a budgeted activity. Each test makes an
 * activity with a budget of 5000 on the product and freight accounts and builds documents with
 * BudgetFixture. It then runs the process on a record, with a document parameter or with a date
 * range, and compares the journals through reserves. The tests expect only lines on budgeted
 * accounts to be reserved and foreign amounts to be converted. They also expect a document to
 * reverse to get its reserve reversed, and a date range to gather posted actuals and completed
 * purchase orders into one batch.
 */
package com.mimelia.agrosilos.process;

import static com.mimelia.agrosilos.BudgetFixture.*;
import static org.junit.Assert.assertEquals;

import org.compiere.process.ProcessInfo;
import org.junit.Before;
import org.junit.Test;

import com.mimelia.agrosilos.AgrosilosTestCase;

public class CreateReserveBudgetTest extends AgrosilosTestCase
{
	private int activity;

	@Before
	public void makeBudget()
	{
		// 5000 on accounts 105 and 20001 per test; the unbudgeted charge's account has no budget.
		activity = budgetedActivity(5000, PRODUCT_ACCOUNT, FREIGHT);
	}

	/** Status, budget, doc type and lines (account:debit, by account) of the reserve journals that match the where clause */
	private static String reserves(String where)
	{
		// One entry per journal, ordered by id and joined by commas. Each entry holds the status,
		// posting type, budget and doc type, then the lines as account:debit to two decimals,
		// ordered by account; e.g. CO B 100 50002 105:300.00 20001:200.00. string_agg yields NULL
		// when no journal matches.
		return stringValue("SELECT string_agg(j.DocStatus || ' ' || j.PostingType || ' ' || j.GL_Budget_ID || ' ' || j.C_DocType_ID || ' '"
				+ " || COALESCE((SELECT string_agg(l.Account_ID || ':' || l.AmtSourceDr::NUMERIC(10,2), ' ' ORDER BY l.Account_ID) FROM GL_JournalLine l"
				+ " WHERE l.GL_Journal_ID = j.GL_Journal_ID), ''), ', ' ORDER BY j.GL_Journal_ID) FROM GL_Journal j WHERE " + where);
	}

	@Test
	public void reservesTheBudgetedLinesOfEachDocument()
	{
		// 3 units at 100 give 300 on account 105 and the freight line gives 200 on 20001; the 900
		// unbudgeted line is left out.
		int order = order(126, activity, new int[] {PRODUCT, 0, 3, 100}, new int[] {0, FREIGHT, 1, 200}, new int[] {0, UNBUDGETED, 1, 900});
		run("CreateReserveBudget", "C_Order", order);
		assertEquals("CO B 100 50002 105:300.00 20001:200.00", reserves("C_Order_ID = " + order));

		int invoice = invoice(activity, new int[] {PRODUCT, 0, 2, 100}, new int[] {0, UNBUDGETED, 1, 900}, new int[] {0, FREIGHT, 1, 50});
		run("CreateReserveBudget", "C_Invoice", invoice);
		assertEquals("CO B 100 50002 105:200.00 20001:50.00", reserves("C_Invoice_ID = " + invoice));

		int payment = payment(activity, FREIGHT, 400);
		run("CreateReserveBudget", "C_Payment", payment);
		assertEquals("CO B 100 50002 20001:400.00", reserves("C_Payment_ID = " + payment));

		int inventory = inventory(activity, new int[] {FREIGHT, -5}, new int[] {0, -7}, new int[] {UNBUDGETED, -3});
		run("CreateReserveBudget", "M_Inventory", inventory);
		// Only the freight line is reserved: 5 units at the cost of 10 give 50, and the line
		// without a charge and the unbudgeted one give nothing.
		assertEquals("CO B 100 50002 20001:50.00", reserves("M_Inventory_ID = " + inventory));

		int cash = cash(activity, new int[] {FREIGHT, 600});
		// The cash journal is marked completed and posted, and the test inserts its facts by hand
		// before running the process.
		sql("UPDATE C_Cash SET DocStatus = 'CO', DocAction = 'CL', Processed = 'Y', Posted = 'Y' WHERE C_Cash_ID = " + cash);
		fact(407, cash, FREIGHT, 600, 0, "2026-11-15");
		fact(407, cash, 108, 0, 600, "2026-11-15");
		run("CreateReserveBudget", "C_Cash", cash);
		assertEquals("CO B 100 50002 20001:600.00", reserves("C_Cash_ID = " + cash));

		// Both journals of the batch are read; only the 700 freight debit is reserved, not the 100
		// and 300 on the unbudgeted account.
		int batch = batch(activity, new int[] {FREIGHT, 700}, new int[] {UNBUDGETED, 100});
		batchJournal(batch, activity, new int[] {UNBUDGETED, 300});
		run("CreateReserveBudget", "GL_JournalBatch", batch);
		assertEquals("CO B 100 50002 20001:700.00", reserves("Description LIKE 'Presupuesto Comprometido Para Lote: B" + batch + ",%'"));

		//	700 euros at 0.5: a reserve of 350 in the schema's dollars
		batch = batch(activity, new int[] {FREIGHT, 350});
		sql("UPDATE GL_JournalLine SET AmtSourceDr = 700, C_Currency_ID = " + EURO + ", CurrencyRate = 0.5 WHERE GL_Journal_ID IN"
				+ " (SELECT GL_Journal_ID FROM GL_Journal WHERE GL_JournalBatch_ID = " + batch + ")",
				"UPDATE GL_Journal SET C_Currency_ID = " + EURO + ", CurrencyRate = 0.5 WHERE GL_JournalBatch_ID = " + batch);
		run("CreateReserveBudget", "GL_JournalBatch", batch);
		assertEquals("CO B 100 50002 20001:350.00", reserves("Description LIKE 'Presupuesto Comprometido Para Lote: B" + batch + ",%'"
				+ " AND C_Currency_ID = 100"));
	}

	@Test
	public void reversesTheReserveOfADocumentToReverse()
	{
		int order = order(126, activity, new int[] {0, FREIGHT, 1, 200});
		run("CreateReserveBudget", "C_Order", order);
		// Setting DocAction RE and running again reverses the reserve: the journal turns RE, and
		// so does the journal whose Reversal_ID points to it.
		sql("UPDATE C_Order SET DocAction = 'RE' WHERE C_Order_ID = " + order);
		run("CreateReserveBudget", "C_Order", order);
		assertEquals("RE B 100 50002 20001:200.00", reserves("C_Order_ID = " + order));
		assertEquals("RE", stringValue("SELECT DocStatus FROM GL_Journal WHERE Reversal_ID = (SELECT GL_Journal_ID FROM GL_Journal"
				+ " WHERE C_Order_ID = ?)", order));
	}

	@Test
	public void createsTheReserveOfTheDocumentOfTheParameter()
	{
		int order = order(126, activity, new int[] {0, FREIGHT, 1, 200});
		int invoice = invoice(activity, new int[] {0, FREIGHT, 1, 300});
		int payment = payment(activity, FREIGHT, 400);
		int inventory = inventory(activity, new int[] {FREIGHT, -5});
		int cash = cash(activity, new int[] {FREIGHT, 600});
		fact(407, cash, FREIGHT, 600, 0, "2026-11-15");
		String[][] parameters = {{"C_Order_ID", "C_Order_ID = " + order}, {"C_Invoice_ID", "C_Invoice_ID = " + invoice},
				{"C_Payment_ID", "C_Payment_ID = " + payment}, {"M_Inventory_ID", "M_Inventory_ID = " + inventory},
				{"C_Cash_ID", "C_Cash_ID = " + cash}};
		for (String[] parameter : parameters)
		{
			// Takes the id after the equals sign and space, e.g. C_Order_ID = 21050 gives 21050.
			int recordId = Integer.parseInt(parameter[1].substring(parameter[1].indexOf('=') + 2));
			// With no table or record, the process reads the document from the named parameter,
			// and the summary names the reserve's DocumentNo.
			String summary = run("CreateReserveBudget", null, 0, parameter[0] + "=" + recordId).getSummary();
			assertEquals("Created Commited Budget " + stringValue("SELECT DocumentNo FROM GL_Journal WHERE " + parameter[1]), summary);
			assertEquals("CO", stringValue("SELECT DocStatus FROM GL_Journal WHERE " + parameter[1]));
		}
		int batch = batch(activity, new int[] {FREIGHT, 700});
		batchJournal(batch, activity, new int[] {UNBUDGETED, 300});
		String reserve = "Description LIKE 'Presupuesto Comprometido Para Lote: B" + batch + ",%'";
		String summary = run("CreateReserveBudget", null, 0, "GL_JournalBatch_ID=" + batch).getSummary();
		assertEquals("Created Commited Budget " + stringValue("SELECT DocumentNo FROM GL_Journal WHERE " + reserve), summary);
		assertEquals("CO B 100 50002 20001:700.00", reserves(reserve));
		// An order whose only line is on the unbudgeted charge gets no reserve and the failure
		// summary.
		assertEquals("Can't Create Commited Budget", run("CreateReserveBudget", null, 0, "C_Order_ID="
				+ order(126, activity, new int[] {0, UNBUDGETED, 1, 200})).getSummary());

		//	an order and an invoice of 100 euros: reserves of 200 in the schema's dollars
		order = order(126, activity, new int[] {0, FREIGHT, 1, 100});
		invoice = invoice(activity, new int[] {0, FREIGHT, 1, 100});
		sql("UPDATE C_Order SET C_Currency_ID = " + EURO + " WHERE C_Order_ID = " + order,
				"UPDATE C_Invoice SET C_Currency_ID = " + EURO + " WHERE C_Invoice_ID = " + invoice);
		run("CreateReserveBudget", null, 0, "C_Order_ID=" + order);
		run("CreateReserveBudget", null, 0, "C_Invoice_ID=" + invoice);
		// Both reserves are in currency 100 with 200 accounted: 100 euros at the rate of 2.
		assertEquals("100:200.00 100:200.00", stringValue("SELECT string_agg(j.C_Currency_ID || ':' || l.AmtAcctDr, ' ') FROM GL_Journal j"
				+ " JOIN GL_JournalLine l ON l.GL_Journal_ID = j.GL_Journal_ID WHERE j.C_Order_ID = ? OR j.C_Invoice_ID = ?", order, invoice));
	}

	@Test
	public void reservesTheActualsAndPurchaseOrdersOfADateRangeInOneBatch()
	{
		//	posted budget of the activity, two posted documents and a completed purchase order on 2026-11-20
		fact(224, id(), FREIGHT, 0, 5000, "2026-11-01");
		sql("UPDATE Fact_Acct SET PostingType = 'B' WHERE C_Activity_ID = " + activity);
		int invoice = invoice(activity, new int[] {0, FREIGHT, 1, 300});
		fact(318, invoice, FREIGHT, 300, 0, "2026-11-20");
		fact(318, invoice, 103, 0, 300, "2026-11-20");
		int payment = payment(activity, FREIGHT, 200);
		fact(335, payment, FREIGHT, 200, 0, "2026-11-20");
		int order = order(126, activity, new int[] {PRODUCT, 0, 4, 100});
		sql("UPDATE C_Order SET DateOrdered = '2026-11-20', DateAcct = '2026-11-20', DocStatus = 'CO', DocAction = 'CL', Processed = 'Y'"
				+ " WHERE C_Order_ID = " + order);
		//	and a posted GL journal of 125 euros, 250 dollars
		int journal = intValue("SELECT GL_Journal_ID FROM GL_Journal WHERE GL_JournalBatch_ID = ?", batch(activity, new int[] {FREIGHT, 250}));
		fact(224, journal, FREIGHT, 250, 0, "2026-11-20");
		// Changes the journal's fact to 125 euros of source while keeping 250 accounted.
		sql("UPDATE Fact_Acct SET AmtSourceDr = 125, C_Currency_ID = " + EURO + " WHERE AD_Table_ID = 224 AND Record_ID = " + journal);

		// The range holds the four documents dated inside it; the budget fact is dated before it.
		ProcessInfo pi = run("CreateReserveBudget", null, 0, "DateAcct=2026-11-20..2026-11-21");
		assertEquals("Committed Budget Created = 4", pi.getSummary());
		assertEquals(4, pi.getLogs().length);
		int batch = intValue("SELECT GL_JournalBatch_ID FROM GL_Journal WHERE C_Order_ID = ?", order);
		assertEquals("CO", stringValue("SELECT DocStatus FROM GL_JournalBatch WHERE GL_JournalBatch_ID = ?", batch));
		// Each reserve has its amount line plus a zero line on account 107, ordered journal,
		// invoice, payment, order; the order's 4 units at 100 give 400 on 105.
		assertEquals("CO B 100 50002 107:0.00 20001:250.00, CO B 100 50002 107:0.00 20001:300.00, CO B 100 50002 107:0.00 20001:200.00,"
				+ " CO B 100 50002 105:400.00 107:0.00", reserves("GL_JournalBatch_ID = " + batch));
		assertEquals(invoice, intValue("SELECT C_Invoice_ID FROM GL_Journal WHERE GL_JournalBatch_ID = ? AND AD_Table_ID = 318", batch));
		assertEquals(journal, intValue("SELECT Record_ID FROM GL_Journal WHERE GL_JournalBatch_ID = ? AND AD_Table_ID = 224", batch));
		// The GL journal itself stays drafted with its single line after its reserve is made.
		assertEquals("DR 1", stringValue("SELECT DocStatus || ' ' || (SELECT COUNT(*) FROM GL_JournalLine l WHERE l.GL_Journal_ID = j.GL_Journal_ID)"
				+ " FROM GL_Journal j WHERE GL_Journal_ID = ?", journal));
	}

	/** Posted fact of a document of the activity */
	private void fact(int tableId, int recordId, int account, int debit, int credit, String date)
	{
		// Source and accounted amounts are equal in currency 100, on the test's activity, with
		// Description F plus the record id.
		sql("INSERT INTO Fact_Acct (AD_Client_ID, AD_Org_ID, Fact_Acct_ID, C_AcctSchema_ID, Account_ID, AD_Table_ID, Record_ID, DateAcct,"
				+ " DateTrx, C_Period_ID, PostingType, C_Currency_ID, AmtSourceDr, AmtSourceCr, AmtAcctDr, AmtAcctCr, C_Activity_ID, Description)"
				+ " VALUES (11, 11, " + id() + ", 101, " + account + ", " + tableId + ", " + recordId + ", '" + date + "', '" + date + "', "
				+ DATE_PERIOD + ", 'A', 100, " + debit + ", " + credit + ", " + debit + ", " + credit + ", " + activity + ", 'F" + recordId + "')");
	}
}
