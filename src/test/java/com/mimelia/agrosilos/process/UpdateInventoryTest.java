/*
 * Tests of the updateInventory process. It is expected to sum, per product, the negative
 * M_Transaction quantities of the To locator on DateFrom and move those amounts from the From
 * locator in one completed M_Movement. That movement's SalesRep_ID is the user whose warehouse
 * holds the To locator, and its DocumentNo is the summary. An inactive rep, or lines that cannot
 * be saved, must leave no movement behind.
 */
package com.mimelia.agrosilos.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.compiere.process.ProcessInfo;
import org.junit.Test;

import com.mimelia.agrosilos.AgrosilosTestCase;

public class UpdateInventoryTest extends AgrosilosTestCase
{
	/**
	 * Arguments are transaction id, locator, product, date and quantity; the movement type is
	 * always C-.
	 */
	private static final String TRANSACTION = "INSERT INTO M_Transaction (AD_Client_ID, AD_Org_ID, M_Transaction_ID, M_Locator_ID,"
			+ " M_Product_ID, MovementDate, MovementType, MovementQty) VALUES (11, 11, %d, %d, %d, '%s', 'C-', %d)";

	@Test
	public void movesTheProductsThatLeftTheSalesRepLocatorThatDay()
	{
		sql("INSERT INTO M_Warehouse (AD_Client_ID, AD_Org_ID, M_Warehouse_ID, Value, Name, Separator) VALUES"
				+ " (11, 11, 11001, 'VAN11001', 'Van 11001', '*'), (11, 11, 11002, 'VAN11002', 'Van 11002', '*')",
				"INSERT INTO M_Locator (AD_Client_ID, AD_Org_ID, M_Locator_ID, M_Warehouse_ID, Value, PriorityNo, IsDefault) VALUES"
				+ " (11, 11, 11001, 11001, 'Van 11001', 50, 'Y'), (11, 11, 11002, 11002, 'Van 11002', 50, 'Y')",
				"INSERT INTO AD_User (AD_Client_ID, AD_Org_ID, AD_User_ID, Value, Name, M_Warehouse_ID, IsActive) VALUES"
				+ " (11, 11, 11001, 'rep11001', 'Rep 11001', 11001, 'Y'), (11, 11, 11002, 'rep11002', 'Rep 11002', 11002, 'N')",
				"INSERT INTO M_Product (AD_Client_ID, AD_Org_ID, M_Product_ID, Value, Name, C_UOM_ID, M_Product_Category_ID,"
				+ " C_TaxCategory_ID, ProductType, IsStocked) SELECT 11, 11, id, 'INV' || id, 'INV' || id, 100, 105, 107, 'I', 'Y'"
				+ " FROM generate_series(11001, 11003) id");
		// On locator 11001 that day, product 11001 leaves 5 and 2, and product 11002 leaves 4.
		// Product 11003's +6, its -9 of the previous day and the -3 on locator 11002 are all left
		// out.
		sql(String.format(TRANSACTION, 11001, 11001, 11001, "2026-11-20", -5), String.format(TRANSACTION, 11002, 11001, 11001, "2026-11-20", -2),
				String.format(TRANSACTION, 11003, 11001, 11002, "2026-11-20", -4), String.format(TRANSACTION, 11004, 11001, 11003, "2026-11-20", 6),
				String.format(TRANSACTION, 11005, 11001, 11003, "2026-11-19", -9), String.format(TRANSACTION, 11006, 11002, 11001, "2026-11-20", -3));

		ProcessInfo pi = run("updateInventory", null, 0, "AD_Org_ID=11", "M_LocatorFrom_ID=101", "M_LocatorTo_ID=11001", "DateFrom=2026-11-20");
		int movementId = intValue("SELECT M_Movement_ID FROM M_Movement WHERE DocumentNo=? AND SalesRep_ID=11001", pi.getSummary());
		assertEquals("CO", stringValue("SELECT DocStatus FROM M_Movement WHERE M_Movement_ID=?", movementId));
		// This gives two lines, of 7 and 4, each from locator 101 to 11001.
		assertEquals("11001:7:101:11001 11002:4:101:11001", stringValue("SELECT string_agg(M_Product_ID || ':' || MovementQty || ':'"
				+ " || M_Locator_ID || ':' || M_LocatorTo_ID, ' ' ORDER BY M_Product_ID) FROM M_MovementLine WHERE M_Movement_ID=?", movementId));

		int movements = intValue("SELECT COUNT(*) FROM M_Movement");
		// User 11002 holds van 11002 but is inactive, so the run stops with this message.
		pi = run("updateInventory", null, 0, "AD_Org_ID=11", "M_LocatorFrom_ID=101", "M_LocatorTo_ID=11002", "DateFrom=2026-11-20");
		assertEquals("Error el vendedor no tiene un almacen asociado", pi.getSummary());
		assertEquals(movements, intValue("SELECT COUNT(*) FROM M_Movement"));

		//	a movement from the rep's own locator: its lines can't be saved
		sql(String.format(TRANSACTION, 11007, 11001, 11001, "2026-11-21", -2));
		pi = run("updateInventory", null, 0, "AD_Org_ID=11", "M_LocatorFrom_ID=11001", "M_LocatorTo_ID=11001", "DateFrom=2026-11-21");
		assertTrue(pi.getSummary(), pi.isError());
		// The unchanged count shows the failed run leaves no movement header either.
		assertEquals(movements, intValue("SELECT COUNT(*) FROM M_Movement"));
	}
}
