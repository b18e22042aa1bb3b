/*
 * Builds the budget test data directly in the database with SQL inserts. create makes the shared
 * accounts, charges, products, currencies, rate and cost once per JVM. Each test then adds an
 * activity, its budget and reserved journals, and its documents through the other static methods.
 * Every new key comes from id, one static counter that is never reset, so keys stay distinct
 * across all tests of a JVM run. Document methods insert a header and then one line per int array,
 * and journal lines get their valid combination from combination, which finds the row or inserts
 * it.
 */
package com.mimelia.agrosilos;

/**
 * Budget data of the tests, in November 2026 and org HQ: a freight charge (account 20001), a charge on an ignored
 * account (20002), a charge on an account without budget (20003), a stocked product (inventory clearing 105,
 * standard cost 10), an expense-type product (expense 106) and the default expense account (106), the euro at two
 * dollars and the bolivar without rate; per test an activity, its budget and reserved journals and the documents of
 * the six kinds. Each document gets one line per {product, charge, quantity, price}.
 */
public class BudgetFixture extends AgrosilosTestCase
{
	public static final int PRODUCT = 20001;
	public static final int EXPENSE_PRODUCT = 20002;
	public static final int EURO = 102;
	public static final int BOLIVAR = 103;
	/**
	 * FREIGHT is both the charge id and the account id: create gives charge 20001 the expense
	 * combination of account 20001, so a freight charge line lands on the account the budget
	 * journals use.
	 */
	public static final int FREIGHT = 20001;
	public static final int IGNORED = 20002;
	public static final int UNBUDGETED = 20003;
	public static final int PRODUCT_ACCOUNT = 105;
	public static final int DEFAULT_ACCOUNT = 106;
	/**
	 * Written into C_Period_ID of every budget journal, batch and journal the fixture inserts, and
	 * of the facts the tests insert.
	 */
	public static final int DATE_PERIOD = 202611;

	/**
	 * Guards create so the shared rows with fixed keys are inserted only once per JVM.
	 */
	private static boolean created = false;
	/**
	 * Backs id; since it is static and never reset, each document call uses one key for its header
	 * plus one per line, and keys don't repeat between tests.
	 */
	private static int nextId = 21000;

	/** Accounts, charges and product, made once */
	public static void create()
	{
		if (created)
			return;
		// Set before the inserts run, so if one of them throws, later calls skip create rather
		// than trying again.
		created = true;
		// The varargs are all built before sql runs, so the three combination calls insert their
		// C_ValidCombination rows before the element values of the first statement exist. The euro
		// rate multiplies by 2, account 20002 is listed in xx_budget_ignore_account, and the
		// stocked product has a current cost price of 10.
		sql("INSERT INTO C_ElementValue (AD_Client_ID, C_ElementValue_ID, C_Element_ID, Value, Name, AccountType, AccountSign, IsSummary,"
				+ " PostActual, PostBudget) VALUES (11, 20001, 105, '61000', 'Fletes', 'E', 'N', 'N', 'Y', 'Y'),"
				+ " (11, 20002, 105, '62000', 'Ignorada', 'E', 'N', 'N', 'Y', 'Y'), (11, 20003, 105, '63000', 'Sin presupuesto', 'E', 'N', 'N', 'Y', 'Y')",
				"INSERT INTO xx_budget_ignore_account (Account_ID, IsActive, AD_Client_ID) VALUES (20002, 'Y', 11)",
				"INSERT INTO C_Charge (AD_Client_ID, C_Charge_ID, Name, C_TaxCategory_ID, ChargeAmt) VALUES (11, 20001, 'Fletes', 107, 0),"
				+ " (11, 20002, 'Ignorada', 107, 0), (11, 20003, 'Sin presupuesto', 107, 0)",
				"INSERT INTO C_Charge_Acct (AD_Client_ID, C_Charge_ID, C_AcctSchema_ID, Ch_Expense_Acct, Ch_Revenue_Acct) VALUES"
				+ " (11, 20001, 101, " + combination(20001, 0) + ", 104), (11, 20002, 101, " + combination(20002, 0) + ", 104),"
				+ " (11, 20003, 101, " + combination(20003, 0) + ", 104)",
				"INSERT INTO M_Product (AD_Client_ID, AD_Org_ID, M_Product_ID, Value, Name, C_UOM_ID, M_Product_Category_ID, C_TaxCategory_ID,"
				+ " ProductType, IsStocked, IsPurchased) VALUES (11, 11, 20001, 'SEM', 'Semilla', 100, 105, 107, 'I', 'Y', 'Y'),"
				+ " (11, 11, 20002, 'FUM', 'Fumigacion', 100, 105, 107, 'E', 'N', 'Y')",
				"INSERT INTO M_Product_Acct (AD_Client_ID, M_Product_ID, C_AcctSchema_ID, P_InventoryClearing_Acct, P_Expense_Acct, P_Asset_Acct)"
				+ " VALUES (11, 20001, 101, 105, 106, 102), (11, 20002, 101, 105, 106, 102)",
				"INSERT INTO C_Currency (AD_Client_ID, C_Currency_ID, ISO_Code, CurSymbol, Description, StdPrecision, CostingPrecision)"
				+ " VALUES (0, 102, 'EUR', 'E', 'Euro', 2, 4), (0, 103, 'VES', 'Bs', 'Bolivar', 2, 4)",
				"INSERT INTO C_Conversion_Rate (AD_Client_ID, AD_Org_ID, C_Conversion_Rate_ID, C_Currency_ID, C_Currency_ID_To, C_ConversionType_ID,"
				+ " ValidFrom, ValidTo, MultiplyRate, DivideRate) VALUES (11, 0, 20001, 102, 100, 114, '2026-11-01', '2026-11-30', 2, 0.5)",
				"INSERT INTO M_Product_Category_Acct (AD_Client_ID, M_Product_Category_ID, C_AcctSchema_ID, CostingMethod, CostingLevel)"
				+ " VALUES (11, 105, 101, 'S', 'C')",
				"INSERT INTO M_Cost (AD_Client_ID, AD_Org_ID, M_Product_ID, C_AcctSchema_ID, M_CostType_ID, M_CostElement_ID,"
				+ " M_AttributeSetInstance_ID, CurrentCostPrice, CurrentQty, CumulatedAmt, CumulatedQty, FutureCostPrice)"
				+ " VALUES (11, 0, 20001, 101, 100, 100, 0, 10, 0, 0, 0, 0)");
	}

