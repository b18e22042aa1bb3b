/*
 * Budget control for purchase order lines and internal-use inventory lines. When a quantity,
 * price, product, charge or activity changes, it values the line and picks the account the line
 * would hit. It then compares the value with completed budget journals and reserved-amount
 * journals for that account, in the period that contains the document date. checkamt sends order
 * lines to validateOrderLine and checkBudgetLimit, and inventory lines to validateInventoryLine
 * and checkInventoryBudgetLimit; these return false on an overrun and leave the explanation in the
 * shared msg buffer. checkamt always returns an empty string, so the outcome reaches the user only
 * through the line's Comments column and a status event.
 */
package com.mimelia.agrosilos.callout;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.logging.Level;

import org.compiere.model.CalloutEngine;
import org.compiere.model.GridField;
import org.compiere.model.GridTab;
import org.compiere.model.MAcctSchema;
import org.compiere.model.MConversionType;
import org.compiere.model.MInventory;
import org.compiere.model.MOrder;
import org.compiere.model.MProduct;
import org.compiere.model.MSysConfig;
import org.compiere.model.Query;
import org.adempiere.core.domains.models.X_C_AcctSchema_Default;
import org.adempiere.core.domains.models.X_C_Charge_Acct;
import org.adempiere.core.domains.models.X_C_ValidCombination;
import org.adempiere.core.domains.models.X_M_Product_Acct;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Callout class that inherits isCalloutActive and the log used in the catch blocks from
 * CalloutEngine.
 */
public class CheckBudget extends CalloutEngine
{

	/**
	 * Text buffer shared by every check method of this instance; the check methods only append to
	 * it, and checkamt copies its whole content into Comments after a failed check.
	 */
	private StringBuffer msg = new StringBuffer();

	/**
	 * Entry point called on a field change. It returns at once while another callout is running,
	 * so the setValue calls below do not start it again, and when the new value is null.
	 */
	public String checkamt (Properties ctx, int WindowNo, GridTab mTab, GridField mField, Object value) {

		if (isCalloutActive() || value == null)
        return "";

		if (mTab.getTableName().compareTo("C_OrderLine") == 0){
			
			// Order lines are checked only when one of these five columns started the call and
			// quantity or price is non-zero; both casts assume QtyEntered and PriceEntered hold
			// non-null BigDecimal values.
			if((mField.getColumnName().equals("QtyEntered"))||(mField.getColumnName().equals("PriceEntered"))||(mField.getColumnName().equals("M_Product_ID"))||(mField.getColumnName().equals("C_Charge_ID"))||(mField.getColumnName().equals("C_Activity_ID")))
        	{
			
			if(((BigDecimal)mTab.getValue("QtyEntered")).compareTo(Env.ZERO)!=0||((BigDecimal)mTab.getValue("PriceEntered")).compareTo(Env.ZERO)!=0)
            {  				
        	
					// On failure Comments receives the msg text and the same text is raised as a
					// status message titled Presupuesto with the error flag false; on success
					// Comments is emptied.
					if(!validateOrderLine(mTab,mField)){
						
						mTab.setValue("Comments",msg.toString());
							
						mTab.fireDataStatusEEvent("Presupuesto", msg.toString(), false);
							
					}else
						
						mTab.setValue("Comments","");
					
				
        	}
        	
        	}
		
		} else if (mTab.getTableName().compareTo("M_InventoryLine") == 0){
			
			// Inventory lines react to the internal-use quantity, product and charge columns; an
			// activity change does not start a check here.
			if((mField.getColumnName().equals("XXQtyInternalUse"))||(mField.getColumnName().equals("M_Product_ID"))||(mField.getColumnName().equals("C_Charge_ID")))
        	{
				// Requires a non-null, non-zero XXQtyInternalUse. The first operand of the grouped
				// OR repeats that test, so it is already true and the product and charge operands
				// are not evaluated; a non-zero quantity alone starts the check.
				if(mTab.getValue("XXQtyInternalUse") != null && ((BigDecimal)mTab.getValue("XXQtyInternalUse")).abs().compareTo(Env.ZERO)!=0&&((mTab.getValue("XXQtyInternalUse") != null && ((BigDecimal)mTab.getValue("XXQtyInternalUse")).compareTo(Env.ZERO)!=0)||(((BigDecimal)mTab.getValue("M_Product_ID")).compareTo(Env.ZERO)!=0)||(mTab.getValue("C_Charge_ID") != null && ((BigDecimal)mTab.getValue("C_Charge_ID")).compareTo(Env.ZERO)!=0)))
				{  				
					
					if(!validateInventoryLine(mTab,mField)){
						
						mTab.setValue("Comments",msg.toString());
							
						mTab.fireDataStatusEEvent("Presupuesto", msg.toString(), false);
							
					}else
						
						mTab.setValue("Comments","");
					
					
				}
			}
			
		}
		return "";
	}

	
	/**
	 * Runs the order-line budget check only when the tab yields a non-null AD_Org_ID string;
	 * otherwise the line counts as within budget.
	 */
	private boolean validateOrderLine (GridTab mTab, GridField mField){
		 
		if(mTab.get_ValueAsString("AD_Org_ID") != null){
			if (!checkBudgetLimit(mTab,mField))
				return false;
		}
		
		return true;
		 
	}
	

