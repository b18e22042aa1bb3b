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

-- Material transactions by locator, product and date
CREATE VIEW M_Transaction_v AS SELECT M_Transaction_ID, AD_Client_ID, AD_Org_ID, M_Locator_ID, M_Product_ID, MovementDate,
	MovementType, MovementQty FROM M_Transaction;

-- Oracle-style TRUNC of dates that the host's SQL uses
CREATE FUNCTION trunc(p_Date TIMESTAMP, p_Format VARCHAR) RETURNS TIMESTAMP AS $$
	SELECT DATE_TRUNC(CASE UPPER(p_Format) WHEN 'Y' THEN 'year' WHEN 'Q' THEN 'quarter' WHEN 'MM' THEN 'month'
		WHEN 'DY' THEN 'week' ELSE 'day' END, p_Date)
$$ LANGUAGE SQL IMMUTABLE;
CREATE FUNCTION trunc(p_Date TIMESTAMP) RETURNS TIMESTAMP AS $$ SELECT DATE_TRUNC('day', p_Date) $$ LANGUAGE SQL IMMUTABLE;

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

-- Standard messages of the host's document and process classes; the text is made from the key. The host's
-- message cache is only used when the seed holds a hundred messages or more.
INSERT INTO AD_Message (AD_Message_ID, Value, MsgText, MsgType, EntityType)
	SELECT 100 + ROW_NUMBER() OVER (), v, REGEXP_REPLACE(v, '([a-z])([A-Z])', '\1 \2', 'g'), 'I', 'D' FROM UNNEST(STRING_TO_ARRAY(
		'AccessTableNoUpdate AccessTableNoView Added AlreadyExists AlreadyPostedTo Amt BPartnerDiff Cancelled '||
		'CannotChangeCashGenInvoice CannotChangeDocType CannotDelete CannotDeleteCashGenInvoice CannotDeleteUsed '||
		'CompensationFor Completed ControlAmtError Copied CostingLevelClient Count CounterDoc CreditMemo '||
		'CurrentRecordModified DateFrom DeleteError Deleted DepositAlreadyExistsForCash Difference DifferenceQty '||
		'DocumentAmt DropShipment Error ErrorCalculatingTax Errors Exclude Failed FailedToUpdateReservations Failure '||
		'Field FillMandatory FillShipLineOrCharge From Generate InOutLineAlreadyEntered Include Inserted InterestAmt '||
		'InternalUseNeedsCharge Invalid InvalidArguments InventoryProductMultiple Invoice InvoiceAmt '||
		'InvoiceCreateDocNotCompleted InvoiceFullyMatched JustShipLineOrCharge LastRun LinesWithoutProductAttribute '||
		'Loaded Mandatory Max Memo MustFillTable No NoCashBook NoLines NoRecordID NonBusinessDay NotEnoughStocked '||
		'NotFound NotInvoicedAmt NotSaved NotValid OK Ok OnlinePaymentFailed OnlyOneDefaultAllowed OpenAmt '||
		'OperationCancelled Order OrderOrRMA PO Parameter ParentComplete ParentRecordModified Payment '||
		'PaymentAllocateIgnored PaymentAllocateSumInconsistent PaymentIsAllocated PaymentNotCancelled '||
		'PaymentNotProcessed PercentTotal PeriodClosed PeriodNotFound PeriodNotValid Printed ProcessFailed '||
		'ProcessNoInstance ProcessRunError ProductCategoryLoopDetected ProductUOMConversionRateError '||
		'ProductUOMConversionUOMError ProductValue QtyAvailable QtyInsufficient QtyNotReserved QtyReturned Records '||
		'Replenishment Reset RestrictSelection SQLErrorReferenced SaveError SaveErrorNotUnique SaveErrorRowNotFound '||
		'SaveUomError Sent Skip Standard StmtAmt Storage Success Tab TableMustHaveProcessButton Timeout To Total '||
		'TotalAmt Totals TrxAmt UnbalancedJornal UnidentifiedPayment Unprocessed UnsupportedClass ValidationError '||
		'Voided WarehouseOrgConflict Warning Window', ' ')) v;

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
INSERT INTO C_UOM (AD_Client_ID, C_UOM_ID, X12DE355, UOMSymbol, Name, StdPrecision, CostingPrecision, IsDefault)
	VALUES (0, 100, 'EA', 'Ea', 'Each', 0, 0, 'Y');
