/*
 * Tests the CopyBPartner process, which copies partners of the local test database to a second
 * database reached through the connection string in AD_SysConfig. The first test seeds partners,
 * contacts, addresses and planning visits locally, and seeds the other database with the rep, the
 * region and two partners it already has. It then runs the process for a range of partners and one
 * sales rep, and reads the copied rows back through the helper below. The second test points the
 * connection string at a database that doesn't exist and checks that nothing is copied, restoring
 * the string afterwards.
 */
package com.mimelia.agrosilos.process;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.compiere.util.CacheMgt;
import org.junit.Test;

import com.mimelia.agrosilos.AgrosilosTestCase;
import com.mimelia.agrosilos.stubs.SeedDatabase;

public class CopyBPartnerTest extends AgrosilosTestCase
{
	/**
	 * Arguments are the partner id, reused through %1$d for Value CP<id> and Name, then the sales
	 * rep id. Every partner gets Cantidad_Arroz 12.5 and PurchaseMonday Y, which the test expects
	 * to find copied.
	 */
	private static final String PARTNER = "INSERT INTO C_BPartner (C_BPartner_ID, AD_Client_ID, AD_Org_ID, Value, Name, C_BP_Group_ID,"
			+ " SalesRep_ID, IsCustomer, SOCreditStatus, Cantidad_Arroz, PurchaseMonday) VALUES (%d, 11, 11, 'CP%1$d', 'Partner %1$d', 103, %d, 'Y', 'O', 12.5, 'Y')";
	/**
	 * Arguments in order: visit id, location, day, partner and region; location and region are
	 * text so NULL fits. %1$d reuses the visit id in Name, and %2$s reuses the location as
	 * bill_location_id.
	 */
	private static final String VISIT = "INSERT INTO XX_MB_PlanningVisit (xx_mb_planningvisit_id, seqno, c_bpartner_location_id,"
			+ " xx_mb_day_id, ad_client_id, ad_org_id, createdby, updatedby, validfrom, c_bpartner_id, xx_mb_frequency_id, description,"
			+ " name, bill_location_id, c_salesregion_id, isvalid) VALUES (%d, 10, %s, %d, 11, 11, 100, 100, '2026-01-01', %d, 2, 'Visita',"
			+ " 'Visita %1$d', %2$s, %s, 'Y')";

	/** Run statements on the Diasa test database, or read the first column of the rows of a query there, joined by spaces */
	private static String diasa(String... statements) throws Exception
	{
		// Statements that give no result set are only run. For queries, the first column of every
		// row is appended with single spaces between, so no rows give the empty string.
		StringBuilder result = new StringBuilder();
		try (Connection conn = SeedDatabase.connect("diasa_test"); Statement stmt = conn.createStatement())
		{
			for (String statement : statements)
			{
				if (!stmt.execute(statement))
					continue;
				try (ResultSet rs = stmt.getResultSet())
				{
					while (rs.next())
						result.append(result.length() > 0 ? " " : "").append(rs.getString(1));
				}
			}
		}
		return result.toString();
	}

