/*
 * Creates an inventory movement that moves stock from one locator to another to cover the negative
 * net quantities of the target locator on one date. doIt() first looks up an active user of the
 * target locator's warehouse to act as sales rep. Without one it returns an error text and saves
 * nothing. Otherwise it saves the movement header, adds a line for each product whose summed
 * transaction quantity on that date is below zero, and processes the document with p_docAction
 * through completeMovement(). The result is the movement's document number.
 */
package com.mimelia.agrosilos.process;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.logging.Level;

import org.compiere.model.MMovement;
import org.compiere.model.MMovementLine;
import org.compiere.model.MSysConfig;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.CPreparedStatement;
import org.compiere.util.DB;

/**
 * Process to generate inventory movement
 * 
 *
 */
public class updateInventory extends SvrProcess
{

    private int p_M_LocatorFrom_ID;
    private int p_M_LocatorTo_ID;
    private int p_AD_Org_ID;
	private Timestamp p_DateFrom;
    private int SalesRep_ID=0;
    /**
     * Document action handed to processIt in completeMovement().
     */
    private String p_docAction = MMovement.DOCACTION_Complete;
	private MMovement movement;
    
    @Override
	protected void prepare ()
	{
		// Params
        for (ProcessInfoParameter para:getParameter()) {
            String name = para.getParameterName();
            if (para.getParameter() == null) {
                ;
            } else if (name.equals("AD_Org_ID")) {
                p_AD_Org_ID = para.getParameterAsInt();
        	} else if (name.equals("M_LocatorFrom_ID")) {
                p_M_LocatorFrom_ID = para.getParameterAsInt();
        	} else if (name.equals("M_LocatorTo_ID")) {
                p_M_LocatorTo_ID = para.getParameterAsInt();
            } else if (name.equals("DateFrom")) {
            	p_DateFrom	= (Timestamp)para.getParameter();
            } else {
            	if (!MMovement.DOCACTION_Complete.equals(p_docAction))
            		p_docAction = MMovement.DOCACTION_Prepare;
                log.log(Level.SEVERE, "Unknown Parameter: " + name);
            }
        }
        
	}	//	prepare
	@Override
	protected String doIt () throws Exception
	{
		// Created unsaved, so it is discarded when no sales rep is found.
		movement = new MMovement(getCtx(), 0, get_TrxName());
	
		// Create Movement
		StringBuffer sql = null;	
		CPreparedStatement pstmt = null;		
		ResultSet rs = null;
		/* FIND THE SALES REP OF THE TARGET WAREHOUSE*/

		sql = new StringBuffer("select ad_user_id from ad_user u inner join m_Locator l on u.m_warehouse_id=l.m_warehouse_id  where u.isactive='Y' and l.m_locator_id=? ");	 
		pstmt = DB.prepareStatement (sql.toString(), get_TrxName());
		int index = 1;		
		if (p_M_LocatorTo_ID != 0)
			pstmt.setInt (index++, p_M_LocatorTo_ID);
		rs = pstmt.executeQuery ();
		// If several active users share the warehouse, the last row read becomes the sales rep.
		while (rs.next ())
		{	
			SalesRep_ID=rs.getInt("ad_user_id"); 
		}
		DB.close(rs, pstmt);
		if (SalesRep_ID!=0){
			try
			{
				// Transactions are matched on an exact movement date, so DateFrom must equal the
				// stored dates, time included.
				sql = new StringBuffer("select m_product_id,sum(movementqty) as movementqty from  m_transaction_v "+
						" where m_locator_id=? and  movementdate=? group by m_product_id ");
				pstmt = DB.prepareStatement (sql.toString(), get_TrxName());
				index = 1;				
				
				if (p_M_LocatorTo_ID != 0)
					pstmt.setInt (index++, p_M_LocatorTo_ID);
				if (p_DateFrom != null)
					pstmt.setTimestamp (index++, p_DateFrom);
				
				rs = pstmt.executeQuery ();
				
				movement.setAD_Org_ID(p_AD_Org_ID);
				// MovementDocType must hold one integer document type ID.
				movement.setC_DocType_ID(Integer.valueOf(MSysConfig.getValue("MovementDocType")));
				movement.setMovementDate(p_DateFrom);
				movement.setDescription("Movimiento generado automaticamente" +Integer.toString(SalesRep_ID));
				movement.setSalesRep_ID(SalesRep_ID);	
				// The header is saved before the lines because each line needs its movement ID; it
				// is saved and processed even when no line is added.
				movement.saveEx();
				while (rs.next ())
				{
					// Only negative sums produce lines, negated into a positive quantity: a sum of
					// -5 moves 5 from the From locator to the To locator.
					if (rs.getBigDecimal("movementqty").compareTo(BigDecimal.ZERO)<0){
						MMovementLine movementline = new MMovementLine (getCtx(), 0, get_TrxName());
						movementline.setM_Movement_ID(movement.getM_Movement_ID());
						movementline.setM_Locator_ID(p_M_LocatorFrom_ID);
						movementline.setM_LocatorTo_ID(p_M_LocatorTo_ID);
						movementline.setM_Product_ID(rs.getInt("m_product_id"));
						movementline.setMovementQty(rs.getBigDecimal("movementqty").negate());
						movementline.saveEx();
					}
				}   
				completeMovement();
			} catch (Exception e) {
				log.log(Level.SEVERE, sql.toString(), e);
				throw e;
			} finally {
				DB.close(rs, pstmt);
			}
			return movement.getDocumentNo();
		}else{
			return "Error el vendedor no tiene un almacen asociado"; 
		}  
	}
	
	 protected void completeMovement()
	{
		   
			if (movement !=null) {
					
						// A failed document action is only logged and written to the process log;
						// the movement is still saved and its number returned.
						if (!movement.processIt(p_docAction))
						{
							log.warning("completeMovement - failed: " + movement);
							addLog("completeInvoice - failed: " + movement);
						}
						movement.save();
						addLog(movement.getM_Movement_ID(), movement.getMovementDate(), null, movement.getDocumentNo());
					
			}
	}

}