INSERT INTO C_TaxCategory (AD_Client_ID, C_TaxCategory_ID, Name, IsDefault) VALUES (11, 107, 'Standard', 'Y');
INSERT INTO M_Product_Category (AD_Client_ID, M_Product_Category_ID, Value, Name, IsDefault, MMPolicy)
	VALUES (11, 105, 'Standard', 'Standard', 'Y', 'F');
INSERT INTO M_Warehouse (AD_Client_ID, AD_Org_ID, M_Warehouse_ID, Value, Name, Separator) VALUES (11, 11, 103, 'HQ', 'HQ Warehouse', '*');
INSERT INTO M_Locator (AD_Client_ID, AD_Org_ID, M_Locator_ID, M_Warehouse_ID, Value, X, Y, Z, PriorityNo, IsDefault)
	VALUES (11, 11, 101, 103, 'Default HQ', '0', '0', '0', 50, 'Y');
INSERT INTO C_ConversionType (AD_Client_ID, C_ConversionType_ID, Value, Name, IsDefault) VALUES (0, 114, 'S', 'Spot', 'Y');
INSERT INTO GL_Category (AD_Client_ID, GL_Category_ID, Name, CategoryType, IsDefault) VALUES
	(11, 108, 'Manual', 'M', 'Y'), (11, 109, 'Material Management', 'D', 'N'), (11, 110, 'Cash', 'D', 'N');

-- Document types, numbered by their own sequences
INSERT INTO AD_Sequence (AD_Client_ID, AD_Sequence_ID, Name, IsTableID, IsAutoSequence, IncrementNo, StartNo, CurrentNext,
		CurrentNextSys, StartNewYear)
	SELECT 11, 50000 + n, 'DocumentNo ' || n, 'N', 'Y', 1, 1000, 1000, 100, 'N' FROM generate_series(1, 10) n;
INSERT INTO C_DocType (AD_Client_ID, C_DocType_ID, Name, PrintName, DocBaseType, DocSubTypeSO, IsSOTrx, GL_Category_ID,
		IsDocNoControlled, DocNoSequence_ID, DocumentCopies, IsDefault) VALUES
	(11, 115, 'GL Journal', 'GL Journal', 'GLJ', NULL, 'N', 108, 'Y', 50001, 1, 'Y'),
	(11, 123, 'AP Invoice', 'Vendor Invoice', 'API', NULL, 'N', 108, 'Y', 50002, 1, 'Y'),
	(11, 126, 'Purchase Order', 'Purchase Order', 'POO', NULL, 'N', 108, 'Y', 50003, 1, 'Y'),
	(11, 132, 'Standard Order', 'Order Confirmation', 'SOO', 'SO', 'Y', 108, 'Y', 50004, 1, 'Y'),
	(11, 118, 'AP Payment', 'Payment', 'APP', NULL, 'N', 110, 'Y', 50005, 1, 'Y'),
	(11, 119, 'Material Movement', 'Material Movement', 'MMM', NULL, 'N', 109, 'Y', 50006, 1, 'Y'),
	(11, 125, 'Internal Use Inventory', 'Internal Use Inventory', 'MMI', NULL, 'N', 109, 'Y', 50007, 1, 'Y'),
	(11, 121, 'Cash Journal', 'Cash Journal', 'CMC', NULL, 'N', 110, 'Y', 50008, 1, 'Y'),
	(11, 50001, 'Budget', 'Budget', 'GLJ', NULL, 'N', 108, 'Y', 50009, 1, 'N'),
	(11, 50002, 'Budget Reserved', 'Budget Reserved', 'GLJ', NULL, 'N', 108, 'Y', 50010, 1, 'N');

-- Calendar: years 2025 to 2027, monthly periods open for every document base type
INSERT INTO C_Calendar (AD_Client_ID, C_Calendar_ID, Name) VALUES (11, 102, 'GardenWorld Calendar');
INSERT INTO C_Year (AD_Client_ID, C_Year_ID, C_Calendar_ID, FiscalYear) SELECT 11, y, 102, y::TEXT FROM generate_series(2025, 2027) y;
INSERT INTO C_Period (AD_Client_ID, C_Period_ID, C_Year_ID, PeriodNo, Name, StartDate, EndDate, PeriodType)
	SELECT 11, y * 100 + m, y, m, TO_CHAR(MAKE_DATE(y, m, 1), 'Mon-YYYY'), MAKE_DATE(y, m, 1),
		MAKE_DATE(y, m, 1) + INTERVAL '1 month' - INTERVAL '1 day', 'S'
	FROM generate_series(2025, 2027) y, generate_series(1, 12) m;