	/**
	 * Returns false, with text appended to msg, when the line exceeds what is left of a matching
	 * budget, when no conversion rate exists, when a matching budget sums to zero, or when a query
	 * fails. Returns true for other document types, for a null quantity, and when no budget row
	 * matches at all.
	 */
	private boolean checkBudgetLimit(GridTab mTab,GridField mField){


		MOrder order = null;

		// The order header is loaded by C_Order_ID, and its currency, dates, price list, activity
		// and organization feed the queries below.
		order = new MOrder(Env.getCtx(),(Integer)mTab.getValue("C_Order_ID"),null); 
		
		// Only orders whose target document type has base type POO are checked; all others fall
		// through to the final return true.
		if(order.getC_DocTypeTarget().getDocBaseType().compareTo("POO")==0 && mTab.getValue("QtyEntered")!=null)
		{
			
			System.out.println("Executing Budget Callout");

			BigDecimal NetAmt;
			int StdPrecision=0;
			StringBuffer sql = new StringBuffer();
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			int AccountID=0;

			BigDecimal QtyEntered = ((BigDecimal)mTab.getValue("QtyEntered"));
			BigDecimal PriceEntered = ((BigDecimal)mTab.getValue("PriceEntered"));

			StdPrecision = org.compiere.model.MPriceList.getStandardPrecision(
					Env.getCtx(), order.getM_PriceList_ID());
			
			// The line amount is quantity times price, rounded half up to the price list's
			// standard precision; for example 3 × 2.555 = 7.665 becomes 7.67 at precision 2.
			NetAmt = QtyEntered.multiply(PriceEntered);
			NetAmt = NetAmt.setScale(StdPrecision,BigDecimal.ROUND_HALF_UP);

			// The first accounting schema found for the client supplies the currency in which
			// budgets are compared.
			MAcctSchema acctSchema = new Query(Env.getCtx(),"C_AcctSchema","AD_Client_ID = "+order.getAD_Client_ID(),null).first();

			// Convert the line amount to the accounting schema currency
			if (acctSchema.getC_Currency_ID() != order.getC_Currency_ID()) {

				// Uses the spot rate at the order's accounting date. A null result means no rate
				// was found, which ends the check with a message rather than comparing amounts in
				// different currencies; a converted amount is rounded again to the same precision.
				NetAmt = org.compiere.model.MConversionRate.convert(
						Env.getCtx(), NetAmt, order.getC_Currency_ID(), acctSchema.getC_Currency_ID(),
						order.getDateAcct(), MConversionType.TYPE_SPOT,
						order.getAD_Client_ID(), order.getAD_Org_ID() 
						);
				if (NetAmt == null) {
					msg.append("No existe tasa de cambio de la moneda del documento a la del esquema contable");
					return(false);
				}

				NetAmt = NetAmt.setScale(StdPrecision,BigDecimal.ROUND_HALF_UP);
			}

			if (mTab.getValue("M_Product_ID")!=null)
			{

				MProduct product = new MProduct(Env.getCtx(),(Integer)mTab.getValue("M_Product_ID"),null);

				// first() takes whichever product accounting row the query returns first when the
				// product has more than one.
				X_M_Product_Acct productAcct = new Query(Env.getCtx(), X_M_Product_Acct.Table_Name, "M_Product_ID="+product.getM_Product_ID(), null).first();

				X_C_ValidCombination validCombination = null;

				if(product.getProductType().compareTo("I")==0)
				{
					validCombination = new X_C_ValidCombination(Env.getCtx(), productAcct.getP_InventoryClearing_Acct(), null);
				}

				else
				{
					validCombination = new X_C_ValidCombination(Env.getCtx(), productAcct.getP_Expense_Acct(), null);
				}                                                          

				AccountID = validCombination.getAccount_ID();

			}else

				if (mTab.getValue("C_Charge_ID")!=null)
				{

					X_C_Charge_Acct chargeAcct = new Query(Env.getCtx(), "C_Charge_Acct", "C_Charge_ID="+mTab.getValue("C_Charge_ID"), null).first();

					X_C_ValidCombination validCombination = new X_C_ValidCombination(Env.getCtx(), chargeAcct.getCh_Expense_Acct(), null);

					AccountID = validCombination.getAccount_ID();

				}else
				{
					X_C_AcctSchema_Default acctSchemaDefault = new Query(Env.getCtx(), "C_AcctSchema_Default", "AD_Client_ID="+order.getAD_Client_ID(), null).first();

					X_C_ValidCombination validCombination = new X_C_ValidCombination(Env.getCtx(), acctSchemaDefault.getP_Expense_Acct(), null);

					AccountID = validCombination.getAccount_ID();



				}

			// Budgeted amounts for the account in the current period
			sql.append("select sum(gl.amtacctdr) as amtacctdr,sum(gl.amtacctcr) as amtacctcr,vc.account_id,vc.ad_org_id,vc.m_product_id,vc.c_project_id,vc.c_bpartner_id,vc.c_activity_id," +
					"max(p.value) productvalue,max(po.name) projectname,max(bp.name) partnername,max(org.name) orgname,max(a.name) activityname,max(e.name) accountname " +
					
					"FROM gl_journalline gl JOIN gl_journal g ON gl.gl_journal_id=g.gl_journal_id " +
					"JOIN C_ValidCombination vc ON vc.C_ValidCombination_ID = gl.C_ValidCombination_ID " +
					"LEFT JOIN M_Product p on p.M_Product_ID = vc.M_Product_ID " +
					"LEFT JOIN C_Project po on po.C_Project_ID = vc.C_Project_ID " +
					"LEFT JOIN C_BPartner bp on bp.C_BPartner_ID = vc.C_BPartner_ID " +
					"LEFT JOIN C_Activity a on a.C_Activity_ID = vc.C_Activity_ID " +
					"LEFT JOIN C_ElementValue e on e.C_ElementValue_ID = vc.Account_ID " +
					"LEFT JOIN AD_Org org on org.AD_Org_ID = vc.AD_Org_ID " +
					
					"WHERE gl.ad_org_id ="+order.getAD_Org_ID()+" AND vc.account_id = "+AccountID+" " +
					"AND g.C_Doctype_ID = " + MSysConfig.getIntValue("DocTypeBudget", 0, order.getAD_Client_ID())+ 
					" AND (vc.C_BPartner_ID = " + mTab.getValue("C_BPartner_ID")+ " OR vc.C_BPartner_ID IS null)"+
					" AND (vc.M_Product_ID = " + mTab.getValue("M_Product_ID")+ " OR vc.M_Product_ID IS null)"+
					" AND (vc.C_Project_ID = " + mTab.getValue("C_Project_ID")+ " OR vc.C_Project_ID IS null)");
			// The budget query sums debits and credits of budget journal lines for the order's
			// organization and the chosen account. Journals must carry the document type set in
			// DocTypeBudget, default 0, and results are grouped by each combination's full
			// dimension set. A combination matches when each dimension equals the line's value or
			// is empty. A null tab value is concatenated as the text null, so only combinations
			// without that dimension then match. The activity comes from the line, or from the
			// order header when the line has none.
			if (mTab.getValue("C_Activity_ID")!=null)
				sql.append(" AND (vc.C_Activity_ID = " + mTab.getValue("C_Activity_ID")+ " OR vc.C_Activity_ID IS null)");
			else
				sql.append(" AND (vc.C_Activity_ID = " + order.getC_Activity_ID()+ " OR vc.C_Activity_ID IS null)");
			
			// Further restricts to accounts not listed as active in xx_budget_ignore_account for
			// the client, and to completed journals with posting type B and budget type M. The
			// journal's period must be active and its date range must contain the order date. Rows
			// are ordered by account and organization, then by the other dimensions descending.
			sql.append(" AND vc.account_id NOT IN (SELECT account_id FROM xx_budget_ignore_account WHERE isactive='Y' AND AD_Client_ID = "+order.getAD_Client_ID()+")"+
					" AND gl.GL_Journal_ID IN (SELECT GL_Journal_ID FROM GL_Journal WHERE AD_Org_ID = "+order.getAD_Org_ID()+" AND DocStatus = 'CO' AND PostingType = 'B' " +
					"AND GL_Budget_ID IN (SELECT GL_Budget_ID FROM GL_Budget WHERE GL_BudgetType = 'M') AND C_Period_ID IN (SELECT C_Period_ID FROM C_Period WHERE isactive = 'Y' " +
					"AND '"+order.getDateOrdered()+"' between startdate and enddate))" +
					" group by vc.account_id,vc.ad_org_id,vc.c_activity_id,vc.m_product_id,vc.c_bpartner_id,vc.c_project_id" +
					" order by vc.account_id,vc.ad_org_id,vc.c_activity_id desc,vc.m_product_id desc,vc.c_project_id desc,vc.c_bpartner_id desc");

			try{
				pstmt = DB.prepareStatement(sql.toString(), null);
				rs = pstmt.executeQuery();

				// Each budget row is checked in turn and the first failure returns false, so msg
				// describes one budget only; when no row matches, the loop is skipped and the line
				// passes.
				while(rs.next()){

					PreparedStatement pstmtres = null;
					ResultSet rsres = null;

					StringBuffer groupsql = new StringBuffer();
					StringBuffer ordersql = new StringBuffer();
					StringBuffer sqlres = new StringBuffer();
					

					// Reserved (committed) amounts for the same budget dimensions
					sqlres.append("select sum(gl.amtacctdr) as amtacctdr,sum(gl.amtacctcr) as amtacctcr,vc.account_id,vc.ad_org_id,max(vc.m_product_id) m_product_id,max(vc.c_project_id) c_project_id,max(vc.c_activity_id) c_activity_id,max(vc.c_bpartner_id) c_bpartner_id," +
							"max(p.value) productvalue,max(po.name) projectname,max(bp.name) partnername,max(org.name) orgname " +
							"from gl_journalline gl JOIN gl_journal g ON gl.gl_journal_id=g.gl_journal_id " +
							"JOIN C_ValidCombination vc ON vc.C_ValidCombination_ID = gl.C_ValidCombination_ID " +
							"LEFT JOIN M_Product p on p.M_Product_ID = vc.M_Product_ID " +
							"LEFT JOIN C_Project po on po.C_Project_ID = vc.C_Project_ID " +
							"LEFT JOIN C_BPartner bp on bp.C_BPartner_ID = vc.C_BPartner_ID " +
							"LEFT JOIN AD_Org org on org.AD_Org_ID = vc.AD_Org_ID " +
							"WHERE vc.ad_org_id ="+order.getAD_Org_ID()+" AND vc.account_id =" + rs.getInt("account_id")+" " +
							"AND g.C_Doctype_ID = " +  MSysConfig.getIntValue("DocTypeBudgetReserved", 0, order.getAD_Client_ID())+ 
							(rs.getInt("m_product_id") != 0? " AND vc.M_Product_ID = "+ mTab.getValue("M_Product_ID")+ "":"")+
							(rs.getInt("c_project_id") != 0? " AND vc.C_Project_ID = "+ mTab.getValue("C_Project_ID")+ "":"")+
							(rs.getInt("c_bpartner_id") != 0? " AND vc.C_BPartner_ID = "+ mTab.getValue("C_BPartner_ID")+ "":""));
					// The reserved query sums journal lines of the DocTypeBudgetReserved document
					// type for the same organization and the account of this budget row. A
					// product, project, partner or activity filter is added only when the budget
					// row itself carries that dimension, so a budget defined without a dimension
					// takes in reservations for every value of it. The period and journal
					// restrictions match the budget query.
					if (mTab.getValue("C_Activity_ID") != null)
					{
						sqlres.append((rs.getInt("c_activity_id") != 0? " AND vc.C_Activity_ID = "+ mTab.getValue("C_Activity_ID")+ "":""));
					}
					else
					{
						sqlres.append((rs.getInt("c_activity_id") != 0? " AND vc.C_Activity_ID = "+ order.getC_Activity_ID() : ""));
					}

					sqlres.append(" AND gl.GL_Journal_ID IN (SELECT GL_Journal_ID FROM GL_Journal WHERE AD_Org_ID = "+order.getAD_Org_ID()+" AND DocStatus = 'CO' AND PostingType = 'B' " +
							"AND GL_Budget_ID IN (SELECT GL_Budget_ID FROM GL_Budget WHERE GL_BudgetType = 'M') AND C_Period_ID IN (SELECT C_Period_ID FROM C_Period WHERE isactive = 'Y' " +
							"AND '"+order.getDateOrdered()+"' between startdate and enddate))");

					// GROUP BY and ORDER BY list only the budget row's non-empty dimensions, so
					// each reserved row covers the same scope as that budget.
					groupsql.append(" GROUP BY vc.account_id");
					ordersql.append(" ORDER BY vc.account_id");
					if (rs.getInt("ad_org_id") != 0){
						groupsql.append(",vc.ad_org_id");
						ordersql.append(",vc.ad_org_id");}
					if (rs.getInt("c_activity_id") != 0){
						groupsql.append(",vc.c_activity_id");
						ordersql.append(",vc.c_activity_id desc");}
					if (rs.getInt("m_product_id") != 0){
						groupsql.append(",vc.m_product_id");
						ordersql.append(",vc.m_product_id desc");}
					if (rs.getInt("c_project_id") != 0){
						groupsql.append(",vc.c_project_id");
						ordersql.append(",vc.c_project_id desc");}
					if (rs.getInt("c_bpartner_id") != 0){
						groupsql.append(",vc.c_bpartner_id");
						ordersql.append(",vc.c_bpartner_id desc");}
					
					sqlres.append(groupsql);
					sqlres.append(ordersql);
					
					pstmtres = DB.prepareStatement(sqlres.toString(), null);
					rsres = pstmtres.executeQuery();

					while(rsres.next())
					{
						if(rsres.getBigDecimal("amtacctdr").compareTo(BigDecimal.ZERO)!=0)
						{
							System.out.println("Monto="+NetAmt.toString());
							System.out.println(" Monto Presupuestado = "+rs.getBigDecimal("amtacctcr").toString());
							System.out.println(" Monto Comprometido = "+rsres.getBigDecimal("amtacctdr").toString());

							if((rs.getBigDecimal("amtacctcr").subtract(rsres.getBigDecimal("amtacctdr"))).subtract(NetAmt).compareTo(BigDecimal.ZERO)<0) {


								System.out.println("Some validation problem");
								
								BigDecimal AmtBudgetOverDue = rs.getBigDecimal("amtacctcr").subtract(rsres.getBigDecimal("amtacctdr"));
								AmtBudgetOverDue = AmtBudgetOverDue.subtract(NetAmt);
								AmtBudgetOverDue = AmtBudgetOverDue.multiply(Env.ONEHUNDRED);
								if (rs.getBigDecimal("amtacctcr").subtract(rsres.getBigDecimal("amtacctdr")).signum() == 0)
									AmtBudgetOverDue = Env.ONEHUNDRED;	//	nothing available: all the line exceeds it
								else
									AmtBudgetOverDue = AmtBudgetOverDue.divide(rs.getBigDecimal("amtacctcr").subtract(rsres.getBigDecimal("amtacctdr")),2);

								// The message lists the line amount, budget, reserved, available
								// and overrun percentage, then names the organization, account,
								// activity, product, project and partner the budget row carries.
								// The reserved cursor is closed here; the finally block closes the
								// budget cursor.
								msg.append ("Linea="+NetAmt.toString()+"\nMonto Presupuestado = "+rs.getBigDecimal("amtacctcr").toString()+"\nMonto Comprometido = "
										+rsres.getBigDecimal("amtacctdr")+"\nMonto Disponible = "+rs.getBigDecimal("amtacctcr").subtract(rsres.getBigDecimal("amtacctdr")).toString()+"\nExcede presupuesto disponible en = "+AmtBudgetOverDue.abs()+"%");
								if (rs.getInt("ad_org_id") != 0)
									msg.append("\nOrganización = "+rs.getString("orgname"));
								if (rs.getInt("account_id") != 0)
									msg.append("\nCuenta = "+rs.getString("accountname"));
								if (rs.getInt("c_activity_id") != 0)
									msg.append("\nCentro de Costo = "+rs.getString("activityname"));							
								if (rs.getInt("m_product_id") != 0)
									msg.append("\nProducto = "+rs.getString("productvalue"));							
								if (rs.getInt("c_project_id") != 0)
									msg.append("\nProyecto = "+rs.getString("projectname"));
								if (rs.getInt("c_bpartner_id") != 0)
									msg.append("\nTercero = "+rs.getString("partnername"));
								
								DB.close(rsres, pstmtres);
								return(false);

							}

						}
					}

					// Once the reservation rows pass, a budget row whose credit sums to zero fails
					// outright, whether or not it has reservations.
					if(rs.getBigDecimal("amtacctcr").compareTo(BigDecimal.ZERO)==0){
						msg.append("Monto Presupuestado 0 para el Periodo Actual");
						DB.close(rsres, pstmtres);
						return (false);
					}
					else
					{
						if(rs.getBigDecimal("amtacctcr").compareTo(BigDecimal.ZERO)!=0 && (rs.getBigDecimal("amtacctcr").subtract(NetAmt)).compareTo(BigDecimal.ZERO)<0)
						{
							BigDecimal AmtBudgetOverDue = rs.getBigDecimal("amtacctcr").subtract(NetAmt);
							AmtBudgetOverDue = AmtBudgetOverDue.multiply(Env.ONEHUNDRED);
							AmtBudgetOverDue = AmtBudgetOverDue.divide(rs.getBigDecimal("amtacctcr"),2);
							AmtBudgetOverDue = AmtBudgetOverDue.setScale(StdPrecision,BigDecimal.ROUND_HALF_UP);

							msg.append ("Linea="+NetAmt.toString()+"\nMonto Presupuestado = "+rs.getBigDecimal("amtacctcr").toString()+"\nMonto Disponible = "+rs.getBigDecimal("amtacctcr")+"\nExcede presupuesto disponible en = "+AmtBudgetOverDue.abs()+"%");
							if (rs.getInt("ad_org_id") != 0)
								msg.append("\nOrganización = "+rs.getString("orgname"));
							if (rs.getInt("account_id") != 0)
								msg.append("\nCuenta = "+rs.getString("accountname"));
							if (rs.getInt("c_activity_id") != 0)
								msg.append("\nCentro de Costo = "+rs.getString("activityname"));							
							if (rs.getInt("m_product_id") != 0)
								msg.append("\nProducto = "+rs.getString("productvalue"));							
							if (rs.getInt("c_project_id") != 0)
								msg.append("\nProyecto = "+rs.getString("projectname"));
							if (rs.getInt("c_bpartner_id") != 0)
								msg.append("\nTercero = "+rs.getString("partnername"));
							
							DB.close(rsres, pstmtres);
							return(false);
						}

					}

					// Closes this row's reserved cursor before the next budget row opens a new
					// one.
					rsres.close();
					pstmtres.close();

				}

				rs.close();
				pstmt.close();
			} catch (Exception e) {
				// Any exception in the queries is logged with the budget SQL and its message is
				// appended to msg, so the line is reported as failing.
				log.log(Level.SEVERE, sql.toString(), e);
				msg.append(e.getLocalizedMessage());
				return false;
			} finally {
				// Releases the budget cursor on every path, including the early returns inside the
				// loop.
				DB.close(rs, pstmt);
			}
			// Reached when every budget row passed or none matched.
			return true;
		}
		else
		{
			return true;
		}
	}

	
	
	
	/**
	 * Runs the inventory budget check only when the tab yields a non-null AD_Org_ID string;
	 * otherwise the line counts as within budget.
	 */
	private boolean validateInventoryLine (GridTab mTab, GridField mField){
		 
		if(mTab.get_ValueAsString("AD_Org_ID") != null){
			if (!checkInventoryBudgetLimit(mTab,mField))
				return false;
		}
		
		return true;
		 
	}
	