	/** A new id for the rows that the fixture makes */
	public static int id()
	{
		// Post-increment: the first call returns 21000, the next 21001, and so on.
		return nextId++;
	}

	/** The combination of org HQ for the account and activity, made when missing */
	public static int combination(int account, int activity)
	{
		// Activity 0 means no activity and becomes IS NULL; e.g. combination(20001, 0) looks for
		// account 20001 with no activity, product, partner or project in org 11.
		String where = " WHERE AD_Client_ID = 11 AND AD_Org_ID = 11 AND Account_ID = " + account + " AND C_Activity_ID"
				+ (activity == 0 ? " IS NULL" : " = " + activity) + " AND M_Product_ID IS NULL AND C_BPartner_ID IS NULL AND C_Project_ID IS NULL";
		// COALESCE turns no match into 0 so the insert below runs; if several rows match, the
		// highest id is returned.
		int id = intValue("SELECT COALESCE(MAX(C_ValidCombination_ID), 0) FROM C_ValidCombination" + where);
		if (id > 0)
			return id;
		id = id();
		// A missing activity is stored as NULL, not 0, so the lookup above finds this row on the
		// next call; the Combination text is HQ-account-activity, e.g. HQ-20001-0.
		sql("INSERT INTO C_ValidCombination (AD_Client_ID, AD_Org_ID, C_ValidCombination_ID, C_AcctSchema_ID, Account_ID, C_Activity_ID,"
				+ " Combination, IsFullyQualified) VALUES (11, 11, " + id + ", 101, " + account + ", " + (activity == 0 ? "NULL" : activity)
				+ ", 'HQ-" + account + "-" + activity + "', 'Y')");
		return id;
	}

	public static int activity()
	{
		int id = id();
		// A bare activity with value A plus its id and no budget; callers add budget or reserved
		// journals themselves.
		sql("INSERT INTO C_Activity (AD_Client_ID, C_Activity_ID, Value, Name) VALUES (11, " + id + ", 'A" + id + "', 'Actividad " + id + "')");
		return id;
	}

	/** A new activity with a budget of the amount on each account; the fixture's accounts are made first */
	public static int budgetedActivity(int amount, int... accounts)
	{
		// create runs first so the fixture's charges and products exist before any budget journal
		// is written.
		create();
		int activity = activity();
		for (int account : accounts)
			budget(activity, account, amount);
		return activity;
	}

