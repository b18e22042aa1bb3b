/*
 * Decides whether a purchase, payment, inventory, invoice, cash or GL journal document fits the
 * budget held in GL journals, and stamps the result on the record. doIt chooses the document by
 * table ID, loads it into the matching field and calls that type's check method. Each check finds
 * an account per line and sums budgeted credits from completed journals of the DocTypeBudget
 * document type. It also sums reserved debits from the DocTypeBudgetReserved type for the same
 * period and dimensions, then compares the line amount with what is left. Checks append Spanish
 * text to msg and raise PercentExceded; doIt saves the outcome into the AmtBudgetOverDue and
 * isBudgetApproved columns.
 */
package com.mimelia.agrosilos.process;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;

import org.adempiere.core.domains.models.I_C_ValidCombination;
import org.compiere.model.MAcctSchema;
import org.compiere.model.MCash;
import org.compiere.model.MCashLine;
import org.compiere.model.MConversionRate;
import org.compiere.model.MConversionType;
import org.compiere.model.MDocType;
import org.compiere.model.MInventory;
import org.compiere.model.MInventoryLine;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MJournal;
import org.compiere.model.MJournalBatch;
import org.compiere.model.MJournalLine;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MPayment;
import org.compiere.model.MPriceList;
import org.compiere.model.MProduct;
import org.compiere.model.MSysConfig;
import org.compiere.model.Query;
import org.adempiere.core.domains.models.X_C_AcctSchema_Default;
import org.adempiere.core.domains.models.X_C_Charge_Acct;
import org.adempiere.core.domains.models.X_C_ValidCombination;
import org.adempiere.core.domains.models.X_M_Product_Acct;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;

public class ValidateBudget extends SvrProcess {
	/** the record to be processed	*/
	private int recordID = 0;
	/**
	 * Collects the rejection text from every violation and every line, and doIt returns it only
	 * when a check fails. The blocks are appended with no separator, so a second violation's text
	 * starts right where the previous one ended.
	 */
	private StringBuffer msg = new StringBuffer();
	/**
	 * Only one of these six is assigned in a run, by doIt, just before it calls the matching check
	 * method. Each check method reads its field directly instead of taking a parameter, so the
	 * assignment must come first.
	 */
	MOrder order = null;
	MJournalBatch batch = null;
	MPayment payment = null;
	MInventory inventory = null;
	MInvoice invoice = null;
	MCash cash = null;
	/** Percentage by which the available budget is exceeded */
	private BigDecimal AmtBudgetOverDue = Env.ZERO;
	/**
	 * Running maximum of the overrun percentages for the current document; it starts at zero. For
	 * example, violations of 12.5 and 30 on two lines leave 30 here. The order, payment,
	 * inventory, invoice and cash checks fail when it is non-zero after their lines, and doIt
	 * stores it.
	 */
	private BigDecimal PercentExceded = Env.ZERO;
	
	/**
	 *  Prepare - get the record ID.
	 */
	protected void prepare() {
		// SvrProcess calls prepare before doIt, so recordID is set by the time doIt loads the
		// document by this ID.
		recordID = getRecord_ID();
	}	//	prepare

	/**
	 *  Perform process.
	 *  @return Message (clear text)
	 *  @throws Exception if not successful
	 */
	protected String doIt() throws Exception {
		// Each branch loads the record in the process transaction. Apart from journal batches, a
		// branch acts only when the document base type equals a fixed code. Any other table or
		// document type returns null without saving anything.
		if (getTable_ID() == MOrder.Table_ID) {
			order = new MOrder(getCtx(), recordID, get_TrxName());
			// Only a target document type with base type "POO" is validated. checkBudgetLimitOrder
			// repeats the same test, so it returns true if it is ever reached with another type.
			if (order.getC_DocTypeTarget().getDocBaseType().compareTo("POO") == 0) {
				if (!checkBudgetLimitOrder()) {
					// Rejected: the largest overrun percentage found across all lines goes into
					// AmtBudgetOverDue and the approval flag becomes "N". Both are saved in the
					// process transaction before msg is returned as the process message.
					order.set_ValueOfColumn("AmtBudgetOverDue", PercentExceded);
					order.set_ValueOfColumn("isBudgetApproved", "N");
					order.save();
					return msg.toString();
				}
				// Reached only when the check returned true. Zeroing the overrun clears a value
				// left by an earlier rejected run of the same document before the flag is set to
				// "Y".
				order.set_ValueOfColumn("AmtBudgetOverDue", Env.ZERO);
				order.set_ValueOfColumn("isBudgetApproved", "Y");
				order.save();
			}
		} else if ( getTable_ID() == MJournalBatch.Table_ID ) {
			// Batches are loaded and checked whatever their document type; the check itself only
			// examines batches whose posting type is "A".
			batch = new MJournalBatch(getCtx(), recordID, get_TrxName());
			if (!checkBudgetLimitBatch()) {
				// Unlike the other branches, this stores AmtBudgetOverDue, the percentage of the
				// single violation at which the batch check stopped. It is not a maximum over all
				// lines.
				batch.set_ValueOfColumn("AmtBudgetOverDue", AmtBudgetOverDue);
				batch.set_ValueOfColumn("isBudgetApproved", "N");
				batch.save();
				return msg.toString();
			}
			batch.set_ValueOfColumn("AmtBudgetOverDue", Env.ZERO);
			batch.set_ValueOfColumn("isBudgetApproved", "Y");
			batch.save();

		} else if ( getTable_ID() == MPayment.Table_ID) {
			payment = new MPayment(getCtx(), recordID, get_TrxName());
			// Payments are validated only when their document type has base type "APP", the same
			// test checkBudgetLimitPayment repeats.
			if (payment.getC_DocType().getDocBaseType().compareTo("APP") == 0) {
				if (!checkBudgetLimitPayment()) {
					payment.set_ValueOfColumn("AmtBudgetOverDue", PercentExceded);
					payment.set_ValueOfColumn("isBudgetApproved", "N");
					payment.save();
					return msg.toString();
				}
				payment.set_ValueOfColumn("AmtBudgetOverDue", Env.ZERO);
				payment.set_ValueOfColumn("isBudgetApproved", "Y");
				payment.save();
			}
		} else if ( getTable_ID() == MInventory.Table_ID) {
			inventory = new MInventory(getCtx(), recordID, get_TrxName());
			// Inventory documents are validated only for base type "MMI". The check values their
			// lines at current cost rather than at a document price.
			if (inventory.getC_DocType().getDocBaseType().compareTo("MMI") == 0) {
				if (!checkBudgetLimitInventory()) {
					inventory.set_ValueOfColumn("AmtBudgetOverDue", PercentExceded);
					inventory.set_ValueOfColumn("isBudgetApproved", "N");
					inventory.save();
					return msg.toString();
				}
				inventory.set_ValueOfColumn("AmtBudgetOverDue", Env.ZERO);
				inventory.set_ValueOfColumn("isBudgetApproved", "Y");
				inventory.save();
			}
		} else if ( getTable_ID() == MInvoice.Table_ID) {
			invoice = new MInvoice(getCtx(), recordID, get_TrxName());
			// Invoices are tested on their target document type, as orders are, and validated only
			// for base type "API".
			if (invoice.getC_DocTypeTarget().getDocBaseType().compareTo("API") == 0) {
				if (!checkBudgetLimitInvoice()) {
					invoice.set_ValueOfColumn("AmtBudgetOverDue", PercentExceded);
					invoice.set_ValueOfColumn("isBudgetApproved", "N");
					invoice.save();
					return msg.toString();
				}
				invoice.set_ValueOfColumn("AmtBudgetOverDue", Env.ZERO);
				invoice.set_ValueOfColumn("isBudgetApproved", "Y");
				invoice.save();
			}
		} else if ( getTable_ID() == MCash.Table_ID) {
			cash = new MCash(getCtx(), recordID, get_TrxName());
			// The cash header's target document type is read from the C_DocTypeTarget_ID column
			// through get_ValueAsInt. checkBudgetLimitCash loads the same document type again.
			MDocType Doctype = new MDocType(getCtx(), cash.get_ValueAsInt("C_DocTypeTarget_ID"), get_TrxName());
			if (Doctype.getDocBaseType().compareTo("CMC") == 0) {
				if (!checkBudgetLimitCash()) {
					cash.set_ValueOfColumn("AmtBudgetOverDue", PercentExceded);
					cash.set_ValueOfColumn("isBudgetApproved", "N");
					cash.save();
					return msg.toString();
				}
				cash.set_ValueOfColumn("AmtBudgetOverDue", Env.ZERO);
				cash.set_ValueOfColumn("isBudgetApproved", "Y");
				cash.save();
			}
		}
		// A null result carries no message. It covers both an approved document and a record whose
		// table or document type this process does not validate.
		return null;
	}	//	doIt
	