	@Test
	public void copiesNewPartnersAndUpdatesThePlanningVisitsOfTheOnesDiasaHas() throws Exception
	{
		// Local sales reps 13010 and 13011; only 13010 has a namesake in the other database,
		// matched by the name Rep 13010.
		sql("INSERT INTO AD_User (AD_Client_ID, AD_Org_ID, AD_User_ID, Value, Name) VALUES (11, 11, 13010, 'rep13010', 'Rep 13010'),"
				+ " (11, 11, 13011, 'rep13011', 'Rep 13011')",
				"INSERT INTO C_SalesRegion (AD_Client_ID, AD_Org_ID, C_SalesRegion_ID, Value, Name) VALUES (11, 11, 13001, 'R13001', 'Region 13001')");
		// Partners 13001 to 13004 and 13006 belong to rep 13010, and 13005 to 13011. Only 13001
		// has a contact and two addresses, and 13002 has one address without a region.
		sql(String.format(PARTNER, 13001, 13010), String.format(PARTNER, 13002, 13010), String.format(PARTNER, 13003, 13010),
				String.format(PARTNER, 13004, 13010), String.format(PARTNER, 13005, 13011), String.format(PARTNER, 13006, 13010),
				"INSERT INTO AD_User (AD_Client_ID, AD_Org_ID, AD_User_ID, Value, Name, C_BPartner_ID, Phone)"
				+ " VALUES (11, 11, 13012, 'c13012', 'Contact 13012', 13001, '555-13012')",
				"INSERT INTO C_Location (AD_Client_ID, AD_Org_ID, C_Location_ID, Address1, City, C_Country_ID) VALUES"
				+ " (11, 11, 13001, 'Calle 1', 'Acarigua', 100), (11, 11, 13002, 'Calle 2', 'Araure', 100), (11, 11, 13003, 'Calle 3', 'Guanare', 100)",
				"INSERT INTO C_BPartner_Location (AD_Client_ID, AD_Org_ID, C_BPartner_Location_ID, C_BPartner_ID, C_Location_ID, Name,"
				+ " IsBillTo, IsShipTo, IsPayFrom, IsRemitTo, C_SalesRegion_ID, XX_VisitMonday) VALUES"
				+ " (11, 11, 13001, 13001, 13001, 'Acarigua', 'Y', 'Y', 'Y', 'Y', 13001, 'Y'), (11, 11, 13002, 13001, 13002, 'Araure', 'N', 'Y', 'N', 'N', 13001, 'N'),"
				+ " (11, 11, 13003, 13002, 13003, 'Guanare', 'Y', 'Y', 'Y', 'Y', NULL, 'N')",
				String.format(VISIT, 13001, "13001", 1, 13001, "13001"), String.format(VISIT, 13002, "13003", 3, 13002, "NULL"),
				String.format(VISIT, 13003, "NULL", 5, 13003, "13001"), String.format(VISIT, 13004, "NULL", 4, 13004, "NULL"),
				String.format(VISIT, 13005, "13003", 6, 13002, "NULL"));
		//	Diasa: the sales rep and region by name, partner 13003 with a valid visit, partner 13004 without one
		diasa("INSERT INTO AD_User (AD_Client_ID, AD_Org_ID, AD_User_ID, Value, Name) VALUES (11, 11, 13900, 'rep', 'Rep 13010')",
				"INSERT INTO C_SalesRegion (AD_Client_ID, AD_Org_ID, C_SalesRegion_ID, Value, Name) VALUES (11, 11, 13900, 'R', 'Region 13001')",
				"INSERT INTO C_BPartner (C_BPartner_ID, AD_Client_ID, AD_Org_ID, Value, Name, C_BP_Group_ID) VALUES"
				+ " (13903, 11, 11, 'CP13003', 'Partner 13003', 103), (13904, 11, 11, 'CP13004', 'Partner 13004', 103)",
				"INSERT INTO XX_MB_PlanningVisit (xx_mb_planningvisit_id, seqno, c_bpartner_id, xx_mb_day_id, name, isvalid, ad_client_id,"
				+ " ad_org_id) VALUES (13900, 10, 13903, 2, 'Old', 'Y', 11, 11)");

		//	the remote sequences pass the three addresses and the four visits that are inserted
		String sequences = "SELECT string_agg(AD_Sequence_ID || ':' || (CurrentNext + %s), ' ' ORDER BY AD_Sequence_ID) FROM AD_Sequence"
				+ " WHERE AD_Sequence_ID IN (208, 1001415)";
		// Read before the run: each sequence's CurrentNext plus the rows the process should draw
		// from it, so the check after the run proves exactly that many ids were taken.
		String expected = diasa(String.format(sequences, "CASE AD_Sequence_ID WHEN 208 THEN 3 ELSE 4 END"));

		// Range 13001..13005 with rep 13010 leaves out 13005, whose rep is 13011; 13006 is outside
		// the range.
		assertEquals("OK", run("CopyBPartner", null, 0, "C_BPartner_ID=13001..13005", "SalesRep_ID=13010").getSummary());
		assertEquals(expected, diasa(String.format(sequences, "0")));

		// The rep and region are mapped by name to the remote id 13900. The partners the other
		// database already had keep their rows, so their COALESCE part is empty.
		assertEquals("CP13001:13900:12.5:Y CP13002:13900:12.5:Y CP13003 CP13004", diasa("SELECT Value || COALESCE(':' || SalesRep_ID"
				+ " || ':' || Cantidad_Arroz || ':' || PurchaseMonday, '') FROM C_BPartner WHERE Value LIKE 'CP130%' ORDER BY Value"));
		String partner1 = diasa("SELECT C_BPartner_ID FROM C_BPartner WHERE Value='CP13001'");
		String partner2 = diasa("SELECT C_BPartner_ID FROM C_BPartner WHERE Value='CP13002'");
		assertEquals("Acarigua:Y:13900:Calle 1 Araure:N:13900:Calle 1", diasa("SELECT bl.Name || ':' || bl.XX_VisitMonday || ':' || bl.C_SalesRegion_ID"
				+ " || ':' || l.Address1 FROM C_BPartner_Location bl JOIN C_Location l ON l.C_Location_ID = bl.C_Location_ID"
				+ " WHERE bl.C_BPartner_ID = " + partner1 + " ORDER BY bl.Name"));
		assertEquals("Contact 13012:555-13012", diasa("SELECT Name || ':' || Phone FROM AD_User WHERE C_BPartner_ID = " + partner1));
		// Partner 13002 had no contact locally, so none is created for it.
		assertEquals("", diasa("SELECT Name FROM AD_User WHERE C_BPartner_ID = " + partner2));
		assertEquals("Visita 13001:1:13900:Acarigua", diasa("SELECT v.Name || ':' || v.XX_MB_Day_ID || ':' || v.C_SalesRegion_ID || ':' || bl.Name"
				+ " FROM XX_MB_PlanningVisit v JOIN C_BPartner_Location bl ON bl.C_BPartner_Location_ID = v.C_BPartner_Location_ID"
				+ " WHERE v.C_BPartner_ID = " + partner1));
		assertEquals("Visita 13002:3 Visita 13005:6", diasa("SELECT Name || ':' || XX_MB_Day_ID FROM XX_MB_PlanningVisit WHERE C_BPartner_ID = "
				+ partner2 + " ORDER BY Name"));
		// The existing remote visit keeps its id 13900 but takes the local visit's name, day and
		// mapped region.
		assertEquals("13900:Visita 13003:5:13900", diasa("SELECT xx_mb_planningvisit_id || ':' || Name || ':' || XX_MB_Day_ID || ':'"
				+ " || C_SalesRegion_ID FROM XX_MB_PlanningVisit WHERE C_BPartner_ID = 13903"));
		// A partner that exists remotely without a visit gets the local one inserted.
		assertEquals("Visita 13004:4", diasa("SELECT Name || ':' || XX_MB_Day_ID FROM XX_MB_PlanningVisit WHERE C_BPartner_ID = 13904"));
		// Still one row each: partners that already exist are not duplicated.
		assertEquals("2", diasa("SELECT COUNT(*) FROM C_BPartner WHERE Value IN ('CP13003', 'CP13004')"));
	}

	@Test
	public void aConnectionToNoDatabaseCopiesNothing() throws Exception
	{
		// Partner 13101 has rep 0. The cache reset makes the process read the swapped connection
		// string.
		sql(String.format(PARTNER, 13101, 0),
				"UPDATE AD_SysConfig SET Value = 'dbname=no_such_database' WHERE Name = 'dblink_strconndiasa'");
		CacheMgt.get().reset();
		try
		{
			assertEquals("ERROR CREANDO TERCERO", run("CopyBPartner", null, 0, "C_BPartner_ID=13101..13101").getSummary());
		}
		finally
		{
			// Restored in finally so later tests reach the other database again even when the
			// assertion fails.
			sql("UPDATE AD_SysConfig SET Value = '" + SeedDatabase.dblink("diasa_test") + "' WHERE Name = 'dblink_strconndiasa'");
			CacheMgt.get().reset();
		}
		assertEquals("0", diasa("SELECT COUNT(*) FROM C_BPartner WHERE Value = 'CP13101'"));
	}
}
