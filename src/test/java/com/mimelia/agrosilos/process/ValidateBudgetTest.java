/*
 * Tests of the ValidateBudget process on orders, AP invoices, payments, internal-use inventories,
 * cash journals and GL journal batches. Each document is made by the BudgetFixture helpers against
 * an activity budgeted anew before each test. validate runs the process and reads IsBudgetApproved
 * and AmtBudgetOverDue back as one string. In the expected values the over amount is a percentage
 * of what was still available, so 1100 against 1000 gives 10.
 */
package com.mimelia.agrosilos.process;

import static com.mimelia.agrosilos.BudgetFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.compiere.process.ProcessInfo;
import org.junit.Before;
import org.junit.Test;

import com.mimelia.agrosilos.AgrosilosTestCase;

public class ValidateBudgetTest extends AgrosilosTestCase
{
	private int activity;

	@Before
	public void makeBudget()
	{
		activity = budgetedActivity(1000, PRODUCT_ACCOUNT, FREIGHT, DEFAULT_ACCOUNT);
	}

	/** Validate the document and return its IsBudgetApproved and AmtBudgetOverDue, and the message when over */
	private static String validate(String tableName, int recordId)
	{
		ProcessInfo pi = run("ValidateBudget", tableName, recordId);
		String result = stringValue("SELECT IsBudgetApproved || ' ' || AmtBudgetOverDue FROM " + tableName + " WHERE " + tableName
				+ "_ID = ?", recordId);
		// A record marked "N" must carry the same percentage in its summary, in one of two message
		// forms; substring(2) drops the "N " prefix. The text is compared as it is, so its scale
		// ("10", "10.00", "30.0000") matters.
		if (result.startsWith("N"))
			assertTrue(pi.getSummary(), pi.getSummary().contains("Excede presupuesto disponible en = " + result.substring(2) + "%")
					|| pi.getSummary().contains("Supera Disponible en " + result.substring(2) + "%"));
		return result;
	}

	@Test
	public void purchaseOrders()
	{
		assertEquals("Y 0", validate("C_Order", order(126, activity, new int[] {PRODUCT, 0, 3, 100}, new int[] {0, FREIGHT, 1, 200},
				new int[] {0, 0, 2, 50}, new int[] {0, IGNORED, 5, 1000}, new int[] {0, UNBUDGETED, 5, 1000})));
		assertEquals("N 20.00", validate("C_Order", order(126, activity, new int[] {PRODUCT, 0, 12, 100})));
		reserved(activity, FREIGHT, 300);
		// After 300 is reserved, 700 is left, so 800 exceeds it by 100: 100/700 = 14.2857,
		// expected as 14.28.
		assertEquals("N 14.28", validate("C_Order", order(126, activity, new int[] {0, FREIGHT, 1, 800})));
		reserved(activity, FREIGHT, 700);
		// With 1000 reserved nothing is left, so any amount is 100 over.
		assertEquals("N 100", validate("C_Order", order(126, activity, new int[] {0, FREIGHT, 1, 100})));
		assertEquals("N 10.00", validate("C_Order", order(126, activity, new int[] {EXPENSE_PRODUCT, 0, 11, 100})));

		int bolivars = order(126, activity, new int[] {0, FREIGHT, 1, 100});
		sql("UPDATE C_Order SET C_Currency_ID = " + BOLIVAR + " WHERE C_Order_ID = " + bolivars);
		// With no rate from bolivars to the schema's currency, the run reports this and leaves the
		// order unapproved.
		assertEquals("No existe tasa de cambio de la moneda del documento a la del esquema contable", run("ValidateBudget", "C_Order", bolivars)
				.getSummary());
		assertEquals("N", stringValue("SELECT IsBudgetApproved FROM C_Order WHERE C_Order_ID = ?", bolivars));
	}

	@Test
	public void apInvoices()
	{
		assertEquals("Y 0", validate("C_Invoice", invoice(activity, new int[] {PRODUCT, 0, 3, 100}, new int[] {0, FREIGHT, 1, 200})));
		assertEquals("N 50.00", validate("C_Invoice", invoice(activity, new int[] {0, FREIGHT, 1, 1500})));
		assertEquals("Y 0", validate("C_Invoice", invoice(activity, new int[] {EXPENSE_PRODUCT, 0, 3, 100})));
	}

	@Test
	public void apPayments()
	{
		assertEquals("Y 0", validate("C_Payment", payment(activity, FREIGHT, 900)));
		assertEquals("N 10", validate("C_Payment", payment(activity, FREIGHT, 1100)));
	}

	@Test
	public void internalUseInventories()
	{
		assertEquals("Y 0", validate("M_Inventory", inventory(activity, new int[] {FREIGHT, -50}, new int[] {0, -30})));
		assertEquals("N 30.0000", validate("M_Inventory", inventory(activity, new int[] {FREIGHT, -130})));
	}

	@Test
	public void cashJournals()
	{
		assertEquals("Y 0", validate("C_Cash", cash(activity, new int[] {FREIGHT, 600})));
		assertEquals("N 20", validate("C_Cash", cash(activity, new int[] {FREIGHT, 1200})));
	}

	@Test
	public void actualJournalBatches()
	{
		assertEquals("Y 0", validate("GL_JournalBatch", batch(activity, new int[] {FREIGHT, 700})));
		assertEquals("N 25.00", validate("GL_JournalBatch", batch(activity, new int[] {FREIGHT, 1250})));
		//	1400 euros at 0.5: 700 in the schema's dollars
		int euros = batch(activity, new int[] {FREIGHT, 700});
		sql("UPDATE GL_JournalLine SET AmtSourceDr = 1400, C_Currency_ID = " + EURO + ", CurrencyRate = 0.5 WHERE GL_Journal_ID IN"
				+ " (SELECT GL_Journal_ID FROM GL_Journal WHERE GL_JournalBatch_ID = " + euros + ")");
		// At the line's rate of 0.5, the 1400 euros count as 700 and fit the budget.
		assertEquals("Y 0", validate("GL_JournalBatch", euros));
	}
}