	/**
	 *  Compare each purchase order line against the budgeted and reserved amounts of its account.
	 *  @return false if the budget is exceeded
	 */
	private boolean checkBudgetLimitOrder() {
		// AccountID is declared outside the line loop. In this method every branch below assigns
		// it for the current line before the budget query uses it.
		if (order.getC_DocTypeTarget().getDocBaseType().compareTo("POO") == 0) {
			int AccountID = 0;
			// Each line is checked independently against the budget as stored in the database.
			// Earlier lines of the same order are not subtracted from the amount available to
			// later lines.
			for (MOrderLine line : order.getLines()) {
				System.out.println("Checking lines before complete");
				int StdPrecision = 0;
				StringBuffer sql = new StringBuffer();
				PreparedStatement pstmt = null;
				ResultSet rs = null;
				BigDecimal QtyEntered =  line.getQtyEntered();
				BigDecimal PriceEntered = line.getPriceEntered();
				// NetAmt is rounded to the standard precision of the order's price list. For
				// example, quantity 3 at price 12.345 with precision 2 gives 37.035, which rounds
				// half up to 37.04.
				StdPrecision = MPriceList.getStandardPrecision(Env.getCtx(), order.getM_PriceList_ID());
				BigDecimal NetAmt = QtyEntered.multiply(PriceEntered);
				NetAmt = NetAmt.setScale(StdPrecision, BigDecimal.ROUND_HALF_UP);
				// The accounting schema is the first one the query returns for the client, read
				// with no ordering and outside the process transaction. The line amount is moved
				// into this schema's currency because the journal sums below use accounted
				// amounts.
				MAcctSchema ae = new Query(Env.getCtx(), MAcctSchema.Table_Name, "AD_Client_ID = " + order.getAD_Client_ID(), null).first();
				if (ae.getC_Currency_ID() != order.getC_Currency_ID()) {
					// Conversion uses the spot rate on the order's accounting date. A null result
					// means no rate was found, and the method stops at once with the
					// no-exchange-rate message. The converted amount is then rounded again to the
					// price list precision.
					NetAmt = MConversionRate.convert(Env.getCtx(), NetAmt, order.getC_Currency_ID(), ae.getC_Currency_ID(), order.getDateAcct(), MConversionType.TYPE_SPOT, order.getAD_Client_ID(), order.getAD_Org_ID());
					if (NetAmt == null) {
						msg.append("No existe tasa de cambio de la moneda del documento a la del esquema contable");
						return false;
					}
					NetAmt = NetAmt.setScale(StdPrecision, BigDecimal.ROUND_HALF_UP);
				}
				// The budget account is resolved in priority order: the product's account, then
				// the charge's expense account, then the client's default product expense account.
				if (line.getM_Product_ID() > 0) {
					MProduct product = new MProduct(Env.getCtx(), line.getM_Product_ID(), null);
					// The product accounting row is the first one found for the product, with no
					// filter on accounting schema.
					X_M_Product_Acct pa = new Query(Env.getCtx(), X_M_Product_Acct.Table_Name, "M_Product_ID="+product.getM_Product_ID(), null).first();
					X_C_ValidCombination vc = null;
					// Products of type "I" are budgeted against their inventory clearing
					// combination, and every other product type against its product expense
					// combination.
					if (product.getProductType().compareTo("I") == 0) {
						vc =  new X_C_ValidCombination(Env.getCtx(), pa.getP_InventoryClearing_Acct(), null);
					} else {
						vc =  new X_C_ValidCombination(Env.getCtx(), pa.getP_Expense_Acct(), null);
					}
					// Only the natural account of the chosen combination is kept. The line's own
					// product, project and activity are matched in the query instead of the
					// combination's other dimensions.
					AccountID = vc.getAccount_ID();
				} else {
					if (line.getC_Charge_ID() > 0) {
						X_C_Charge_Acct ca = new Query(Env.getCtx(), X_C_Charge_Acct.Table_Name, "C_Charge_ID="+line.getC_Charge_ID(), get_TrxName()).first();
						X_C_ValidCombination vc = new X_C_ValidCombination(Env.getCtx(), ca.getCh_Expense_Acct(), get_TrxName());
						AccountID = vc.getAccount_ID();
					} else {
						// Lines with neither product nor charge use the product expense
						// combination from the first set of accounting schema defaults found for
						// the client.
						X_C_AcctSchema_Default aed = new Query(getCtx(), X_C_AcctSchema_Default.Table_Name, "AD_Client_ID="+order.getAD_Client_ID(), get_TrxName()).first();
						X_C_ValidCombination vc = new X_C_ValidCombination(Env.getCtx(), aed.getP_Expense_Acct(), get_TrxName());
						AccountID = vc.getAccount_ID();
					}
				}
				// The budget query sums debits and credits of journal lines for the document's
				// organization and resolved account, restricted to journals of the document type
				// configured as DocTypeBudget (0 if not set). A budget row matches when each of
				// its product, account and project dimensions either equals the line's value or is
				// empty. One result row is produced per distinct combination of dimensions, and
				// its credit sum is the budgeted amount.
				sql.append("select sum(gl.amtacctdr) as amtacctdr,sum(gl.amtacctcr) as amtacctcr,vc.account_id,vc.ad_org_id,vc.m_product_id,vc.c_project_id,vc.c_bpartner_id,vc.c_activity_id,max(p.value) productvalue,max(po.name) projectname,max(bp.name) partnername,max(org.name) orgname,max(a.name) activityname,max(e.name) accountname"
						+ " from gl_journalline gl JOIN gl_journal g ON gl.gl_journal_id=g.gl_journal_id"
						+ " JOIN C_ValidCombination vc ON vc.C_ValidCombination_ID = gl.C_ValidCombination_ID"
						+ " LEFT JOIN M_Product p on p.M_Product_ID = vc.M_Product_ID"
						+ " LEFT JOIN C_Project po on po.C_Project_ID = vc.C_Project_ID"
						+ " LEFT JOIN C_BPartner bp on bp.C_BPartner_ID = vc.C_BPartner_ID"
						+ " LEFT JOIN C_Activity a on a.C_Activity_ID = vc.C_Activity_ID"
						+ " LEFT JOIN C_ElementValue e on e.C_ElementValue_ID = vc.Account_ID"
						+ " LEFT JOIN AD_Org org on org.AD_Org_ID = gl.AD_Org_ID"
						+ " WHERE gl.ad_org_id =" + order.getAD_Org_ID()
						+ " AND vc.account_id = " + AccountID 
						+ " AND g.C_Doctype_ID = " + MSysConfig.getIntValue("DocTypeBudget", 0, order.getAD_Client_ID())
						+ " AND (vc.M_Product_ID = " + line.getM_Product_ID() + " OR vc.M_Product_ID IS null)"
						+ " AND (vc.Account_ID = " + AccountID + " OR vc.Account_ID IS null)"
						+ " AND (vc.C_Project_ID = " + line.getC_Project_ID() + " OR vc.C_Project_ID IS null)");
				// The line's activity is preferred. Without one, the order header's activity is
				// matched, or empty-activity budget rows only, when the header has none either.
				if (line.getC_Activity_ID() > 0) {
					sql.append(" AND (vc.C_Activity_ID = " + line.getC_Activity_ID() + " OR vc.C_Activity_ID IS null)");
				} else {
					sql.append(" AND (vc.C_Activity_ID = " + order.getC_Activity_ID() + " OR vc.C_Activity_ID IS null)");
				}
				// Accounts listed as active in xx_budget_ignore_account are excluded. Only
				// completed journals with posting type 'B', a budget of type 'M', and an active
				// period whose start and end dates surround the order date count. That date is
				// embedded as the Timestamp's text. If no budget row matches, the loop below never
				// runs and the line passes.
				sql.append(" AND vc.account_id NOT IN (SELECT account_id FROM xx_budget_ignore_account WHERE isactive='Y' AND AD_Client_ID = "+order.getAD_Client_ID()+")"
						+ " AND gl.GL_Journal_ID IN (SELECT GL_Journal_ID FROM GL_Journal WHERE AD_Org_ID = "+order.getAD_Org_ID()+" AND DocStatus = 'CO' AND PostingType = 'B' AND GL_Budget_ID IN (SELECT GL_Budget_ID FROM GL_Budget"
						+ " WHERE GL_BudgetType = 'M') AND C_Period_ID IN (SELECT C_Period_ID FROM C_Period WHERE isactive = 'Y'"
						+ " AND '"+order.getDateOrdered()+"' between startdate and enddate)) group by vc.account_id,vc.ad_org_id,vc.c_activity_id,vc.m_product_id,vc.c_bpartner_id,vc.c_project_id"
						+ " order by vc.account_id,vc.ad_org_id,vc.c_activity_id desc,vc.m_product_id desc,vc.c_project_id desc,vc.c_bpartner_id desc");
				try {
					// Both queries run with no transaction name, so they read committed journal
					// data outside the process transaction.
					pstmt = DB.prepareStatement (sql.toString(), null);
					rs = pstmt.executeQuery ();
					// Each row is one budget bucket. Its amtacctcr is the budgeted amount that the
					// reserved amount and the line amount are measured against.
					while (rs.next()) {
						PreparedStatement pstmtres = null;
						ResultSet rsres = null;
						StringBuffer groupsql = new StringBuffer();
						StringBuffer ordersql = new StringBuffer();
						StringBuffer sqlres = new StringBuffer();
						// The reserved query sums journal lines of the DocTypeBudgetReserved
						// document type for the bucket's account and the document's organization.
						// A product, project or partner filter is added only when the budget row
						// carries that dimension. getInt returns 0 for a SQL NULL, so an empty
						// dimension adds no filter and reservations on any value of it count
						// against the bucket.
						sqlres.append("select sum(gl.amtacctdr) as amtacctdr,sum(gl.amtacctcr) as amtacctcr,vc.account_id,vc.ad_org_id,max(vc.m_product_id) m_product_id,max(vc.c_project_id) c_project_id,max(vc.c_activity_id) c_activity_id,max(vc.c_bpartner_id) c_bpartner_id,max(p.value) productvalue,max(po.name) projectname,max(bp.name) partnername,max(org.name) orgname from gl_journalline gl JOIN gl_journal g ON gl.gl_journal_id=g.gl_journal_id"
								+ " JOIN C_ValidCombination vc ON vc.C_ValidCombination_ID = gl.C_ValidCombination_ID"
								+ " LEFT JOIN M_Product p on p.M_Product_ID = gl.M_Product_ID"
								+ " LEFT JOIN C_Project po on po.C_Project_ID = gl.C_Project_ID"
								+ " LEFT JOIN C_BPartner bp on bp.C_BPartner_ID = gl.C_BPartner_ID"
								+ " LEFT JOIN AD_Org org on org.AD_Org_ID = gl.AD_Org_ID"
								+ " WHERE gl.ad_org_id =" + order.getAD_Org_ID() + " AND vc.account_id =" + rs.getInt("account_id")
								+ " AND g.C_Doctype_ID = " + MSysConfig.getIntValue("DocTypeBudgetReserved", 0, order.getAD_Client_ID()) 
								+ (rs.getInt("m_product_id") != 0 ? " AND vc.M_Product_ID = " + line.getM_Product_ID() :"") 
								+ (rs.getInt("c_project_id") != 0 ? " AND vc.C_Project_ID = " + line.getC_Project_ID():"") 
								+ (rs.getInt("c_bpartner_id") != 0 ? " AND vc.C_BPartner_ID = " + line.getC_BPartner_ID():""));
						// The activity filter follows the same rule as the budget query: the
						// line's activity if set, otherwise the order header's. It is added only
						// when the budget row has an activity.
						if (line.getC_Activity_ID() != 0) {
							sqlres.append(rs.getInt("c_activity_id") != 0 ? " AND vc.C_Activity_ID = " + line.getC_Activity_ID():"") ;
						} else {
							sqlres.append(rs.getInt("c_activity_id") != 0 ? " AND vc.C_Activity_ID = " + order.getC_Activity_ID():"") ;
						}
						// Reservations are limited by the same completed, posting type 'B', budget
						// type 'M' and period conditions as the budget, but without the
						// ignored-account exclusion.
						sqlres.append(" AND gl.GL_Journal_ID IN (SELECT GL_Journal_ID FROM GL_Journal WHERE AD_Org_ID = "+order.getAD_Org_ID()+" AND DocStatus = 'CO' AND PostingType = 'B' AND GL_Budget_ID IN (SELECT GL_Budget_ID FROM GL_Budget"
								+ " WHERE GL_BudgetType = 'M') AND C_Period_ID IN (SELECT C_Period_ID FROM C_Period WHERE isactive = 'Y'"
								+ " AND '"+order.getDateOrdered()+"' between startdate and enddate))");
						// The grouping starts from the account and adds each dimension present in
						// the budget row. The reserved sums are therefore split along the same
						// dimensions that the bucket carries.
						groupsql.append(" GROUP BY vc.account_id");
						ordersql.append(" ORDER BY vc.account_id");
						if (rs.getInt("ad_org_id") != 0) {
							groupsql.append(",vc.ad_org_id");
							ordersql.append(",vc.ad_org_id");
						}
						if (rs.getInt("c_activity_id") != 0) {
							groupsql.append(",vc.c_activity_id");
							ordersql.append(",vc.c_activity_id desc");
						}
						if (rs.getInt("m_product_id") != 0) {
							groupsql.append(",vc.m_product_id");
							ordersql.append(",vc.m_product_id desc");
						}
						if (rs.getInt("c_project_id") != 0) {
							groupsql.append(",vc.c_project_id");
							ordersql.append(",vc.c_project_id desc");
						}
						if (rs.getInt("c_bpartner_id") != 0) {
							groupsql.append(",vc.c_bpartner_id");
							ordersql.append(",vc.c_bpartner_id desc");
						}
						sqlres.append(groupsql);
						sqlres.append(ordersql);
						pstmtres = DB.prepareStatement(sqlres.toString(), null);
						rsres = pstmtres.executeQuery ();
						// Reserved rows whose debit sum is zero are skipped. When nothing is
						// reserved, only the budget-only test after this loop can reject the line.
						while (rsres.next()) {
							if (rsres.getBigDecimal("amtacctdr").compareTo(BigDecimal.ZERO) != 0) {
								System.out.println("Monto="+NetAmt.toString());
								System.out.println(" Monto Presupuestado = "+rs.getBigDecimal("amtacctcr").toString());
								System.out.println(" Monto Comprometido = "+rsres.getBigDecimal("amtacctdr").toString());
								if (rs.getBigDecimal("amtacctcr").subtract(rsres.getBigDecimal("amtacctdr")).subtract(NetAmt).compareTo(BigDecimal.ZERO) < 0) {
									System.out.println("Some validation problem with Account_ID = "+rs.getInt("account_id"));
									AmtBudgetOverDue = rs.getBigDecimal("amtacctcr").subtract(rsres.getBigDecimal("amtacctdr"));
									AmtBudgetOverDue = AmtBudgetOverDue.subtract(NetAmt);
									AmtBudgetOverDue = AmtBudgetOverDue.multiply(Env.ONEHUNDRED);
									if (rs.getBigDecimal("amtacctcr").subtract(rsres.getBigDecimal("amtacctdr")).signum() == 0)
										AmtBudgetOverDue = Env.ONEHUNDRED;	//	nothing available: all the line exceeds it
									else
										AmtBudgetOverDue = AmtBudgetOverDue.divide(rs.getBigDecimal("amtacctcr").subtract(rsres.getBigDecimal("amtacctdr")),2);
									AmtBudgetOverDue = AmtBudgetOverDue.abs();
									msg.append("Linea="+(NetAmt).toString()
											+ "\nMonto Presupuestado = "+rs.getBigDecimal("amtacctcr").toString()
											+ "\nMonto Comprometido = "+rsres.getBigDecimal("amtacctdr")
											+ "\nMonto Disponible = "+rs.getBigDecimal("amtacctcr").subtract(rsres.getBigDecimal("amtacctdr")).toString()
											+ "\nExcede presupuesto disponible en = "+AmtBudgetOverDue+ "%");
									// Only the largest percentage survives, so doIt stores the
									// worst overrun of the document, not the sum of all overruns.
									if (AmtBudgetOverDue.compareTo(PercentExceded) > 0) PercentExceded = AmtBudgetOverDue;

								}
							}
						}
						// A bucket with a zero budget rejects the document at once, and later
						// lines and buckets are not checked. doIt then stores whatever maximum had
						// been gathered, which may still be zero.
						if (rs.getBigDecimal("amtacctcr").compareTo(BigDecimal.ZERO) == 0) {
							msg.append("Monto Presupuestado 0 para el Periodo Actual");
							DB.close(rsres, pstmtres);
							return false;
						} else if (rs.getBigDecimal("amtacctcr").compareTo(BigDecimal.ZERO) != 0 && 
								rs.getBigDecimal("amtacctcr").subtract(NetAmt).compareTo(BigDecimal.ZERO) < 0) {
							AmtBudgetOverDue = rs.getBigDecimal("amtacctcr").subtract(NetAmt);
							AmtBudgetOverDue = AmtBudgetOverDue.multiply(Env.ONEHUNDRED);
							AmtBudgetOverDue = AmtBudgetOverDue.divide(rs.getBigDecimal("amtacctcr"),2);
							// The percentage is rounded half up to the price list precision used
							// for the line amount.
							AmtBudgetOverDue = AmtBudgetOverDue.setScale(StdPrecision,BigDecimal.ROUND_HALF_UP);
							AmtBudgetOverDue = AmtBudgetOverDue.abs();
							msg.append("Linea="+(NetAmt).toString()
									+ "\nMonto Presupuestado = "+rs.getBigDecimal("amtacctcr").toString()
									+ "\nMonto Disponible = "+rs.getBigDecimal("amtacctcr")
									+ "\nExcede presupuesto disponible en = "+AmtBudgetOverDue+ "%");
							// The dimension names appended come from the budget row, so only the
							// dimensions that the bucket actually carries are listed.
							if (rs.getInt("ad_org_id") != 0) msg.append(", Organization = "+rs.getString("orgname"));
							if (rs.getInt("account_id") != 0) msg.append("\nAccount = "+rs.getString("accountname"));
							if (rs.getInt("c_activity_id") != 0) msg.append("\nActivity = "+rs.getString("activityname"));
							if (rs.getInt("m_product_id") != 0) {
								System.out.print(rs.getString("amtacctcr"));
								System.out.print(rs.getString("productvalue"));
								msg.append(", Product = "+rs.getString("productvalue"));
							}
							if (rs.getInt("c_project_id") != 0) msg.append(", Project = "+rs.getString("projectname"));
							if (rs.getInt("c_bpartner_id") != 0) msg.append(", BPartner = "+rs.getString("partnername"));
							if (AmtBudgetOverDue.compareTo(PercentExceded) > 0) PercentExceded = AmtBudgetOverDue;
						}
						// Each bucket's reserved statement is closed before the next bucket is
						// read. The early return above closes it through DB.close instead.
						rsres.close();
						pstmtres.close();
					}
					rs.close();
					pstmt.close();
				}
				catch (Exception e)
				{
					// Any SQL or arithmetic error logs the failing budget query, adds the
					// exception's message to msg and rejects the document.
					log.log(Level.SEVERE, sql.toString(), e);
					msg.append(e.getLocalizedMessage());
					return false;
				}
				finally
				{
					// DB.close runs on every exit from the try, including the early returns inside
					// it, so the budget statement is released in every case.
					DB.close(rs, pstmt);
				}
			}
			// The order is rejected only after every line has been examined, which lets msg report
			// every bucket that was exceeded.
			if (PercentExceded.compareTo(Env.ZERO) != 0) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 *  Compare the AP payment against the budgeted and reserved amounts of its charge account.
	 *  @return false if the budget is exceeded
	 */
	private boolean checkBudgetLimitPayment() {
		// The base type test is repeated here. For any other type the method falls through to the
		// final PercentExceded test, which is still zero at that point.
		if (payment.getC_DocType().getDocBaseType().compareTo("APP") == 0) {
			int AccountID = 0;
			int StdPrecision = 0;
			StringBuffer sql = new StringBuffer();
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			// The payment amount is used as entered, with no conversion into the accounting
			// schema's currency and no rounding, unlike the line amounts of the other checks.
			BigDecimal PayAmt = payment.getPayAmt();
			// Only a charge supplies the account. A payment without a charge keeps AccountID at 0,
			// and the budget query then filters on account 0.
			if (payment.getC_Charge_ID() > 0) {
				X_C_Charge_Acct ca = new Query(Env.getCtx(), X_C_Charge_Acct.Table_Name, "C_Charge_ID="+payment.getC_Charge_ID(), get_TrxName()).first();
				X_C_ValidCombination vc = new X_C_ValidCombination(Env.getCtx(), ca.getCh_Expense_Acct(), get_TrxName());
				AccountID = vc.getAccount_ID();
			}
			// Unlike the line-based checks, there is no product filter. The project comes from the
			// payment, and the period is found from the payment's accounting date.
			sql.append("select sum(gl.amtacctdr) as amtacctdr,sum(gl.amtacctcr) as amtacctcr,vc.account_id,vc.ad_org_id,vc.m_product_id,vc.c_project_id,vc.c_bpartner_id,vc.c_activity_id,max(p.value) productvalue,max(po.name) projectname,max(bp.name) partnername,max(org.name) orgname,max(a.name) activityname,max(e.name) accountname"
					+ " from gl_journalline gl JOIN gl_journal g ON gl.gl_journal_id=g.gl_journal_id"
					+ " JOIN C_ValidCombination vc ON vc.C_ValidCombination_ID = gl.C_ValidCombination_ID"
					+ " LEFT JOIN M_Product p on p.M_Product_ID = vc.M_Product_ID"
					+ " LEFT JOIN C_Project po on po.C_Project_ID = vc.C_Project_ID"
					+ " LEFT JOIN C_BPartner bp on bp.C_BPartner_ID = vc.C_BPartner_ID"
					+ " LEFT JOIN C_Activity a on a.C_Activity_ID = vc.C_Activity_ID"
					+ " LEFT JOIN C_ElementValue e on e.C_ElementValue_ID = vc.Account_ID"
					+ " LEFT JOIN AD_Org org on org.AD_Org_ID = gl.AD_Org_ID"
					+ " WHERE gl.ad_org_id =" + payment.getAD_Org_ID()
					+ " AND vc.account_id = " + AccountID 
					+ " AND g.C_Doctype_ID = " + MSysConfig.getIntValue("DocTypeBudget", 0, payment.getAD_Client_ID())
					+ " AND (vc.Account_ID = " + AccountID + " OR vc.Account_ID IS null)"
					+ " AND (vc.C_Project_ID = " + payment.getC_Project_ID() + " OR vc.C_Project_ID IS null)");
			// The activity filter is added only when the payment has an activity. Otherwise
			// buckets of every activity qualify.
			if (payment.getC_Activity_ID() > 0) {
				sql.append(" AND (vc.C_Activity_ID = " + payment.getC_Activity_ID() + " OR vc.C_Activity_ID IS null)");
			} 
			sql.append(" AND vc.account_id NOT IN (SELECT account_id FROM xx_budget_ignore_account WHERE isactive='Y' AND AD_Client_ID = "+payment.getAD_Client_ID()+")"
					+ " AND gl.GL_Journal_ID IN (SELECT GL_Journal_ID FROM GL_Journal WHERE AD_Org_ID = "+payment.getAD_Org_ID()+" AND DocStatus = 'CO' AND PostingType = 'B' AND GL_Budget_ID IN (SELECT GL_Budget_ID FROM GL_Budget"
					+ " WHERE GL_BudgetType = 'M') AND C_Period_ID IN (SELECT C_Period_ID FROM C_Period WHERE isactive = 'Y'"
					+ " AND '"+payment.getDateAcct()+"' between startdate and enddate)) group by vc.account_id,vc.ad_org_id,vc.c_activity_id,vc.m_product_id,vc.c_bpartner_id,vc.c_project_id"
					+ " order by vc.account_id,vc.ad_org_id,vc.c_activity_id desc,vc.m_product_id desc,vc.c_project_id desc,vc.c_bpartner_id desc");
			try {
				pstmt = DB.prepareStatement (sql.toString(), null);
				rs = pstmt.executeQuery ();
				while (rs.next()) {
					PreparedStatement pstmtres = null;
					ResultSet rsres = null;
					StringBuffer groupsql = new StringBuffer();
					StringBuffer ordersql = new StringBuffer();
					StringBuffer sqlres = new StringBuffer();
					// The reserved sums are matched on the payment's project, business partner and
					// activity whenever the budget row carries those dimensions. Product is never
					// filtered here.
					sqlres.append("select sum(gl.amtacctdr) as amtacctdr,sum(gl.amtacctcr) as amtacctcr,vc.account_id,vc.ad_org_id,max(vc.m_product_id) m_product_id,max(vc.c_project_id) c_project_id,max(vc.c_activity_id) c_activity_id,max(vc.c_bpartner_id) c_bpartner_id,max(p.value) productvalue,max(po.name) projectname,max(bp.name) partnername,max(org.name) orgname from gl_journalline gl JOIN gl_journal g ON gl.gl_journal_id=g.gl_journal_id"
							+ " JOIN C_ValidCombination vc ON vc.C_ValidCombination_ID = gl.C_ValidCombination_ID"
							+ " LEFT JOIN M_Product p on p.M_Product_ID = gl.M_Product_ID"
							+ " LEFT JOIN C_Project po on po.C_Project_ID = gl.C_Project_ID"
							+ " LEFT JOIN C_BPartner bp on bp.C_BPartner_ID = gl.C_BPartner_ID"
							+ " LEFT JOIN AD_Org org on org.AD_Org_ID = gl.AD_Org_ID"
							+ " WHERE gl.ad_org_id =" + payment.getAD_Org_ID() + " AND vc.account_id =" + rs.getInt("account_id")
							+ " AND g.C_Doctype_ID = " + MSysConfig.getIntValue("DocTypeBudgetReserved", 0, payment.getAD_Client_ID()) 
							+ (rs.getInt("c_project_id") != 0 ? " AND vc.C_Project_ID = " + payment.getC_Project_ID():"") 
							+ (rs.getInt("c_bpartner_id") != 0 ? " AND vc.C_BPartner_ID = " + payment.getC_BPartner_ID():""));
					sqlres.append(rs.getInt("c_activity_id") != 0 ? " AND vc.C_Activity_ID = " + payment.getC_Activity_ID():"") ;
					sqlres.append(" AND gl.GL_Journal_ID IN (SELECT GL_Journal_ID FROM GL_Journal WHERE AD_Org_ID = "+payment.getAD_Org_ID()+" AND DocStatus = 'CO' AND PostingType = 'B' AND GL_Budget_ID IN (SELECT GL_Budget_ID FROM GL_Budget"
							+ " WHERE GL_BudgetType = 'M') AND C_Period_ID IN (SELECT C_Period_ID FROM C_Period WHERE isactive = 'Y'"
							+ " AND '"+payment.getDateAcct()+"' between startdate and enddate))");
					// Product is left out of the grouping for payments, matching the missing
					// product filter above.
					groupsql.append(" GROUP BY vc.account_id");
					ordersql.append(" ORDER BY vc.account_id");
					if (rs.getInt("ad_org_id") != 0) {
						groupsql.append(",vc.ad_org_id");
						ordersql.append(",vc.ad_org_id");
					}
					if (rs.getInt("c_activity_id") != 0) {
						groupsql.append(",vc.c_activity_id");
						ordersql.append(",vc.c_activity_id desc");
					}
					if (rs.getInt("c_project_id") != 0) {
						groupsql.append(",vc.c_project_id");
						ordersql.append(",vc.c_project_id desc");
					}
					if (rs.getInt("c_bpartner_id") != 0) {
						groupsql.append(",vc.c_bpartner_id");
						ordersql.append(",vc.c_bpartner_id desc");
					}
					sqlres.append(groupsql);
					sqlres.append(ordersql);
					pstmtres = DB.prepareStatement(sqlres.toString(), null);
					rsres = pstmtres.executeQuery ();
					while (rsres.next()) {
						if (rsres.getBigDecimal("amtacctdr").compareTo(BigDecimal.ZERO) != 0) {
							System.out.println("Monto="+PayAmt.toString());
							System.out.println(" Monto Presupuestado = "+rs.getBigDecimal("amtacctcr").toString());
							System.out.println(" Monto Comprometido = "+rsres.getBigDecimal("amtacctdr").toString());
							// The same available-budget test is applied to the whole payment. With
							// budget 1000, reserved 900 and payment 150, (100 - 150) × 100 / 100 =
							// -50, giving 50 percent.
							if (rs.getBigDecimal("amtacctcr").subtract(rsres.getBigDecimal("amtacctdr")).subtract(PayAmt).compareTo(BigDecimal.ZERO) < 0) {
								System.out.println("Some validation problem with Account_ID = "+rs.getInt("account_id"));
								AmtBudgetOverDue = rs.getBigDecimal("amtacctcr").subtract(rsres.getBigDecimal("amtacctdr"));
								AmtBudgetOverDue = AmtBudgetOverDue.subtract(PayAmt);
								AmtBudgetOverDue = AmtBudgetOverDue.multiply(Env.ONEHUNDRED);
								if (rs.getBigDecimal("amtacctcr").subtract(rsres.getBigDecimal("amtacctdr")).signum() == 0)
									AmtBudgetOverDue = Env.ONEHUNDRED;	//	nothing available: all the line exceeds it
								else
									AmtBudgetOverDue = AmtBudgetOverDue.divide(rs.getBigDecimal("amtacctcr").subtract(rsres.getBigDecimal("amtacctdr")),2);
								AmtBudgetOverDue = AmtBudgetOverDue.abs();
								msg.append("Linea="+(PayAmt).toString()
										+ "\nMonto Presupuestado = "+rs.getBigDecimal("amtacctcr").toString()
										+ "\nMonto Comprometido = "+rsres.getBigDecimal("amtacctdr")
										+ "\nMonto Disponible = "+rs.getBigDecimal("amtacctcr").subtract(rsres.getBigDecimal("amtacctdr")).toString()
										+ "\nExcede presupuesto disponible en = "+AmtBudgetOverDue+ "%");
								if (AmtBudgetOverDue.compareTo(PercentExceded) > 0) PercentExceded = AmtBudgetOverDue;
							}
						}
					}
					// A zero budgeted amount for any bucket rejects the payment immediately.
					if (rs.getBigDecimal("amtacctcr").compareTo(BigDecimal.ZERO) == 0) {
						msg.append("Monto Presupuestado 0 para el Periodo Actual");
						DB.close(rsres, pstmtres);
						return false;
					} else if (rs.getBigDecimal("amtacctcr").compareTo(BigDecimal.ZERO) != 0 && 
							rs.getBigDecimal("amtacctcr").subtract(PayAmt).compareTo(BigDecimal.ZERO) < 0) {
						// The budget-only test: a payment of 600 against budget 500 yields (500 -
						// 600) × 100 / 500 = -20, reported as 20 percent.
						AmtBudgetOverDue = rs.getBigDecimal("amtacctcr").subtract(PayAmt);
						AmtBudgetOverDue = AmtBudgetOverDue.multiply(Env.ONEHUNDRED);
						AmtBudgetOverDue = AmtBudgetOverDue.divide(rs.getBigDecimal("amtacctcr"),2);
						AmtBudgetOverDue.setScale(StdPrecision,BigDecimal.ROUND_HALF_UP);
						AmtBudgetOverDue = AmtBudgetOverDue.abs();
						msg.append("Linea="+(PayAmt).toString()
								+ "\nMonto Presupuestado = "+rs.getBigDecimal("amtacctcr").toString()
								+ "\nMonto Disponible = "+rs.getBigDecimal("amtacctcr")
								+ "\nExcede presupuesto disponible en = "+AmtBudgetOverDue+ "%");
						if (rs.getInt("ad_org_id") != 0) msg.append(", Organization = "+rs.getString("orgname"));
						if (rs.getInt("account_id") != 0) msg.append("\nAccount = "+rs.getString("accountname"));
						if (rs.getInt("c_activity_id") != 0) msg.append("\nActivity = "+rs.getString("activityname"));
						if (rs.getInt("m_product_id") != 0) {
							System.out.print(rs.getString("amtacctcr"));
							System.out.print(rs.getString("productvalue"));
							msg.append(", Product = "+rs.getString("productvalue"));
						}
						if (rs.getInt("c_project_id") != 0) msg.append(", Project = "+rs.getString("projectname"));
						if (rs.getInt("c_bpartner_id") != 0) msg.append(", BPartner = "+rs.getString("partnername"));
						if (AmtBudgetOverDue.compareTo(PercentExceded) > 0) PercentExceded = AmtBudgetOverDue;
					}
					rsres.close();
					pstmtres.close();
				}
				rs.close();
				pstmt.close();
			}
			catch (Exception e)
			{
				log.log(Level.SEVERE, sql.toString(), e);
				msg.append(e.getLocalizedMessage());
				return false;
			}
			finally
			{
				DB.close(rs, pstmt);
			}
		}
		// This test sits outside the document type check, so payments of other types return true
		// as long as nothing was recorded.
		if (PercentExceded.compareTo(Env.ZERO) != 0) {
			return false;
		}
		return true;
	}

	/**
	 *  Compare the debit of each actual journal line against the budgeted and reserved amounts of its combination.
	 *  @return false at the first line that exceeds the budget
	 */
	private boolean checkBudgetLimitBatch() {
		// Only batches with posting type "A" are checked; every other batch returns true and is
		// approved by doIt.
		if (batch.getPostingType().compareTo("A") == 0) {
			int AccountID = 0;
			// Journals and their lines are requeried from the database, so the check sees their
			// saved state rather than any cached copies.
			for (MJournal journal : batch.getJournals(true)) {
				for (MJournalLine jline : journal.getLines(true)) {
					System.out.println("Checking lines before complete");
					// Only the debit side is budgeted, so a credit-only line has a zero amount
					// here.
					BigDecimal AmtDr = jline.getAmtAcctDr();
					// All dimensions come from the line's own combination. No expense account is
					// derived as in the document checks.
					I_C_ValidCombination vc = jline.getC_ValidCombination();
					AccountID = vc.getAccount_ID();
					StringBuffer sql = new StringBuffer();
					PreparedStatement pstmt = null;
					ResultSet rs = null;
					// The budget query also matches the combination's business partner.
					// Organization names are joined through the combination's organization, while
					// the rows are filtered by the journal line's organization.
					sql.append("select sum(gl.amtacctdr) as amtacctdr,sum(gl.amtacctcr) as amtacctcr,vc.account_id,vc.ad_org_id,vc.m_product_id,vc.c_project_id,vc.c_bpartner_id,vc.c_activity_id,max(p.value) productvalue,max(po.name) projectname,max(bp.name) partnername,max(org.name) orgname,max(a.name) activityname,max(e.name) accountname"
							+ " FROM gl_journalline gl JOIN gl_journal g ON gl.gl_journal_id=g.gl_journal_id"
							+ " JOIN C_ValidCombination vc ON vc.C_ValidCombination_ID = gl.C_ValidCombination_ID"
							+ " LEFT JOIN M_Product p on p.M_Product_ID = vc.M_Product_ID"
							+ " LEFT JOIN C_Project po on po.C_Project_ID = vc.C_Project_ID"
							+ " LEFT JOIN C_BPartner bp on bp.C_BPartner_ID = vc.C_BPartner_ID"
							+ " LEFT JOIN C_Activity a on a.C_Activity_ID = vc.C_Activity_ID"
							+ " LEFT JOIN C_ElementValue e on e.C_ElementValue_ID = vc.Account_ID"
							+ " LEFT JOIN AD_Org org on org.AD_Org_ID = vc.AD_Org_ID"
							+ " WHERE gl.ad_org_id =" + jline.getAD_Org_ID()
							+ " AND vc.account_id = " + AccountID 
							+ " AND g.C_Doctype_ID = " + MSysConfig.getIntValue("DocTypeBudget", 0, jline.getAD_Client_ID())
							+ " AND (vc.C_BPartner_ID = " + vc.getC_BPartner_ID() + " OR vc.C_BPartner_ID IS null)"
							+ " AND (vc.M_Product_ID = " + vc.getM_Product_ID() + " OR vc.M_Product_ID IS null)"
							+ " AND (vc.C_Project_ID = " + vc.getC_Project_ID() + " OR vc.C_Project_ID IS null)"
							+ " AND (vc.C_Activity_ID = " + vc.getC_Activity_ID() + " OR vc.C_Activity_ID IS null)"
							+ " AND vc.account_id NOT IN (SELECT account_id FROM xx_budget_ignore_account WHERE isactive='Y' AND AD_Client_ID = "+batch.getAD_Client_ID()+")"
							+ " AND gl.GL_Journal_ID IN (SELECT GL_Journal_ID FROM GL_Journal WHERE AD_Org_ID = "+jline.getAD_Org_ID()+" AND DocStatus = 'CO' AND PostingType = 'B' AND GL_Budget_ID IN (SELECT GL_Budget_ID FROM GL_Budget"
							+ " WHERE GL_BudgetType = 'M') AND C_Period_ID IN (SELECT C_Period_ID FROM C_Period WHERE isactive = 'Y'"
							+ " AND '"+journal.getDateAcct()+"' between startdate and enddate)) group by vc.account_id,vc.ad_org_id,vc.c_activity_id,vc.m_product_id,vc.c_bpartner_id,vc.c_project_id"
							+ " order by vc.account_id,vc.ad_org_id,vc.c_activity_id desc,vc.m_product_id desc,vc.c_project_id desc,vc.c_bpartner_id desc");
					try {
						pstmt = DB.prepareStatement (sql.toString(), null);
						rs = pstmt.executeQuery ();
						while (rs.next()) {
							PreparedStatement pstmtres = null;
							ResultSet rsres = null;
							StringBuffer groupsql = new StringBuffer();
							StringBuffer ordersql = new StringBuffer();
							StringBuffer sqlres = new StringBuffer();
							// The reserved rows here are selected by the combination's
							// organization rather than the journal line's, and joined through the
							// combination's product, project and partner. Each dimension filter is
							// added only when the budget row carries it.
							sqlres.append("select sum(gl.amtacctdr) as amtacctdr,sum(gl.amtacctcr) as amtacctcr,vc.account_id,vc.ad_org_id,max(vc.m_product_id) m_product_id,max(vc.c_project_id) c_project_id,max(vc.c_activity_id) c_activity_id,max(vc.c_bpartner_id) c_bpartner_id,max(p.value) productvalue,max(po.name) projectname,max(bp.name) partnername,max(org.name) orgname from gl_journalline gl JOIN gl_journal g ON gl.gl_journal_id=g.gl_journal_id"
									+ " JOIN C_ValidCombination vc ON vc.C_ValidCombination_ID = gl.C_ValidCombination_ID"
									+ " LEFT JOIN M_Product p on p.M_Product_ID = vc.M_Product_ID"
									+ " LEFT JOIN C_Project po on po.C_Project_ID = vc.C_Project_ID"
									+ " LEFT JOIN C_BPartner bp on bp.C_BPartner_ID = vc.C_BPartner_ID"
									+ " LEFT JOIN AD_Org org on org.AD_Org_ID = vc.AD_Org_ID"
									+ " WHERE vc.ad_org_id =" + jline.getAD_Org_ID() + " AND vc.account_id =" + rs.getInt("account_id")
									+ " AND g.C_Doctype_ID = " + MSysConfig.getIntValue("DocTypeBudgetReserved", 0, journal.getAD_Client_ID()) 
									+ (rs.getInt("m_product_id") != 0 ? " AND vc.M_Product_ID = " + vc.getM_Product_ID():"")
									+ (rs.getInt("c_project_id") != 0 ? " AND vc.C_Project_ID = " + vc.getC_Project_ID():"")
									+ (rs.getInt("c_bpartner_id") != 0 ? " AND vc.C_BPartner_ID = " + vc.getC_BPartner_ID():"")
									+ (rs.getInt("c_activity_id") != 0 ? " AND vc.C_Activity_ID = " + vc.getC_Activity_ID():"") 
									+ " AND gl.GL_Journal_ID IN (SELECT GL_Journal_ID FROM GL_Journal WHERE AD_Org_ID = "+jline.getAD_Org_ID()+" AND DocStatus = 'CO' AND PostingType = 'B' AND GL_Budget_ID IN (SELECT GL_Budget_ID FROM GL_Budget"
									+ " WHERE GL_BudgetType = 'M') AND C_Period_ID IN (SELECT C_Period_ID FROM C_Period WHERE isactive = 'Y'"
									+ " AND '"+journal.getDateAcct()+"' between startdate and enddate))");
							groupsql.append(" GROUP BY vc.account_id");
							ordersql.append(" ORDER BY vc.account_id");
							if (rs.getInt("ad_org_id") != 0) {
								groupsql.append(",vc.ad_org_id");
								ordersql.append(",vc.ad_org_id");
							}
							if (rs.getInt("c_activity_id") != 0) {
								groupsql.append(",vc.c_activity_id");
								ordersql.append(",vc.c_activity_id desc");
							}
							if (rs.getInt("m_product_id") != 0) {
								groupsql.append(",vc.m_product_id");
								ordersql.append(",vc.m_product_id desc");
							}
							if (rs.getInt("c_project_id") != 0) {
								groupsql.append(",vc.c_project_id");
								ordersql.append(",vc.c_project_id desc");
							}
							if (rs.getInt("c_bpartner_id") != 0) {
								groupsql.append(",vc.c_bpartner_id");
								ordersql.append(",vc.c_bpartner_id desc");
							}
							sqlres.append(groupsql);
							sqlres.append(ordersql);
							pstmtres = DB.prepareStatement(sqlres.toString(), null);
							rsres = pstmtres.executeQuery ();
							while (rsres.next()) {
								if (rsres.getBigDecimal("amtacctdr").compareTo(BigDecimal.ZERO) != 0) {
									System.out.println("Monto="+AmtDr.toString());
									System.out.println(" Monto Presupuestado = "+rs.getBigDecimal("amtacctcr").toString());
									System.out.println(" Monto Consumido = "+rsres.getBigDecimal("amtacctdr").toString());
									// The overrun is measured against the debit rather than
									// against what is available. For budget 1000, reserved 700 and
									// debit 400, available is 300. Then 300 × 100 / 400 = 75, and
									// 75 - 100 = -25, reported as 25 percent of the debit not
									// covered.
									if (rs.getBigDecimal("amtacctcr").subtract(rsres.getBigDecimal("amtacctdr")).subtract(AmtDr).compareTo(BigDecimal.ZERO) < 0) {
										System.out.println("Some validation problem with Account_ID = "+rs.getInt("account_id"));
										AmtBudgetOverDue = rs.getBigDecimal("amtacctcr").subtract(rsres.getBigDecimal("amtacctdr"));
										AmtBudgetOverDue = AmtBudgetOverDue.multiply(Env.ONEHUNDRED);
										AmtBudgetOverDue = AmtBudgetOverDue.divide(AmtDr,2);
										AmtBudgetOverDue = AmtBudgetOverDue.subtract(Env.ONEHUNDRED);
										AmtBudgetOverDue = AmtBudgetOverDue.setScale(2,BigDecimal.ROUND_HALF_UP);
										AmtBudgetOverDue = AmtBudgetOverDue.abs();
										msg.append("Linea="+(AmtDr).setScale(2,BigDecimal.ROUND_HALF_UP).toString()
												+ "\nMonto Presupuestado = "+rs.getBigDecimal("amtacctcr").toString()
												+ "\nMonto Comprometido = "+rsres.getBigDecimal("amtacctdr")
												+ "\nExcede presupuesto disponible en = "+AmtBudgetOverDue+"%");
										// The batch check stops at the first violation and leaves
										// its percentage in AmtBudgetOverDue for doIt. The finally
										// block closes the budget statement.
										DB.close(rsres, pstmtres);
										return false;
									}
								}
							}
							// A zero budget rejects the batch with the zero-budget message,
							// leaving AmtBudgetOverDue as it was.
							if (rs.getBigDecimal("amtacctcr").compareTo(BigDecimal.ZERO) == 0) {
								msg.append("Monto Presupuestado 0 para el Periodo Actual");
								DB.close(rsres, pstmtres);
								return false;
							} else if (rs.getBigDecimal("amtacctcr").compareTo(BigDecimal.ZERO) != 0 && 
									rs.getBigDecimal("amtacctcr").subtract(AmtDr).compareTo(BigDecimal.ZERO) < 0) {
								// The budget-only test expresses the debit as a share of the
								// budget. A debit of 600 against 500 gives 600 × 100 / 500 = 120,
								// and 120 - 100 = 20 percent, rounded half up to two places.
								AmtBudgetOverDue = AmtDr.multiply(Env.ONEHUNDRED);
								AmtBudgetOverDue = AmtBudgetOverDue.divide(rs.getBigDecimal("amtacctcr"),2);
								AmtBudgetOverDue = AmtBudgetOverDue.subtract(Env.ONEHUNDRED);
								AmtBudgetOverDue = AmtBudgetOverDue.setScale(2,BigDecimal.ROUND_HALF_UP);
								AmtBudgetOverDue = AmtBudgetOverDue.abs();
								msg.append(	"Monto="+(AmtDr).setScale(2,BigDecimal.ROUND_HALF_UP).toString()
										+ "\nMonto Presupuestado = "+rs.getBigDecimal("amtacctcr").toString()
										+ "\n Supera Disponible en "+AmtBudgetOverDue+"%");
								if (rs.getInt("ad_org_id") != 0) msg.append("\nOrganization = "+rs.getString("orgname"));
								if (rs.getInt("account_id") != 0) msg.append("\nAccount = "+rs.getString("accountname"));
								if (rs.getInt("c_activity_id") != 0) msg.append("\nActivity = "+rs.getString("activityname"));
								if (rs.getInt("m_product_id") != 0) {
									System.out.print(rs.getString("amtacctcr"));
									System.out.print(rs.getString("productvalue"));
									msg.append("\nProduct = "+rs.getString("productvalue"));
								}
								if (rs.getInt("c_project_id") != 0) msg.append("\nProject = "+rs.getString("projectname"));
								if (rs.getInt("c_bpartner_id") != 0) msg.append("\nBPartner = "+rs.getString("partnername"));
								// Returning here stops the batch check, so only the first bucket
								// exceeded is reported.
								DB.close(rsres, pstmtres);
								return false;
							}
							rsres.close();
							pstmtres.close();
						}
						rs.close();
						pstmt.close();
					}
					catch (Exception e)
					{
						log.log(Level.SEVERE, sql.toString(), e);
						msg.append(e.getLocalizedMessage());
						return false;
					}
					finally
					{
						DB.close(rs, pstmt);
					}
				}
			} 
		}
		return true;
	}
	
	/**
	 *  Compare each internal use line, valued at current cost, against the budgeted and reserved amounts of its account.
	 *  @return false if the budget is exceeded
	 */
	private boolean checkBudgetLimitInventory() {
		// The base type test is repeated, and documents of other types fall through to return
		// true.
		if (inventory.getC_DocType().getDocBaseType().compareTo("MMI") == 0) {
			int AccountID = 0;
			for (MInventoryLine line : inventory.getLines(true)) {
				System.out.println("Checking lines before complete");
				int StdPrecision = 0;
				StringBuffer sql = new StringBuffer();
				PreparedStatement pstmt = null;
				ResultSet rs = null;
				// The quantity comes from the XXQtyInternalUse column, and its absolute value is
				// taken, so -5 and 5 give the same amount.
				BigDecimal QtyInternalUse = ((BigDecimal) line.get_Value("XXQtyInternalUse")).abs();
				MProduct product = new MProduct(Env.getCtx(), line.getM_Product_ID(), null);
				BigDecimal CurrentCostPrice = Env.ZERO;
				// The current cost is taken from the product's cost rows whose cost element uses
				// the costing method set on the product category's accounting. If several rows
				// qualify, the last one read wins. If none qualify, the cost stays zero and the
				// line amount is zero.
				sql.append("SELECT c.CurrentCostPrice,ce.CostingMethod FROM M_Cost c "
						+ "INNER JOIN M_CostElement ce ON ce.M_CostElement_ID=c.M_CostElement_ID "
						+ "INNER JOIN M_Product p ON p.M_product_ID = c.M_product_ID "
						+ "INNER JOIN M_Product_Category_Acct mpa ON mpa.M_Product_Category_ID = p.M_Product_Category_ID "
						+ " AND mpa.CostingMethod = ce.CostingMethod "
						+ "WHERE p.M_Product_ID ="+product.getM_Product_ID());
				try {
					pstmt = DB.prepareStatement (sql.toString(), null);
					rs = pstmt.executeQuery ();
					while (rs.next()) {
						CurrentCostPrice = rs.getBigDecimal("CurrentCostPrice");
					}
					rs.close();
					pstmt.close();
				} catch (Exception e) {
					log.log(Level.SEVERE, sql.toString(), e);
					msg.append(e.getLocalizedMessage());
					return false;
				}

				// Precision is fixed at four places here instead of coming from a price list.
				// Quantity 5 at cost 2.123456 gives 10.61728, which rounds half up to 10.6173.
				StdPrecision = 4;
				BigDecimal NetAmt = QtyInternalUse.multiply(CurrentCostPrice);
				NetAmt = NetAmt.setScale(StdPrecision, BigDecimal.ROUND_HALF_UP);

				// Inventory lines use the charge's expense account or the client's default product
				// expense account. The product's own accounts are never consulted here.
				if (line.getC_Charge_ID() > 0) {
					X_C_Charge_Acct ca = new Query(Env.getCtx(), X_C_Charge_Acct.Table_Name, "C_Charge_ID="+line.getC_Charge_ID(), get_TrxName()).first();
					X_C_ValidCombination vc = new X_C_ValidCombination(Env.getCtx(), ca.getCh_Expense_Acct(), get_TrxName());
					AccountID = vc.getAccount_ID();
				} else {
					X_C_AcctSchema_Default aed = new Query(getCtx(), X_C_AcctSchema_Default.Table_Name, "AD_Client_ID="+inventory.getAD_Client_ID(), get_TrxName()).first();
					X_C_ValidCombination vc = new X_C_ValidCombination(Env.getCtx(), aed.getP_Expense_Acct(), get_TrxName());
					AccountID = vc.getAccount_ID();
				}
				StringBuffer sqlbud = new StringBuffer();
				PreparedStatement pstmtbud = null;
				ResultSet rsbud = null;
				// The line's product is matched, but project and activity come from the inventory
				// header, and the period is found from the movement date.
				sqlbud.append("select sum(gl.amtacctdr) as amtacctdr,sum(gl.amtacctcr) as amtacctcr,vc.account_id,vc.ad_org_id,vc.m_product_id,vc.c_project_id,vc.c_bpartner_id,vc.c_activity_id,max(p.value) productvalue,max(po.name) projectname,max(bp.name) partnername,max(org.name) orgname,max(a.name) activityname,max(e.name) accountname"
						+ " from gl_journalline gl JOIN gl_journal g ON gl.gl_journal_id=g.gl_journal_id"
						+ " JOIN C_ValidCombination vc ON vc.C_ValidCombination_ID = gl.C_ValidCombination_ID"
						+ " LEFT JOIN M_Product p on p.M_Product_ID = vc.M_Product_ID"
						+ " LEFT JOIN C_Project po on po.C_Project_ID = vc.C_Project_ID"
						+ " LEFT JOIN C_BPartner bp on bp.C_BPartner_ID = vc.C_BPartner_ID"
						+ " LEFT JOIN C_Activity a on a.C_Activity_ID = vc.C_Activity_ID"
						+ " LEFT JOIN C_ElementValue e on e.C_ElementValue_ID = vc.Account_ID"
						+ " LEFT JOIN AD_Org org on org.AD_Org_ID = gl.AD_Org_ID"
						+ " WHERE gl.ad_org_id =" + inventory.getAD_Org_ID()
						+ " AND vc.account_id = " + AccountID 
						+ " AND g.C_Doctype_ID = " + MSysConfig.getIntValue("DocTypeBudget", 0, inventory.getAD_Client_ID())
						+ " AND (vc.M_Product_ID = " + line.getM_Product_ID() + " OR vc.M_Product_ID IS null)"
						+ " AND (vc.Account_ID = " + AccountID + " OR vc.Account_ID IS null)"
						+ " AND (vc.C_Project_ID = " + inventory.getC_Project_ID() + " OR vc.C_Project_ID IS null)"
						+ " AND (vc.C_Activity_ID = " + inventory.getC_Activity_ID() + " OR vc.C_Activity_ID IS null)");
				sqlbud.append(" AND vc.account_id NOT IN (SELECT account_id FROM xx_budget_ignore_account WHERE isactive='Y' AND AD_Client_ID = "+inventory.getAD_Client_ID()+")"
						+ " AND gl.GL_Journal_ID IN (SELECT GL_Journal_ID FROM GL_Journal WHERE AD_Org_ID = "+inventory.getAD_Org_ID()+" AND DocStatus = 'CO' AND PostingType = 'B' AND GL_Budget_ID IN (SELECT GL_Budget_ID FROM GL_Budget"
						+ " WHERE GL_BudgetType = 'M') AND C_Period_ID IN (SELECT C_Period_ID FROM C_Period WHERE isactive = 'Y'"
						+ " AND '"+inventory.getMovementDate()+"' between startdate and enddate)) group by vc.account_id,vc.ad_org_id,vc.c_activity_id,vc.m_product_id,vc.c_bpartner_id,vc.c_project_id"
						+ " order by vc.account_id,vc.ad_org_id,vc.c_activity_id desc,vc.m_product_id desc,vc.c_project_id desc,vc.c_bpartner_id desc");
				try {
					pstmtbud = DB.prepareStatement (sqlbud.toString(), null);
					rsbud = pstmtbud.executeQuery ();
					while (rsbud.next()) {
						PreparedStatement pstmtres = null;
						ResultSet rsres = null;
						StringBuffer groupsql = new StringBuffer();
						StringBuffer ordersql = new StringBuffer();
						StringBuffer sqlres = new StringBuffer();
						// The reserved query takes the partner from the header's C_BPartner_ID
						// column through get_ValueAsInt, and project and activity from the header
						// as well.
						sqlres.append("select sum(gl.amtacctdr) as amtacctdr,sum(gl.amtacctcr) as amtacctcr,vc.account_id,vc.ad_org_id,max(vc.m_product_id) m_product_id,max(vc.c_project_id) c_project_id,max(vc.c_activity_id) c_activity_id,max(vc.c_bpartner_id) c_bpartner_id,max(p.value) productvalue,max(po.name) projectname,max(bp.name) partnername,max(org.name) orgname from gl_journalline gl JOIN gl_journal g ON gl.gl_journal_id=g.gl_journal_id"
								+ " JOIN C_ValidCombination vc ON vc.C_ValidCombination_ID = gl.C_ValidCombination_ID"
								+ " LEFT JOIN M_Product p on p.M_Product_ID = gl.M_Product_ID"
								+ " LEFT JOIN C_Project po on po.C_Project_ID = gl.C_Project_ID"
								+ " LEFT JOIN C_BPartner bp on bp.C_BPartner_ID = gl.C_BPartner_ID"
								+ " LEFT JOIN AD_Org org on org.AD_Org_ID = gl.AD_Org_ID"
								+ " WHERE gl.ad_org_id =" + inventory.getAD_Org_ID() + " AND vc.account_id =" + rsbud.getInt("account_id")
								+ " AND g.C_Doctype_ID = " + MSysConfig.getIntValue("DocTypeBudgetReserved", 0, inventory.getAD_Client_ID()) 
								+ (rsbud.getInt("m_product_id") != 0 ? " AND vc.M_Product_ID = " + line.getM_Product_ID():"")
								+ (rsbud.getInt("c_project_id") != 0 ? " AND vc.C_Project_ID = " + inventory.getC_Project_ID():"")
								+ (rsbud.getInt("c_bpartner_id") != 0 ? " AND vc.C_BPartner_ID = " + inventory.get_ValueAsInt("C_BPartner_ID"):"")
								+ (rsbud.getInt("c_activity_id") != 0 ? " AND vc.C_Activity_ID = " + inventory.getC_Activity_ID():""));
						sqlres.append(" AND gl.GL_Journal_ID IN (SELECT GL_Journal_ID FROM GL_Journal WHERE AD_Org_ID = "+inventory.getAD_Org_ID()+" AND DocStatus = 'CO' AND PostingType = 'B' AND GL_Budget_ID IN (SELECT GL_Budget_ID FROM GL_Budget"
								+ " WHERE GL_BudgetType = 'M') AND C_Period_ID IN (SELECT C_Period_ID FROM C_Period WHERE isactive = 'Y'"
								+ " AND '"+inventory.getMovementDate()+"' between startdate and enddate))");
						groupsql.append(" GROUP BY vc.account_id");
						ordersql.append(" ORDER BY vc.account_id");
						if (rsbud.getInt("ad_org_id") != 0) {
							groupsql.append(",vc.ad_org_id");
							ordersql.append(",vc.ad_org_id");
						}
						if (rsbud.getInt("c_activity_id") != 0) {
							groupsql.append(",vc.c_activity_id");
							ordersql.append(",vc.c_activity_id desc");
						}
						if (rsbud.getInt("m_product_id") != 0) {
							groupsql.append(",vc.m_product_id");
							ordersql.append(",vc.m_product_id desc");
						}
						if (rsbud.getInt("c_project_id") != 0) {
							groupsql.append(",vc.c_project_id");
							ordersql.append(",vc.c_project_id desc");
						}
						if (rsbud.getInt("c_bpartner_id") != 0) {
							groupsql.append(",vc.c_bpartner_id");
							ordersql.append(",vc.c_bpartner_id desc");
						}
						sqlres.append(groupsql);
						sqlres.append(ordersql);
						pstmtres = DB.prepareStatement(sqlres.toString(), null);
						rsres = pstmtres.executeQuery ();
						while (rsres.next()) {
							if (rsres.getBigDecimal("amtacctdr").compareTo(BigDecimal.ZERO) != 0) {
								System.out.println("Monto="+NetAmt.toString());
								System.out.println(" Monto Presupuestado = "+rsbud.getBigDecimal("amtacctcr").toString());
								System.out.println(" Monto Comprometido = "+rsres.getBigDecimal("amtacctdr").toString());
								if (rsbud.getBigDecimal("amtacctcr").subtract(rsres.getBigDecimal("amtacctdr")).subtract(NetAmt).compareTo(BigDecimal.ZERO) < 0) {
									System.out.println("Some validation problem with Account_ID = "+rsbud.getInt("account_id"));
									AmtBudgetOverDue = rsbud.getBigDecimal("amtacctcr").subtract(rsres.getBigDecimal("amtacctdr"));
									AmtBudgetOverDue = AmtBudgetOverDue.subtract(NetAmt);
									AmtBudgetOverDue = AmtBudgetOverDue.multiply(Env.ONEHUNDRED);
									if (rsbud.getBigDecimal("amtacctcr").subtract(rsres.getBigDecimal("amtacctdr")).signum() == 0)
										AmtBudgetOverDue = Env.ONEHUNDRED;	//	nothing available: all the line exceeds it
									else
										AmtBudgetOverDue = AmtBudgetOverDue.divide(rsbud.getBigDecimal("amtacctcr").subtract(rsres.getBigDecimal("amtacctdr")),2);
									AmtBudgetOverDue = AmtBudgetOverDue.abs();
									msg.append("Linea="+(NetAmt).toString()
											+ "\nMonto Presupuestado = "+rsbud.getBigDecimal("amtacctcr").toString()
											+ "\nMonto Comprometido = "+rsres.getBigDecimal("amtacctdr")
											+ "\nMonto Disponible = "+rsbud.getBigDecimal("amtacctcr").subtract(rsres.getBigDecimal("amtacctdr")).toString()
											+ "\nExcede presupuesto disponible en = "+AmtBudgetOverDue+ "%");
									if (AmtBudgetOverDue.compareTo(PercentExceded) > 0) PercentExceded = AmtBudgetOverDue;
								}
							}
						}
						// A zero budget for any bucket rejects the inventory document at once.
						if (rsbud.getBigDecimal("amtacctcr").compareTo(BigDecimal.ZERO) == 0) {
							msg.append("Monto Presupuestado 0 para el Periodo Actual");
							DB.close(rsres, pstmtres);
							return false;
						} else if (rsbud.getBigDecimal("amtacctcr").compareTo(BigDecimal.ZERO) != 0 && 
								rsbud.getBigDecimal("amtacctcr").subtract(NetAmt).compareTo(BigDecimal.ZERO) < 0) {
							// The budget-only percentage is rounded to the fixed four places set
							// above.
							AmtBudgetOverDue = rsbud.getBigDecimal("amtacctcr").subtract(NetAmt);
							AmtBudgetOverDue = AmtBudgetOverDue.multiply(Env.ONEHUNDRED);
							AmtBudgetOverDue = AmtBudgetOverDue.divide(rsbud.getBigDecimal("amtacctcr"),2);
							AmtBudgetOverDue = AmtBudgetOverDue.setScale(StdPrecision,BigDecimal.ROUND_HALF_UP);
							AmtBudgetOverDue = AmtBudgetOverDue.abs();
							msg.append("Linea="+(NetAmt).toString()
									+ "\nMonto Presupuestado = "+rsbud.getBigDecimal("amtacctcr").toString()
									+ "\nMonto Disponible = "+rsbud.getBigDecimal("amtacctcr")
									+ "\nExcede presupuesto disponible en = "+AmtBudgetOverDue+ "%");
							if (rsbud.getInt("ad_org_id") != 0) msg.append(", Organization = "+rsbud.getString("orgname"));
							if (rsbud.getInt("account_id") != 0) msg.append("\nAccount = "+rsbud.getString("accountname"));
							if (rsbud.getInt("c_activity_id") != 0) msg.append("\nActivity = "+rsbud.getString("activityname"));
							if (rsbud.getInt("m_product_id") != 0) {
								System.out.print(rsbud.getString("amtacctcr"));
								System.out.print(rsbud.getString("productvalue"));
								msg.append(", Product = "+rsbud.getString("productvalue"));
							}
							if (rsbud.getInt("c_project_id") != 0) msg.append(", Project = "+rsbud.getString("projectname"));
							if (rsbud.getInt("c_bpartner_id") != 0) msg.append(", BPartner = "+rsbud.getString("partnername"));
							if (AmtBudgetOverDue.compareTo(PercentExceded) > 0) PercentExceded = AmtBudgetOverDue;
						}
						rsres.close();
						pstmtres.close();
					}
					rsbud.close();
					pstmtbud.close();
				}
				catch (Exception e)
				{
					log.log(Level.SEVERE, sqlbud.toString(), e);
					msg.append(e.getLocalizedMessage());
					return false;
				}
				finally
				{
					DB.close(rsbud, pstmtbud);
				}
			} 
		}
		// The inventory document is rejected once every line has been checked, if any overrun was
		// recorded.
		if (PercentExceded.compareTo(Env.ZERO) != 0) {
			return false;
		}
		return true;
	}

	/**
	 *  Compare each AP invoice line against the budgeted and reserved amounts of its account.
	 *  @return false if the budget is exceeded
	 */
	private boolean checkBudgetLimitInvoice() {
		// This follows the order check. The differences are the invoice's target document type,
		// its invoice date for the budget period, its accounting date for currency conversion, and
		// its header partner for reservations.
		if (invoice.getC_DocTypeTarget().getDocBaseType().compareTo("API") == 0) {
			int AccountID = 0;
			for (MInvoiceLine line : invoice.getLines()) {
				System.out.println("Checking lines before complete");
				int StdPrecision = 0;
				StringBuffer sql = new StringBuffer();
				PreparedStatement pstmt = null;
				ResultSet rs = null;
				// Quantity times entered price, rounded half up to the invoice price list's
				// standard precision, is the amount compared with the budget.
				BigDecimal QtyEntered =  line.getQtyEntered();
				BigDecimal PriceEntered = line.getPriceEntered();
				StdPrecision = MPriceList.getStandardPrecision(Env.getCtx(), invoice.getM_PriceList_ID());
				BigDecimal NetAmt = QtyEntered.multiply(PriceEntered);
				NetAmt = NetAmt.setScale(StdPrecision, BigDecimal.ROUND_HALF_UP);
				// The schema is the first one found for the client, and the amount is converted at
				// the spot rate on the invoice's accounting date when the currencies differ.
				MAcctSchema ae = new Query(Env.getCtx(), MAcctSchema.Table_Name, "AD_Client_ID = " + invoice.getAD_Client_ID(), null).first();
				if (ae.getC_Currency_ID() != invoice.getC_Currency_ID()) {
					NetAmt = MConversionRate.convert(Env.getCtx(), NetAmt, invoice.getC_Currency_ID(), ae.getC_Currency_ID(), invoice.getDateAcct(), MConversionType.TYPE_SPOT, invoice.getAD_Client_ID(), invoice.getAD_Org_ID());
					if (NetAmt == null) {
						msg.append("No existe tasa de cambio de la moneda del documento a la del esquema contable");
						return false;
					}
					NetAmt = NetAmt.setScale(StdPrecision, BigDecimal.ROUND_HALF_UP);
				}
				// The account is chosen exactly as for orders: product account by product type,
				// then charge expense, then the client's default product expense.
				if (line.getM_Product_ID() > 0) {
					MProduct product = new MProduct(Env.getCtx(), line.getM_Product_ID(), null);
					X_M_Product_Acct pa = new Query(Env.getCtx(), X_M_Product_Acct.Table_Name, "M_Product_ID="+product.getM_Product_ID(), null).first();
					X_C_ValidCombination vc = null;
					if (product.getProductType().compareTo("I") == 0) {
						vc =  new X_C_ValidCombination(Env.getCtx(), pa.getP_InventoryClearing_Acct(), null);
					} else {
						vc =  new X_C_ValidCombination(Env.getCtx(), pa.getP_Expense_Acct(), null);
					}
					AccountID = vc.getAccount_ID();
				} else {
					if (line.getC_Charge_ID() > 0) {
						X_C_Charge_Acct ca = new Query(Env.getCtx(), X_C_Charge_Acct.Table_Name, "C_Charge_ID="+line.getC_Charge_ID(), get_TrxName()).first();
						X_C_ValidCombination vc = new X_C_ValidCombination(Env.getCtx(), ca.getCh_Expense_Acct(), get_TrxName());
						AccountID = vc.getAccount_ID();
					} else {
						X_C_AcctSchema_Default aed = new Query(getCtx(), X_C_AcctSchema_Default.Table_Name, "AD_Client_ID="+invoice.getAD_Client_ID(), get_TrxName()).first();
						X_C_ValidCombination vc = new X_C_ValidCombination(Env.getCtx(), aed.getP_Expense_Acct(), get_TrxName());
						AccountID = vc.getAccount_ID();
					}
				}
				// The budget rows must match the line's product, project and resolved account, or
				// leave those dimensions empty.
				sql.append("select sum(gl.amtacctdr) as amtacctdr,sum(gl.amtacctcr) as amtacctcr,vc.account_id,vc.ad_org_id,vc.m_product_id,vc.c_project_id,vc.c_bpartner_id,vc.c_activity_id,max(p.value) productvalue,max(po.name) projectname,max(bp.name) partnername,max(org.name) orgname,max(a.name) activityname,max(e.name) accountname"
						+ " from gl_journalline gl JOIN gl_journal g ON gl.gl_journal_id=g.gl_journal_id"
						+ " JOIN C_ValidCombination vc ON vc.C_ValidCombination_ID = gl.C_ValidCombination_ID"
						+ " LEFT JOIN M_Product p on p.M_Product_ID = vc.M_Product_ID"
						+ " LEFT JOIN C_Project po on po.C_Project_ID = vc.C_Project_ID"
						+ " LEFT JOIN C_BPartner bp on bp.C_BPartner_ID = vc.C_BPartner_ID"
						+ " LEFT JOIN C_Activity a on a.C_Activity_ID = vc.C_Activity_ID"
						+ " LEFT JOIN C_ElementValue e on e.C_ElementValue_ID = vc.Account_ID"
						+ " LEFT JOIN AD_Org org on org.AD_Org_ID = gl.AD_Org_ID"
						+ " WHERE gl.ad_org_id =" + invoice.getAD_Org_ID()
						+ " AND vc.account_id = " + AccountID 
						+ " AND g.C_Doctype_ID = " + MSysConfig.getIntValue("DocTypeBudget", 0, invoice.getAD_Client_ID())
						+ " AND (vc.M_Product_ID = " + line.getM_Product_ID() + " OR vc.M_Product_ID IS null)"
						+ " AND (vc.Account_ID = " + AccountID + " OR vc.Account_ID IS null)"
						+ " AND (vc.C_Project_ID = " + line.getC_Project_ID() + " OR vc.C_Project_ID IS null)");

				// The activity of the line takes precedence over the invoice header's activity.
				if (line.getC_Activity_ID() > 0) {
					sql.append(" AND (vc.C_Activity_ID = " + line.getC_Activity_ID() + " OR vc.C_Activity_ID IS null)");
				} else {
					sql.append(" AND (vc.C_Activity_ID = " + invoice.getC_Activity_ID() + " OR vc.C_Activity_ID IS null)");
				}
				sql.append(" AND vc.account_id NOT IN (SELECT account_id FROM xx_budget_ignore_account WHERE isactive='Y' AND AD_Client_ID = "+invoice.getAD_Client_ID()+")"
						+ " AND gl.GL_Journal_ID IN (SELECT GL_Journal_ID FROM GL_Journal WHERE AD_Org_ID = "+invoice.getAD_Org_ID()+" AND DocStatus = 'CO' AND PostingType = 'B' AND GL_Budget_ID IN (SELECT GL_Budget_ID FROM GL_Budget"
						+ " WHERE GL_BudgetType = 'M') AND C_Period_ID IN (SELECT C_Period_ID FROM C_Period WHERE isactive = 'Y'"
						+ " AND '"+invoice.getDateInvoiced()+"' between startdate and enddate)) group by vc.account_id,vc.ad_org_id,vc.c_activity_id,vc.m_product_id,vc.c_bpartner_id,vc.c_project_id"
						+ " order by vc.account_id,vc.ad_org_id,vc.c_activity_id desc,vc.m_product_id desc,vc.c_project_id desc,vc.c_bpartner_id desc");
				try {
					pstmt = DB.prepareStatement (sql.toString(), null);
					rs = pstmt.executeQuery ();
					while (rs.next()) {
						PreparedStatement pstmtres = null;
						ResultSet rsres = null;
						StringBuffer groupsql = new StringBuffer();
						StringBuffer ordersql = new StringBuffer();
						StringBuffer sqlres = new StringBuffer();
						// Reservations are matched on the line's product and project and the
						// invoice's business partner whenever the budget row carries those
						// dimensions.
						sqlres.append("select sum(gl.amtacctdr) as amtacctdr,sum(gl.amtacctcr) as amtacctcr,vc.account_id,vc.ad_org_id,max(vc.m_product_id) m_product_id,max(vc.c_project_id) c_project_id,max(vc.c_activity_id) c_activity_id,max(vc.c_bpartner_id) c_bpartner_id,max(p.value) productvalue,max(po.name) projectname,max(bp.name) partnername,max(org.name) orgname from gl_journalline gl JOIN gl_journal g ON gl.gl_journal_id=g.gl_journal_id"
								+ " JOIN C_ValidCombination vc ON vc.C_ValidCombination_ID = gl.C_ValidCombination_ID"
								+ " LEFT JOIN M_Product p on p.M_Product_ID = gl.M_Product_ID"
								+ " LEFT JOIN C_Project po on po.C_Project_ID = gl.C_Project_ID"
								+ " LEFT JOIN C_BPartner bp on bp.C_BPartner_ID = gl.C_BPartner_ID"
								+ " LEFT JOIN AD_Org org on org.AD_Org_ID = gl.AD_Org_ID"
								+ " WHERE gl.ad_org_id =" + invoice.getAD_Org_ID() + " AND vc.account_id =" + rs.getInt("account_id")
								+ " AND g.C_Doctype_ID = " + MSysConfig.getIntValue("DocTypeBudgetReserved", 0, invoice.getAD_Client_ID()) 
								+ (rs.getInt("m_product_id") != 0 ? " AND vc.M_Product_ID = " + line.getM_Product_ID():"")
								+ (rs.getInt("c_project_id") != 0 ? " AND vc.C_Project_ID = " + line.getC_Project_ID():"")
								+ (rs.getInt("c_bpartner_id") != 0 ? " AND vc.C_BPartner_ID = " + invoice.getC_BPartner_ID():""));
						// The reserved activity follows the line first and then the header, like
						// the budget query.
						if (line.getC_Activity_ID() != 0) {
							sqlres.append(rs.getInt("c_activity_id") != 0 ? " AND vc.C_Activity_ID = " + line.getC_Activity_ID():"") ;
						} else {
							sqlres.append(rs.getInt("c_activity_id") != 0 ? " AND vc.C_Activity_ID = " + invoice.getC_Activity_ID():"") ;
						}
						sqlres.append(" AND gl.GL_Journal_ID IN (SELECT GL_Journal_ID FROM GL_Journal WHERE AD_Org_ID = "+invoice.getAD_Org_ID()+" AND DocStatus = 'CO' AND PostingType = 'B' AND GL_Budget_ID IN (SELECT GL_Budget_ID FROM GL_Budget"
								+ " WHERE GL_BudgetType = 'M') AND C_Period_ID IN (SELECT C_Period_ID FROM C_Period WHERE isactive = 'Y'"
								+ " AND '"+invoice.getDateInvoiced()+"' between startdate and enddate))");
						groupsql.append(" GROUP BY vc.account_id");
						ordersql.append(" ORDER BY vc.account_id");
						if (rs.getInt("ad_org_id") != 0) {
							groupsql.append(",vc.ad_org_id");
							ordersql.append(",vc.ad_org_id");
						}
						if (rs.getInt("c_activity_id") != 0) {
							groupsql.append(",vc.c_activity_id");
							ordersql.append(",vc.c_activity_id desc");
						}
						if (rs.getInt("m_product_id") != 0) {
							groupsql.append(",vc.m_product_id");
							ordersql.append(",vc.m_product_id desc");
						}
						if (rs.getInt("c_project_id") != 0) {
							groupsql.append(",vc.c_project_id");
							ordersql.append(",vc.c_project_id desc");
						}
						if (rs.getInt("c_bpartner_id") != 0) {
							groupsql.append(",vc.c_bpartner_id");
							ordersql.append(",vc.c_bpartner_id desc");
						}
						sqlres.append(groupsql);
						sqlres.append(ordersql);
						pstmtres = DB.prepareStatement(sqlres.toString(), null);
						rsres = pstmtres.executeQuery ();
						while (rsres.next()) {
							if (rsres.getBigDecimal("amtacctdr").compareTo(BigDecimal.ZERO) != 0) {
								System.out.println("Monto="+NetAmt.toString());
								System.out.println(" Monto Presupuestado = "+rs.getBigDecimal("amtacctcr").toString());
								System.out.println(" Monto Comprometido = "+rsres.getBigDecimal("amtacctdr").toString());
								if (rs.getBigDecimal("amtacctcr").subtract(rsres.getBigDecimal("amtacctdr")).subtract(NetAmt).compareTo(BigDecimal.ZERO) < 0) {
									System.out.println("Some validation problem with Account_ID = "+rs.getInt("account_id"));
									AmtBudgetOverDue = rs.getBigDecimal("amtacctcr").subtract(rsres.getBigDecimal("amtacctdr"));
									AmtBudgetOverDue = AmtBudgetOverDue.subtract(NetAmt);
									AmtBudgetOverDue = AmtBudgetOverDue.multiply(Env.ONEHUNDRED);
									if (rs.getBigDecimal("amtacctcr").subtract(rsres.getBigDecimal("amtacctdr")).signum() == 0)
										AmtBudgetOverDue = Env.ONEHUNDRED;	//	nothing available: all the line exceeds it
									else
										AmtBudgetOverDue = AmtBudgetOverDue.divide(rs.getBigDecimal("amtacctcr").subtract(rsres.getBigDecimal("amtacctdr")),2);
									AmtBudgetOverDue = AmtBudgetOverDue.abs();
									msg.append("Linea="+(NetAmt).toString()
											+ "\nMonto Presupuestado = "+rs.getBigDecimal("amtacctcr").toString()
											+ "\nMonto Comprometido = "+rsres.getBigDecimal("amtacctdr")
											+ "\nMonto Disponible = "+rs.getBigDecimal("amtacctcr").subtract(rsres.getBigDecimal("amtacctdr")).toString()
											+ "\nExcede presupuesto disponible en = "+AmtBudgetOverDue+ "%");
									if (AmtBudgetOverDue.compareTo(PercentExceded) > 0) PercentExceded = AmtBudgetOverDue;

								}
							}
						}
						// A zero budget rejects the invoice immediately, without checking the
						// remaining lines.
						if (rs.getBigDecimal("amtacctcr").compareTo(BigDecimal.ZERO) == 0) {
							msg.append("Monto Presupuestado 0 para el Periodo Actual");
							DB.close(rsres, pstmtres);
							return false;
						} else if (rs.getBigDecimal("amtacctcr").compareTo(BigDecimal.ZERO) != 0 && 
								rs.getBigDecimal("amtacctcr").subtract(NetAmt).compareTo(BigDecimal.ZERO) < 0) {
							// The budget-only test: a line of 2400 against budget 2000 gives (2000
							// - 2400) × 100 / 2000 = -20, which gives 20 percent, rounded to the
							// price list precision.
							AmtBudgetOverDue = rs.getBigDecimal("amtacctcr").subtract(NetAmt);
							AmtBudgetOverDue = AmtBudgetOverDue.multiply(Env.ONEHUNDRED);
							AmtBudgetOverDue = AmtBudgetOverDue.divide(rs.getBigDecimal("amtacctcr"),2);
							AmtBudgetOverDue = AmtBudgetOverDue.setScale(StdPrecision,BigDecimal.ROUND_HALF_UP);
							AmtBudgetOverDue = AmtBudgetOverDue.abs();
							msg.append("Linea="+(NetAmt).toString()
									+ "\nMonto Presupuestado = "+rs.getBigDecimal("amtacctcr").toString()
									+ "\nMonto Disponible = "+rs.getBigDecimal("amtacctcr")
									+ "\nExcede presupuesto disponible en = "+AmtBudgetOverDue+ "%");
							if (rs.getInt("ad_org_id") != 0) msg.append(", Organization = "+rs.getString("orgname"));
							if (rs.getInt("account_id") != 0) msg.append("\nAccount = "+rs.getString("accountname"));
							if (rs.getInt("c_activity_id") != 0) msg.append("\nActivity = "+rs.getString("activityname"));
							if (rs.getInt("m_product_id") != 0) {
								System.out.print(rs.getString("amtacctcr"));
								System.out.print(rs.getString("productvalue"));
								msg.append(", Product = "+rs.getString("productvalue"));
							}
							if (rs.getInt("c_project_id") != 0) msg.append(", Project = "+rs.getString("projectname"));
							if (rs.getInt("c_bpartner_id") != 0) msg.append(", BPartner = "+rs.getString("partnername"));
							if (AmtBudgetOverDue.compareTo(PercentExceded) > 0) PercentExceded = AmtBudgetOverDue;
						}
						rsres.close();
						pstmtres.close();
					}
					rs.close();
					pstmt.close();
				}
				catch (Exception e)
				{
					log.log(Level.SEVERE, sql.toString(), e);
					msg.append(e.getLocalizedMessage());
					return false;
				}
				finally
				{
					DB.close(rs, pstmt);
				}
			}
			// Any non-zero maximum left after all invoice lines rejects the invoice.
			if (PercentExceded.compareTo(Env.ZERO) != 0) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 *  Compare each cash journal line against the budgeted and reserved amounts of its charge account.
	 *  @return false if the budget is exceeded
	 */
	private boolean checkBudgetLimitCash() {
		// The target document type is loaded again from the header column, so the method returns
		// true for cash journals of any other base type.
		MDocType Doctype = new MDocType(getCtx(), cash.get_ValueAsInt("C_DocTypeTarget_ID"), get_TrxName());
		if (Doctype.getDocBaseType().compareTo("CMC") == 0) {
			int AccountID = 0;
			// The lines are read without requery, so a cached set of lines may be used.
			for (MCashLine line : cash.getLines(false)) {
				System.out.println("Checking lines before complete");
				int StdPrecision = 0;
				StringBuffer sql = new StringBuffer();
				PreparedStatement pstmt = null;
				ResultSet rs = null;
				// The line amount is used directly. When converted, it is rounded to the
				// accounting schema's standard precision instead of a price list precision.
				BigDecimal NetAmt =  line.getAmount();
				MAcctSchema ae = new Query(Env.getCtx(), MAcctSchema.Table_Name, "AD_Client_ID = " + cash.getAD_Client_ID(), null).first();
				if (ae.getC_Currency_ID() != cash.getC_Currency_ID()) {
					NetAmt = MConversionRate.convert(Env.getCtx(), NetAmt, cash.getC_Currency_ID(), ae.getC_Currency_ID(), cash.getDateAcct(), MConversionType.TYPE_SPOT, cash.getAD_Client_ID(), cash.getAD_Org_ID());
					if (NetAmt == null) {
						msg.append("No existe tasa de cambio de la moneda del documento a la del esquema contable");
						return false;
					}
					NetAmt = NetAmt.setScale(ae.getStdPrecision(), BigDecimal.ROUND_HALF_UP);
				}
				// Only a charge supplies the account. A line without one keeps the AccountID of
				// the previous line, or 0 for the first line.
				if (line.getC_Charge_ID() > 0) {
					X_C_Charge_Acct ca = new Query(Env.getCtx(), X_C_Charge_Acct.Table_Name, "C_Charge_ID="+line.getC_Charge_ID(), get_TrxName()).first();
					X_C_ValidCombination vc = new X_C_ValidCombination(Env.getCtx(), ca.getCh_Expense_Acct(), get_TrxName());
					AccountID = vc.getAccount_ID();
				}
				// No product filter is applied. The project comes from the cash header, and the
				// period is found from the cash journal's accounting date.
				sql.append("select sum(gl.amtacctdr) as amtacctdr,sum(gl.amtacctcr) as amtacctcr,vc.account_id,vc.ad_org_id,vc.m_product_id,vc.c_project_id,vc.c_bpartner_id,vc.c_activity_id,max(p.value) productvalue,max(po.name) projectname,max(bp.name) partnername,max(org.name) orgname,max(a.name) activityname,max(e.name) accountname"
						+ " from gl_journalline gl JOIN gl_journal g ON gl.gl_journal_id=g.gl_journal_id"
						+ " JOIN C_ValidCombination vc ON vc.C_ValidCombination_ID = gl.C_ValidCombination_ID"
						+ " LEFT JOIN M_Product p on p.M_Product_ID = vc.M_Product_ID"
						+ " LEFT JOIN C_Project po on po.C_Project_ID = vc.C_Project_ID"
						+ " LEFT JOIN C_BPartner bp on bp.C_BPartner_ID = vc.C_BPartner_ID"
						+ " LEFT JOIN C_Activity a on a.C_Activity_ID = vc.C_Activity_ID"
						+ " LEFT JOIN C_ElementValue e on e.C_ElementValue_ID = vc.Account_ID"
						+ " LEFT JOIN AD_Org org on org.AD_Org_ID = gl.AD_Org_ID"
						+ " WHERE gl.ad_org_id =" + cash.getAD_Org_ID()
						+ " AND vc.account_id = " + AccountID 
						+ " AND g.C_Doctype_ID = " + MSysConfig.getIntValue("DocTypeBudget", 0, cash.getAD_Client_ID())
						+ " AND (vc.Account_ID = " + AccountID + " OR vc.Account_ID IS null)"
						+ " AND (vc.C_Project_ID = " + cash.getC_Project_ID() + " OR vc.C_Project_ID IS null)");
				// The line's C_Activity_ID column, read generically, takes precedence over the
				// header's activity.
				if (line.get_ValueAsInt("C_Activity_ID") > 0) {
					sql.append(" AND (vc.C_Activity_ID = " + line.get_ValueAsInt("C_Activity_ID") + " OR vc.C_Activity_ID IS null)");
				} else {
					sql.append(" AND (vc.C_Activity_ID = " + cash.getC_Activity_ID() + " OR vc.C_Activity_ID IS null)");
				}
				sql.append(" AND vc.account_id NOT IN (SELECT account_id FROM xx_budget_ignore_account WHERE isactive='Y' AND AD_Client_ID = "+cash.getAD_Client_ID()+")"
						+ " AND gl.GL_Journal_ID IN (SELECT GL_Journal_ID FROM GL_Journal WHERE AD_Org_ID = "+cash.getAD_Org_ID()+" AND DocStatus = 'CO' AND PostingType = 'B' AND GL_Budget_ID IN (SELECT GL_Budget_ID FROM GL_Budget"
						+ " WHERE GL_BudgetType = 'M') AND C_Period_ID IN (SELECT C_Period_ID FROM C_Period WHERE isactive = 'Y'"
						+ " AND '"+cash.getDateAcct()+"' between startdate and enddate)) group by vc.account_id,vc.ad_org_id,vc.c_activity_id,vc.m_product_id,vc.c_bpartner_id,vc.c_project_id"
						+ " order by vc.account_id,vc.ad_org_id,vc.c_activity_id desc,vc.m_product_id desc,vc.c_project_id desc,vc.c_bpartner_id desc");
				try {
					pstmt = DB.prepareStatement (sql.toString(), null);
					rs = pstmt.executeQuery ();
					while (rs.next()) {
						PreparedStatement pstmtres = null;
						ResultSet rsres = null;
						StringBuffer groupsql = new StringBuffer();
						StringBuffer ordersql = new StringBuffer();
						StringBuffer sqlres = new StringBuffer();
						// Reservations are matched on the header's project and the line's
						// C_BPartner_ID column when the budget row carries those dimensions.
						sqlres.append("select sum(gl.amtacctdr) as amtacctdr,sum(gl.amtacctcr) as amtacctcr,vc.account_id,vc.ad_org_id,max(vc.m_product_id) m_product_id,max(vc.c_project_id) c_project_id,max(vc.c_activity_id) c_activity_id,max(vc.c_bpartner_id) c_bpartner_id,max(p.value) productvalue,max(po.name) projectname,max(bp.name) partnername,max(org.name) orgname from gl_journalline gl JOIN gl_journal g ON gl.gl_journal_id=g.gl_journal_id"
								+ " JOIN C_ValidCombination vc ON vc.C_ValidCombination_ID = gl.C_ValidCombination_ID"
								+ " LEFT JOIN M_Product p on p.M_Product_ID = gl.M_Product_ID"
								+ " LEFT JOIN C_Project po on po.C_Project_ID = gl.C_Project_ID"
								+ " LEFT JOIN C_BPartner bp on bp.C_BPartner_ID = gl.C_BPartner_ID"
								+ " LEFT JOIN AD_Org org on org.AD_Org_ID = gl.AD_Org_ID"
								+ " WHERE gl.ad_org_id =" + cash.getAD_Org_ID() + " AND vc.account_id =" + rs.getInt("account_id")
								+ " AND g.C_Doctype_ID = " + MSysConfig.getIntValue("DocTypeBudgetReserved", 0, cash.getAD_Client_ID()) 
								+ (rs.getInt("c_project_id") != 0 ? " AND vc.C_Project_ID = " + cash.getC_Project_ID():"") 
								+ (rs.getInt("c_bpartner_id") != 0 ? " AND vc.C_BPartner_ID = " + line.get_ValueAsInt("C_BPartner_ID") : ""));
						if (line.get_ValueAsInt("C_Activity_ID") > 0) {
							sqlres.append(rs.getInt("c_activity_id") != 0 ? " AND vc.C_Activity_ID = " + line.get_ValueAsInt("C_Activity_ID"):"");
						} else {
							sqlres.append(rs.getInt("c_activity_id") != 0 ? " AND vc.C_Activity_ID = " + cash.getC_Activity_ID():"");
						}
						sqlres.append(" AND gl.GL_Journal_ID IN (SELECT GL_Journal_ID FROM GL_Journal WHERE AD_Org_ID = "+cash.getAD_Org_ID()+" AND DocStatus = 'CO' AND PostingType = 'B' AND GL_Budget_ID IN (SELECT GL_Budget_ID FROM GL_Budget"
								+ " WHERE GL_BudgetType = 'M') AND C_Period_ID IN (SELECT C_Period_ID FROM C_Period WHERE isactive = 'Y'"
								+ " AND '"+cash.getDateAcct()+"' between startdate and enddate))");
						groupsql.append(" GROUP BY vc.account_id");
						ordersql.append(" ORDER BY vc.account_id");
						if (rs.getInt("ad_org_id") != 0) {
							groupsql.append(",vc.ad_org_id");
							ordersql.append(",vc.ad_org_id");
						}
						if (rs.getInt("c_activity_id") != 0) {
							groupsql.append(",vc.c_activity_id");
							ordersql.append(",vc.c_activity_id desc");
						}
						if (rs.getInt("m_product_id") != 0) {
							groupsql.append(",vc.m_product_id");
							ordersql.append(",vc.m_product_id desc");
						}
						if (rs.getInt("c_project_id") != 0) {
							groupsql.append(",vc.c_project_id");
							ordersql.append(",vc.c_project_id desc");
						}
						if (rs.getInt("c_bpartner_id") != 0) {
							groupsql.append(",vc.c_bpartner_id");
							ordersql.append(",vc.c_bpartner_id desc");
						}
						sqlres.append(groupsql);
						sqlres.append(ordersql);
						pstmtres = DB.prepareStatement(sqlres.toString(), null);
						rsres = pstmtres.executeQuery ();
						while (rsres.next()) {
							if (rsres.getBigDecimal("amtacctdr").compareTo(BigDecimal.ZERO) != 0) {
								System.out.println("Monto="+NetAmt.toString());
								System.out.println(" Monto Presupuestado = "+rs.getBigDecimal("amtacctcr").toString());
								System.out.println(" Monto Comprometido = "+rsres.getBigDecimal("amtacctdr").toString());
								// The same available-budget test as the other document checks. A
								// line of 80 against 50 available gives (50 - 80) × 100 / 50 =
								// -60, which gives 60 percent.
								if (rs.getBigDecimal("amtacctcr").subtract(rsres.getBigDecimal("amtacctdr")).subtract(NetAmt).compareTo(BigDecimal.ZERO) < 0) {
									System.out.println("Some validation problem with Account_ID = "+rs.getInt("account_id"));
									AmtBudgetOverDue = rs.getBigDecimal("amtacctcr").subtract(rsres.getBigDecimal("amtacctdr"));
									AmtBudgetOverDue = AmtBudgetOverDue.subtract(NetAmt);
									AmtBudgetOverDue = AmtBudgetOverDue.multiply(Env.ONEHUNDRED);
									if (rs.getBigDecimal("amtacctcr").subtract(rsres.getBigDecimal("amtacctdr")).signum() == 0)
										AmtBudgetOverDue = Env.ONEHUNDRED;	//	nothing available: all the line exceeds it
									else
										AmtBudgetOverDue = AmtBudgetOverDue.divide(rs.getBigDecimal("amtacctcr").subtract(rsres.getBigDecimal("amtacctdr")),2);
									AmtBudgetOverDue = AmtBudgetOverDue.abs();
									msg.append("Linea="+(NetAmt).toString()
											+ "\nMonto Presupuestado = "+rs.getBigDecimal("amtacctcr").toString()
											+ "\nMonto Comprometido = "+rsres.getBigDecimal("amtacctdr")
											+ "\nMonto Disponible = "+rs.getBigDecimal("amtacctcr").subtract(rsres.getBigDecimal("amtacctdr")).toString()
											+ "\nExcede presupuesto disponible en = "+AmtBudgetOverDue+ "%");
									if (AmtBudgetOverDue.compareTo(PercentExceded) > 0) PercentExceded = AmtBudgetOverDue;

								}
							}
						}
						// A zero budget for any bucket rejects the cash journal at once.
						if (rs.getBigDecimal("amtacctcr").compareTo(BigDecimal.ZERO) == 0) {
							msg.append("Monto Presupuestado 0 para el Periodo Actual");
							DB.close(rsres, pstmtres);
							return false;
						} else if (rs.getBigDecimal("amtacctcr").compareTo(BigDecimal.ZERO) != 0 && 
								rs.getBigDecimal("amtacctcr").subtract(NetAmt).compareTo(BigDecimal.ZERO) < 0) {
							AmtBudgetOverDue = rs.getBigDecimal("amtacctcr").subtract(NetAmt);
							AmtBudgetOverDue = AmtBudgetOverDue.multiply(Env.ONEHUNDRED);
							AmtBudgetOverDue = AmtBudgetOverDue.divide(rs.getBigDecimal("amtacctcr"),2);
							AmtBudgetOverDue.setScale(StdPrecision,BigDecimal.ROUND_HALF_UP);
							AmtBudgetOverDue = AmtBudgetOverDue.abs();
							msg.append("Linea="+(NetAmt).toString()
									+ "\nMonto Presupuestado = "+rs.getBigDecimal("amtacctcr").toString()
									+ "\nMonto Disponible = "+rs.getBigDecimal("amtacctcr")
									+ "\nExcede presupuesto disponible en = "+AmtBudgetOverDue+ "%");
							if (rs.getInt("ad_org_id") != 0) msg.append(", Organization = "+rs.getString("orgname"));
							if (rs.getInt("account_id") != 0) msg.append("\nAccount = "+rs.getString("accountname"));
							if (rs.getInt("c_activity_id") != 0) msg.append("\nActivity = "+rs.getString("activityname"));
							if (rs.getInt("m_product_id") != 0) {
								System.out.print(rs.getString("amtacctcr"));
								System.out.print(rs.getString("productvalue"));
								msg.append(", Product = "+rs.getString("productvalue"));
							}
							if (rs.getInt("c_project_id") != 0) msg.append(", Project = "+rs.getString("projectname"));
							if (rs.getInt("c_bpartner_id") != 0) msg.append(", BPartner = "+rs.getString("partnername"));
							if (AmtBudgetOverDue.compareTo(PercentExceded) > 0) PercentExceded = AmtBudgetOverDue;
						}
						rsres.close();
						pstmtres.close();
					}
					rs.close();
					pstmt.close();
				}
				catch (Exception e)
				{
					log.log(Level.SEVERE, sql.toString(), e);
					msg.append(e.getLocalizedMessage());
					return false;
				}
				finally
				{
					DB.close(rs, pstmt);
				}
			}
			// The cash journal is rejected after all lines have been checked if any overrun
			// percentage was recorded.
			if (PercentExceded.compareTo(Env.ZERO) != 0) {
				return false;
			}
		}
		return true;
	}
}	//	ValidateBudget
