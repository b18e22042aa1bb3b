-- Stand-in for the ADempiere seed database (with SeedDatabase.java, which creates the standard tables):
-- the database functions and views that the jobs' SQL calls, and one client set up as the seed's demo
-- client GardenWorld is, with only what the jobs reach.

-- Open amount of an invoice: grand total less its active allocations (the schedule is not used)
CREATE FUNCTION invoiceopen(p_C_Invoice_ID NUMERIC, p_C_InvoicePaySchedule_ID NUMERIC) RETURNS NUMERIC AS $$
	SELECT i.GrandTotal - COALESCE((SELECT SUM(al.Amount + al.DiscountAmt + al.WriteOffAmt)
		FROM C_AllocationLine al JOIN C_AllocationHdr ah ON ah.C_AllocationHdr_ID = al.C_AllocationHdr_ID
		WHERE al.C_Invoice_ID = i.C_Invoice_ID AND ah.IsActive = 'Y'), 0)
	FROM C_Invoice i WHERE i.C_Invoice_ID = p_C_Invoice_ID
$$ LANGUAGE SQL STABLE;

-- Amount converted at the rate of the conversion type (0: Spot) valid on the date, rounded to the currency
CREATE FUNCTION currencyconvert(p_Amount NUMERIC, p_CurFrom_ID NUMERIC, p_CurTo_ID NUMERIC, p_ConvDate TIMESTAMP,
		p_ConversionType_ID NUMERIC, p_Client_ID NUMERIC, p_Org_ID NUMERIC) RETURNS NUMERIC AS $$
	SELECT CASE WHEN p_CurFrom_ID = p_CurTo_ID OR p_Amount = 0 THEN p_Amount ELSE ROUND(p_Amount * (SELECT MultiplyRate
		FROM C_Conversion_Rate WHERE C_Currency_ID = p_CurFrom_ID AND C_Currency_ID_To = p_CurTo_ID AND AD_Client_ID IN (0, p_Client_ID)
			AND C_ConversionType_ID = COALESCE(NULLIF(p_ConversionType_ID, 0), 114) AND p_ConvDate BETWEEN ValidFrom AND ValidTo
		ORDER BY AD_Client_ID DESC, ValidFrom DESC LIMIT 1), (SELECT StdPrecision FROM C_Currency WHERE C_Currency_ID = p_CurTo_ID)::INT) END
$$ LANGUAGE SQL STABLE;

-- System
INSERT INTO AD_System (AD_System_ID, Name, Version, ReleaseNo, SystemStatus, ReplicationType, IDRangeStart, IDRangeEnd)
	VALUES (0, 'System', '3.9.4', '3.9.4', 'E', 'L', 1000000, 9999999);
INSERT INTO AD_Client (AD_Client_ID, Value, Name, AD_Language, MMPolicy, IsMultiLingualDocument)
	VALUES (0, 'SYSTEM', 'System', 'en_US', 'F', 'N'), (11, 'GardenWorld', 'GardenWorld', 'en_US', 'F', 'N');
INSERT INTO AD_Org (AD_Client_ID, AD_Org_ID, Value, Name) VALUES (0, 0, '0', '*'), (11, 11, 'HQ', 'HQ');
INSERT INTO AD_User (AD_Client_ID, AD_User_ID, Value, Name, IsLoginUser, IsInternalUser)
	VALUES (0, 100, 'superuser', 'SuperUser', 'Y', 'Y'), (11, 101, 'gardenadmin', 'GardenAdmin', 'Y', 'Y');
INSERT INTO AD_Role (AD_Client_ID, AD_Role_ID, Name, UserLevel, IsAccessAllOrgs, IsManual, IsCanReport, IsCanExport,
		IsShowAcct, IsCanApproveOwnDoc, PreferenceType, IsPersonalAccess, IsChangeLog, MaxQueryRecords, ConfirmQueryRecords)
	VALUES (0, 0, 'System Administrator', 'S  ', 'Y', 'N', 'Y', 'Y', 'Y', 'Y', 'C', 'N', 'N', 0, 0),
		(11, 102, 'GardenWorld Admin', ' CO', 'Y', 'N', 'Y', 'Y', 'Y', 'Y', 'C', 'N', 'N', 0, 0);
INSERT INTO C_Currency (AD_Client_ID, C_Currency_ID, ISO_Code, CurSymbol, Description, StdPrecision, CostingPrecision)
	VALUES (0, 100, 'USD', '$', 'US Dollar', 2, 4);
INSERT INTO AD_Language (AD_Language_ID, AD_Language, Name, LanguageISO, CountryCode, IsBaseLanguage, IsSystemLanguage, IsDecimalPoint)
	VALUES (192, 'en_US', 'English (USA)', 'en', 'US', 'Y', 'Y', 'Y');
INSERT INTO C_Country (C_Country_ID, CountryCode, Name, AD_Language, C_Currency_ID, HasRegion, DisplaySequence)
	VALUES (100, 'US', 'United States', 'en_US', 100, 'N', '@C@, @R@ @P@');
INSERT INTO AD_Tree (AD_Client_ID, AD_Tree_ID, Name, TreeType, AD_Table_ID, IsAllNodes, IsDefault) VALUES
	(0, 10, 'Menu', 'MM', 116, 'Y', 'Y'), (11, 101, 'Organization', 'OO', 155, 'Y', 'Y'),
	(11, 102, 'BPartner', 'BP', 291, 'Y', 'Y'), (11, 103, 'Product', 'PR', 208, 'Y', 'Y'),
	(11, 104, 'Element Value', 'EV', 188, 'Y', 'Y'), (11, 105, 'Activity', 'AY', 316, 'Y', 'Y'),
	(11, 106, 'Sales Region', 'SR', 230, 'Y', 'Y'), (11, 107, 'Project', 'PJ', 203, 'Y', 'Y');

-- GardenWorld: client setup
INSERT INTO AD_ClientInfo (AD_Client_ID, C_AcctSchema1_ID, C_Calendar_ID, AD_Tree_Org_ID, AD_Tree_BPartner_ID, AD_Tree_Product_ID,
		AD_Tree_Activity_ID, AD_Tree_SalesRegion_ID, AD_Tree_Project_ID, AD_Tree_Menu_ID, IsDiscountLineAmt)
	VALUES (0, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 10, 'N'), (11, 101, 102, 101, 102, 103, 105, 106, 107, 10, 'N');
INSERT INTO AD_OrgInfo (AD_Client_ID, AD_Org_ID) VALUES (0, 0), (11, 11);
INSERT INTO AD_User_Roles (AD_Client_ID, AD_User_ID, AD_Role_ID) VALUES (0, 100, 0), (11, 100, 102), (11, 101, 102);
INSERT INTO C_BP_Group (AD_Client_ID, C_BP_Group_ID, Value, Name, IsDefault) VALUES (11, 103, 'Standard', 'Standard', 'Y');
INSERT INTO C_PaymentTerm (AD_Client_ID, C_PaymentTerm_ID, Value, Name, NetDays, IsValid, IsDueFixed, IsDefault) VALUES
	(11, 105, 'Immediate', 'Immediate', 0, 'Y', 'N', 'N'), (11, 106, '30 Net', '30 Net', 30, 'Y', 'N', 'Y');
INSERT INTO C_CashBook (AD_Client_ID, AD_Org_ID, C_CashBook_ID, Name, C_Currency_ID, IsDefault)
	VALUES (11, 11, 101, 'HQ Cash Book', 100, 'Y');
