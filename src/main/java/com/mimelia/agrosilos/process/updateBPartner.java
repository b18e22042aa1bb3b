/*
 * Blocks the business partners of a load order who still have unpaid cash-term invoices that are
 * not on a given cash journal. Both the journal and the load order come from parameters. Each
 * matching invoice's partner is made inactive and given credit status "S". The process returns
 * null as its message.
 */
package com.mimelia.agrosilos.process;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;

import org.compiere.model.MBPartner;
import org.compiere.model.MSysConfig;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;

/**
 * Process to deactivate the business partners with open cash invoices of a load order
 * 
 *
 */
public class updateBPartner extends SvrProcess
{

    private int p_C_Cash_ID;
    private int p_XX_LoadOrder_ID;
    
    @Override
	protected void prepare ()
	{
		// Params
        for (ProcessInfoParameter para:getParameter()) {
            String name = para.getParameterName();
            if (para.getParameter() == null) {
                ;
            } else if (name.equals("C_Cash_ID")) {
                p_C_Cash_ID = para.getParameterAsInt();
            } else if (name.equals("XX_LoadOrder_ID")) {
            	p_XX_LoadOrder_ID = para.getParameterAsInt();
            } else {
                log.log(Level.SEVERE, "Unknown Parameter: " + name);
            }
        }
	}	//	prepare
	@Override
	protected String doIt () throws Exception
	{
		StringBuffer sql = null;		
		ResultSet rs = null;

		/*FIND BUSINESS PARTNERS WITH OPEN INVOICES*/
		sql = new StringBuffer("select invoiceopen(ci.c_invoice_id,0) grandtotal,ci.c_invoice_id, ci.c_currency_id,ci.c_bpartner_id,  bp.taxid , lo.documentno lo_documentno from c_invoice ci inner join c_bpartner bp on ci.c_bpartner_id=bp.c_bpartner_id"
				+ "  inner join xx_loadorder lo on ci.xx_loadorder_id=lo.xx_loadorder_id where ci.xx_loadorder_id=? and "
				+ "ci.c_invoice_id not in (select c_invoice_id from c_cashline where c_cash_id=? and c_invoice_id is not null) AND ci.c_paymentterm_id=? AND ci.isPaid='N'");	 
		PreparedStatement pstmt2 = null;
		try
		{
			pstmt2 = DB.prepareStatement (sql.toString(), get_TrxName());
			int index = 1;				
			
			if (p_XX_LoadOrder_ID != 0)
				pstmt2.setInt (index++, p_XX_LoadOrder_ID);
			
			if (p_C_Cash_ID != 0)
				pstmt2.setInt (index++, p_C_Cash_ID);
			
			// The PaymentTermCash setting is bound as one integer, so a list of IDs here makes
			// Integer.valueOf throw.
			if (MSysConfig.getValue("PaymentTermCash")!=null)
				pstmt2.setInt(index++, Integer.valueOf(MSysConfig.getValue("PaymentTermCash")));
			
			rs = pstmt2.executeQuery ();
			// A partner with several matching invoices is loaded and saved once per invoice; the
			// result is the same each time.
			while (rs.next ())
			{
				MBPartner bp = new MBPartner(getCtx(), rs.getInt("c_bpartner_id"), get_TrxName());
				bp.setIsActive(false);
				bp.setSOCreditStatus("S");
				bp.saveEx();
		}
			
		} catch (Exception e) {
			log.log(Level.SEVERE, sql.toString(), e);
			throw e;
		} finally {
			DB.close(rs, pstmt2);
		}
		
		return null;
	}
	
	
	
}
