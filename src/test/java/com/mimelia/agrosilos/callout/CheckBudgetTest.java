/*
 * Exercises the budget check that runs when a field of a document line is changed in its window.
 * Each test makes an activity with a budget of 1000 on the product, freight and default expense
 * accounts. It then changes a quantity or price through Start.changeField and compares the line's
 * Comments with the text of the status events. A change within the available budget leaves
 * Comments empty, while an excess fills it with the line amount, the budgeted, reserved and
 * available amounts and the excess percentage.
 */
package com.mimelia.agrosilos.callout;

import static com.mimelia.agrosilos.BudgetFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.compiere.model.GridTab;
import org.junit.Before;
import org.junit.Test;

import com.mimelia.agrosilos.AgrosilosTestCase;
import com.mimelia.agrosilos.stubs.Start;

public class CheckBudgetTest extends AgrosilosTestCase
{
	private int activity;
	/**
	 * Holds the info of the Presupuesto status events of one change; each call of change replaces
	 * it.
	 */
	private StringBuilder status;

	@Before
	public void makeBudget()
	{
		// A new activity per test, so reserves made by other tests don't reduce this budget.
		activity = budgetedActivity(1000, PRODUCT_ACCOUNT, FREIGHT, DEFAULT_ACCOUNT);
	}

	/** Change the field of the line in its window; return the line's Comments (empty when cleared), after the status events fired */
	private String change(String tableName, int lineId, String columnName, String value)
	{
		status = new StringBuilder();
		GridTab tab = Start.changeField(tableName, lineId, columnName, value, event -> {
			if ("Presupuesto".equals(event.getAD_Message()))
				status.append(event.getInfo());
		});
		String comments = tab.getValue("Comments") == null ? "" : (String) tab.getValue("Comments");
		// Ties the stored Comments to the status text, so each message must be both written to the
		// line and shown.
		assertEquals(comments, status.toString());
		return comments;
	}

	private static int line(String tableName, String parentColumn, int parentId, int seqNo)
	{
		return intValue("SELECT " + tableName + "_ID FROM " + tableName + " WHERE " + parentColumn + " = ? AND Line = ?", parentId, seqNo);
	}

	@Test
	public void purchaseOrderLines()
	{
		int order = order(126, activity, new int[] {PRODUCT, 0, 3, 100}, new int[] {0, FREIGHT, 1, 200});
		int productLine = line("C_OrderLine", "C_Order_ID", order, 20);
		int freightLine = line("C_OrderLine", "C_Order_ID", order, 30);
		// 9 units at 100 make 900, within 1000. 12 units make 1200, which is reported as 20% over.
		assertEquals("", change("C_OrderLine", productLine, "QtyEntered", "9"));
		String comments = change("C_OrderLine", productLine, "QtyEntered", "12");
		assertTrue(comments, comments.startsWith("Linea=1200.00\nMonto Presupuestado = 1000\n"));
		assertTrue(comments, comments.contains("\nExcede presupuesto disponible en = 20.00%\n"));
		assertEquals("", change("C_OrderLine", freightLine, "PriceEntered", "1000"));
		// The freight line at 1500 against 1000 is 50% over and names the account Fletes.
		comments = change("C_OrderLine", freightLine, "PriceEntered", "1500");
		assertTrue(comments, comments.contains("Excede presupuesto disponible en = 50.00%\n") && comments.contains("Cuenta = Fletes"));

		int salesOrder = order(132, activity, new int[] {0, FREIGHT, 1, 200});
		// Sales order lines are not checked, even at 5000.
		assertEquals("", change("C_OrderLine", line("C_OrderLine", "C_Order_ID", salesOrder, 20), "PriceEntered", "5000"));
	}

	@Test
	public void internalUseLines()
	{
		int inventory = inventory(activity, new int[] {FREIGHT, -5});
		int freightLine = line("M_InventoryLine", "M_Inventory_ID", inventory, 20);
		assertEquals("", change("M_InventoryLine", freightLine, "XXQtyInternalUse", "-90"));
		// Internal use is valued at the product's cost of 10 with the sign dropped, so -150 units
		// give 1500, 50% over, while -90 give 900.
		String comments = change("M_InventoryLine", freightLine, "XXQtyInternalUse", "-150");
		assertTrue(comments, comments.startsWith("Linea=1500.0000\nMonto Presupuestado = 1000\n"));
		assertTrue(comments, comments.contains("\nExcede presupuesto disponible en = 50.0000%\n"));

		//	a line of its own activity: the reserved budget of that activity
		int lineActivity = budgetedActivity(1000, FREIGHT);
		// The line's own activity is used instead of the header's. Its 1000 less the 600 reserve
		// leaves 400, and -50 units cost 500, 25% over 400.
		reserved(lineActivity, FREIGHT, 600);
		sql("UPDATE M_InventoryLine SET C_Activity_ID = " + lineActivity + " WHERE M_InventoryLine_ID = " + freightLine);
		comments = change("M_InventoryLine", freightLine, "XXQtyInternalUse", "-50");
		assertTrue(comments, comments.contains("\nMonto Comprometido = 600\nMonto Disponible = 400\nExcede presupuesto disponible en = 25.0000%\n"));
	}

	@Test
	public void expenseProductsForeignCurrenciesAndAFullReserve()
	{
		int order = order(126, activity, new int[] {EXPENSE_PRODUCT, 0, 3, 100});
		int expenseLine = line("C_OrderLine", "C_Order_ID", order, 20);
		// 11 units at 100 make 1100 on the expense product's account, 10% over.
		String comments = change("C_OrderLine", expenseLine, "QtyEntered", "11");
		assertTrue(comments, comments.contains("Excede presupuesto disponible en = 10.00%\n") && comments.contains("Cuenta = Product Expense"));

		// The bolivar has no rate, so the check reports the missing rate instead of amounts.
		sql("UPDATE C_Order SET C_Currency_ID = " + BOLIVAR + " WHERE C_Order_ID = " + order);
		assertEquals("No existe tasa de cambio de la moneda del documento a la del esquema contable", change("C_OrderLine", expenseLine,
				"QtyEntered", "2"));

		// Reserving the whole 1000 leaves 0 available, which is reported as 100% over.
		reserved(activity, FREIGHT, 1000);
		order = order(126, activity, new int[] {0, FREIGHT, 1, 200});
		comments = change("C_OrderLine", line("C_OrderLine", "C_Order_ID", order, 20), "QtyEntered", "2");
		assertTrue(comments, comments.contains("\nMonto Disponible = 0\nExcede presupuesto disponible en = 100%\n"));
	}

	@Test
	public void aZeroBudgetIsReported()
	{
		int zero = activity();
		// A budget of 0 gives its own message instead of a percentage.
		budget(zero, FREIGHT, 0);
		int order = order(126, zero, new int[] {0, FREIGHT, 1, 200});
		assertEquals("Monto Presupuestado 0 para el Periodo Actual", change("C_OrderLine", line("C_OrderLine", "C_Order_ID", order, 20),
				"QtyEntered", "2"));
	}
}
