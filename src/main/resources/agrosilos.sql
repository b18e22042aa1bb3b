-- Agrosilos plug-in schema: its own tables, its columns of the standard tables with their dictionary rows,
-- the SysConfig keys and messages that the code reads, and the registration by which ADempiere starts it
-- (AD_Process and AD_Process_Para of each process, AD_Column.Callout of the budget callout).

CREATE TABLE XX_LoadOrder (
	XX_LoadOrder_ID NUMERIC(10) PRIMARY KEY, AD_Client_ID NUMERIC(10), AD_Org_ID NUMERIC(10) DEFAULT 0,
	IsActive CHAR(1) DEFAULT 'Y', Created TIMESTAMP DEFAULT now(), CreatedBy NUMERIC(10) DEFAULT 100,
	Updated TIMESTAMP DEFAULT now(), UpdatedBy NUMERIC(10) DEFAULT 100, DocumentNo VARCHAR(30), DateDoc TIMESTAMP);

CREATE TABLE XX_Budget_Ignore_Account (
	Account_ID NUMERIC(10) NOT NULL, IsActive CHAR(1) DEFAULT 'Y', AD_Client_ID NUMERIC(10));

CREATE TABLE XX_MB_PlanningVisit (
	xx_mb_planningvisit_id NUMERIC(10) PRIMARY KEY, seqno NUMERIC(10), c_bpartner_location_id NUMERIC(10),
	xx_mb_day_id NUMERIC(10), ad_client_id NUMERIC(10), ad_org_id NUMERIC(10), createdby NUMERIC(10), updatedby NUMERIC(10),
	created TIMESTAMP DEFAULT now(), updated TIMESTAMP DEFAULT now(), isactive CHAR(1) DEFAULT 'Y', validfrom TIMESTAMP,
	c_bpartner_id NUMERIC(10), xx_mb_frequency_id NUMERIC(10), description VARCHAR(255), name VARCHAR(60),
	bill_location_id NUMERIC(10), c_salesregion_id NUMERIC(10), isvalid CHAR(1) DEFAULT 'Y');

-- Columns of the standard tables: the physical column, its element and its AD_Column row
DO $$
DECLARE
	c record;
