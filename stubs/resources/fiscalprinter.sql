-- Stand-in for the fiscal printer add-on's schema, which can't be had here: its table XX_FiscalPrinterConfig with
-- the columns that MXXFiscalPrinterConfig reads and writes, and its dictionary and sequence rows.
CREATE TABLE XX_FiscalPrinterConfig (
	XX_FiscalPrinterConfig_ID NUMERIC(10) PRIMARY KEY, AD_Client_ID NUMERIC(10), AD_Org_ID NUMERIC(10) DEFAULT 0,
	IsActive CHAR(1) DEFAULT 'Y', Created TIMESTAMP DEFAULT now(), CreatedBy NUMERIC(10) DEFAULT 100,
	Updated TIMESTAMP DEFAULT now(), UpdatedBy NUMERIC(10) DEFAULT 100, Name VARCHAR(60),
	XX_FiscalPrintModel CHAR(1) DEFAULT 'H', PuertoRS VARCHAR(10), XX_Speed NUMERIC(10), XX_PathSpooler VARCHAR(255),
	XX_PathLog VARCHAR(255), XX_PathTmp VARCHAR(255), XX_OS_CMD VARCHAR(255), PrinterId VARCHAR(10),
	XX_FSeparator VARCHAR(5), XX_LastZDate TIMESTAMP);

INSERT INTO AD_Table (AD_Table_ID, TableName, Name, AccessLevel, EntityType, IsView, IsDeleteable, IsHighVolume, IsChangeLog,
		ReplicationType, IsDocument)
	VALUES (1000000, 'XX_FiscalPrinterConfig', 'Fiscal Printer Config', '3', 'U', 'N', 'Y', 'N', 'N', 'L', 'N');
INSERT INTO AD_Sequence (AD_Sequence_ID, Name, IsTableID, IsAutoSequence, IncrementNo, StartNo, CurrentNext, CurrentNextSys,
		StartNewYear) VALUES (60000, 'XX_FiscalPrinterConfig', 'Y', 'Y', 1, 1000000, 1000000, 50000, 'N');

WITH columns (ColumnName, AD_Reference_ID, DefaultValue) AS (VALUES
		('XX_FiscalPrinterConfig_ID', 13, NULL), ('AD_Client_ID', 19, NULL), ('AD_Org_ID', 19, NULL), ('IsActive', 20, NULL),
		('Created', 16, NULL), ('CreatedBy', 18, NULL), ('Updated', 16, NULL), ('UpdatedBy', 18, NULL), ('Name', 10, NULL),
		('XX_FiscalPrintModel', 10, 'H'), ('PuertoRS', 10, NULL), ('XX_Speed', 11, NULL), ('XX_PathSpooler', 10, NULL),
		('XX_PathLog', 10, NULL), ('XX_PathTmp', 10, NULL), ('XX_OS_CMD', 10, NULL), ('PrinterId', 10, NULL),
		('XX_FSeparator', 10, NULL), ('XX_LastZDate', 16, NULL)),
	elements AS (INSERT INTO AD_Element (AD_Element_ID, ColumnName, Name, PrintName, EntityType)
		SELECT (SELECT MAX(AD_Element_ID) FROM AD_Element) + ROW_NUMBER() OVER (), c.ColumnName, c.ColumnName, c.ColumnName, 'U'
		FROM columns c WHERE NOT EXISTS (SELECT 1 FROM AD_Element e WHERE UPPER(e.ColumnName) = UPPER(c.ColumnName))
		RETURNING AD_Element_ID, ColumnName)
INSERT INTO AD_Column (AD_Column_ID, AD_Table_ID, AD_Element_ID, ColumnName, Name, AD_Reference_ID, DefaultValue, FieldLength,
		IsKey, IsParent, IsMandatory, IsUpdateable, IsTranslated, IsEncrypted, IsAllowLogging, EntityType, Version)
	SELECT (SELECT MAX(AD_Column_ID) FROM AD_Column) + ROW_NUMBER() OVER (), 1000000, e.AD_Element_ID, c.ColumnName, c.ColumnName,
		c.AD_Reference_ID, c.DefaultValue, 0, CASE WHEN c.AD_Reference_ID = 13 THEN 'Y' ELSE 'N' END, 'N', 'N', 'Y', 'N', 'N', 'Y', 'U', 0
	FROM columns c JOIN (SELECT AD_Element_ID, ColumnName FROM AD_Element UNION ALL SELECT AD_Element_ID, ColumnName FROM elements) e
		ON UPPER(e.ColumnName) = UPPER(c.ColumnName);