INSERT INTO C_PeriodControl (AD_Client_ID, C_PeriodControl_ID, C_Period_ID, DocBaseType, PeriodStatus, PeriodAction)
	SELECT 11, p.C_Period_ID * 100 + ROW_NUMBER() OVER (PARTITION BY p.C_Period_ID), p.C_Period_ID, d.DocBaseType, 'O', 'N'
	FROM C_Period p, (SELECT DISTINCT DocBaseType FROM C_DocType) d;

-- Accounting: schema 101 in US Dollar, natural account element, default and GL accounts
INSERT INTO C_Element (AD_Client_ID, C_Element_ID, Name, ElementType, AD_Tree_ID, IsNaturalAccount, IsBalancing)
	VALUES (11, 105, 'GardenWorld Account', 'A', 104, 'Y', 'N');
INSERT INTO C_ElementValue (AD_Client_ID, AD_Org_ID, C_ElementValue_ID, C_Element_ID, Value, Name, AccountType, AccountSign,
		IsSummary, PostActual, PostBudget, PostStatistical, PostEncumbrance, IsDocControlled) SELECT 11, 0, v.id, 105, v.Value, v.Name, v.AccountType, 'N',
		'N', 'Y', 'Y', 'Y', 'Y', 'N' FROM (VALUES (101, '11100', 'Checking Account', 'A'), (102, '14120', 'Product Asset', 'A'),
		(103, '21100', 'Accounts Payable Trade', 'L'), (104, '12110', 'Accounts Receivable - Trade', 'A'),
		(105, '21300', 'Inventory Clearing', 'L'), (106, '51100', 'Product Expense', 'E'), (107, '79000', 'Suspense Balancing', 'A'),
		(108, '11200', 'Cash', 'A'), (109, '59200', 'Inventory Shrinkage', 'E'), (110, '51300', 'Cost Adjustment', 'E'),
		(111, '80000', 'Retained Earnings', 'O')) AS v (id, Value, Name, AccountType);
INSERT INTO C_ValidCombination (AD_Client_ID, AD_Org_ID, C_ValidCombination_ID, C_AcctSchema_ID, Account_ID, Combination,
		Description, IsFullyQualified)
	SELECT 11, 11, C_ElementValue_ID, 101, C_ElementValue_ID, 'HQ-' || Value, 'HQ-' || Name, 'Y' FROM C_ElementValue;
INSERT INTO C_AcctSchema (AD_Client_ID, C_AcctSchema_ID, Name, GAAP, IsAccrual, CostingMethod, CostingLevel, C_Currency_ID,
		AutoPeriodControl, Separator, HasAlias, HasCombination, IsTradeDiscountPosted, IsDiscountCorrectsTax, CommitmentType,
		IsAllowNegativePosting, IsPostServices, IsExplicitCostAdjustment, IsAdjustCOGS, TaxCorrectionType, M_CostType_ID)
	VALUES (11, 101, 'GardenWorld US/A/US Dollar', 'US', 'Y', 'S', 'C', 100, 'N', '-', 'N', 'N', 'N', 'N', 'N', 'Y', 'N', 'N',
		'N', 'N', 100);
INSERT INTO C_AcctSchema_Element (AD_Client_ID, C_AcctSchema_Element_ID, C_AcctSchema_ID, ElementType, Name, SeqNo,
		IsMandatory, IsBalanced, Org_ID, C_Element_ID, C_ElementValue_ID) VALUES
	(11, 101, 101, 'OO', 'Organization', 10, 'Y', 'Y', 11, NULL, NULL), (11, 102, 101, 'AC', 'Account', 20, 'Y', 'N', NULL, 105, 106),
	(11, 103, 101, 'PR', 'Product', 30, 'N', 'N', NULL, NULL, NULL), (11, 104, 101, 'BP', 'BPartner', 40, 'N', 'N', NULL, NULL, NULL),
	(11, 105, 101, 'PJ', 'Project', 50, 'N', 'N', NULL, NULL, NULL), (11, 106, 101, 'AY', 'Activity', 60, 'N', 'N', NULL, NULL, NULL);