BEGIN
	FOR c IN SELECT * FROM (VALUES
		('C_Invoice', 'XX_LoadOrder_ID', 19),
		('C_Cash', 'XX_LoadOrder_ID', 19), ('C_Cash', 'C_DocTypeTarget_ID', 19), ('C_Cash', 'DocumentNo', 10),
		('C_CashLine', 'C_BPartner_ID', 19), ('C_CashLine', 'XXMontoBase', 12), ('C_CashLine', 'XXAfectaLibro', 20),
		('C_CashLine', 'C_Tax_ID', 19), ('C_CashLine', 'Tax_ID', 10), ('C_CashLine', 'ReferenceNo', 10),
		('C_CashLine', 'C_Activity_ID', 19),
		('C_Order', 'AmtBudgetOverDue', 12), ('C_Order', 'IsBudgetApproved', 20),
		('C_Invoice', 'AmtBudgetOverDue', 12), ('C_Invoice', 'IsBudgetApproved', 20),
		('C_Payment', 'AmtBudgetOverDue', 12), ('C_Payment', 'IsBudgetApproved', 20),
		('M_Inventory', 'AmtBudgetOverDue', 12), ('M_Inventory', 'IsBudgetApproved', 20),
		('C_Cash', 'AmtBudgetOverDue', 12), ('C_Cash', 'IsBudgetApproved', 20),
		('GL_JournalBatch', 'AmtBudgetOverDue', 12), ('GL_JournalBatch', 'IsBudgetApproved', 20),
		('C_OrderLine', 'Comments', 14),
		('M_InventoryLine', 'Comments', 14), ('M_InventoryLine', 'XXQtyInternalUse', 29),
		('M_Inventory', 'C_BPartner_ID', 19),
		('GL_Journal', 'C_Order_ID', 19), ('GL_Journal', 'C_Payment_ID', 19), ('GL_Journal', 'M_Inventory_ID', 19),
		('GL_Journal', 'C_Invoice_ID', 19), ('GL_Journal', 'C_Cash_ID', 19), ('GL_Journal', 'AD_Table_ID', 19),
		('GL_Journal', 'Record_ID', 11),
		('GL_Budget', 'GL_BudgetType', 10),
		('AD_User', 'M_Warehouse_ID', 19), ('AD_User', 'XX_FiscalPrinterConfig_ID', 19),
		('AD_User', 'AscFin', 10), ('AD_User', 'AscInicio', 10), ('AD_User', 'Baudios', 10), ('AD_User', 'BitDatos', 10),
		('AD_User', 'BitParada', 10), ('AD_User', 'LongitudTrm', 11), ('AD_User', 'Paridad', 10),
		('AD_User', 'PosFinCorte', 11), ('AD_User', 'PosInicioCorte', 11), ('AD_User', 'PuertoRS', 10),
		('AD_User', 'VPosInicioCorte', 11), ('AD_User', 'VPosFinCorte', 11), ('AD_User', 'XX_Ruta_Archivo_ACH', 10),
		('AD_User', 'XX_Extension_Archivo_ACH', 10),
		('C_BPartner', 'Cantidad_Arroz', 12), ('C_BPartner', 'DataCosecha', 10), ('C_BPartner', 'Condicion_Trabajador', 10),
		('C_BPartner', 'IsInclude', 20), ('C_BPartner', 'IsCarrier', 20), ('C_BPartner', 'DVID', 10),
		('C_BPartner', 'XX_TipoPersona', 10), ('C_BPartner', 'IsPOP', 20), ('C_BPartner', 'HightVolumen', 20),
		('C_BPartner', 'Scope', 10), ('C_BPartner', 'PollProduct1', 10), ('C_BPartner', 'PollProduct2', 10),
		('C_BPartner', 'PollProduct3', 10), ('C_BPartner', 'PollProduct4', 10), ('C_BPartner', 'PollProduct5', 10),
		('C_BPartner', 'PollProduct6', 10), ('C_BPartner', 'PollProduct7', 10), ('C_BPartner', 'PollProduct8', 10),
		('C_BPartner', 'PollProductCategory1', 10), ('C_BPartner', 'PollProductCategory2', 10),
		('C_BPartner', 'PollProductCategory3', 10), ('C_BPartner', 'ShareMarket', 12),
		('C_BPartner', 'PurchaseMonday', 20), ('C_BPartner', 'PurchaseTuesday', 20), ('C_BPartner', 'PurchaseWednesday', 20),
		('C_BPartner', 'PurchaseThursday', 20), ('C_BPartner', 'PurchaseFriday', 20), ('C_BPartner', 'PurchaseSaturday', 20),
		('C_BPartner', 'QtyProvider', 12), ('C_BPartner', 'IsPrepaid', 20), ('C_BPartner', 'PurchaseFrequency', 10),
		('C_BPartner', 'XX_NumeroSS', 10), ('C_BPartner', 'XX_GrupoRenta', 10), ('C_BPartner', 'XX_NumeroDependientes', 11),
		('C_BPartner', 'XX_Genero', 10), ('C_BPartner', 'A1_CodigoTarjeta', 10), ('C_BPartner', 'XX_BP_SubGroup', 10),
		('C_BPartner', 'XX_APC_TBP', 10), ('C_BPartner', 'XX_Mother_Last_Name', 10), ('C_BPartner', 'XX_Last_Name', 10),
		('C_BPartner', 'XX_Surname', 10), ('C_BPartner', 'XX_First_Name', 10),
		('C_BPartner_Location', 'InsideLocation', 20), ('C_BPartner_Location', 'Latitude', 12),
		('C_BPartner_Location', 'Longitude', 12), ('C_BPartner_Location', 'XX_Association_ID', 11),
		('C_BPartner_Location', 'XX_VisitFrequency', 10), ('C_BPartner_Location', 'XX_VisitSaturday', 20),
		('C_BPartner_Location', 'XX_VisitMonday', 20), ('C_BPartner_Location', 'XX_VisitTuesday', 20),
		('C_BPartner_Location', 'XX_VisitWednesday', 20), ('C_BPartner_Location', 'XX_VisitThursday', 20),
		('C_BPartner_Location', 'XX_VisitFriday', 20), ('C_BPartner_Location', 'XX_VisitSunday', 20)
	) AS v (TableName, ColumnName, AD_Reference_ID)
	LOOP
		EXECUTE 'ALTER TABLE ' || c.TableName || ' ADD COLUMN ' || c.ColumnName || ' ' || CASE c.AD_Reference_ID
			WHEN 10 THEN 'VARCHAR(255)' WHEN 14 THEN 'VARCHAR(2000)' WHEN 20 THEN 'CHAR(1) DEFAULT ''N'''
			WHEN 12 THEN 'NUMERIC DEFAULT 0' WHEN 29 THEN 'NUMERIC DEFAULT 0' ELSE 'NUMERIC(10)' END;
		INSERT INTO AD_Element (AD_Element_ID, ColumnName, Name, PrintName, EntityType)
			SELECT MAX(AD_Element_ID) + 1, c.ColumnName, c.ColumnName, c.ColumnName, 'U' FROM AD_Element
			HAVING NOT EXISTS (SELECT 1 FROM AD_Element WHERE UPPER(ColumnName) = UPPER(c.ColumnName));
		INSERT INTO AD_Column (AD_Column_ID, AD_Table_ID, AD_Element_ID, ColumnName, Name, AD_Reference_ID, FieldLength,
				IsKey, IsParent, IsMandatory, IsUpdateable, IsTranslated, IsEncrypted, IsAllowLogging, EntityType, Version)
			SELECT (SELECT MAX(AD_Column_ID) + 1 FROM AD_Column), t.AD_Table_ID,
				(SELECT AD_Element_ID FROM AD_Element WHERE UPPER(ColumnName) = UPPER(c.ColumnName)),
				c.ColumnName, c.ColumnName, c.AD_Reference_ID, 0, 'N', 'N', 'N', 'Y', 'N', 'N', 'Y', 'U', 0
			FROM AD_Table t WHERE t.TableName = c.TableName;
	END LOOP;
