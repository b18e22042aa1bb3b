/*
 * Rebuilds a cash journal from the unpaid invoices of one load order. The journal comes from the
 * record the process runs on, and the load order comes from a parameter. First every existing line
 * of the journal is deleted. Then one income line is created for each unpaid invoice of the load
 * order whose payment term is in the configured cash list, with the invoice's open amount. The
 * journal's accounting and statement dates are then set to the load order date, and the load order
 * is linked to the journal.
 */
package com.mimelia.agrosilos.process;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.logging.Level;

import org.compiere.model.MCash;
import org.compiere.model.MCashLine;
import org.compiere.model.MSysConfig;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;

/**
 * Process to rebuild the cash journal lines from the open invoices of a load order
 * 
 *
 */
public class importInvoice extends SvrProcess
{

    private int p_XX_LoadOrder_ID;
    /**
     * Not a parameter; filled from the record ID in prepare().
     */
    private int p_C_Cash_ID;
    
    @Override
	protected void prepare ()
	{
		// Params
        for (ProcessInfoParameter para:getParameter()) {
            String name = para.getParameterName();
            if (para.getParameter() == null) {
                ;
            } else if (name.equals("XX_LoadOrder_ID")) {
                p_XX_LoadOrder_ID = para.getParameterAsInt();
            } else {
                log.log(Level.SEVERE, "Unknown Parameter: " + name);
            }
        }
        p_C_Cash_ID = getRecord_ID();
		
	}	//	prepare
	@Override
	protected String doIt () throws Exception
	{
		
		StringBuffer sql = null;		
		Timestamp datedoc = null;
		/*DELETE EXISTING CASH LINES*/
		sql = new StringBuffer("Select * from c_cashline where c_cash_id=?");		
		PreparedStatement pstmt = null;
		try
		{
			pstmt = DB.prepareStatement (sql.toString(), get_TrxName());
			int index = 1;				
			
			// Binding is skipped when the ID is 0, so index only moves forward for values actually
			// set.
			if (p_C_Cash_ID != 0)
				pstmt.setInt (index++, p_C_Cash_ID);
			
			
			ResultSet rs = pstmt.executeQuery ();
			while (rs.next ())
			{	
				// Each line is loaded and deleted through the model rather than by SQL, so
				// deletion rules for cash lines apply.
				MCashLine cashline = new MCashLine (getCtx(),rs.getInt("c_cashline_id"), get_TrxName());
				cashline.deleteEx(false);
			}
			
		} catch (Exception e) {
			log.log(Level.SEVERE, sql.toString(), e);
			throw e;
		} finally {
			DB.close(pstmt);
		}
		
		/*INSERT NEW CASH LINE*/
		sql = new StringBuffer("select invoiceopen(ci.c_invoice_id,0) grandtotal,ci.c_invoice_id, ci.c_currency_id,ci.c_bpartner_id,  bp.taxid , lo.documentno lo_documentno,lo.datedoc from c_invoice ci inner join c_bpartner bp on ci.c_bpartner_id=bp.c_bpartner_id  inner join xx_loadorder lo on ci.xx_loadorder_id=lo.xx_loadorder_id where ci.xx_loadorder_id=? and "
				+ "  ci.c_invoice_id not in (select c_invoice_id from c_cashline where c_cash_id=?) AND ci.c_paymentterm_id IN ("+MSysConfig.getValue("PaymentTermCash")+") AND ci.isPaid='N'");	 
		// The PaymentTermCash setting is inserted into the SQL text, so it must be a
		// comma-separated list of payment term IDs.
		PreparedStatement pstmt2 = null;
		try
		{
			pstmt2 = DB.prepareStatement (sql.toString(), get_TrxName());
			int index = 1;				
			
			if (p_XX_LoadOrder_ID != 0)
				pstmt2.setInt (index++, p_XX_LoadOrder_ID);
			
			if (p_C_Cash_ID != 0)
				pstmt2.setInt (index++, p_C_Cash_ID);
			
			ResultSet rs = pstmt2.executeQuery ();
			while (rs.next ())
			{
				MCashLine cashline = new MCashLine (getCtx(), 0, get_TrxName());
				cashline.setC_Cash_ID(p_C_Cash_ID);
				// grandtotal is the invoice's open amount from invoiceopen, not its full total, so
				// partly paid invoices enter with their remainder.
				cashline.setAmount(rs.getBigDecimal("grandtotal"));
				cashline.setC_Invoice_ID(rs.getInt("c_invoice_id"));
				cashline.setC_Currency_ID(rs.getInt("c_currency_id"));
				cashline.setCashType("I");
				cashline.set_ValueOfColumn("c_bpartner_id", rs.getInt("c_bpartner_id"));
				cashline.set_ValueOfColumn("xxmontobase",BigDecimal.ZERO );
				cashline.set_ValueOfColumn("xxafectalibro","Y" );
				cashline.set_ValueOfColumn("C_Tax_ID",1000013 );
				cashline.set_ValueOfColumn("Tax_ID",rs.getString("taxid") );
				cashline.set_ValueOfColumn("ReferenceNo", rs.getString("lo_documentno"));
				cashline.saveEx();
				// All rows belong to the same load order, so this holds that order's date once any
				// row is read.
				datedoc = rs.getTimestamp("datedoc");
			}
			// With no matching invoice the journal dates stay as they were.
			if (datedoc != null) {
				MCash cash = new MCash (getCtx(), p_C_Cash_ID, get_TrxName());
				cash.setDateAcct(datedoc);
				cash.set_CustomColumn("StatementDate", datedoc);
				cash.save();
			}
		} catch (Exception e) {
			log.log(Level.SEVERE, sql.toString(), e);
			throw e;
		} finally {
			DB.close(pstmt2);
		}
		
		// Loaded again in the same transaction so the load order is linked even when no invoice
		// matched.
		MCash cash = new MCash (getCtx(), p_C_Cash_ID, get_TrxName());
		cash.set_ValueOfColumn("XX_LoadOrder_ID", p_XX_LoadOrder_ID);
		cash.saveEx();
		
		return "Ok";
	}
	
	
	
}