	/** A completed journal of the budget (credit) or reserved budget (debit) doc type on the account and activity */
	private static void journal(int docType, int activity, int account, int credit, int debit)
	{
		// One id serves as both GL_Journal_ID and GL_JournalLine_ID. Both rows are written already
		// completed and processed, with PostingType B, GL_Budget_ID 100 and rate 1. The single
		// line, number 10, carries the same amounts as source and accounted.
		int id = id();
		sql("INSERT INTO GL_Journal (AD_Client_ID, AD_Org_ID, GL_Journal_ID, C_AcctSchema_ID, C_DocType_ID, DocumentNo, PostingType, GL_Budget_ID,"
				+ " GL_Category_ID, C_Period_ID, DateAcct, DateDoc, C_Currency_ID, C_ConversionType_ID, CurrencyRate, DocStatus, DocAction,"
				+ " Processed, TotalCr, TotalDr) VALUES (11, 11, " + id + ", 101, " + docType + ", 'J" + id + "', 'B', 100, 108, " + DATE_PERIOD
				+ ", '2026-11-01', '2026-11-01', 100, 114, 1, 'CO', 'CL', 'Y', " + credit + ", " + debit + ")",
				"INSERT INTO GL_JournalLine (AD_Client_ID, AD_Org_ID, GL_JournalLine_ID, GL_Journal_ID, Line, C_ValidCombination_ID, Account_ID,"
				+ " C_Activity_ID, AmtSourceCr, AmtAcctCr, AmtSourceDr, AmtAcctDr, C_Currency_ID, CurrencyRate, Processed) VALUES (11, 11, "
				+ id + ", " + id + ", 10, " + combination(account, activity) + ", " + account + ", " + activity + ", " + credit + ", "
				+ credit + ", " + debit + ", " + debit + ", 100, 1, 'Y')");
	}

	public static void budget(int activity, int account, int amount)
	{
		// A budget is the credit side of doc type 50001; e.g. budget(a, FREIGHT, 1000) writes 1000
		// to AmtSourceCr and AmtAcctCr on account 20001 for activity a.
		journal(50001, activity, account, amount, 0);
	}

	public static void reserved(int activity, int account, int amount)
	{
		// A reserve is the debit side of doc type 50002: the amount goes to AmtSourceDr and
		// AmtAcctDr, and the credit is 0.
		journal(50002, activity, account, 0, amount);
	}

	/** Purchase order (C_DocTypeTarget 126) or sales order (132) */
	public static int order(int docType, int activity, int[]... lines)
	{
		int id = id();
		// IsSOTrx is Y only for target 132, so any other target, such as 126, gives a purchase
		// order. The header is a draft with DocAction CO, C_DocType_ID 0 and totals of 0.
		sql("INSERT INTO C_Order (AD_Client_ID, AD_Org_ID, C_Order_ID, DocumentNo, C_DocType_ID, C_DocTypeTarget_ID, IsSOTrx, C_BPartner_ID,"
				+ " C_BPartner_Location_ID, Bill_BPartner_ID, Bill_Location_ID, M_PriceList_ID, C_Currency_ID, C_ConversionType_ID, DateOrdered,"
				+ " DateAcct, DatePromised, M_Warehouse_ID, C_Activity_ID, C_PaymentTerm_ID, PaymentRule, InvoiceRule, DeliveryRule,"
				+ " DeliveryViaRule, FreightCostRule, PriorityRule, DocStatus, DocAction, SalesRep_ID, TotalLines, GrandTotal)"
				+ " VALUES (11, 11, " + id + ", 'O" + id + "', 0, " + docType + ", '" + (docType == 132 ? "Y" : "N") + "', 112, 101, 112, 101,"
				+ " 101, 100, 114, '2026-11-15', '2026-11-15', '2026-11-15', 103, " + activity + ", 106, 'P', 'D', 'A', 'P', 'I', '5', 'DR',"
				+ " 'CO', 101, 0, 0)");
		// line += 10 is applied before its value is used, so the first line gets number 20, then
		// 30; the tests look lines up by these numbers.
		int line = 10;
		// Each array is {product, charge, quantity, price} with 0 for no product or charge;
		// LineNetAmt is quantity times price, e.g. {PRODUCT, 0, 3, 100} gives 300 and a NULL
		// charge.
		for (int[] l : lines)
			sql("INSERT INTO C_OrderLine (AD_Client_ID, AD_Org_ID, C_OrderLine_ID, C_Order_ID, Line, M_Product_ID, C_Charge_ID, C_UOM_ID,"
					+ " QtyEntered, QtyOrdered, PriceEntered, PriceActual, PriceList, LineNetAmt, C_Activity_ID, C_BPartner_ID, M_Warehouse_ID,"
					+ " C_Currency_ID, DateOrdered, C_Tax_ID) VALUES (11, 11, " + id() + ", " + id + ", " + (line += 10) + ", " + nullIfZero(l[0])
					+ ", " + nullIfZero(l[1]) + ", 100, " + l[2] + ", " + l[2] + ", " + l[3] + ", " + l[3] + ", " + l[3] + ", " + (l[2] * l[3])
					+ ", " + activity + ", 112, 103, 100, '2026-11-15', NULL)");
		return id;
	}