INSERT INTO C_AcctSchema_GL (AD_Client_ID, C_AcctSchema_ID, UseSuspenseBalancing, SuspenseBalancing_Acct, UseSuspenseError,
		SuspenseError_Acct, UseCurrencyBalancing, CurrencyBalancing_Acct, RetainedEarning_Acct, IncomeSummary_Acct,
		IntercompanyDueTo_Acct, IntercompanyDueFrom_Acct, PPVOffset_Acct, CommitmentOffset_Acct, CommitmentOffsetSales_Acct)
	VALUES (11, 101, 'Y', 107, 'Y', 107, 'N', 107, 111, 111, 107, 107, 107, 107, 107);
INSERT INTO C_AcctSchema_Default (AD_Client_ID, C_AcctSchema_ID, P_Expense_Acct, P_InventoryClearing_Acct, P_Asset_Acct,
		P_COGS_Acct, P_Revenue_Acct, P_CostAdjustment_Acct, P_InvoicePriceVariance_Acct, P_PurchasePriceVariance_Acct,
		P_TradeDiscountRec_Acct, P_TradeDiscountGrant_Acct, P_AverageCostVariance_Acct, W_Differences_Acct, W_Inventory_Acct,
		W_InvActualAdjust_Acct, W_Revaluation_Acct, V_Liability_Acct, V_Liability_Services_Acct, V_Prepayment_Acct,
		C_Receivable_Acct, C_Receivable_Services_Acct, C_Prepayment_Acct, NotInvoicedReceipts_Acct, Ch_Expense_Acct,
		Ch_Revenue_Acct, CB_Asset_Acct, CB_CashTransfer_Acct, CB_Differences_Acct, CB_Expense_Acct, CB_Receipt_Acct,
		B_Asset_Acct, B_InTransit_Acct, B_PaymentSelect_Acct, B_UnallocatedCash_Acct, B_Expense_Acct, T_Due_Acct, T_Credit_Acct,
		T_Expense_Acct, WriteOff_Acct, PayDiscount_Exp_Acct, PayDiscount_Rev_Acct, E_Expense_Acct, E_Prepayment_Acct)
	VALUES (11, 101, 106, 105, 102, 106, 104, 110, 110, 110, 110, 110, 110, 109, 109, 109, 109, 103, 103, 103, 104, 104, 104,
		105, 106, 104, 108, 108, 108, 106, 104, 101, 101, 101, 101, 106, 103, 104, 106, 106, 106, 104, 106, 104);
INSERT INTO M_CostType (AD_Client_ID, M_CostType_ID, Name) VALUES (11, 100, 'Standard');
INSERT INTO M_CostElement (AD_Client_ID, M_CostElement_ID, Name, CostElementType, CostingMethod) VALUES
	(11, 100, 'Standard Cost', 'M', 'S'), (11, 101, 'Average PO', 'M', 'A');

-- Business partner data: the seed's sequence numbers of these tables, the cash trx partner and its address
UPDATE AD_Sequence SET AD_Sequence_ID = CASE Name WHEN 'AD_User' THEN 25 WHEN 'C_Location' THEN 60 WHEN 'C_BPartner' THEN 206
	ELSE 208 END WHERE IsTableID = 'Y' AND Name IN ('AD_User', 'C_Location', 'C_BPartner', 'C_BPartner_Location');
INSERT INTO C_Location (AD_Client_ID, C_Location_ID, Address1, City, Postal, C_Country_ID) VALUES (11, 109, '1 Main St', 'Portland', '97201', 100);
INSERT INTO C_BPartner (AD_Client_ID, C_BPartner_ID, Value, Name, C_BP_Group_ID, IsCustomer, C_PaymentTerm_ID, SOCreditStatus)
	VALUES (11, 112, 'Standard', 'Standard', 103, 'Y', 105, 'O');
INSERT INTO C_BPartner_Location (AD_Client_ID, C_BPartner_Location_ID, C_BPartner_ID, C_Location_ID, Name, IsBillTo, IsShipTo,
	IsPayFrom, IsRemitTo) VALUES (11, 101, 112, 109, 'Portland', 'Y', 'Y', 'Y', 'Y');
UPDATE AD_ClientInfo SET C_BPartnerCashTrx_ID = 112 WHERE AD_Client_ID = 11;

-- Purchase price list and the primary budget
INSERT INTO M_PriceList (AD_Client_ID, M_PriceList_ID, Name, C_Currency_ID, PricePrecision, IsSOPriceList, IsTaxIncluded,
	EnforcePriceLimit, IsDefault) VALUES (11, 101, 'Purchase', 100, 2, 'N', 'N', 'N', 'Y');