END $$;

-- SysConfig keys (system level), set from the seed's rows; the setup points dblink_strconndiasa at Diasa
INSERT INTO AD_SysConfig (AD_SysConfig_ID, AD_Client_ID, Name, Value, ConfigurationLevel, EntityType) VALUES
	(1000000, 0, 'PaymentTermCash', (SELECT MIN(C_PaymentTerm_ID) FROM C_PaymentTerm WHERE NetDays = 0), 'S', 'U'),
	(1000001, 0, 'MovementDocType', (SELECT MIN(C_DocType_ID) FROM C_DocType WHERE DocBaseType = 'MMM'), 'S', 'U'),
	(1000002, 0, 'DocTypeBudget', (SELECT MIN(C_DocType_ID) FROM C_DocType WHERE DocBaseType = 'GLJ' AND Name = 'Budget'), 'S', 'U'),
	(1000003, 0, 'DocTypeBudgetReserved', (SELECT MIN(C_DocType_ID) FROM C_DocType WHERE DocBaseType = 'GLJ' AND Name = 'Budget Reserved'), 'S', 'U'),
	(1000004, 0, 'GL_BudgetID', (SELECT MIN(GL_Budget_ID) FROM GL_Budget WHERE IsPrimary = 'Y'), 'S', 'U'),
	(1000005, 0, 'dblink_strconndiasa', 'dbname=diasa', 'S', 'U');
-- the budget checks count the journals of budgets of type M: the configured budget is one
UPDATE GL_Budget SET GL_BudgetType = 'M' WHERE GL_Budget_ID = (SELECT Value::INTEGER FROM AD_SysConfig WHERE Name = 'GL_BudgetID');

INSERT INTO AD_Message (AD_Message_ID, Value, MsgText, MsgType, EntityType) VALUES
	(1000000, 'SGNotConfFiscalPrinter', 'El usuario no tiene una impresora fiscal configurada', 'E', 'U'),
	(1000001, 'Committed Budget Created', 'Committed Budget Created', 'I', 'U');

-- Processes and their parameters
INSERT INTO AD_Process (AD_Process_ID, Value, Name, Classname, AccessLevel, EntityType, IsReport) VALUES
	(1000000, 'ValidateBudget', 'Validar Presupuesto', 'com.mimelia.agrosilos.process.ValidateBudget', '3', 'U', 'N'),
	(1000001, 'CreateReserveBudget', 'Crear Presupuesto Comprometido', 'com.mimelia.agrosilos.process.CreateReserveBudget', '3', 'U', 'N'),
	(1000002, 'CopyBPartner', 'Copiar Terceros a Diasa', 'com.mimelia.agrosilos.process.CopyBPartner', '3', 'U', 'N'),
	(1000003, 'importInvoice', 'Importar Facturas de Orden de Carga', 'com.mimelia.agrosilos.process.importInvoice', '3', 'U', 'N'),
	(1000004, 'updateBPartner', 'Bloquear Terceros con Facturas Abiertas', 'com.mimelia.agrosilos.process.updateBPartner', '3', 'U', 'N'),
	(1000005, 'updateInventory', 'Generar Movimiento de Reposicion', 'com.mimelia.agrosilos.process.updateInventory', '3', 'U', 'N'),
	(1000006, 'PrintFiscalReport', 'Imprimir Reporte Fiscal', 'com.mimelia.agrosilos.process.PrintFiscalReport', '3', 'U', 'N');