	/**
	 * Inventory counterpart of checkBudgetLimit for documents whose type has base type MMI. The
	 * amount is quantity times current cost, with no currency conversion, and the account never
	 * comes from the product. Partner and project come from the inventory header, and the movement
	 * date selects the period. Failure rules and messages match the order-line check.
	 */
	private boolean checkInventoryBudgetLimit(GridTab mTab,GridField mField){


		MInventory inventory = null;

		// The header, loaded by M_Inventory_ID, supplies the document type, organization, dates
		// and dimensions used below.
		inventory = new MInventory(Env.getCtx(),(Integer)mTab.getValue("M_Inventory_ID"),null); 
		
		if(inventory.getC_DocType().getDocBaseType().compareTo("MMI")==0)
		{
			
			System.out.println("Executing Budget Callout");

			BigDecimal NetAmt;
			int StdPrecision=0;
			StringBuffer sql = new StringBuffer();
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			int AccountID=0;

			// The absolute value makes a negative internal-use quantity give a positive amount.
			BigDecimal QtyInternalUse = ((BigDecimal)mTab.getValue("XXQtyInternalUse")).abs();
			
			MProduct product = new MProduct(Env.getCtx(),(Integer)mTab.getValue("M_Product_ID"),null);
			
			// Stays zero when the product has no matching cost row, which makes the line amount
			// zero.
			BigDecimal CurrentCostPrice = Env.ZERO;			
						
			// Current cost of the product for its category costing method
			sql.append("SELECT c.CurrentCostPrice,ce.CostingMethod FROM M_Cost c INNER JOIN M_CostElement ce ON ce.M_CostElement_ID=c.M_CostElement_ID INNER JOIN M_Product p ON p.M_product_ID = c.M_product_ID " +
					"INNER JOIN M_Product_Category_Acct mpa ON mpa.M_Product_Category_ID = p.M_Product_Category_ID  AND mpa.CostingMethod = ce.CostingMethod " +
					"WHERE p.M_Product_ID ="+product.getM_Product_ID());
			
			// The cost query keeps only cost elements whose costing method equals one set on the
			// product category's accounting rows. When several rows match, the loop keeps the last
			// one's price. A failure here is only logged, and the check continues with the price
			// it has.
			try{
				pstmt = DB.prepareStatement(sql.toString(), null);
				rs = pstmt.executeQuery();

				while(rs.next()){
					CurrentCostPrice = rs.getBigDecimal("CurrentCostPrice");

				}

				rs.close();
				pstmt.close();
			} catch (Exception e) {
				log.log(Level.SEVERE, sql.toString(), e);

			}
			
			// Fixed precision of 4 for inventory amounts and percentages; for example 5 × 2.12345
			// = 10.61725 rounds half up to 10.6173.
			StdPrecision = 4;
			
			NetAmt = QtyInternalUse.multiply(CurrentCostPrice);
			NetAmt = NetAmt.setScale(StdPrecision,BigDecimal.ROUND_HALF_UP);

				// A charge line uses the charge's expense account; otherwise the client's default
				// expense account is used, whatever the product.
				if (mTab.getValue("C_Charge_ID")!=null)
				{

					X_C_Charge_Acct chargeAcct = new Query(Env.getCtx(), "C_Charge_Acct", "C_Charge_ID="+mTab.getValue("C_Charge_ID"), null).first();

					X_C_ValidCombination validCombination = new X_C_ValidCombination(Env.getCtx(), chargeAcct.getCh_Expense_Acct(), null);

					AccountID = validCombination.getAccount_ID();

				}else
				{
					X_C_AcctSchema_Default acctSchemaDefault = new Query(Env.getCtx(), "C_AcctSchema_Default", "AD_Client_ID="+inventory.getAD_Client_ID(), null).first();

					X_C_ValidCombination validCombination = new X_C_ValidCombination(Env.getCtx(), acctSchemaDefault.getP_Expense_Acct(), null);

					AccountID = validCombination.getAccount_ID();



				}

			StringBuffer sqlbud = new StringBuffer();
			PreparedStatement pstmtbud = null;
			ResultSet rsbud = null;
			
			// Same budget query as for orders, but with the inventory organization and the
			// header's partner and project from get_ValueAsInt. The movement date picks the
			// period.
			sqlbud.append("select sum(gl.amtacctdr) as amtacctdr,sum(gl.amtacctcr) as amtacctcr,vc.account_id,vc.ad_org_id,vc.m_product_id,vc.c_project_id,vc.c_bpartner_id,vc.c_activity_id," +
					"max(p.value) productvalue,max(po.name) projectname,max(bp.name) partnername,max(org.name) orgname,max(a.name) activityname,max(e.name) accountname " +
					
					"FROM gl_journalline gl JOIN gl_journal g ON gl.gl_journal_id=g.gl_journal_id " +
					"JOIN C_ValidCombination vc ON vc.C_ValidCombination_ID = gl.C_ValidCombination_ID " +
					"LEFT JOIN M_Product p on p.M_Product_ID = vc.M_Product_ID " +
					"LEFT JOIN C_Project po on po.C_Project_ID = vc.C_Project_ID " +
					"LEFT JOIN C_BPartner bp on bp.C_BPartner_ID = vc.C_BPartner_ID " +
					"LEFT JOIN C_Activity a on a.C_Activity_ID = vc.C_Activity_ID " +
					"LEFT JOIN C_ElementValue e on e.C_ElementValue_ID = vc.Account_ID " +
					"LEFT JOIN AD_Org org on org.AD_Org_ID = vc.AD_Org_ID " +
					
					"WHERE gl.ad_org_id ="+inventory.getAD_Org_ID()+" AND vc.account_id = "+AccountID+" " +
					"AND g.C_Doctype_ID = " + MSysConfig.getIntValue("DocTypeBudget", 0, inventory.getAD_Client_ID())+ 
					" AND (vc.C_BPartner_ID = " + inventory.get_ValueAsInt("C_BPartner_ID")+ " OR vc.C_BPartner_ID IS null)"+
					" AND (vc.M_Product_ID = " + mTab.getValue("M_Product_ID")+ " OR vc.M_Product_ID IS null)"+
					" AND (vc.C_Project_ID = " + inventory.get_ValueAsInt("C_Project_ID")+ " OR vc.C_Project_ID IS null)");
			// Activity comes from the line, falling back to the inventory header.
			if (mTab.getValue("C_Activity_ID")!=null)
				sqlbud.append(" AND (vc.C_Activity_ID = " + mTab.getValue("C_Activity_ID")+ " OR vc.C_Activity_ID IS null)");
			else
				sqlbud.append(" AND (vc.C_Activity_ID = " + inventory.getC_Activity_ID()+ " OR vc.C_Activity_ID IS null)");
			
			sqlbud.append(" AND vc.account_id NOT IN (SELECT account_id FROM xx_budget_ignore_account WHERE isactive='Y' AND AD_Client_ID = "+inventory.getAD_Client_ID()+")"+
					" AND gl.GL_Journal_ID IN (SELECT GL_Journal_ID FROM GL_Journal WHERE AD_Org_ID = "+inventory.getAD_Org_ID()+" AND DocStatus = 'CO' AND PostingType = 'B' " +
					"AND GL_Budget_ID IN (SELECT GL_Budget_ID FROM GL_Budget WHERE GL_BudgetType = 'M') AND C_Period_ID IN (SELECT C_Period_ID FROM C_Period WHERE isactive = 'Y' " +
					"AND '"+inventory.getMovementDate()+"' between startdate and enddate))" +
					" group by vc.account_id,vc.ad_org_id,vc.c_activity_id,vc.m_product_id,vc.c_bpartner_id,vc.c_project_id" +
					" order by vc.account_id,vc.ad_org_id,vc.c_activity_id desc,vc.m_product_id desc,vc.c_project_id desc,vc.c_bpartner_id desc");

			try{
				pstmtbud = DB.prepareStatement(sqlbud.toString(), null);
				rsbud = pstmtbud.executeQuery();

				// Each budget row is evaluated as in the order check; the first failure returns
				// false.
				while(rsbud.next()){

					PreparedStatement pstmtres = null;
					ResultSet rsres = null;

					StringBuffer groupsql = new StringBuffer();
					StringBuffer ordersql = new StringBuffer();
					StringBuffer sqlres = new StringBuffer();
					


					// Reserved query with the same dimension rules; the activity filter chooses
					// between the line and the header inline.
					sqlres.append("select sum(gl.amtacctdr) as amtacctdr,sum(gl.amtacctcr) as amtacctcr,vc.account_id,vc.ad_org_id,max(vc.m_product_id) m_product_id,max(vc.c_project_id) c_project_id,max(vc.c_activity_id) c_activity_id,max(vc.c_bpartner_id) c_bpartner_id," +
							"max(p.value) productvalue,max(po.name) projectname,max(bp.name) partnername,max(org.name) orgname " +
							"from gl_journalline gl JOIN gl_journal g ON gl.gl_journal_id=g.gl_journal_id " +
							"JOIN C_ValidCombination vc ON vc.C_ValidCombination_ID = gl.C_ValidCombination_ID " +
							"LEFT JOIN M_Product p on p.M_Product_ID = vc.M_Product_ID " +
							"LEFT JOIN C_Project po on po.C_Project_ID = vc.C_Project_ID " +
							"LEFT JOIN C_BPartner bp on bp.C_BPartner_ID = vc.C_BPartner_ID " +
							"LEFT JOIN AD_Org org on org.AD_Org_ID = vc.AD_Org_ID " +
							"WHERE vc.ad_org_id ="+inventory.getAD_Org_ID()+" AND vc.account_id =" + rsbud.getInt("account_id")+" " +
							"AND g.C_Doctype_ID = " +  MSysConfig.getIntValue("DocTypeBudgetReserved", 0, inventory.getAD_Client_ID())+ 
							(rsbud.getInt("m_product_id") != 0? " AND vc.M_Product_ID = "+ mTab.getValue("M_Product_ID")+ "":"")+
							(rsbud.getInt("c_project_id") != 0? " AND vc.C_Project_ID = "+ inventory.get_ValueAsInt("C_Project_ID")+ "":"")+
							(rsbud.getInt("c_bpartner_id") != 0? " AND vc.C_BPartner_ID = "+ inventory.get_ValueAsInt("C_BPartner_ID")+ "":"")+
					(rsbud.getInt("c_activity_id") != 0? " AND vc.C_Activity_ID = "+ (mTab.getValue("C_Activity_ID") != null ? mTab.getValue("C_Activity_ID") : inventory.getC_Activity_ID()) : ""));
					

					sqlres.append(" AND gl.GL_Journal_ID IN (SELECT GL_Journal_ID FROM GL_Journal WHERE AD_Org_ID = "+inventory.getAD_Org_ID()+" AND DocStatus = 'CO' AND PostingType = 'B' " +
							"AND GL_Budget_ID IN (SELECT GL_Budget_ID FROM GL_Budget WHERE GL_BudgetType = 'M') AND C_Period_ID IN (SELECT C_Period_ID FROM C_Period WHERE isactive = 'Y' " +
							"AND '"+inventory.getMovementDate()+"' between startdate and enddate))");

					groupsql.append(" GROUP BY vc.account_id");
					ordersql.append(" ORDER BY vc.account_id");
					if (rsbud.getInt("ad_org_id") != 0){
						groupsql.append(",vc.ad_org_id");
						ordersql.append(",vc.ad_org_id");}
					if (rsbud.getInt("c_activity_id") != 0){
						groupsql.append(",vc.c_activity_id");
						ordersql.append(",vc.c_activity_id desc");}
					if (rsbud.getInt("m_product_id") != 0){
						groupsql.append(",vc.m_product_id");
						ordersql.append(",vc.m_product_id desc");}
					if (rsbud.getInt("c_project_id") != 0){
						groupsql.append(",vc.c_project_id");
						ordersql.append(",vc.c_project_id desc");}
					if (rsbud.getInt("c_bpartner_id") != 0){
						groupsql.append(",vc.c_bpartner_id");
						ordersql.append(",vc.c_bpartner_id desc");}
					
					sqlres.append(groupsql);
					sqlres.append(ordersql);
					
					pstmtres = DB.prepareStatement(sqlres.toString(), null);
					rsres = pstmtres.executeQuery();

					while(rsres.next())
					{
						// Same reservation rule as for orders: the line fails when budget −
						// reserved − amount is negative; the percentage division uses rounding
						// mode 2 with the dividend's scale.
						if(rsres.getBigDecimal("amtacctdr").compareTo(BigDecimal.ZERO)!=0)
						{
							

							if((rsbud.getBigDecimal("amtacctcr").subtract(rsres.getBigDecimal("amtacctdr"))).subtract(NetAmt).compareTo(BigDecimal.ZERO)<0) {


								System.out.println("Some validation problem");
								
								BigDecimal AmtBudgetOverDue = rsbud.getBigDecimal("amtacctcr").subtract(rsres.getBigDecimal("amtacctdr"));
								AmtBudgetOverDue = AmtBudgetOverDue.subtract(NetAmt);
								AmtBudgetOverDue = AmtBudgetOverDue.multiply(Env.ONEHUNDRED);
								if (rsbud.getBigDecimal("amtacctcr").subtract(rsres.getBigDecimal("amtacctdr")).signum() == 0)
									AmtBudgetOverDue = Env.ONEHUNDRED;	//	nothing available: all the line exceeds it
								else
									AmtBudgetOverDue = AmtBudgetOverDue.divide(rsbud.getBigDecimal("amtacctcr").subtract(rsres.getBigDecimal("amtacctdr")),2);

								msg.append ("Linea="+NetAmt.toString()+"\nMonto Presupuestado = "+rsbud.getBigDecimal("amtacctcr").toString()+"\nMonto Comprometido = "
										+rsres.getBigDecimal("amtacctdr")+"\nMonto Disponible = "+rsbud.getBigDecimal("amtacctcr").subtract(rsres.getBigDecimal("amtacctdr")).toString()+"\nExcede presupuesto disponible en = "+AmtBudgetOverDue.abs()+"%");
								if (rsbud.getInt("ad_org_id") != 0)
									msg.append("\nOrganización = "+rsbud.getString("orgname"));
								if (rsbud.getInt("account_id") != 0)
									msg.append("\nCuenta = "+rsbud.getString("accountname"));
								if (rsbud.getInt("c_activity_id") != 0)
									msg.append("\nCentro de Costo = "+rsbud.getString("activityname"));							
								if (rsbud.getInt("m_product_id") != 0)
									msg.append("\nProducto = "+rsbud.getString("productvalue"));							
								if (rsbud.getInt("c_project_id") != 0)
									msg.append("\nProyecto = "+rsbud.getString("projectname"));
								if (rsbud.getInt("c_bpartner_id") != 0)
									msg.append("\nTercero = "+rsbud.getString("partnername"));
								
								DB.close(rsres, pstmtres);
								return(false);

							}

						}
					}

					// A zero budget fails; otherwise the amount is compared with the whole budget,
					// and the percentage is rescaled to 4 decimals.
					if(rsbud.getBigDecimal("amtacctcr").compareTo(BigDecimal.ZERO)==0){
						msg.append("Monto Presupuestado 0 para el Periodo Actual");
						DB.close(rsres, pstmtres);
						return (false);
					}
					else
					{
						if(rsbud.getBigDecimal("amtacctcr").compareTo(BigDecimal.ZERO)!=0 && (rsbud.getBigDecimal("amtacctcr").subtract(NetAmt)).compareTo(BigDecimal.ZERO)<0)
						{
							BigDecimal AmtBudgetOverDue = rsbud.getBigDecimal("amtacctcr").subtract(NetAmt);
							AmtBudgetOverDue = AmtBudgetOverDue.multiply(Env.ONEHUNDRED);
							AmtBudgetOverDue = AmtBudgetOverDue.divide(rsbud.getBigDecimal("amtacctcr"),2);
							AmtBudgetOverDue = AmtBudgetOverDue.setScale(StdPrecision,BigDecimal.ROUND_HALF_UP);

							msg.append ("Linea="+NetAmt.toString()+"\nMonto Presupuestado = "+rsbud.getBigDecimal("amtacctcr").toString()+"\nMonto Disponible = "+rsbud.getBigDecimal("amtacctcr")+"\nExcede presupuesto disponible en = "+AmtBudgetOverDue.abs()+"%");
							if (rsbud.getInt("ad_org_id") != 0)
								msg.append("\nOrganización = "+rsbud.getString("orgname"));
							if (rsbud.getInt("account_id") != 0)
								msg.append("\nCuenta = "+rsbud.getString("accountname"));
							if (rsbud.getInt("c_activity_id") != 0)
								msg.append("\nCentro de Costo = "+rsbud.getString("activityname"));							
							if (rsbud.getInt("m_product_id") != 0)
								msg.append("\nProducto = "+rsbud.getString("productvalue"));							
							if (rsbud.getInt("c_project_id") != 0)
								msg.append("\nProyecto = "+rsbud.getString("projectname"));
							if (rsbud.getInt("c_bpartner_id") != 0)
								msg.append("\nTercero = "+rsbud.getString("partnername"));
							
							DB.close(rsres, pstmtres);
							return(false);
						}

					}

					rsres.close();
					pstmtres.close();

				}

				rsbud.close();
				pstmtbud.close();
			} catch (Exception e) {
				// Errors in the budget or reserved queries are logged and reported through msg as
				// a failure.
				log.log(Level.SEVERE, sqlbud.toString(), e);
				msg.append(e.getLocalizedMessage());
				return false;
			} finally {
				DB.close(rsbud, pstmtbud);
			}
			// Reached when every budget row passed or none matched.
			return true;
		}
		else
		{
			return true;
		}
	}

}
