/*
 * Stand-in for the fiscal printer add-on's model (org.sg.model), which can't be had here: the PO of the
 * add-on's table XX_FiscalPrinterConfig (stubs/resources/fiscalprinter.sql), with only the members that
 * PrintFiscalReport calls.
 */
package org.sg.model;

import java.sql.Timestamp;
import java.util.Properties;

import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.model.POInfo;

public class MXXFiscalPrinterConfig extends PO
{
	private static final long serialVersionUID = 1L;

	public static final String Table_Name = "XX_FiscalPrinterConfig";

	public MXXFiscalPrinterConfig(Properties ctx, int XX_FiscalPrinterConfig_ID, String trxName)
	{
		super(ctx, XX_FiscalPrinterConfig_ID, trxName);
	}

	@Override
	protected POInfo initPO(Properties ctx)
	{
		return POInfo.getPOInfo(ctx, MTable.getTable_ID(Table_Name), get_TrxName());
	}

	@Override
	protected int get_AccessLevel()
	{
		return Integer.parseInt(p_info.getAccessLevel());
	}

	public String getPuertoRS()
	{
		return (String) get_Value("PuertoRS");
	}

	public int getXX_Speed()
	{
		return get_ValueAsInt("XX_Speed");
	}

	public String getXX_PathSpooler()
	{
		return (String) get_Value("XX_PathSpooler");
	}

	public String getXX_PathLog()
	{
		return (String) get_Value("XX_PathLog");
	}

	public String getXX_PathTmp()
	{
		return (String) get_Value("XX_PathTmp");
	}

	public String getXX_OS_CMD()
	{
		return (String) get_Value("XX_OS_CMD");
	}

	public String getPrinterId()
	{
		return (String) get_Value("PrinterId");
	}

	public String getXX_FSeparator()
	{
		return (String) get_Value("XX_FSeparator");
	}

	public void setXX_LastZDate(Timestamp XX_LastZDate)
	{
		set_Value("XX_LastZDate", XX_LastZDate);
	}
}