INSERT INTO AD_Process_Para (AD_Process_Para_ID, AD_Process_ID, SeqNo, ColumnName, Name, AD_Reference_ID, IsRange, IsMandatory,
		FieldLength, EntityType, IsCentrallyMaintained)
	SELECT 1000000 + ROW_NUMBER() OVER (), p.AD_Process_ID, v.SeqNo, v.ColumnName, v.ColumnName, v.AD_Reference_ID, v.IsRange,
		v.IsMandatory, 0, 'U', 'N'
	FROM (VALUES
		('CreateReserveBudget', 10, 'C_Order_ID', 30, 'N', 'N'), ('CreateReserveBudget', 20, 'C_Payment_ID', 30, 'N', 'N'),
		('CreateReserveBudget', 30, 'GL_JournalBatch_ID', 30, 'N', 'N'), ('CreateReserveBudget', 40, 'M_Inventory_ID', 30, 'N', 'N'),
		('CreateReserveBudget', 50, 'C_Invoice_ID', 30, 'N', 'N'), ('CreateReserveBudget', 60, 'C_Cash_ID', 30, 'N', 'N'),
		('CreateReserveBudget', 70, 'DateAcct', 15, 'Y', 'N'),
		('CopyBPartner', 10, 'C_BPartner_ID', 30, 'Y', 'N'), ('CopyBPartner', 20, 'SalesRep_ID', 30, 'N', 'N'),
		('CopyBPartner', 30, 'Created', 15, 'Y', 'N'), ('CopyBPartner', 40, 'Updated', 15, 'Y', 'N'),
		('importInvoice', 10, 'XX_LoadOrder_ID', 19, 'N', 'Y'),
		('updateBPartner', 10, 'C_Cash_ID', 30, 'N', 'Y'), ('updateBPartner', 20, 'XX_LoadOrder_ID', 19, 'N', 'Y'),
		('updateInventory', 10, 'AD_Org_ID', 19, 'N', 'Y'), ('updateInventory', 20, 'M_LocatorFrom_ID', 31, 'N', 'Y'),
		('updateInventory', 30, 'M_LocatorTo_ID', 31, 'N', 'Y'), ('updateInventory', 40, 'DateFrom', 15, 'N', 'Y'),
		('PrintFiscalReport', 10, 'ReportType', 10, 'N', 'Y'), ('PrintFiscalReport', 20, 'DateDoc', 15, 'Y', 'N'),
		('PrintFiscalReport', 30, 'Z_Report', 11, 'Y', 'N')
	) AS v (Process, SeqNo, ColumnName, AD_Reference_ID, IsRange, IsMandatory)
	JOIN AD_Process p ON p.Value = v.Process;

-- The budget callout on the order line and inventory line fields that it checks
UPDATE AD_Column SET Callout = COALESCE(Callout || ';', '') || 'com.mimelia.agrosilos.callout.CheckBudget.checkamt'
WHERE (AD_Table_ID = (SELECT AD_Table_ID FROM AD_Table WHERE TableName = 'C_OrderLine')
		AND ColumnName IN ('QtyEntered', 'PriceEntered', 'M_Product_ID', 'C_Charge_ID', 'C_Activity_ID'))
	OR (AD_Table_ID = (SELECT AD_Table_ID FROM AD_Table WHERE TableName = 'M_InventoryLine')
		AND ColumnName IN ('XXQtyInternalUse', 'M_Product_ID', 'C_Charge_ID'));

-- Process access of the roles that are not maintained by hand, as the host grants it to new processes
INSERT INTO AD_Process_Access (AD_Process_ID, AD_Role_ID, AD_Client_ID, IsReadWrite)
	SELECT p.AD_Process_ID, r.AD_Role_ID, r.AD_Client_ID, 'Y' FROM AD_Process p, AD_Role r
	WHERE p.AD_Process_ID >= 1000000 AND r.IsManual = 'N';

-- Table sequence of the planning visits
INSERT INTO AD_Sequence (AD_Sequence_ID, Name, Description, IsTableID, IsAutoSequence, IncrementNo, StartNo, CurrentNext,
		CurrentNextSys, StartNewYear)
	VALUES (1001415, 'XX_MB_PlanningVisit', 'Table XX_MB_PlanningVisit', 'Y', 'Y', 1, 1000000, 1000000, 50000, 'N');

-- The plug-in's columns as fields of the tabs of their tables
INSERT INTO AD_Field (AD_Field_ID, AD_Tab_ID, AD_Column_ID, Name, SeqNo, IsDisplayed, IsDisplayedGrid, IsReadOnly, IsSameLine,
		IsHeading, IsFieldOnly, IsEncrypted, IsCentrallyMaintained, IsMandatory, IsQuickEntry, IsEmbedded, IsAllowCopy, EntityType)
	SELECT (SELECT COALESCE(MAX(AD_Field_ID), 0) FROM AD_Field) + ROW_NUMBER() OVER (), tab.AD_Tab_ID, c.AD_Column_ID, c.Name,
		1000 + ROW_NUMBER() OVER (), 'Y', 'Y', 'N', 'N', 'N', 'N', 'N', 'Y', 'N', 'N', 'N', 'Y', 'U'
	FROM AD_Tab tab JOIN AD_Column c ON c.AD_Table_ID = tab.AD_Table_ID WHERE c.EntityType = 'U';