	/** AP invoice (C_DocTypeTarget 123) */
	public static int invoice(int activity, int[]... lines)
	{
		int id = id();
		// Always an AP invoice with IsSOTrx N, drafted with DocAction CO and totals of 0; its
		// lines use the same layout and numbering as order.
		sql("INSERT INTO C_Invoice (AD_Client_ID, AD_Org_ID, C_Invoice_ID, DocumentNo, C_DocType_ID, C_DocTypeTarget_ID, IsSOTrx, C_BPartner_ID,"
				+ " C_BPartner_Location_ID, M_PriceList_ID, C_Currency_ID, C_ConversionType_ID, DateInvoiced, DateAcct, C_Activity_ID,"
				+ " C_PaymentTerm_ID, PaymentRule, DocStatus, DocAction, SalesRep_ID, TotalLines, GrandTotal, IsPaid) VALUES (11, 11, "
				+ id + ", 'I" + id + "', 0, 123, 'N', 112, 101, 101, 100, 114, '2026-11-15', '2026-11-15', " + activity
				+ ", 106, 'P', 'DR', 'CO', 101, 0, 0, 'N')");
		int line = 10;
		for (int[] l : lines)
			sql("INSERT INTO C_InvoiceLine (AD_Client_ID, AD_Org_ID, C_InvoiceLine_ID, C_Invoice_ID, Line, M_Product_ID, C_Charge_ID, C_UOM_ID,"
					+ " QtyEntered, QtyInvoiced, PriceEntered, PriceActual, PriceList, LineNetAmt, C_Activity_ID) VALUES (11, 11, " + id() + ", "
					+ id + ", " + (line += 10) + ", " + nullIfZero(l[0]) + ", " + nullIfZero(l[1]) + ", 100, " + l[2] + ", " + l[2] + ", "
					+ l[3] + ", " + l[3] + ", " + l[3] + ", " + (l[2] * l[3]) + ", " + activity + ")");
		return id;
	}

	/** AP payment (C_DocType 118) of a charge */
	public static int payment(int activity, int charge, int amount)
	{
		int id = id();
		// The charge sits on the header with no invoice, so the whole PayAmt goes to that one
		// charge.
		sql("INSERT INTO C_Payment (AD_Client_ID, AD_Org_ID, C_Payment_ID, DocumentNo, C_DocType_ID, IsReceipt, C_BPartner_ID, C_Currency_ID,"
				+ " C_ConversionType_ID, DateTrx, DateAcct, C_Activity_ID, C_Charge_ID, PayAmt, TenderType, TrxType, DocStatus, DocAction,"
				+ " C_BankAccount_ID)"
				+ " VALUES (11, 11, " + id + ", 'P" + id + "', 118, 'N', 112, 100, 114, '2026-11-15', '2026-11-15', " + activity + ", "
				+ charge + ", " + amount + ", 'X', 'S', 'DR', 'CO', 100)");
		return id;
	}

	/** Internal use inventory (C_DocType 125) of the product: {charge, quantity} per line */
	public static int inventory(int activity, int[]... lines)
	{
		int id = id();
		// Every line takes PRODUCT and locator 101. l[0] is the charge (0 becomes NULL), and l[1]
		// goes to both XXQtyInternalUse and QtyInternalUse; the tests pass negative quantities.
		sql("INSERT INTO M_Inventory (AD_Client_ID, AD_Org_ID, M_Inventory_ID, DocumentNo, C_DocType_ID, M_Warehouse_ID, MovementDate,"
				+ " C_Activity_ID, DocStatus, DocAction) VALUES (11, 11, " + id + ", 'M" + id + "', 125, 103, '2026-11-15', " + activity
				+ ", 'DR', 'CO')");
		int line = 10;
		for (int[] l : lines)
			sql("INSERT INTO M_InventoryLine (AD_Client_ID, AD_Org_ID, M_InventoryLine_ID, M_Inventory_ID, Line, M_Product_ID, M_Locator_ID,"
					+ " C_Charge_ID, XXQtyInternalUse, QtyInternalUse, QtyBook, QtyCount, InventoryType) VALUES (11, 11, " + id() + ", " + id
					+ ", " + (line += 10) + ", " + PRODUCT + ", 101, " + nullIfZero(l[0]) + ", " + l[1] + ", " + l[1] + ", 0, 0, 'C')");
		return id;
	}