INSERT INTO GL_Budget (AD_Client_ID, GL_Budget_ID, Name, IsPrimary, BudgetStatus) VALUES (11, 100, 'Budget', 'Y', 'A');
INSERT INTO C_Bank (AD_Client_ID, C_Bank_ID, Name, RoutingNo, IsOwnBank) VALUES (11, 100, 'Our Bank', '123456789', 'Y');
INSERT INTO C_BankAccount (AD_Client_ID, AD_Org_ID, C_BankAccount_ID, C_Bank_ID, AccountNo, C_Currency_ID, BankAccountType, IsDefault,
	CurrentBalance, CreditLimit) VALUES (11, 11, 100, 100, '2001', 100, 'C', 'Y', 0, 0);

-- Purchase Order and Internal Use Inventory windows: header and line tabs with the fields of the columns they show
INSERT INTO AD_Window (AD_Window_ID, Name, WindowType, IsSOTrx, EntityType, IsDefault, WinHeight, WinWidth)
	VALUES (181, 'Purchase Order', 'T', 'N', 'D', 'N', 0, 0), (341, 'Internal Use Inventory', 'T', 'N', 'D', 'N', 0, 0);
INSERT INTO AD_Tab (AD_Tab_ID, AD_Window_ID, AD_Table_ID, Name, SeqNo, TabLevel, AD_Column_ID, IsSingleRow, IsReadOnly,
		IsInsertRecord, IsSortTab, IsTranslationTab, IsInfoTab, IsAdvancedTab, HasTree, EntityType)
	SELECT v.AD_Tab_ID, v.AD_Window_ID, t.AD_Table_ID, v.Name, v.SeqNo, v.TabLevel, c.AD_Column_ID, 'Y', 'N', 'Y', 'N', 'N', 'N', 'N', 'N', 'D'
	FROM (VALUES (294, 181, 'C_Order', 'Purchase Order', 10, 0, NULL), (293, 181, 'C_OrderLine', 'PO Line', 20, 1, 'C_Order_ID'),
		(682, 341, 'M_Inventory', 'Internal Use', 10, 0, NULL), (683, 341, 'M_InventoryLine', 'Internal Use Line', 20, 1, 'M_Inventory_ID'))
		AS v (AD_Tab_ID, AD_Window_ID, TableName, Name, SeqNo, TabLevel, LinkColumn)
	JOIN AD_Table t ON t.TableName = v.TableName LEFT JOIN AD_Column c ON c.AD_Table_ID = t.AD_Table_ID AND c.ColumnName = v.LinkColumn;
INSERT INTO AD_Field (AD_Field_ID, AD_Tab_ID, AD_Column_ID, Name, SeqNo, IsDisplayed, IsDisplayedGrid, IsReadOnly, IsSameLine,
		IsHeading, IsFieldOnly, IsEncrypted, IsCentrallyMaintained, IsMandatory, IsQuickEntry, IsEmbedded, IsAllowCopy, EntityType)
	SELECT ROW_NUMBER() OVER (), tab.AD_Tab_ID, c.AD_Column_ID, c.Name, 10 * ROW_NUMBER() OVER (PARTITION BY tab.AD_Tab_ID), 'Y', 'Y',
		'N', 'N', 'N', 'N', 'N', 'Y', 'N', 'N', 'N', 'Y', 'D'
	FROM AD_Tab tab JOIN AD_Column c ON c.AD_Table_ID = tab.AD_Table_ID
	WHERE c.ColumnName IN ('AD_Client_ID', 'AD_Org_ID', 'Processed', 'C_Activity_ID', 'C_BPartner_ID', 'C_Project_ID', 'DocumentNo', 'Line',
		'M_Product_ID', 'C_Charge_ID') OR c.IsKey = 'Y' OR c.AD_Column_ID = tab.AD_Column_ID
		OR (tab.AD_Tab_ID = 294 AND c.ColumnName IN ('C_DocTypeTarget_ID', 'DateOrdered', 'M_PriceList_ID'))
		OR (tab.AD_Tab_ID = 293 AND c.ColumnName IN ('QtyEntered', 'PriceEntered'))
		OR (tab.AD_Tab_ID = 682 AND c.ColumnName IN ('C_DocType_ID', 'MovementDate'));
INSERT INTO AD_Window_Access (AD_Client_ID, AD_Window_ID, AD_Role_ID, IsReadWrite) VALUES (11, 181, 102, 'Y'), (11, 341, 102, 'Y');