	/** Cash journal (custom C_DocTypeTarget 121): {charge, amount} per line */
	public static int cash(int activity, int[]... lines)
	{
		int id = id();
		sql("INSERT INTO C_Cash (AD_Client_ID, AD_Org_ID, C_Cash_ID, Name, DocumentNo, C_CashBook_ID, C_DocTypeTarget_ID, StatementDate,"
				+ " DateAcct, C_Activity_ID, DocStatus, DocAction) VALUES (11, 11, " + id + ", 'C" + id + "', 'C" + id + "', 101, 121,"
				+ " '2026-11-15', '2026-11-15', " + activity + ", 'DR', 'CO')");
		int line = 10;
		// Lines are of CashType C, and the charge is written without nullIfZero, so a charge of 0
		// is stored as 0 rather than NULL.
		for (int[] l : lines)
			sql("INSERT INTO C_CashLine (AD_Client_ID, AD_Org_ID, C_CashLine_ID, C_Cash_ID, Line, CashType, C_Charge_ID, Amount,"
					+ " C_Currency_ID, C_Activity_ID) VALUES (11, 11, " + id() + ", " + id + ", " + (line += 10) + ", 'C', " + l[0] + ", "
					+ l[1] + ", 100, " + activity + ")");
		return id;
	}

	/** Actual journal batch with one journal: {account, debit} per line */
	public static int batch(int activity, int[]... lines)
	{
		int id = id();
		// The batch has PostingType A, actual, unlike the budget journals. It returns the batch
		// id, not the journal's, so tests that need the journal query it by GL_JournalBatch_ID.
		sql("INSERT INTO GL_JournalBatch (AD_Client_ID, AD_Org_ID, GL_JournalBatch_ID, DocumentNo, C_DocType_ID, PostingType, GL_Category_ID,"
				+ " C_Period_ID, DateAcct, DateDoc, C_Currency_ID, DocStatus, DocAction) VALUES (11, 11, " + id + ", 'B" + id + "', 115, 'A',"
				+ " 108, " + DATE_PERIOD + ", '2026-11-15', '2026-11-15', 100, 'DR', 'CO')");
		batchJournal(id, activity, lines);
		return id;
	}

	/** A further actual journal of the batch: {account, debit} per line */
	public static void batchJournal(int batch, int activity, int[]... lines)
	{
		int id = id();
		sql("INSERT INTO GL_Journal (AD_Client_ID, AD_Org_ID, GL_Journal_ID, GL_JournalBatch_ID, C_AcctSchema_ID, C_DocType_ID, DocumentNo,"
				+ " PostingType, GL_Category_ID, C_Period_ID, DateAcct, DateDoc, C_Currency_ID, C_ConversionType_ID, CurrencyRate, DocStatus,"
				+ " DocAction) VALUES (11, 11, " + id + ", " + batch + ", 101, 115, 'J" + id + "', 'A', 108, " + DATE_PERIOD
				+ ", '2026-11-15', '2026-11-15', 100, 114, 1, 'DR', 'CO')");
		int line = 10;
		// Each line's debit goes to both source and accounted debit with credits of 0, so the
		// journal need not balance; the line's combination is looked up or inserted per account
		// and activity.
		for (int[] l : lines)
			sql("INSERT INTO GL_JournalLine (AD_Client_ID, AD_Org_ID, GL_JournalLine_ID, GL_Journal_ID, Line, C_ValidCombination_ID, Account_ID,"
					+ " C_Activity_ID, AmtSourceDr, AmtAcctDr, AmtSourceCr, AmtAcctCr, C_Currency_ID, CurrencyRate, C_UOM_ID) VALUES (11, 11, "
					+ id() + ", " + id + ", " + (line += 10) + ", " + combination(l[0], activity) + ", " + l[0] + ", " + activity + ", "
					+ l[1] + ", " + l[1] + ", 0, 0, 100, 1, 100)");
	}

	private static String nullIfZero(int id)
	{
		// 0 stands for no product or charge and becomes SQL NULL.
		return id == 0 ? "NULL" : String.valueOf(id);
	}
}
