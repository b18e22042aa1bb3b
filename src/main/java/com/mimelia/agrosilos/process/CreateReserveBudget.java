/*
 * Builds budget journals (posting type B) that record the spend committed by purchase documents,
 * and keeps a line only when a completed budget exists for its account. prepare loads the client's
 * accounting schema and the optional parameters. doIt then takes one of three routes: a date range
 * goes to createReserveFromDate; a launching purchase order, journal batch, payment, inventory,
 * invoice or cash journal goes to CreateBudget, CreateBudgetFromJournal or
 * createReserveFromFact_Acct; anything else goes to the parameter IDs through
 * createReserveFromPara. If the launching document is being reactivated or reverse-corrected, doIt
 * reverse-corrects the completed journals linked to it instead. Each creating route filters lines
 * through CheckBudgetPeriod, then processes the journal or deletes it when it has no lines.
 */
package com.mimelia.agrosilos.process;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import org.adempiere.core.domains.models.I_C_ValidCombination;
import org.compiere.model.MAcctSchema;
import org.compiere.model.MCash;
import org.compiere.model.MCashLine;
import org.compiere.model.MClient;
import org.compiere.model.MConversionRate;
import org.compiere.model.MConversionType;
import org.compiere.model.MDocType;
import org.compiere.model.MFactAcct;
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
import org.compiere.model.MPeriod;
import org.compiere.model.MPriceList;
import org.compiere.model.MProduct;
import org.compiere.model.MSysConfig;
import org.compiere.model.Query;
import org.adempiere.core.domains.models.X_C_AcctSchema_Default;
import org.adempiere.core.domains.models.X_C_Charge_Acct;
import org.adempiere.core.domains.models.X_C_ValidCombination;
import org.adempiere.core.domains.models.X_M_Product_Acct;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Msg;

/**
 * Server process whose fields carry state from prepare into doIt and its helpers: the launching
 * record, the parameter IDs, the accounting schema, and the counters and document number reported
 * back in the process message.
 */
public class CreateReserveBudget extends SvrProcess {

    /**
     * ID of the record the process was started from. doIt and CreateBudget use it to reload the
     * purchase order, journal batch, payment, inventory, invoice or cash journal, picked by
     * getTable_ID, inside the process transaction.
     */
    private int recordID = 0;
    /**
     * Document IDs taken from the parameters. createReserveFromPara reads them only when doIt
     * cannot match the launching table. It tests them in the order order, payment, journal batch,
     * inventory, invoice, cash, and only the first non-zero one is processed.
     */
    private int pC_Order_ID = 0;
    private int pC_Payment_ID = 0;
    private int pGL_JournalBatch_ID = 0;
    private int pM_Inventory_ID = 0;
    private int pC_Invoice_ID = 0;
    private int pC_Cash_ID = 0;
    /**
     * Date range for the bulk mode. When both ends are set, doIt runs createReserveFromDate before
     * it looks at the launching record. The start date also gives the journal batch created there
     * its dates and period.
     */
    private Timestamp pDateStart;
    private Timestamp pDateEnd;

    /**
     * Text that doIt returns as the process message when a creation method reports failure for a
     * launched document.
     */
    private StringBuffer msg = new StringBuffer();
    /**
     * Document number of the budget journal most recently completed by createReserveFromPara,
     * appended to its success message. For a journal batch it ends up holding the number of the
     * last journal created for that batch.
     */
    private String NewDocNo = "";

    /**
     * Primary accounting schema of the client and its default accounts, both loaded in prepare.
     * The schema currency is the conversion target for document amounts and the currency of most
     * budget journals. The defaults supply the fallback expense account for lines that have
     * neither a product nor a charge.
     */
    private MAcctSchema acctSchema = null;
    private X_C_AcctSchema_Default acctSchemaDefault = null;

    /**
     * Number of budget journals completed in the date-range mode. createReserveFromDate and
     * createReserveFromFact_Acct(facts, batchid) increment it, and doIt appends it to the success
     * message.
     */
    private int countdocs = 0;

    /**
     * Written to the launched document's AmtBudgetOverDue column, together with isBudgetApproved =
     * N, whenever a creation method returns false.
     */
    private BigDecimal AmtBudgetOverDue = Env.ZERO;

    /**
     * Prepare - Necesarial Parameters
     */
    @Override
    protected void prepare() {
        // The launching record ID is read before the parameters, because doIt's table dispatch and
        // CreateBudget reload the document by this ID.
        recordID = getRecord_ID();

        // Client, schema and schema defaults are resolved once here. All later methods use the
        // acctSchema and acctSchemaDefault fields, so prepare has to run before doIt, which is the
        // order SvrProcess calls them in.
        MClient client = new MClient(getCtx(), getAD_Client_ID(),
                get_TrxName());
        this.acctSchema = client.getAcctSchema();
        this.acctSchemaDefault = acctSchema.getAcctSchemaDefault();

        ProcessInfoParameter[] parameter = getParameter();
        for (ProcessInfoParameter para : parameter) {
            String name = para.getParameterName();
            // A parameter with no value is skipped. Its field keeps its default of 0 or null, and
            // the matching branch in doIt or createReserveFromPara is not taken.
            if (para.getParameter() == null)
                ;
            else if (name.equals("C_Payment_ID"))
                pC_Payment_ID = para.getParameterAsInt();
            else if (name.equals("C_Order_ID"))
                pC_Order_ID = para.getParameterAsInt();
            else if (name.equals("GL_Journal_ID"))
                para.getParameterAsInt();
            else if (name.equals("GL_JournalBatch_ID"))
                pGL_JournalBatch_ID = para.getParameterAsInt();
            else if (name.equals("M_Inventory_ID"))
                pM_Inventory_ID = para.getParameterAsInt();
            else if (name.equals("C_Invoice_ID"))
                pC_Invoice_ID = para.getParameterAsInt();
            else if (name.equals("C_Cash_ID"))
                pC_Cash_ID = para.getParameterAsInt();
            else if (name.equals("DateAcct")) {
                // DateAcct is a range parameter, so one entry fills both ends from its lower and
                // upper bounds. The separate from and to parameters each set one end. When both
                // forms are given, whichever is read later overwrites the earlier value.
                pDateStart = (Timestamp) para.getParameter();
                pDateEnd = (Timestamp) para.getParameter_To();
            } else if (name.equals("from"))
                pDateStart = (Timestamp) para.getParameter();
            else if (name.equals("to"))
                pDateEnd = (Timestamp) para.getParameter();

            else
                log.log(Level.SEVERE, "Unknown Parameter: " + name);
        }

    }

    /**
     * Get Table ID, POO, Payment Action, or APP Record ID and create a surround Budget
     *
     * @return Process Message
     * @throws Exception
     */
    @Override
    protected String doIt() throws Exception {
        // The date-range mode wins over everything else. With both ends set, the launching record
        // is ignored and the message reports countdocs, the number of budget journals completed in
        // the range.
        if (pDateStart != null && pDateEnd != null) {
            if (!createReserveFromDate(pDateStart, pDateEnd))
                return "Can't Create Commited Budget";
            else
                return Msg.getMsg(getCtx(), "Committed Budget Created")
                        .concat(" = ").concat(String.valueOf(this.countdocs));
        }
        // Dispatch on the launching table. Each document branch first checks the document base
        // type (purchase order, AP payment, physical inventory, AP invoice, cash journal). A
        // document of the same table with another base type changes nothing, and the method ends
        // by returning null.
        if (getTable_ID() == MOrder.Table_ID) {
            MOrder order = new MOrder(getCtx(), recordID, get_TrxName());
            if (order.getC_DocTypeTarget().getDocBaseType().compareTo("POO") == 0) {
                // A purchase order whose pending action is reactivate (RE) or reverse-correct (RC)
                // must give back its committed budget, not create more. So every completed budget
                // journal linked to it is reverse-corrected and no new journal is built.
                if (order.getDocAction().compareTo("RE") == 0
                        || order.getDocAction().compareTo("RC") == 0) {
                    // The link is the custom C_Order_ID column that the builders set on each
                    // reserve journal header. Only journals with status CO are selected, so drafts
                    // and journals already reversed are left alone.
                    List<MJournal> journals = new Query(getCtx(), MJournal.Table_Name,
                            "DocStatus = 'CO' AND C_Order_ID = " + order.getC_Order_ID(), get_TrxName())
                            .list();
                    // Each journal is reverse-corrected and saved one at a time. The query string
                    // holds the numeric order ID inline, read straight from the loaded order.
                    for (MJournal Journal : journals) {
                        Journal.processIt("RC");
                        Journal.save();
                    }
                    // The empty message ends the run after the reversals. Creation and the
                    // approval columns are skipped for a document that is being reopened or
                    // reversed.
                    return "";
                } else {
                    // Order Creation
                    if (!CreateBudget()){
                        // On failure the order is marked not approved and the over-budget amount
                        // is stored on it. On success nothing is written back to the order, unlike
                        // the journal batch branch below.
                        order.set_ValueOfColumn("AmtBudgetOverDue", AmtBudgetOverDue);
                        order.set_ValueOfColumn("isBudgetApproved", "N");
                        order.save();
                        return msg.toString();
                    }
                }
            }
        } else if (getTable_ID() == MJournalBatch.Table_ID) {
            MJournalBatch batch = new MJournalBatch(getCtx(), recordID, get_TrxName());
            // Journal batches have no base-type check. Any batch whose pending action is RE or RC
            // has its completed journals, found by GL_JournalBatch_ID, reverse-corrected.
            if (batch.getDocAction().compareTo("RE") == 0
                    || batch.getDocAction().compareTo("RC") == 0) {
                List<MJournal> journals = new Query(getCtx(), MJournal.Table_Name,
                        "DocStatus = 'CO' AND GL_JournalBatch_ID = " + batch.getGL_JournalBatch_ID(), get_TrxName())
                        .list();
                for (MJournal Journal : journals) {
                    Journal.processIt("RC");
                    Journal.save();
                }
                return "";
            } else {
                // Journal Batch Creation
                if (!CreateBudgetFromJournal()) {
                    // A failed batch is flagged as not approved and the over-budget amount is
                    // stored on it.
                    batch.set_ValueOfColumn("AmtBudgetOverDue", AmtBudgetOverDue);
                    batch.set_ValueOfColumn("isBudgetApproved", "N");
                    batch.save();
                    return msg.toString();
                }else{
                    // On success the batch is marked approved and its over-budget amount is reset
                    // to zero, so a batch that failed on an earlier run becomes approved once it
                    // passes.
                    batch.set_ValueOfColumn("AmtBudgetOverDue", Env.ZERO);
                    batch.set_ValueOfColumn("isBudgetApproved", "Y");
                    batch.save();
                }
            }
        } else if (getTable_ID() == MPayment.Table_ID) {
            MPayment payment = new MPayment(getCtx(), recordID, get_TrxName());
            if (payment.getC_DocType().getDocBaseType().compareTo("APP") == 0) {
                // For AP payments, only reverse-correct (RC) gives the budget back. A reactivate
                // action goes on to CreateBudget, which then decides how to process the new
                // journal from the payment's action and status.
                if (payment.getDocAction().compareTo("RC") == 0) {
                    List<MJournal> journals = new Query(getCtx(), MJournal.Table_Name,
                            "DocStatus = 'CO' AND C_Payment_ID = " + payment.getC_Payment_ID(), get_TrxName())
                            .list();
                    for (MJournal Journal : journals) {
                        Journal.processIt("RC");
                        Journal.save();
                    }
                    // Like the other release branches, this ends with an empty message once the
                    // linked journals are reversed.
                    return "";
                } else {
                    // Payment Creation
                    if (!CreateBudget()){
                        payment.set_ValueOfColumn("AmtBudgetOverDue", AmtBudgetOverDue);
                        payment.set_ValueOfColumn("isBudgetApproved", "N");
                        payment.save();
                        return msg.toString();
                    }
                }
            }
        } else if (getTable_ID() == MInventory.Table_ID) {
            MInventory inventory = new MInventory(getCtx(), recordID, get_TrxName());
            if (inventory.getC_DocType().getDocBaseType().compareTo("MMI") == 0) {
                // Physical inventories (base type MMI) also release budget only on RC. Their
                // journals are found by the custom M_Inventory_ID column that CreateBudget puts on
                // the header.
                if (inventory.getDocAction().compareTo("RC") == 0) {
                    List<MJournal> journals = new Query(getCtx(), MJournal.Table_Name,
                            "DocStatus = 'CO' AND M_Inventory_ID = " + inventory.getM_Inventory_ID(), get_TrxName())
                            .list();
                    for (MJournal Journal : journals) {
                        Journal.processIt("RC");
                        Journal.save();
                    }
                    return "";
                } else {
                    // Inventory Creation
                    if (!CreateBudget()){
                        inventory.set_ValueOfColumn("AmtBudgetOverDue", AmtBudgetOverDue);
                        inventory.set_ValueOfColumn("isBudgetApproved", "N");
                        inventory.save();
                        return msg.toString();
                    }
                }
            }
        }else if (getTable_ID() == MInvoice.Table_ID) {
            MInvoice invoice = new MInvoice(getCtx(), recordID, get_TrxName());
            if (invoice.getC_DocTypeTarget().getDocBaseType().compareTo("API") == 0) {
                // AP invoices (API) release budget on both RE and RC. Their journals are matched
                // through the C_Invoice_ID column set on the reserve journal header.
                if (invoice.getDocAction().compareTo("RE") == 0
                        || invoice.getDocAction().compareTo("RC") == 0) {
                    List<MJournal> journals = new Query(getCtx(), MJournal.Table_Name,
                            "DocStatus = 'CO' AND C_Invoice_ID = " + invoice.getC_Invoice_ID(), get_TrxName())
                            .list();
                    for (MJournal Journal : journals) {
                        Journal.processIt("RC");
                        Journal.save();
                    }
                    return "";
                } else {
                    // Invoice Creation
                    if (!CreateBudget()){
                        invoice.set_ValueOfColumn("AmtBudgetOverDue", AmtBudgetOverDue);
                        invoice.set_ValueOfColumn("isBudgetApproved", "N");
                        invoice.save();
                        return msg.toString();
                    }
                }
            }
        }else if (getTable_ID() == MCash.Table_ID) {
            MCash cash = new MCash(getCtx(), recordID, get_TrxName());
            MDocType Doctype = new MDocType(getCtx(), cash.get_ValueAsInt("C_DocTypeTarget_ID"),
                    get_TrxName());
            // The cash journal's document type comes from a custom C_DocTypeTarget_ID column, and
            // only base type CMC continues. On RE or RC the linked journals are reverse-corrected.
            // Otherwise createReserveFromFact_Acct copies the cash journal's Fact_Acct rows, so
            // the cash journal must already be posted for any budget line to appear.
            if (Doctype.getDocBaseType().compareTo("CMC") == 0) {
                if (cash.getDocAction().compareTo("RE") == 0
                        || cash.getDocAction().compareTo("RC") == 0) {
                    List<MJournal> journals = new Query(getCtx(), MJournal.Table_Name,
                            "DocStatus = 'CO' AND C_Cash_ID = " + cash.getC_Cash_ID(), get_TrxName())
                            .list();
                    for (MJournal Journal : journals) {
                        Journal.processIt("RC");
                        Journal.save();
                    }
                    return "";
                } else {
                    // Cash Creation
                    if (!createReserveFromFact_Acct()) {
                        cash.set_ValueOfColumn("AmtBudgetOverDue", AmtBudgetOverDue);
                        cash.set_ValueOfColumn("isBudgetApproved", "N");
                        cash.save();
                        return msg.toString();
                    }
                }
            }
        } else {
            // From Parameters
            if (!createReserveFromPara())
                return "Can't Create Commited Budget";
            else
                return "Created Commited Budget " + this.NewDocNo;
        }

        // Reached after a launched document was budgeted without failure, or when its document
        // type is not one these branches handle.
        return null;
    }

    /**
     * Create a Budget
     *
     * @return true
     */
    protected boolean CreateBudget() {
        // Builds one budget journal for the launching record. Each table block reloads the
        // document and checks its base type itself. The method returns true on every path; whether
        // a journal exists afterwards depends only on which lines pass the budget check.
        if (getTable_ID() == MOrder.Table_ID) {
            MOrder order = new MOrder(getCtx(), recordID, get_TrxName());
            int countlines = 0;
            if (order.getC_DocTypeTarget().getDocBaseType().compareTo("POO") == 0) {
                // All lines of the purchase order are read inside the process transaction, so
                // lines saved earlier in this transaction are included.
                List<MOrderLine> lines = new Query(getCtx(), MOrderLine.Table_Name,
                        MOrderLine.COLUMNNAME_C_Order_ID + " = " + order.get_ID(), get_TrxName()).list();
                // Header: posting type B, the budget from system config GL_BudgetID, the document
                // type from DocTypeBudgetReserved (both per client, default 0), spot conversion,
                // and the schema currency on the order's accounting date. It is saved before any
                // line so MJournalLine can be created against it. Its C_Order_ID column ties it to
                // the order for the reversal in doIt.
                MJournal reserveJ = new MJournal(getCtx(), 0, get_TrxName());
                reserveJ.setAD_Org_ID(order.getAD_Org_ID());
                reserveJ.setC_AcctSchema_ID(acctSchemaDefault.getC_AcctSchema_ID());
                reserveJ.setDescription("Presupuesto Comprometido Para Documento: " + order.getDocumentNo());
                reserveJ.setPostingType("B");
                reserveJ.setGL_Budget_ID(MSysConfig.getIntValue("GL_BudgetID", 0, order.getAD_Client_ID()));
                reserveJ.setC_DocType_ID(
                        MSysConfig.getIntValue("DocTypeBudgetReserved", 0, order.getAD_Client_ID()));
                reserveJ.setC_ConversionType_ID(MConversionType.TYPE_SPOT);
                reserveJ.setGL_Category_ID(108);
                reserveJ.setDateAcct(order.getDateAcct());
                reserveJ.setDateDoc(order.getDateAcct());
                reserveJ.setC_Period_ID(
                        MPeriod.getC_Period_ID(getCtx(), order.getDateAcct(), order.getAD_Org_ID()));
                reserveJ.setC_Currency_ID(acctSchema.getC_Currency_ID());
                reserveJ.set_CustomColumn("C_Order_ID", order.get_ID());
                reserveJ.save();
                for (MOrderLine line : lines) {
                    // A line with zero net amount would add nothing to the commitment, so it is
                    // skipped before any account lookup.
                    if (line.getLineNetAmt().compareTo(Env.ZERO) == 0)
                        continue;

                    // The line is created against the saved header and deleted again if the budget
                    // check rejects its account.
                    MJournalLine Jline = new MJournalLine(reserveJ);

                    // Account choice for each line: a product uses P_InventoryClearing_Acct from
                    // the first product accounting row; a charge uses Ch_Expense_Acct from the
                    // first charge accounting row; a line with neither uses the schema default
                    // P_Expense_Acct. Only the natural account is copied from the valid
                    // combination.
                    if (line.getM_Product_ID() > 0) {
                        X_M_Product_Acct pa = new Query(getCtx(), X_M_Product_Acct.Table_Name,
                                X_M_Product_Acct.COLUMNNAME_M_Product_ID + "=" + line.getM_Product_ID(), get_TrxName())
                                .first();
                        X_C_ValidCombination vc = new X_C_ValidCombination(getCtx(), pa.getP_InventoryClearing_Acct(),
                                get_TrxName());
                        Jline.setAccount_ID(vc.getAccount_ID());
                        Jline.setM_Product_ID(line.getM_Product_ID());
                    } else if (line.getC_Charge_ID() > 0) {
                        X_C_Charge_Acct ca = new Query(Env.getCtx(), X_C_Charge_Acct.Table_Name,
                                X_C_Charge_Acct.COLUMNNAME_C_Charge_ID + "=" + line.getC_Charge_ID(), get_TrxName())
                                .first();
                        X_C_ValidCombination vc = new X_C_ValidCombination(getCtx(), ca.getCh_Expense_Acct(),
                                get_TrxName());
                        Jline.setAccount_ID(vc.getAccount_ID());
                    } else {
                        X_C_ValidCombination vc = new X_C_ValidCombination(getCtx(),
                                acctSchemaDefault.getP_Expense_Acct(), get_TrxName());
                        Jline.setAccount_ID(vc.getAccount_ID());
                    }

                    // Partner and project are copied only when the order line has them. Zero IDs
                    // leave the journal line's fields at their defaults.
                    if (line.getC_BPartner_ID() > 0)
                        Jline.setC_BPartner_ID(line.getC_BPartner_ID());
                    if (line.getC_Project_ID() > 0)
                        Jline.setC_Project_ID(line.getC_Project_ID());
                    // The line's activity wins, and the order's activity is used only when the
                    // line has none. It must be set before the budget check, because
                    // CheckBudgetPeriod matches budgets by activity.
                    if (line.getC_Activity_ID() > 0)
                        Jline.set_CustomColumn("C_Activity_ID", line.getC_Activity_ID());
                    else
                    	if (order.getC_Activity_ID() > 0)			
                    		Jline.set_CustomColumn("C_Activity_ID", order.getC_Activity_ID());

                    // A line whose account, organization and activity have no completed budget in
                    // the period of the order's accounting date is removed and not counted.
                    if (!CheckBudgetPeriod(Jline.getAccount_ID(),
                            order.getDateAcct(),
                            order.getAD_Org_ID(),
                            Jline.get_ValueAsInt("C_Activity_ID"))) {
                        Jline.delete(true);
                        continue;
                    }

                    int StdPrecision = 0;

                    // Rounding follows the price list's standard precision. Example: a net amount
                    // of 1234.565 at precision 2 becomes 1234.57 under HALF_UP. A line in another
                    // currency is first converted to the schema currency at the accounting date,
                    // with conversion type 0 passed.
                    StdPrecision = MPriceList.getStandardPrecision(Env.getCtx(), order.getM_PriceList_ID());
                    if (acctSchema.getC_Currency_ID() != order.getC_Currency_ID()) {
                        BigDecimal NetAmt = Env.ZERO;
                        NetAmt = MConversionRate.convert(Env.getCtx(), line.getLineNetAmt(), order.getC_Currency_ID(),
                                acctSchema.getC_Currency_ID(), order.getDateAcct(), 0, order.getAD_Client_ID(),
                                order.getAD_Org_ID());
                        NetAmt = NetAmt.setScale(StdPrecision, RoundingMode.HALF_UP);
                        Jline.setAmtSourceDr(NetAmt);
                    } else {
                        Jline.setAmtSourceDr(line.getLineNetAmt().setScale(StdPrecision, RoundingMode.HALF_UP));
                    }

                    // The order line's unit of measure is carried onto the journal line before it
                    // is saved and counted.
                    Jline.setC_UOM_ID(line.getC_UOM_ID());
                    Jline.save();
                    countlines++;
                }

                try {
                    // Commits the header and all lines saved so far before processing. An
                    // exception from the commit is caught, and the method goes on to process the
                    // journal.
                    commitEx();
                } catch (Exception e) {
                }

                if (countlines > 0) {
                    // Completing order
                    reserveJ.save();
                    // Processing follows the order. A pending complete or void action is applied
                    // as it is; otherwise a current status of CO or VO is applied; a pending or
                    // current reactivate (RE) voids the journal. Any other combination leaves the
                    // journal as a draft. Example: an order with action CO and status DR gets a
                    // completed journal.
                    if (order.getDocAction().compareTo("CO") == 0
                            || order.getDocAction().compareTo("VO") == 0)
                        reserveJ.processIt(order.getDocAction());
                    else if (order.getDocStatus().compareTo("CO") == 0
                            || order.getDocStatus().compareTo("VO") == 0)
                        reserveJ.processIt(order.getDocStatus());
                    else if (order.getDocAction().compareTo("RE") == 0)
                        reserveJ.processIt("VO");
                    else if (order.getDocStatus().compareTo("RE") == 0)
                        reserveJ.processIt("VO");

                    reserveJ.save();
                } else {
                    // A journal with no surviving line is deleted, so no empty budget document
                    // remains.
                    reserveJ.delete(true);
                }
            }
        }
        if (getTable_ID() == MPayment.Table_ID) {
            MPayment payment = new MPayment(getCtx(), recordID, get_TrxName());
            if (payment.getC_DocType().getDocBaseType().compareTo("APP") == 0) {
                // A payment is budgeted only when it carries a charge. The charge's expense
                // combination gives the one account, and a payment without a charge produces no
                // journal.
                if (payment.getC_Charge_ID() > 0) {
                    X_C_Charge_Acct ca = new Query(Env.getCtx(), X_C_Charge_Acct.Table_Name,
                            X_C_Charge_Acct.COLUMNNAME_C_Charge_ID + "=" + payment.getC_Charge_ID(), get_TrxName())
                            .first();
                    X_C_ValidCombination vc = new X_C_ValidCombination(getCtx(), ca.getCh_Expense_Acct(),
                            get_TrxName());

                    // The budget check runs before any journal is created, so an unbudgeted
                    // payment returns at once with nothing written. The activity comes from the
                    // payment header.
                    if (!CheckBudgetPeriod(vc.getAccount_ID(),
                            payment.getDateAcct(),
                            payment.getAD_Org_ID(),
                            payment.getC_Activity_ID())) {
                        return true;
                    }

                    // Same header values as for orders, except the description, the date source
                    // and the custom C_Payment_ID link.
                    MJournal reserveJ = new MJournal(getCtx(), 0, get_TrxName());
                    reserveJ.setAD_Org_ID(payment.getAD_Org_ID());
                    reserveJ.setC_AcctSchema_ID(acctSchemaDefault.getC_AcctSchema_ID());
                    reserveJ.setDescription("Presupuesto Comprometido Para Pago: " + payment.getDocumentNo());
                    reserveJ.setPostingType("B");
                    reserveJ.setGL_Budget_ID(MSysConfig.getIntValue("GL_BudgetID", 0, payment.getAD_Client_ID()));
                    reserveJ.setC_DocType_ID(
                            MSysConfig.getIntValue("DocTypeBudgetReserved", 0, payment.getAD_Client_ID()));
                    reserveJ.setC_ConversionType_ID(MConversionType.TYPE_SPOT);
                    reserveJ.setGL_Category_ID(108);
                    reserveJ.setDateAcct(payment.getDateAcct());
                    reserveJ.setDateDoc(payment.getDateAcct());
                    reserveJ.setC_Period_ID(
                            MPeriod.getC_Period_ID(getCtx(), payment.getDateAcct(), payment.getAD_Org_ID()));
                    // Unlike the line-based documents, this journal is in the payment's own
                    // currency. The pay amount is used as the debit without conversion or
                    // rounding.
                    reserveJ.setC_Currency_ID(payment.getC_Currency_ID());
                    reserveJ.set_CustomColumn("C_Payment_ID", payment.get_ID());
                    reserveJ.save();

                    // One line only: the charge account, the payment's activity and the pay
                    // amount. No partner, project or unit of measure is set.
                    MJournalLine Jline = new MJournalLine(reserveJ);
                    Jline.setAccount_ID(vc.getAccount_ID());
                    Jline.set_CustomColumn("C_Activity_ID", payment.getC_Activity_ID());
                    Jline.setAmtSourceDr(payment.getPayAmt());

                    Jline.save();
                    try {
                        commitEx();
                    } catch (Exception e) {
                    }

                    reserveJ.save();
                    // Same processing rule as for orders, driven first by the payment's action and
                    // then by its status. With one line there is nothing to count, and no delete
                    // branch exists.
                    if (payment.getDocAction().compareTo("CO") == 0
                            || payment.getDocAction().compareTo("VO") == 0)
                        reserveJ.processIt(payment.getDocAction());
                    else if (payment.getDocStatus().compareTo("CO") == 0
                            || payment.getDocStatus().compareTo("VO") == 0)
                        reserveJ.processIt(payment.getDocStatus());
                    else if (payment.getDocAction().compareTo("RE") == 0)
                        reserveJ.processIt("VO");
                    else if (payment.getDocStatus().compareTo("RE") == 0)
                        reserveJ.processIt("VO");
                    reserveJ.save();
                }
            }
        }
        if (getTable_ID() == MInventory.Table_ID) {
            MInventory inventory = new MInventory(getCtx(), recordID, get_TrxName());
            int countlines = 0;
            if (inventory.getC_DocType().getDocBaseType().compareTo("MMI") == 0) {
                // Inventory lines are read in the process transaction; the header below is dated
                // by the movement date.
                List<MInventoryLine> lines = new Query(getCtx(), MInventoryLine.Table_Name,
                        MInventoryLine.COLUMNNAME_M_Inventory_ID + " = " + inventory.get_ID(), get_TrxName()).list();
                MJournal reserveJ = new MJournal(getCtx(), 0, get_TrxName());
                reserveJ.setAD_Org_ID(inventory.getAD_Org_ID());
                reserveJ.setC_AcctSchema_ID(acctSchemaDefault.getC_AcctSchema_ID());
                reserveJ.setDescription(
                        "Presupuesto Comprometido Para Movimento de Inventario: " + inventory.getDocumentNo());
                reserveJ.setPostingType("B");
                reserveJ.setGL_Budget_ID(MSysConfig.getIntValue("GL_BudgetID", 0, inventory.getAD_Client_ID()));
                reserveJ.setC_DocType_ID(
                        MSysConfig.getIntValue("DocTypeBudgetReserved", 0, inventory.getAD_Client_ID()));
                reserveJ.setC_ConversionType_ID(MConversionType.TYPE_SPOT);
                reserveJ.setGL_Category_ID(108);
                // The movement date sets the accounting date, the period and the budget period
                // each line is checked against.
                reserveJ.setDateAcct(inventory.getMovementDate());
                reserveJ.setDateDoc(inventory.getMovementDate());
                reserveJ.setC_Period_ID(MPeriod.getC_Period_ID(getCtx(), inventory.getMovementDate(),
                        inventory.getAD_Org_ID()));
                // The currency comes from the schema referenced by the default accounts, which
                // prepare took from the same client schema.
                reserveJ.setC_Currency_ID(acctSchemaDefault.getC_AcctSchema().getC_Currency_ID());
                reserveJ.set_CustomColumn("M_Inventory_ID", inventory.get_ID());
                reserveJ.save();
                for (MInventoryLine line : lines) {
                    // Only lines with a non-zero XXQtyInternalUse and a charge are budgeted. Both
                    // tests come before any account query.
                    if (((BigDecimal) line.get_Value("XXQtyInternalUse"))
                            .compareTo(Env.ZERO) == 0)
                        continue;
                    if (line.getC_Charge_ID() <= 0)
                        continue;

                    // The account is the charge's expense account from the first charge accounting
                    // row. Inventory lines have no product or default-account branch.
                    MJournalLine Jline = new MJournalLine(reserveJ);
                    X_C_Charge_Acct ca = new Query(Env.getCtx(), X_C_Charge_Acct.Table_Name,
                            X_C_Charge_Acct.COLUMNNAME_C_Charge_ID + "=" + line.getC_Charge_ID(), get_TrxName())
                            .first();
                    X_C_ValidCombination vc = new X_C_ValidCombination(getCtx(), ca.getCh_Expense_Acct(),
                            get_TrxName());
                    Jline.setAccount_ID(vc.getAccount_ID());

                    // Partner, project and activity all come from the inventory header. The
                    // partner is read from a custom C_BPartner_ID column.
                    if (inventory.get_ValueAsInt("C_BPartner_ID") > 0)
                        Jline.setC_BPartner_ID(inventory.get_ValueAsInt("C_BPartner_ID"));
                    if (inventory.getC_Project_ID() > 0)
                        Jline.setC_Project_ID(inventory.getC_Project_ID());
                    if (inventory.getC_Activity_ID() > 0)
                        Jline.set_CustomColumn("C_Activity_ID", inventory.getC_Activity_ID());

                    // The activity used for the check is the header activity set just above, or 0
                    // when the header has none.
                    if (!CheckBudgetPeriod(Jline.getAccount_ID(),
                            inventory.getMovementDate(),
                            inventory.getAD_Org_ID(),
                            Jline.get_ValueAsInt("C_Activity_ID"))) {
                        Jline.delete(true);
                        continue;
                    }

                    int StdPrecision = 0;
                    StringBuffer sql = new StringBuffer();
                    PreparedStatement pstmt = null;
                    ResultSet rs = null;

                    // The sign is dropped, so a negative internal-use quantity still commits a
                    // positive debit.
                    BigDecimal QtyInternalUse = ((BigDecimal) line.get_Value("XXQtyInternalUse")).abs();
                    // The product is loaded with no transaction name; only its ID and unit of
                    // measure are read.
                    MProduct product = new MProduct(Env.getCtx(), line.getM_Product_ID(), null);

                    BigDecimal CurrentCostPrice = Env.ZERO;

                    // Finds the product's current cost for the cost element whose costing method
                    // matches its product category accounting. The loop keeps the last row
                    // returned, so when several cost rows match, the row order decides the price.
                    // With no row the price stays zero.
                    sql = sql.append("SELECT c.CurrentCostPrice,ce.CostingMethod");
                    sql.append(
                            " FROM M_Cost c INNER JOIN M_CostElement ce ON ce.M_CostElement_ID=c.M_CostElement_ID");
                    sql.append(
                            " INNER JOIN M_Product p ON p.M_product_ID = c.M_product_ID INNER JOIN M_Product_Category_Acct mpa ON mpa.M_Product_Category_ID = p.M_Product_Category_ID ")
                            .append(" AND mpa.CostingMethod = ce.CostingMethod");
                    sql = sql.append(" WHERE p.M_Product_ID =").append(product.getM_Product_ID());

                    try {
                        // The statement runs without a transaction. An SQL error is logged, and
                        // the line is still saved with the price read so far, zero if none.
                        pstmt = DB.prepareStatement(sql.toString(), null);
                        rs = pstmt.executeQuery();
                        while (rs.next()) {
                            CurrentCostPrice = rs.getBigDecimal("CurrentCostPrice");
                        }
                        rs.close();
                        pstmt.close();
                    } catch (Exception e) {
                        log.log(Level.SEVERE, sql.toString(), e);
                    }
                    // The fixed scale of 4 replaces the price list precision. Example: quantity -3
                    // at a cost of 12.5 gives 3 × 12.5 = 37.5000.
                    StdPrecision = 4;
                    BigDecimal NetAmt = QtyInternalUse.multiply(CurrentCostPrice);
                    NetAmt = NetAmt.setScale(StdPrecision, RoundingMode.HALF_UP);
                    Jline.setAmtSourceDr(NetAmt);

                    // The unit of measure is taken from the product record.
                    Jline.setC_UOM_ID(product.getC_UOM_ID());
                    Jline.save();
                    countlines++;
                }
                try {
                    commitEx();
                } catch (Exception e) {
                }

                // Same completion rule as for orders, using the inventory's action and then its
                // status; a journal without lines is deleted.
                if (countlines > 0) {
                    // Completing Document
                    reserveJ.save();
                    if (inventory.getDocAction().compareTo("CO") == 0
                            || inventory.getDocAction().compareTo("VO") == 0)
                        reserveJ.processIt(inventory.getDocAction());
                    else if (inventory.getDocStatus().compareTo("CO") == 0
                            || inventory.getDocStatus().compareTo("VO") == 0)
                        reserveJ.processIt(inventory.getDocStatus());
                    else if (inventory.getDocAction().compareTo("RE") == 0)
                        reserveJ.processIt("VO");
                    else if (inventory.getDocStatus().compareTo("RE") == 0)
                        reserveJ.processIt("VO");

                    reserveJ.save();
                } else {
                    reserveJ.delete(true);
                }
            }
        }

        if (getTable_ID() == MInvoice.Table_ID) {
            MInvoice invoice = new MInvoice(getCtx(), recordID, get_TrxName());
            int countlines = 0;
            if (invoice.getC_DocTypeTarget().getDocBaseType().compareTo("API") == 0) {
                // AP invoice lines are budgeted like purchase order lines. The partner comes from
                // the invoice header, and the line activity is read through get_ValueAsInt.
                List<MInvoiceLine> lines = new Query(getCtx(), MInvoiceLine.Table_Name,
                        MInvoiceLine.COLUMNNAME_C_Invoice_ID + " = " + invoice.get_ID(), get_TrxName()).list();
                // The header links to the invoice through its custom C_Invoice_ID column, which
                // doIt uses when reversing.
                MJournal reserveJ = new MJournal(getCtx(), 0, get_TrxName());
                reserveJ.setAD_Org_ID(invoice.getAD_Org_ID());
                reserveJ.setC_AcctSchema_ID(acctSchemaDefault.getC_AcctSchema_ID());
                reserveJ.setDescription("Presupuesto Comprometido Para Factura de Compra: " + invoice.getDocumentNo());
                reserveJ.setPostingType("B");
                reserveJ.setGL_Budget_ID(MSysConfig.getIntValue("GL_BudgetID", 0, invoice.getAD_Client_ID()));
                reserveJ.setC_DocType_ID(
                        MSysConfig.getIntValue("DocTypeBudgetReserved", 0, invoice.getAD_Client_ID()));
                reserveJ.setC_ConversionType_ID(MConversionType.TYPE_SPOT);
                reserveJ.setGL_Category_ID(108);
                reserveJ.setDateAcct(invoice.getDateAcct());
                reserveJ.setDateDoc(invoice.getDateAcct());
                reserveJ.setC_Period_ID(
                        MPeriod.getC_Period_ID(getCtx(), invoice.getDateAcct(), invoice.getAD_Org_ID()));
                reserveJ.setC_Currency_ID(acctSchema.getC_Currency_ID());
                reserveJ.set_CustomColumn("C_Invoice_ID", invoice.get_ID());
                reserveJ.save();
                for (MInvoiceLine line : lines) {
                    if (line.getLineNetAmt().compareTo(Env.ZERO) == 0)
                        continue;

                    MJournalLine Jline = new MJournalLine(reserveJ);

                    // Same three-way account choice as for order lines: product inventory
                    // clearing, then charge expense, then the schema default expense account.
                    if (line.getM_Product_ID() > 0) {
                        X_M_Product_Acct pa = new Query(getCtx(), X_M_Product_Acct.Table_Name,
                                X_M_Product_Acct.COLUMNNAME_M_Product_ID + "=" + line.getM_Product_ID(), get_TrxName())
                                .first();
                        X_C_ValidCombination vc = new X_C_ValidCombination(getCtx(), pa.getP_InventoryClearing_Acct(),
                                get_TrxName());
                        Jline.setAccount_ID(vc.getAccount_ID());
                        Jline.setM_Product_ID(line.getM_Product_ID());
                    } else if (line.getC_Charge_ID() > 0) {
                        X_C_Charge_Acct ca = new Query(Env.getCtx(), X_C_Charge_Acct.Table_Name,
                                X_C_Charge_Acct.COLUMNNAME_C_Charge_ID + "=" + line.getC_Charge_ID(), get_TrxName())
                                .first();
                        X_C_ValidCombination vc = new X_C_ValidCombination(getCtx(), ca.getCh_Expense_Acct(),
                                get_TrxName());
                        Jline.setAccount_ID(vc.getAccount_ID());
                    } else {
                        X_C_ValidCombination vc = new X_C_ValidCombination(getCtx(),
                                acctSchemaDefault.getP_Expense_Acct(), get_TrxName());
                        Jline.setAccount_ID(vc.getAccount_ID());
                    }

                    // The invoice header's partner is used for every line, while project and
                    // activity are taken from the line first.
                    if (invoice.getC_BPartner_ID() > 0)
                        Jline.setC_BPartner_ID(invoice.getC_BPartner_ID());
                    if (line.getC_Project_ID() > 0)
                        Jline.setC_Project_ID(line.getC_Project_ID());
                    if (line.get_ValueAsInt("C_Activity_ID") > 0)
                        Jline.set_CustomColumn("C_Activity_ID", line.get_ValueAsInt("C_Activity_ID"));
                    else
                		if (invoice.getC_Activity_ID() > 0)	
                			Jline.set_CustomColumn("C_Activity_ID", invoice.getC_Activity_ID());

                    // Lines whose account has no completed budget for the invoice's organization,
                    // activity and accounting period are removed.
                    if (!CheckBudgetPeriod(Jline.getAccount_ID(),
                            invoice.getDateAcct(),
                            invoice.getAD_Org_ID(),
                            Jline.get_ValueAsInt("C_Activity_ID"))) {
                        Jline.delete(true);
                        continue;
                    }

                    int StdPrecision = 0;

                    // Same precision and conversion rule as for order lines, using the invoice's
                    // price list, currency and accounting date.
                    StdPrecision = MPriceList.getStandardPrecision(Env.getCtx(), invoice.getM_PriceList_ID());
                    if (acctSchema.getC_Currency_ID() != invoice.getC_Currency_ID()) {
                        BigDecimal NetAmt = Env.ZERO;
                        NetAmt = MConversionRate.convert(Env.getCtx(), line.getLineNetAmt(), invoice.getC_Currency_ID(),
                                acctSchema.getC_Currency_ID(), invoice.getDateAcct(), 0, invoice.getAD_Client_ID(),
                                invoice.getAD_Org_ID());
                        NetAmt = NetAmt.setScale(StdPrecision, RoundingMode.HALF_UP);
                        Jline.setAmtSourceDr(NetAmt);
                    } else {
                        Jline.setAmtSourceDr(line.getLineNetAmt().setScale(StdPrecision, RoundingMode.HALF_UP));
                    }

                    // The unit of measure comes from the invoice line.
                    Jline.setC_UOM_ID(line.getC_UOM_ID());
                    Jline.save();
                    countlines++;
                }

                try {
                    commitEx();
                } catch (Exception e) {
                }

                // Processing follows the invoice's pending action and then its status, exactly as
                // for orders.
                if (countlines > 0) {
                    // Completing Document
                    reserveJ.save();
                    if (invoice.getDocAction().compareTo("CO") == 0
                            || invoice.getDocAction().compareTo("VO") == 0)
                        reserveJ.processIt(invoice.getDocAction());
                    else if (invoice.getDocStatus().compareTo("CO") == 0
                            || invoice.getDocStatus().compareTo("VO") == 0)
                        reserveJ.processIt(invoice.getDocStatus());
                    else if (invoice.getDocAction().compareTo("RE") == 0)
                        reserveJ.processIt("VO");
                    else if (invoice.getDocStatus().compareTo("RE") == 0)
                        reserveJ.processIt("VO");

                    reserveJ.save();
                } else {
                    reserveJ.delete(true);
                }

            }
        }
        if (getTable_ID() == MCash.Table_ID) {
            MCash cash = new MCash(getCtx(), recordID, get_TrxName());
            int countlines = 0;

            // The cash journal's document type is read from the custom C_DocTypeTarget_ID column,
            // and only base type CMC is budgeted.
            MDocType Doctype = new MDocType(getCtx(), cash.get_ValueAsInt("C_DocTypeTarget_ID"),
                    get_TrxName());

            if (Doctype.getDocBaseType().compareTo("CMC") == 0) {
                // Cash lines are budgeted with the charge's expense account, or with the schema
                // default expense account when there is no charge. There is no product branch.
                List<MCashLine> lines = new Query(getCtx(), MCashLine.Table_Name,
                        MCashLine.COLUMNNAME_C_Cash_ID + " = " + cash.get_ID(), get_TrxName()).list();
                MJournal reserveJ = new MJournal(getCtx(), 0, get_TrxName());
                reserveJ.setAD_Org_ID(cash.getAD_Org_ID());
                reserveJ.setC_AcctSchema_ID(acctSchemaDefault.getC_AcctSchema_ID());
                reserveJ.setDescription("Presupuesto Comprometido Para Diario de Caja: "
                        + cash.get_ValueAsString("DocumentNo"));
                reserveJ.setPostingType("B");
                reserveJ.setGL_Budget_ID(MSysConfig.getIntValue("GL_BudgetID", 0, cash.getAD_Client_ID()));
                reserveJ.setC_DocType_ID(MSysConfig.getIntValue("DocTypeBudgetReserved", 0, cash.getAD_Client_ID()));
                reserveJ.setC_ConversionType_ID(MConversionType.TYPE_SPOT);
                reserveJ.setGL_Category_ID(108);
                reserveJ.setDateAcct(cash.getDateAcct());
                reserveJ.setDateDoc(cash.getDateAcct());
                reserveJ.setC_Period_ID(MPeriod.getC_Period_ID(getCtx(), cash.getDateAcct(), cash.getAD_Org_ID()));
                reserveJ.setC_Currency_ID(acctSchema.getC_Currency_ID());
                reserveJ.set_CustomColumn("C_Cash_ID", cash.get_ID());
                reserveJ.save();
                for (MCashLine line : lines) {
                    // Lines with a zero amount are skipped before any lookup.
                    if (line.getAmount().compareTo(Env.ZERO) == 0)
                        continue;

                    MJournalLine Jline = new MJournalLine(reserveJ);

                    if (line.getC_Charge_ID() > 0) {
                        X_C_Charge_Acct ca = new Query(Env.getCtx(), X_C_Charge_Acct.Table_Name,
                                X_C_Charge_Acct.COLUMNNAME_C_Charge_ID + "=" + line.getC_Charge_ID(), get_TrxName())
                                .first();
                        X_C_ValidCombination vc = new X_C_ValidCombination(getCtx(), ca.getCh_Expense_Acct(),
                                get_TrxName());
                        Jline.setAccount_ID(vc.getAccount_ID());
                    } else {
                        X_C_ValidCombination vc = new X_C_ValidCombination(getCtx(),
                                acctSchemaDefault.getP_Expense_Acct(), get_TrxName());
                        Jline.setAccount_ID(vc.getAccount_ID());
                    }

                    // The partner comes from a custom C_BPartner_ID column on the cash line, the
                    // project from the cash header, and the activity from the line first.
                    if (line.get_ValueAsInt("C_BPartner_ID") > 0)
                        Jline.setC_BPartner_ID(line.get_ValueAsInt("C_BPartner_ID"));
                    if (cash.getC_Project_ID() > 0)
                        Jline.setC_Project_ID(cash.getC_Project_ID());
                    if (line.get_ValueAsInt("C_Activity_ID") > 0)
                        Jline.set_CustomColumn("C_Activity_ID", line.get_ValueAsInt("C_Activity_ID"));
                    else
                    	if (cash.getC_Activity_ID() > 0)
                    		Jline.set_CustomColumn("C_Activity_ID", cash.getC_Activity_ID());

                    // Each cash line is checked against the budget for the cash journal's date and
                    // organization.
                    if (!CheckBudgetPeriod(Jline.getAccount_ID(),
                            cash.getDateAcct(),
                            cash.getAD_Org_ID(),
                            Jline.get_ValueAsInt("C_Activity_ID"))) {
                        Jline.delete(true);
                        continue;
                    }

                    // Cash amounts use a fixed precision of 2 instead of a price list. Example:
                    // 10.005 rounds to 10.01 under HALF_UP. No unit of measure is set on these
                    // lines.
                    int StdPrecision = 2;

                    if (acctSchema.getC_Currency_ID() != cash.getC_Currency_ID()) {
                        BigDecimal NetAmt = Env.ZERO;
                        NetAmt = MConversionRate.convert(Env.getCtx(), line.getAmount(), cash.getC_Currency_ID(),
                                acctSchema.getC_Currency_ID(), cash.getDateAcct(), 0, cash.getAD_Client_ID(),
                                cash.getAD_Org_ID());
                        NetAmt = NetAmt.setScale(2, RoundingMode.HALF_UP);
                        Jline.setAmtSourceDr(NetAmt);
                    } else {
                        Jline.setAmtSourceDr(line.getAmount().setScale(StdPrecision, RoundingMode.HALF_UP));
                    }

                    Jline.save();
                    countlines++;
                }

                try {
                    commitEx();
                } catch (Exception e) {
                }
                // Processing follows the cash journal's action and then its status, as for the
                // other documents.
                if (countlines > 0) {
                    // Completing Document
                    reserveJ.save();
                    if (cash.getDocAction().compareTo("CO") == 0
                            || cash.getDocAction().compareTo("VO") == 0)
                        reserveJ.processIt(cash.getDocAction());
                    else if (cash.getDocStatus().compareTo("CO") == 0
                            || cash.getDocStatus().compareTo("VO") == 0)
                        reserveJ.processIt(cash.getDocStatus());
                    else if (cash.getDocAction().compareTo("RE") == 0)
                        reserveJ.processIt("VO");
                    else if (cash.getDocStatus().compareTo("RE") == 0)
                        reserveJ.processIt("VO");

                    reserveJ.save();
                } else {
                    reserveJ.delete(true);
                    // With no surviving line the journal is deleted and the method returns at
                    // once.
                    return true;
                }
            }
        }
        // Reached when the table has no block here or when the document's base type did not match.
        return true;
    }


    /**
     * Copies each journal of the launching batch into its own budget journal and processes each
     * copy from the batch's action and status. Batches whose posting type is not A are left alone.
     * The result is true either way.
     */
    protected boolean CreateBudgetFromJournal() {
        if (getTable_ID() == MJournalBatch.Table_ID) {
            int countlines = 0;
            MJournalBatch batch = new MJournalBatch(getCtx(), recordID, get_TrxName());

            // Only actual-posting (A) batches are budgeted.
            if (batch.getPostingType().compareTo("A") == 0) {
                // The true arguments ask for a fresh read of the batch's journals and each
                // journal's lines.
                for (MJournal journal : batch.getJournals(true)) {
                    // The counter is reset for each source journal, so a journal whose lines all
                    // fail the check deletes only its own budget copy.
                    countlines = 0;
                    MJournalLine[] jlines = journal.getLines(true);
                    MJournal reserveJ = new MJournal(getCtx(), 0, get_TrxName());
                    reserveJ.setAD_Org_ID(journal.getAD_Org_ID());
                    reserveJ.setC_AcctSchema_ID(acctSchemaDefault.getC_AcctSchema_ID());
                    reserveJ.setDescription("Presupuesto Comprometido Para Lote: " + batch.getDocumentNo() +
                            ", Diario:" + journal.getDocumentNo());
                    reserveJ.setPostingType("B");
                    reserveJ.setGL_Budget_ID(MSysConfig.getIntValue("GL_BudgetID", 0, journal.getAD_Client_ID()));
                    reserveJ.setC_DocType_ID(
                            MSysConfig.getIntValue("DocTypeBudgetReserved", 0, journal.getAD_Client_ID()));
                    reserveJ.setC_ConversionType_ID(MConversionType.TYPE_SPOT);
                    reserveJ.setGL_Category_ID(108);
                    reserveJ.setDateAcct(journal.getDateAcct());
                    reserveJ.setDateDoc(journal.getDateAcct());
                    // Date, organization and period are copied from the source journal rather than
                    // derived again from the date.
                    reserveJ.setC_Period_ID(journal.getC_Period_ID());
                    reserveJ.setC_Currency_ID(acctSchema.getC_Currency_ID());
                    reserveJ.save();
                    for (MJournalLine jline : jlines) {
                        // The account and dimensions come from the source line's valid
                        // combination. Only the product, partner, project and activity that are
                        // set on it are copied.
                        I_C_ValidCombination vc = jline.getC_ValidCombination();
                        MJournalLine newJline = new MJournalLine(reserveJ);
                        newJline.setAccount_ID(vc.getAccount_ID());
                        if (vc.getM_Product_ID() > 0)
                            newJline.setM_Product_ID(vc.getM_Product_ID());
                        if (vc.getC_BPartner_ID() > 0)
                            newJline.setC_BPartner_ID(vc.getC_BPartner_ID());
                        if (vc.getC_Project_ID() > 0)
                            newJline.setC_Project_ID(vc.getC_Project_ID());
                        if (vc.getC_Activity_ID() > 0)
                            newJline.set_CustomColumn("C_Activity_ID", vc.getC_Activity_ID());

                        // A line failing the budget check is skipped; the other lines of the
                        // journal still go through.
                        if (!CheckBudgetPeriod(vc.getAccount_ID(),
                                journal.getDateAcct(),
                                journal.getAD_Org_ID(),
                                newJline.get_ValueAsInt("C_Activity_ID"))) {
                            newJline.delete(true);
                            continue;
                        }

                        // Only the accounted debit of each source line is committed. A pure credit
                        // line still becomes a counted line with a zero debit. Example: AmtAcctDr
                        // 0 and AmtAcctCr 200 give a budget line with debit 0.
                        newJline.setAmtSourceDr(jline.getAmtAcctDr());
                        newJline.setC_UOM_ID(jline.getC_UOM_ID());
                        newJline.save();
                        countlines++;
                        // Each accepted line is committed and the header saved again inside the
                        // loop, so lines accepted before a later failure stay stored.
                        try {
                            commitEx();
                        } catch (Exception e) {
                        }
                        reserveJ.save();
                    }

                    if (countlines > 0) {
                        // Completing Document
                        reserveJ.save();
                        // The copy is completed or voided according to the batch's pending action,
                        // then its status. A pending or current RE voids it.
                        if (batch.getDocAction().compareTo("CO") == 0
                                || batch.getDocAction().compareTo("VO") == 0)
                            reserveJ.processIt(batch.getDocAction());
                        else if (batch.getDocStatus().compareTo("CO") == 0
                                || batch.getDocStatus().compareTo("VO") == 0)
                            reserveJ.processIt(batch.getDocStatus());
                        else if (batch.getDocAction().compareTo("RE") == 0)
                            reserveJ.processIt("VO");
                        else if (batch.getDocStatus().compareTo("RE") == 0)
                            reserveJ.processIt("VO");

                        reserveJ.save();
                    } else {
                        // A source journal with no budgeted line leaves no budget copy.
                        reserveJ.delete(true);
                    }
                }

                return true;
            }


        }
        return true;
    }

    /**
     * Create a Budget
     *
     * @return True if the budget insert ok
     */
    protected boolean createReserveFromPara() {
        // Parameter mode, used when doIt matched no launching table. Each branch repeats the
        // launched-record logic but completes the journal with CO directly and stores its number
        // in NewDocNo. The boolean chooses doIt's message: true reports the document number, false
        // the failure text.
        if (pC_Order_ID != 0) {
            MOrder order = new MOrder(getCtx(), pC_Order_ID, get_TrxName());
            int countlines = 0;
            if (order.getC_DocTypeTarget().getDocBaseType().compareTo("POO") == 0) {
                List<MOrderLine> lines = new Query(getCtx(), MOrderLine.Table_Name,
                        MOrderLine.COLUMNNAME_C_Order_ID + " = " + order.get_ID(), get_TrxName()).list();
                // Same header as in CreateBudget, except the description, which names the purchase
                // order.
                MJournal reserveJ = new MJournal(getCtx(), 0, get_TrxName());
                reserveJ.setAD_Org_ID(order.getAD_Org_ID());
                reserveJ.setC_AcctSchema_ID(acctSchemaDefault.getC_AcctSchema_ID());
                reserveJ.setDescription("Presupuesto Comprometido Para Orden de Compra: " + order.getDocumentNo());
                reserveJ.setPostingType("B");
                reserveJ.setGL_Budget_ID(MSysConfig.getIntValue("GL_BudgetID", 0, order.getAD_Client_ID()));
                reserveJ.setC_DocType_ID(
                        MSysConfig.getIntValue("DocTypeBudgetReserved", 0, order.getAD_Client_ID()));
                reserveJ.setC_ConversionType_ID(MConversionType.TYPE_SPOT);
                reserveJ.setGL_Category_ID(108);
                reserveJ.setDateAcct(order.getDateAcct());
                reserveJ.setDateDoc(order.getDateAcct());
                reserveJ.setC_Period_ID(
                        MPeriod.getC_Period_ID(getCtx(), order.getDateAcct(), order.getAD_Org_ID()));
                reserveJ.setC_Currency_ID(acctSchema.getC_Currency_ID());
                reserveJ.set_CustomColumn("C_Order_ID", order.get_ID());
                reserveJ.save();
                // Lines are filtered, accounted, checked and converted exactly as in
                // CreateBudget's order block.
                for (MOrderLine line : lines) {
                    if (line.getLineNetAmt().compareTo(Env.ZERO) == 0)
                        continue;

                    MJournalLine Jline = new MJournalLine(reserveJ);

                    if (line.getM_Product_ID() > 0) {
                        X_M_Product_Acct pa = new Query(getCtx(), X_M_Product_Acct.Table_Name,
                                X_M_Product_Acct.COLUMNNAME_M_Product_ID + "=" + line.getM_Product_ID(), get_TrxName())
                                .first();
                        X_C_ValidCombination vc = new X_C_ValidCombination(getCtx(), pa.getP_InventoryClearing_Acct(),
                                get_TrxName());
                        Jline.setAccount_ID(vc.getAccount_ID());
                        Jline.setM_Product_ID(line.getM_Product_ID());
                    } else if (line.getC_Charge_ID() > 0) {
                        X_C_Charge_Acct ca = new Query(Env.getCtx(), X_C_Charge_Acct.Table_Name,
                                X_C_Charge_Acct.COLUMNNAME_C_Charge_ID + "=" + line.getC_Charge_ID(), get_TrxName())
                                .first();
                        X_C_ValidCombination vc = new X_C_ValidCombination(getCtx(), ca.getCh_Expense_Acct(),
                                get_TrxName());
                        Jline.setAccount_ID(vc.getAccount_ID());
                    } else {
                        X_C_ValidCombination vc = new X_C_ValidCombination(getCtx(),
                                acctSchemaDefault.getP_Expense_Acct(), get_TrxName());
                        Jline.setAccount_ID(vc.getAccount_ID());
                    }

                    if (line.getC_BPartner_ID() > 0)
                        Jline.setC_BPartner_ID(line.getC_BPartner_ID());
                    if (line.getC_Project_ID() > 0)
                        Jline.setC_Project_ID(line.getC_Project_ID());
                    // Line activity first, then the order's, set before the budget check reads it.
                    if (line.getC_Activity_ID() > 0)
                        Jline.set_CustomColumn("C_Activity_ID", line.getC_Activity_ID());
                    else
                    	if (order.getC_Activity_ID() > 0)			
                    		Jline.set_CustomColumn("C_Activity_ID", order.getC_Activity_ID());

                    if (!CheckBudgetPeriod(Jline.getAccount_ID(),
                            order.getDateAcct(),
                            order.getAD_Org_ID(),
                            Jline.get_ValueAsInt("C_Activity_ID"))) {
                        Jline.delete(true);
                        continue;
                    }

                    int StdPrecision = 0;

                    // Rounding uses the order's price list precision; see the worked value in
                    // CreateBudget.
                    StdPrecision = MPriceList.getStandardPrecision(Env.getCtx(), order.getM_PriceList_ID());
                    if (acctSchema.getC_Currency_ID() != order.getC_Currency_ID()) {
                        BigDecimal NetAmt = Env.ZERO;
                        NetAmt = MConversionRate.convert(Env.getCtx(), line.getLineNetAmt(), order.getC_Currency_ID(),
                                acctSchema.getC_Currency_ID(), order.getDateAcct(), 0, order.getAD_Client_ID(),
                                order.getAD_Org_ID());
                        NetAmt = NetAmt.setScale(StdPrecision, RoundingMode.HALF_UP);
                        Jline.setAmtSourceDr(NetAmt);
                    } else {
                        Jline.setAmtSourceDr(line.getLineNetAmt().setScale(StdPrecision, RoundingMode.HALF_UP));
                    }

                    Jline.setC_UOM_ID(line.getC_UOM_ID());
                    Jline.save();
                    countlines++;
                }

                try {
                    commitEx();
                } catch (Exception e) {
                }
                // In this mode the journal is always completed with CO, whatever the order's own
                // status. An order with no budgeted line returns false.
                if (countlines > 0) {
                    // Completing Document
                    reserveJ.processIt("CO");
                    reserveJ.save();
                    this.NewDocNo = reserveJ.getDocumentNo();
                    return true;
                } else {
                    reserveJ.delete(true);
                    return false;
                }
            }

            // A document that is not a purchase order reports success without creating anything.
            return true;
        } else if (pC_Payment_ID != 0) {
            MPayment payment = new MPayment(getCtx(), pC_Payment_ID, get_TrxName());
            if (payment.getC_DocType().getDocBaseType().compareTo("APP") == 0) {
                if (payment.getC_Charge_ID() > 0) {
                    X_C_Charge_Acct ca = new Query(Env.getCtx(), X_C_Charge_Acct.Table_Name,
                            X_C_Charge_Acct.COLUMNNAME_C_Charge_ID + "=" + payment.getC_Charge_ID(), get_TrxName())
                            .first();
                    X_C_ValidCombination vc = new X_C_ValidCombination(getCtx(), ca.getCh_Expense_Acct(),
                            get_TrxName());

                    // An unbudgeted charge account returns true with no journal, so doIt reports
                    // success with an empty document number. A payment without a charge, or one
                    // that is not an AP payment, falls through to the final false.
                    if (!CheckBudgetPeriod(vc.getAccount_ID(),
                            payment.getDateAcct(),
                            payment.getAD_Org_ID(),
                            payment.get_ValueAsInt("C_Activity_ID"))) {
                        return true;
                    }

                    MJournal reserveJ = new MJournal(getCtx(), 0, get_TrxName());
                    reserveJ.setAD_Org_ID(payment.getAD_Org_ID());
                    reserveJ.setC_AcctSchema_ID(acctSchemaDefault.getC_AcctSchema_ID());
                    reserveJ.setDescription("Presupuesto Comprometido Para Pago: " + payment.getDocumentNo());
                    reserveJ.setPostingType("B");
                    reserveJ.setGL_Budget_ID(MSysConfig.getIntValue("GL_BudgetID", 0, payment.getAD_Client_ID()));
                    reserveJ.setC_DocType_ID(
                            MSysConfig.getIntValue("DocTypeBudgetReserved", 0, payment.getAD_Client_ID()));
                    reserveJ.setC_ConversionType_ID(MConversionType.TYPE_SPOT);
                    reserveJ.setGL_Category_ID(108);
                    reserveJ.setDateAcct(payment.getDateAcct());
                    reserveJ.setDateDoc(payment.getDateAcct());
                    reserveJ.setC_Period_ID(
                            MPeriod.getC_Period_ID(getCtx(), payment.getDateAcct(), payment.getAD_Org_ID()));
                    // As in CreateBudget, the journal uses the payment's currency and its
                    // unconverted pay amount.
                    reserveJ.setC_Currency_ID(payment.getC_Currency_ID());
                    reserveJ.set_CustomColumn("C_Payment_ID", payment.get_ID());
                    reserveJ.save();

                    // A single line with the charge account, the payment's activity and the pay
                    // amount as debit.
                    MJournalLine Jline = new MJournalLine(reserveJ);
                    Jline.setAccount_ID(vc.getAccount_ID());
                    Jline.set_CustomColumn("C_Activity_ID", payment.getC_Activity_ID());
                    Jline.setAmtSourceDr(payment.getPayAmt());

                    Jline.save();
                    try {
                        commitEx();
                    } catch (Exception e) {
                    }

                    // Completing Document
                    reserveJ.processIt("CO");
                    // Completed with CO unconditionally, and its number is kept for the message.
                    reserveJ.save();
                    this.NewDocNo = reserveJ.getDocumentNo();
                    return true;
                }
            }
        } else if (pGL_JournalBatch_ID != 0) {
            int countlines = 0;
            int countjournals = 0;
            // For a batch the result is true if at least one budget journal was completed.
            // NewDocNo then holds the number of the last one. A batch whose posting type is not A
            // falls through to false.
            MJournalBatch batch = new MJournalBatch(getCtx(), pGL_JournalBatch_ID, get_TrxName());

            if (batch.getPostingType().compareTo("A") == 0) {
                for (MJournal journal : batch.getJournals(true)) {
                    countlines = 0;
                    MJournalLine[] jlines = journal.getLines(true);
                    // One budget journal per source journal, with date and period copied from the
                    // source.
                    MJournal reserveJ = new MJournal(getCtx(), 0, get_TrxName());
                    reserveJ.setAD_Org_ID(journal.getAD_Org_ID());
                    reserveJ.setC_AcctSchema_ID(acctSchemaDefault.getC_AcctSchema_ID());
                    reserveJ.setDescription("Presupuesto Comprometido Para Lote: " + batch.getDocumentNo() +
                            ", Diario:" + journal.getDocumentNo());
                    reserveJ.setPostingType("B");
                    reserveJ.setGL_Budget_ID(MSysConfig.getIntValue("GL_BudgetID", 0, journal.getAD_Client_ID()));
                    reserveJ.setC_DocType_ID(
                            MSysConfig.getIntValue("DocTypeBudgetReserved", 0, journal.getAD_Client_ID()));
                    reserveJ.setC_ConversionType_ID(MConversionType.TYPE_SPOT);
                    reserveJ.setGL_Category_ID(108);
                    reserveJ.setDateAcct(journal.getDateAcct());
                    reserveJ.setDateDoc(journal.getDateAcct());
                    reserveJ.setC_Period_ID(journal.getC_Period_ID());
                    reserveJ.setC_Currency_ID(acctSchema.getC_Currency_ID());
                    reserveJ.save();
                    // Each source line's valid combination gives the account and the positive
                    // dimension IDs.
                    for (MJournalLine jline : jlines) {
                        I_C_ValidCombination vc = jline.getC_ValidCombination();
                        MJournalLine newJline = new MJournalLine(reserveJ);
                        newJline.setAccount_ID(vc.getAccount_ID());
                        if (vc.getM_Product_ID() > 0)
                            newJline.setM_Product_ID(vc.getM_Product_ID());
                        if (vc.getC_BPartner_ID() > 0)
                            newJline.setC_BPartner_ID(vc.getC_BPartner_ID());
                        if (vc.getC_Project_ID() > 0)
                            newJline.setC_Project_ID(vc.getC_Project_ID());
                        if (vc.getC_Activity_ID() > 0)
                            newJline.set_CustomColumn("C_Activity_ID", vc.getC_Activity_ID());

                        // A rejected line is handled through else rather than continue, so
                        // committing and counting happen only for saved lines.
                        if (!CheckBudgetPeriod(newJline.getAccount_ID(),
                                journal.getDateAcct(),
                                journal.getAD_Org_ID(),
                                newJline.get_ValueAsInt("C_Activity_ID"))) {
                            newJline.delete(true);
                        } else {

                            // Only the accounted debit is copied, as in CreateBudgetFromJournal.
                            newJline.setAmtSourceDr(jline.getAmtAcctDr());
                            newJline.setC_UOM_ID(jline.getC_UOM_ID());
                            newJline.save();
                            try {
                                commitEx();
                            } catch (Exception e) {
                            }
                            countlines++;
                        }
                    }

                    // Each source journal with at least one line gets a completed budget journal,
                    // and countjournals records it for the result.
                    if (countlines > 0) {
                        // Completing Document
                        reserveJ.processIt("CO");
                        reserveJ.save();
                        this.NewDocNo = reserveJ.getDocumentNo();
                        countjournals++;
                    } else {
                        reserveJ.delete(true);
                    }
                }
                if (countjournals > 0)
                    return true;
                else
                    return false;
            }
        } else if (pM_Inventory_ID != 0) {
            MInventory inventory = new MInventory(getCtx(), pM_Inventory_ID, get_TrxName());
            int countlines = 0;
            // Only physical inventories (MMI) are handled; other base types fall through to false.
            if (inventory.getC_DocType().getDocBaseType().compareTo("MMI") == 0) {
                List<MInventoryLine> lines = new Query(getCtx(), MInventoryLine.Table_Name,
                        MInventoryLine.COLUMNNAME_M_Inventory_ID + " = " + inventory.get_ID(), get_TrxName()).list();
                MJournal reserveJ = new MJournal(getCtx(), 0, get_TrxName());
                reserveJ.setAD_Org_ID(inventory.getAD_Org_ID());
                reserveJ.setC_AcctSchema_ID(acctSchemaDefault.getC_AcctSchema_ID());
                reserveJ.setDescription(
                        "Presupuesto Comprometido Para Movimento de Inventario: " + inventory.getDocumentNo());
                reserveJ.setPostingType("B");
                reserveJ.setGL_Budget_ID(MSysConfig.getIntValue("GL_BudgetID", 0, inventory.getAD_Client_ID()));
                reserveJ.setC_DocType_ID(
                        MSysConfig.getIntValue("DocTypeBudgetReserved", 0, inventory.getAD_Client_ID()));
                reserveJ.setC_ConversionType_ID(MConversionType.TYPE_SPOT);
                reserveJ.setGL_Category_ID(108);
                reserveJ.setDateAcct(inventory.getMovementDate());
                reserveJ.setDateDoc(inventory.getMovementDate());
                reserveJ.setC_Period_ID(MPeriod.getC_Period_ID(getCtx(), inventory.getMovementDate(),
                        inventory.getAD_Org_ID()));
                reserveJ.setC_Currency_ID(acctSchemaDefault.getC_AcctSchema().getC_Currency_ID());
                reserveJ.set_CustomColumn("M_Inventory_ID", inventory.get_ID());
                reserveJ.save();
                for (MInventoryLine line : lines) {
                    // Line selection matches CreateBudget: a non-zero XXQtyInternalUse and a
                    // charge are both required.
                    if (((BigDecimal) line.get_Value("XXQtyInternalUse"))
                            .compareTo(Env.ZERO) == 0)
                        continue;
                    if (line.getC_Charge_ID() <= 0)
                        continue;

                    MJournalLine Jline = new MJournalLine(reserveJ);
                    X_C_Charge_Acct ca = new Query(Env.getCtx(), X_C_Charge_Acct.Table_Name,
                            X_C_Charge_Acct.COLUMNNAME_C_Charge_ID + "=" + line.getC_Charge_ID(), get_TrxName())
                            .first();
                    X_C_ValidCombination vc = new X_C_ValidCombination(getCtx(), ca.getCh_Expense_Acct(),
                            get_TrxName());
                    Jline.setAccount_ID(vc.getAccount_ID());

                    if (inventory.get_ValueAsInt("C_BPartner_ID") > 0)
                        Jline.setC_BPartner_ID(inventory.get_ValueAsInt("C_BPartner_ID"));
                    if (inventory.getC_Project_ID() > 0)
                        Jline.setC_Project_ID(inventory.getC_Project_ID());
                    if (inventory.getC_Activity_ID() > 0)
                        Jline.set_CustomColumn("C_Activity_ID", inventory.getC_Activity_ID());

                    // The check uses the activity from the inventory header, or 0 when there is
                    // none.
                    if (!CheckBudgetPeriod(Jline.getAccount_ID(),
                            inventory.getMovementDate(),
                            inventory.getAD_Org_ID(),
                            Jline.get_ValueAsInt("C_Activity_ID"))) {
                        Jline.delete(true);
                        continue;
                    }

                    int StdPrecision = 0;
                    StringBuffer sql = new StringBuffer();
                    PreparedStatement pstmt = null;
                    ResultSet rs = null;

                    // Same costing as in CreateBudget: the absolute quantity times the last
                    // matching CurrentCostPrice, rounded to scale 4.
                    BigDecimal QtyInternalUse = ((BigDecimal) line.get_Value("XXQtyInternalUse")).abs();
                    MProduct product = new MProduct(Env.getCtx(), line.getM_Product_ID(), null);

                    BigDecimal CurrentCostPrice = Env.ZERO;

                    sql = sql.append("SELECT c.CurrentCostPrice,ce.CostingMethod");
                    sql.append(
                            " FROM M_Cost c INNER JOIN M_CostElement ce ON ce.M_CostElement_ID=c.M_CostElement_ID");
                    sql.append(
                            " INNER JOIN M_Product p ON p.M_product_ID = c.M_product_ID INNER JOIN M_Product_Category_Acct mpa ON mpa.M_Product_Category_ID = p.M_Product_Category_ID ")
                            .append(" AND mpa.CostingMethod = ce.CostingMethod");
                    sql = sql.append(" WHERE p.M_Product_ID =").append(product.getM_Product_ID());

                    try {
                        pstmt = DB.prepareStatement(sql.toString(), null);
                        rs = pstmt.executeQuery();
                        while (rs.next()) {
                            CurrentCostPrice = rs.getBigDecimal("CurrentCostPrice");
                        }
                        rs.close();
                        pstmt.close();
                    } catch (Exception e) {
                        log.log(Level.SEVERE, sql.toString(), e);
                    }
                    StdPrecision = 4;
                    BigDecimal NetAmt = QtyInternalUse.multiply(CurrentCostPrice);
                    NetAmt = NetAmt.setScale(StdPrecision, RoundingMode.HALF_UP);
                    Jline.setAmtSourceDr(NetAmt);

                    Jline.setC_UOM_ID(product.getC_UOM_ID());
                    // The unit of measure comes from the product.
                    Jline.save();
                    countlines++;
                }
                try {
                    commitEx();
                } catch (Exception e) {
                }

                if (countlines > 0) {
                    // Completing Document
                    reserveJ.save();

                    // Here the inventory journal is processed only from the inventory's pending
                    // action, CO, VO or RE. Any other action leaves it as a draft, while the
                    // method still returns true with its number.
                    if (inventory.getDocAction().compareTo("CO") == 0
                            || inventory.getDocAction().compareTo("VO") == 0)
                        reserveJ.processIt(inventory.getDocAction());
                    else if (inventory.getDocAction().compareTo("RE") == 0)
                        reserveJ.processIt("VO");

                    reserveJ.save();
                    this.NewDocNo = reserveJ.getDocumentNo();
                    return true;
                } else {
                    reserveJ.delete(true);
                    return false;
                }
            }
        } else if (pC_Invoice_ID != 0) {
            MInvoice invoice = new MInvoice(getCtx(), pC_Invoice_ID, get_TrxName());
            int countlines = 0;
            // Only AP invoices are handled; other base types fall through to false.
            if (invoice.getC_DocTypeTarget().getDocBaseType().compareTo("API") == 0) {
                List<MInvoiceLine> lines = new Query(getCtx(), MInvoiceLine.Table_Name,
                        MInvoiceLine.COLUMNNAME_C_Invoice_ID + " = " + invoice.get_ID(), get_TrxName()).list();
                MJournal reserveJ = new MJournal(getCtx(), 0, get_TrxName());
                reserveJ.setAD_Org_ID(invoice.getAD_Org_ID());
                reserveJ.setC_AcctSchema_ID(acctSchemaDefault.getC_AcctSchema_ID());
                reserveJ.setDescription("Presupuesto Comprometido Para Factura de Compra: " + invoice.getDocumentNo());
                reserveJ.setPostingType("B");
                reserveJ.setGL_Budget_ID(MSysConfig.getIntValue("GL_BudgetID", 0, invoice.getAD_Client_ID()));
                reserveJ.setC_DocType_ID(
                        MSysConfig.getIntValue("DocTypeBudgetReserved", 0, invoice.getAD_Client_ID()));
                reserveJ.setC_ConversionType_ID(MConversionType.TYPE_SPOT);
                reserveJ.setGL_Category_ID(108);
                reserveJ.setDateAcct(invoice.getDateAcct());
                reserveJ.setDateDoc(invoice.getDateAcct());
                reserveJ.setC_Period_ID(
                        MPeriod.getC_Period_ID(getCtx(), invoice.getDateAcct(), invoice.getAD_Org_ID()));
                reserveJ.setC_Currency_ID(acctSchema.getC_Currency_ID());
                reserveJ.set_CustomColumn("C_Invoice_ID", invoice.get_ID());
                reserveJ.save();
                for (MInvoiceLine line : lines) {
                    if (line.getLineNetAmt().compareTo(Env.ZERO) == 0)
                        continue;

                    MJournalLine Jline = new MJournalLine(reserveJ);

                    if (line.getM_Product_ID() > 0) {
                        X_M_Product_Acct pa = new Query(getCtx(), X_M_Product_Acct.Table_Name,
                                X_M_Product_Acct.COLUMNNAME_M_Product_ID + "=" + line.getM_Product_ID(), get_TrxName())
                                .first();
                        X_C_ValidCombination vc = new X_C_ValidCombination(getCtx(), pa.getP_InventoryClearing_Acct(),
                                get_TrxName());
                        Jline.setAccount_ID(vc.getAccount_ID());
                        Jline.setM_Product_ID(line.getM_Product_ID());
                    } else if (line.getC_Charge_ID() > 0) {
                        X_C_Charge_Acct ca = new Query(Env.getCtx(), X_C_Charge_Acct.Table_Name,
                                X_C_Charge_Acct.COLUMNNAME_C_Charge_ID + "=" + line.getC_Charge_ID(), get_TrxName())
                                .first();
                        X_C_ValidCombination vc = new X_C_ValidCombination(getCtx(), ca.getCh_Expense_Acct(),
                                get_TrxName());
                        Jline.setAccount_ID(vc.getAccount_ID());
                    } else {
                        X_C_ValidCombination vc = new X_C_ValidCombination(getCtx(),
                                acctSchemaDefault.getP_Expense_Acct(), get_TrxName());
                        Jline.setAccount_ID(vc.getAccount_ID());
                    }

                    // The header partner is used for every line. Project and activity prefer the
                    // line, with activity read through getC_Activity_ID here.
                    if (invoice.getC_BPartner_ID() > 0)
                        Jline.setC_BPartner_ID(invoice.getC_BPartner_ID());
                    if (line.getC_Project_ID() > 0)
                        Jline.setC_Project_ID(line.getC_Project_ID());
                    if (line.getC_Activity_ID() > 0)
                        Jline.set_CustomColumn("C_Activity_ID", line.getC_Activity_ID());
                    else
                		if (invoice.getC_Activity_ID() > 0)
                			Jline.set_CustomColumn("C_Activity_ID", invoice.getC_Activity_ID());

                    // Lines are checked against the budget for the invoice's date, organization
                    // and resolved activity.
                    if (!CheckBudgetPeriod(Jline.getAccount_ID(),
                            invoice.getDateAcct(),
                            invoice.getAD_Org_ID(),
                            Jline.get_ValueAsInt("C_Activity_ID"))) {
                        Jline.delete(true);
                        continue;
                    }

                    int StdPrecision = 0;

                    // Rounding and conversion as in CreateBudget, driven by the invoice's price
                    // list, currency and date.
                    StdPrecision = MPriceList.getStandardPrecision(Env.getCtx(), invoice.getM_PriceList_ID());
                    if (acctSchema.getC_Currency_ID() != invoice.getC_Currency_ID()) {
                        BigDecimal NetAmt = Env.ZERO;
                        NetAmt = MConversionRate.convert(Env.getCtx(), line.getLineNetAmt(), invoice.getC_Currency_ID(),
                                acctSchema.getC_Currency_ID(), invoice.getDateAcct(), 0, invoice.getAD_Client_ID(),
                                invoice.getAD_Org_ID());
                        NetAmt = NetAmt.setScale(StdPrecision, RoundingMode.HALF_UP);
                        Jline.setAmtSourceDr(NetAmt);
                    } else {
                        Jline.setAmtSourceDr(line.getLineNetAmt().setScale(StdPrecision, RoundingMode.HALF_UP));
                    }

                    Jline.setC_UOM_ID(line.getC_UOM_ID());
                    Jline.save();
                    countlines++;
                }

                try {
                    commitEx();
                } catch (Exception e) {
                }

                // Completed with CO regardless of the invoice's status; no surviving line means
                // false.
                if (countlines > 0) {
                    // Completing Document
                    reserveJ.processIt("CO");
                    reserveJ.save();
                    this.NewDocNo = reserveJ.getDocumentNo();
                    return true;
                } else {
                    reserveJ.delete(true);
                    return false;
                }

            }
        } else if (pC_Cash_ID != 0) {
            MCash cash = new MCash(getCtx(), pC_Cash_ID, get_TrxName());
            int countlines = 0;

            MDocType Doctype = new MDocType(getCtx(), cash.get_ValueAsInt("C_DocTypeTarget_ID"),
                    get_TrxName());

            // Cash in this mode is budgeted from the cash journal's Fact_Acct rows, copying both
            // debit and credit. An unposted cash journal therefore yields no lines and returns
            // false.
            if (Doctype.getDocBaseType().compareTo("CMC") == 0) {
                List<MFactAcct> facts = new Query(getCtx(), MFactAcct.Table_Name,
                        MFactAcct.COLUMNNAME_AD_Table_ID + " = " + MCash.Table_ID +
                                " AND " + MFactAcct.COLUMNNAME_Record_ID + " = " + cash.getC_Cash_ID(),
                        get_TrxName())
                        .list();
                MJournal reserveJ = new MJournal(getCtx(), 0, get_TrxName());
                // Same values as the other headers, filled in a different order. The budget and
                // document type are looked up for the process client.
                reserveJ.setPostingType("B");
                reserveJ.setC_AcctSchema_ID(acctSchemaDefault.getC_AcctSchema_ID());
                reserveJ.setGL_Budget_ID(MSysConfig.getIntValue("GL_BudgetID", 0, getAD_Client_ID()));
                reserveJ.setC_DocType_ID(MSysConfig.getIntValue("DocTypeBudgetReserved", 0, getAD_Client_ID()));
                reserveJ.setC_ConversionType_ID(MConversionType.TYPE_SPOT);
                reserveJ.setGL_Category_ID(108);
                reserveJ.setC_Currency_ID(acctSchema.getC_Currency_ID());
                reserveJ.setAD_Org_ID(cash.getAD_Org_ID());
                reserveJ.setDescription("Presupuesto Comprometido Para Diario de Efectivo: "
                        + cash.get_ValueAsString("DocumentNo"));
                reserveJ.setDateAcct(cash.getDateAcct());
                reserveJ.setDateDoc(cash.getDateAcct());
                reserveJ.setC_Period_ID(MPeriod.getC_Period_ID(getCtx(), cash.getDateAcct(), cash.getAD_Org_ID()));
                reserveJ.set_CustomColumn("C_Cash_ID", cash.get_ID());
                reserveJ.save();

                // Each fact becomes one line. Product, partner, project and activity are copied
                // unconditionally, unlike the line-based builders, which copy only positive IDs.
                for (MFactAcct fact : facts) {
                    MJournalLine Jline = new MJournalLine(reserveJ);

                    Jline.setAccount_ID(fact.getAccount_ID());
                    Jline.setM_Product_ID(fact.getM_Product_ID());
                    Jline.setC_BPartner_ID(fact.getC_BPartner_ID());
                    Jline.setC_Project_ID(fact.getC_Project_ID());
                    Jline.set_CustomColumn("C_Activity_ID", fact.getC_Activity_ID());

                    // The check uses the header's date and organization, so every fact is judged
                    // in the cash journal's period.
                    if (!CheckBudgetPeriod(Jline.getAccount_ID(),
                            reserveJ.getDateAcct(),
                            reserveJ.getAD_Org_ID(),
                            Jline.get_ValueAsInt("C_Activity_ID"))) {
                        Jline.delete(true);
                        continue;
                    }

                    // Both sides are copied from the accounted amounts, which matches the schema
                    // currency of the journal.
                    Jline.setAmtSourceDr(fact.getAmtAcctDr());
                    Jline.setAmtSourceCr(fact.getAmtAcctCr());

                    Jline.setC_UOM_ID(fact.getC_UOM_ID());
                    Jline.save();
                    countlines++;
                }
                try {
                    commitEx();
                } catch (Exception e) {
                }

                // Completed with CO when at least one fact passed; otherwise the journal is
                // deleted and false returned.
                if (countlines > 0) {
                    // Completing Document
                    reserveJ.processIt("CO");
                    reserveJ.save();
                    this.NewDocNo = reserveJ.getDocumentNo();
                    return true;
                } else {
                    reserveJ.delete(true);
                    return false;
                }
            }
            // A cash journal with another base type reports success without a journal.
            return true;
        }

        // No parameter ID was set, or the selected branch did not apply to its document.
        return false;
    }

    /**
     * Create committed budgets for the given date range
     *
     * @return true
     */
    protected boolean createReserveFromDate(Timestamp from, Timestamp to)
            throws SQLException {
        // Bulk mode for a date range. It first turns matching actual facts into one budget journal
        // per source record inside a new batch. It then walks the purchase orders in the range:
        // completed orders get a budget journal, and orders in other statuses have their journals
        // reverse-corrected. At the end the batch is deleted if its totals are zero, otherwise
        // marked completed.
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        ArrayList<MFactAcct> list = new ArrayList<MFactAcct>();

        MFactAcct[] facts = null;
        MJournalBatch batch = null ;

        // Selects actual facts of journals, invoices, payments, cash journals, inventories and
        // orders whose accounting date falls in the range, with the bounds inlined as timestamp
        // text. A record is skipped when a posted GL_Journal already carries its AD_Table_ID and
        // Record_ID. A fact must share period, organization, account and activity with a budget
        // fact whose description does not start with GLR-. Invoices that reference an order are
        // excluded.
        StringBuilder sql = new StringBuilder("SELECT a.* FROM Fact_Acct a");
        // Journal, Invoice, Payment, Cash, Inventory, Order
        sql.append(" WHERE a.AD_Table_ID IN (").append(MJournal.Table_ID).append(",")
                .append(MInvoice.Table_ID).append(",").append(MPayment.Table_ID)
                .append(",").append(MCash.Table_ID).append(",").append(MInventory.Table_ID)
                .append(",").append(MOrder.Table_ID).append(")")
                .append(" AND a.PostingType = 'A'")
                .append(" AND a.DateAcct BETWEEN '").append(from).append("' and '").append(to).append("' ")
                .append(" AND NOT EXISTS (SELECT 1 FROM GL_Journal g ")
                .append(" WHERE g.AD_Table_ID=a.AD_Table_ID AND g.Record_ID=a.Record_ID AND Posted='Y' FETCH FIRST 1 ROW ONLY)")
                .append(" AND EXISTS (SELECT 1 FROM Fact_Acct p WHERE p.PostingType = 'B' AND p.C_Period_ID=a.C_Period_ID ")
                .append(" AND p.description not like 'GLR-%' and p.AD_Org_ID=a.AD_Org_ID AND p.Account_ID=a.Account_ID")
                .append(" AND p.C_Activity_ID=a.C_Activity_ID GROUP BY AD_Org_ID,Account_ID,C_Activity_ID ORDER BY AD_Org_ID,Account_ID,C_Activity_ID)")
                .append(" AND CASE WHEN AD_Table_ID = ").append(MInvoice.Table_ID).append(" THEN NOT EXISTS (SELECT 1 FROM C_Invoice where C_Order_ID is not null and c_invoice_ID = a.record_id) ELSE 1=1 END")
                .append(" ORDER BY a.AD_Table_ID,a.Record_ID");

        try {
            pstmt = DB.prepareStatement(sql.toString(), null);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                // Facts are built from the result set with no transaction name.
                list.add(new MFactAcct(getCtx(), rs, null));

            } // while
            rs.close();
            pstmt.close();
            pstmt = null;
        } catch (Exception e) {
            // A query failure is logged, and the method continues with whatever facts were read
            // before the error, possibly none.
            log.log(Level.SEVERE, null, e);
        } finally {
            try {
                if (pstmt != null)
                    pstmt.close();
            } catch (Exception e) {
            }
            pstmt = null;
        }
        // The array keeps the query's AD_Table_ID, Record_ID order. The grouping in
        // createReserveFromFact_Acct(facts, batchid) starts a new journal each time that pair
        // changes, so facts of one record must stay adjacent.
        facts = new MFactAcct[list.size()];
        list.toArray(facts);

        if (facts.length > 0) {
            // The batch is dated at the range start and its period is looked up for organization
            // 0. Every reserve journal of this run, fact-based or order-based, is attached to it.
            batch = new MJournalBatch(getCtx(), 0, get_TrxName());
            batch.setPostingType("B");
            batch.setC_DocType_ID(MSysConfig.getIntValue("DocTypeBudgetReserved", 0, getAD_Client_ID()));
            batch.setGL_Category_ID(108);
            batch.setC_Currency_ID(acctSchema.getC_Currency_ID());
            batch.setDateAcct(this.pDateStart);
            batch.setDateDoc(this.pDateStart);
            // The description carries the current time as formatted by Date.toString.
            batch.setDescription("Generacion automatica de presupuestos comprometidos al "+new Date());
            batch.setC_Period_ID(MPeriod.getC_Period_ID(getCtx(), this.pDateStart, 0));
            batch.save();
            // Called only when facts exist, which the grouping method needs because it finishes
            // its last journal without a null check.
            this.createReserveFromFact_Acct(facts, batch.getGL_JournalBatch_ID());

        }

        String DocStatus = "CO";
        // Purchase orders (IsSOTrx N) of the process client, dated in the range by DateOrdered and
        // not in draft. Completed orders that already have a completed journal carrying their
        // C_Order_ID are left out, so each is committed once. Orders in other statuses stay in the
        // list so their journals can be reversed below. The range comes from the fields, not the
        // method arguments.
        List<MOrder> orders = new Query(getCtx(), MOrder.Table_Name,
                "DateOrdered BETWEEN '" + this.pDateStart + "' AND '" + this.pDateEnd + "'"
                        + " AND IsSOTrx = 'N' AND DocStatus != 'DR' AND AD_Client_ID = " + getAD_Client_ID() +
                        " AND case when  docstatus = 'CO' THEN C_Order_ID NOT IN (SELECT C_Order_ID FROM GL_Journal WHERE C_Order_ID  is not null and docstatus = 'CO') ELSE 1=1 END"

                , get_TrxName()).list();

        // When no fact matched, the batch is created here instead, so the order loop always has a
        // batch to attach journals to.
        if (facts.length==0) {
             batch = new MJournalBatch(getCtx(), 0, get_TrxName());
            batch.setPostingType("B");
            batch.setC_DocType_ID(MSysConfig.getIntValue("DocTypeBudgetReserved", 0, getAD_Client_ID()));
            batch.setGL_Category_ID(108);
            batch.setC_Currency_ID(acctSchema.getC_Currency_ID());
            batch.setDateAcct(this.pDateStart);
            batch.setDateDoc(this.pDateStart);
            batch.setDescription("Generacion automatica de presupuestos comprometidos al "+new Date());
            batch.setC_Period_ID(MPeriod.getC_Period_ID(getCtx(), this.pDateStart, 0));
            batch.save();
        }

        for (MOrder order : orders) {
            int countlines = 0;
            // Only orders whose target document type is a purchase order (POO) are considered.
            if (order.getC_DocTypeTarget().getDocBaseType().compareTo("POO") == 0) {
                // A completed order gets a new budget journal. Any other status that passed the
                // query releases the order's budget instead.
                if (order.getDocStatus().compareTo("CO") == 0) {
                    List<MOrderLine> lines = new Query(getCtx(), MOrderLine.Table_Name,
                            MOrderLine.COLUMNNAME_C_Order_ID + " = " + order.get_ID(), get_TrxName()).list();
                    MJournal reserveJ = new MJournal(getCtx(), 0, get_TrxName());
                    reserveJ.setAD_Org_ID(order.getAD_Org_ID());
                    reserveJ.setC_AcctSchema_ID(acctSchemaDefault.getC_AcctSchema_ID());
                    reserveJ.setDescription("Presupuesto Comprometido Documento: " + order.getDocumentNo());
                    reserveJ.setPostingType("B");
                    reserveJ.setGL_Budget_ID(MSysConfig.getIntValue("GL_BudgetID", 0, order.getAD_Client_ID()));
                    reserveJ.setC_DocType_ID(
                            MSysConfig.getIntValue("DocTypeBudgetReserved", 0, order.getAD_Client_ID()));
                    reserveJ.setC_ConversionType_ID(MConversionType.TYPE_SPOT);
                    reserveJ.setGL_Category_ID(108);
                    reserveJ.setDateAcct(order.getDateAcct());
                    reserveJ.setDateDoc(order.getDateAcct());
                    reserveJ.setC_Period_ID(
                            MPeriod.getC_Period_ID(getCtx(), order.getDateAcct(), order.getAD_Org_ID()));
                    reserveJ.setC_Currency_ID(acctSchema.getC_Currency_ID());
                    reserveJ.set_CustomColumn("C_Order_ID", order.get_ID());
                    // Unlike CreateBudget, the order journal is attached to this run's batch.
                    reserveJ.setGL_JournalBatch_ID(batch.getGL_JournalBatch_ID());
                    reserveJ.save();

                    for (MOrderLine line : lines) {
                        if (line.getLineNetAmt().compareTo(Env.ZERO) == 0)
                            continue;

                        MJournalLine Jline = new MJournalLine(reserveJ);

                        if (line.getM_Product_ID() > 0) {
                            X_M_Product_Acct pa = new Query(getCtx(), X_M_Product_Acct.Table_Name,
                                    X_M_Product_Acct.COLUMNNAME_M_Product_ID + "=" + line.getM_Product_ID(),
                                    get_TrxName())
                                    .first();
                            X_C_ValidCombination vc = new X_C_ValidCombination(getCtx(),
                                    pa.getP_InventoryClearing_Acct(), get_TrxName());
                            Jline.setAccount_ID(vc.getAccount_ID());
                            Jline.setM_Product_ID(line.getM_Product_ID());
                        } else if (line.getC_Charge_ID() > 0) {
                            X_C_Charge_Acct ca = new Query(Env.getCtx(), X_C_Charge_Acct.Table_Name,
                                    X_C_Charge_Acct.COLUMNNAME_C_Charge_ID + "=" + line.getC_Charge_ID(),
                                    get_TrxName())
                                    .first();
                            X_C_ValidCombination vc = new X_C_ValidCombination(getCtx(), ca.getCh_Expense_Acct(),
                                    get_TrxName());
                            Jline.setAccount_ID(vc.getAccount_ID());
                        } else {
                            X_C_ValidCombination vc = new X_C_ValidCombination(getCtx(),
                                    acctSchemaDefault.getP_Expense_Acct(), get_TrxName());
                            Jline.setAccount_ID(vc.getAccount_ID());
                        }
                        // The activity is set and the budget checked before partner and project
                        // are copied, so rejected lines skip that work. The saved line ends up the
                        // same as in CreateBudget.
                        if (line.getC_Activity_ID() > 0)
                            Jline.set_CustomColumn("C_Activity_ID", line.getC_Activity_ID());
                        else
                        	if (order.getC_Activity_ID() > 0)
                        		Jline.set_CustomColumn("C_Activity_ID", order.getC_Activity_ID());

                        if (!CheckBudgetPeriod(Jline.getAccount_ID(),
                                order.getDateAcct(),
                                order.getAD_Org_ID(),
                                Jline.get_ValueAsInt("C_Activity_ID"))) {
                            Jline.delete(true);
                            continue;
                        }

                        if (line.getC_BPartner_ID() > 0)
                            Jline.setC_BPartner_ID(line.getC_BPartner_ID());
                        if (line.getC_Project_ID() > 0)
                            Jline.setC_Project_ID(line.getC_Project_ID());
                        int StdPrecision = 0;
                        // Precision and conversion follow the order's price list and currency, as
                        // in CreateBudget.
                        StdPrecision = MPriceList.getStandardPrecision(Env.getCtx(), order.getM_PriceList_ID());
                        if (acctSchema.getC_Currency_ID() != order.getC_Currency_ID()) {
                            BigDecimal NetAmt = Env.ZERO;
                            NetAmt = MConversionRate.convert(Env.getCtx(), line.getLineNetAmt(),
                                    order.getC_Currency_ID(), acctSchema.getC_Currency_ID(), order.getDateAcct(), 0,
                                    order.getAD_Client_ID(), order.getAD_Org_ID());
                            NetAmt = NetAmt.setScale(StdPrecision, RoundingMode.HALF_UP);
                            Jline.setAmtSourceDr(NetAmt);
                        } else {
                            Jline.setAmtSourceDr(line.getLineNetAmt().setScale(StdPrecision, RoundingMode.HALF_UP));
                        }

                        Jline.setC_UOM_ID(line.getC_UOM_ID());
                        Jline.save();
                        countlines++;
                    }

                    // The header is reloaded so its totals include the lines just saved.
                    // CreateBalanceLine then adds the offsetting suspense line, and a second
                    // reload picks up that line before the commit.
                    if (countlines > 0) {
                        // Completing reserveJ
                        reserveJ.load(get_TrxName());
                        this.CreateBalanceLine(reserveJ);

                        reserveJ.load(get_TrxName());
                        reserveJ.save();
                        commitEx();

                        // DocStatus holds CO, so each order journal with lines is completed.
                        if (DocStatus.compareTo("CO") == 0
                                || DocStatus.compareTo("VO") == 0)
                            reserveJ.processIt(DocStatus);
                        else if (DocStatus.compareTo("RE") == 0)
                            reserveJ.processIt("VO");

                        reserveJ.save();
                        // Each completed journal is counted for doIt's message and logged with its
                        // document type's print name and number.
                        countdocs ++;
                        addLog(reserveJ.getGL_Journal_ID(), reserveJ.getDateAcct(),
                                null, reserveJ.getC_DocType().getPrintName() + " " + reserveJ.getDocumentNo());

                    } else {
                        // deleteEx throws when the delete fails, which ends the run at this order.
                        reserveJ.deleteEx(false);
                    }
                } else {
                    // A non-completed order has every completed budget journal linked through
                    // C_Order_ID reverse-corrected. The work is committed when at least one was
                    // found.
                    List<MJournal> reserveJs = new Query(getCtx(), MJournal.Table_Name,
                            "DocStatus = 'CO' AND C_Order_ID = " + order.getC_Order_ID(), get_TrxName()).list();
                    for (MJournal reserveJ : reserveJs) {
                        reserveJ.processIt("RC");
                        reserveJ.save();
                    }
                    if (reserveJs.size() > 0)
                        commitEx();
                }
            }
        }
        if (batch != null) {
            // The batch is reloaded to read the totals gathered from its journals. With both
            // totals zero it is deleted; otherwise its status is set to CO directly and saved,
            // without running the document process.
            batch.load(get_TrxName());
            if ((batch.getTotalCr().compareTo(Env.ZERO) == 0) && (batch.getTotalDr().compareTo(Env.ZERO) == 0))
                batch.delete(false);
            else {
                batch.setDocStatus("CO");
                batch.save();
            }
        }
        // Returns true even when no journal was created; doIt then reports a count of 0.
        return true;
    }



    /**
     * Builds a budget journal from the accounting facts of the launching record. The header is
     * dated and linked from the order, payment, inventory, invoice or cash journal the process
     * runs on. Each fact becomes one line carrying its debit and credit, and the journal is
     * processed from the source document's status.
     */
    protected boolean createReserveFromFact_Acct() {
        // Create Reserve
        List<MFactAcct> facts = new Query(getCtx(), MFactAcct.Table_Name,
                MFactAcct.COLUMNNAME_AD_Table_ID + " = " + getTable_ID() +
                        " AND " + MFactAcct.COLUMNNAME_Record_ID + " = " + getRecord_ID(),
                get_TrxName())
                .list();
        int countlines = 0;
        // Receives the source document's status in the matching branch below; at the end it
        // decides whether the journal is completed, voided or left as a draft.
        String DocStatus = "";
        MJournal reserveJ = new MJournal(getCtx(), 0, get_TrxName());

        reserveJ.setPostingType("B");
        reserveJ.setC_AcctSchema_ID(acctSchemaDefault.getC_AcctSchema_ID());
        reserveJ.setGL_Budget_ID(MSysConfig.getIntValue("GL_BudgetID", 0, getAD_Client_ID()));
        reserveJ.setC_DocType_ID(MSysConfig.getIntValue("DocTypeBudgetReserved", 0, getAD_Client_ID()));
        reserveJ.setC_ConversionType_ID(MConversionType.TYPE_SPOT);
        reserveJ.setGL_Category_ID(108);
        // Header values shared by all source types. The system config lookups use the process
        // client.
        reserveJ.setC_Currency_ID(acctSchema.getC_Currency_ID());

        // Each branch sets organization, description, dates, period and the link column from the
        // source document, then saves the header so lines can be attached to it.
        if (getTable_ID() == MOrder.Table_ID) {
            MOrder order = new MOrder(getCtx(), getRecord_ID(), get_TrxName());
            reserveJ.setAD_Org_ID(order.getAD_Org_ID());
            reserveJ.setDescription("Presupuesto Comprometido Para Orden de Compra: " + order.getDocumentNo());
            reserveJ.setDateAcct(order.getDateAcct());
            reserveJ.setDateDoc(order.getDateAcct());
            reserveJ.setC_Period_ID(MPeriod.getC_Period_ID(getCtx(), order.getDateAcct(), order.getAD_Org_ID()));
            reserveJ.set_CustomColumn("C_Order_ID", order.get_ID());
            reserveJ.save();
            DocStatus = order.getDocStatus();
        } else if (getTable_ID() == MPayment.Table_ID) {
            MPayment payment = new MPayment(getCtx(), getRecord_ID(), get_TrxName());
            reserveJ.setAD_Org_ID(payment.getAD_Org_ID());
            reserveJ.setDescription("Presupuesto Comprometido Para Pago: " + payment.getDocumentNo());
            reserveJ.setDateAcct(payment.getDateAcct());
            reserveJ.setDateDoc(payment.getDateAcct());
            reserveJ.setC_Period_ID(
                    MPeriod.getC_Period_ID(getCtx(), payment.getDateAcct(), payment.getAD_Org_ID()));
            reserveJ.set_CustomColumn("C_Payment_ID", payment.get_ID());
            reserveJ.save();
            DocStatus = payment.getDocStatus();
        } else if (getTable_ID() == MInventory.Table_ID) {
            MInventory inventory = new MInventory(getCtx(), getRecord_ID(), get_TrxName());
            reserveJ.setAD_Org_ID(inventory.getAD_Org_ID());
            reserveJ.setDescription("Presupuesto Comprometido Para Inventario: " + inventory.getDocumentNo());
            reserveJ.setDateAcct(inventory.getMovementDate());
            reserveJ.setDateDoc(inventory.getMovementDate());
            reserveJ.setC_Period_ID(MPeriod.getC_Period_ID(getCtx(), inventory.getMovementDate(),
                    inventory.getAD_Org_ID()));
            reserveJ.set_CustomColumn("M_Inventory_ID", inventory.get_ID());
            reserveJ.save();
            DocStatus = inventory.getDocStatus();
        } else if (getTable_ID() == MInvoice.Table_ID) {
            MInvoice invoice = new MInvoice(getCtx(), getRecord_ID(), get_TrxName());
            reserveJ.setAD_Org_ID(invoice.getAD_Org_ID());
            reserveJ.setDescription("Presupuesto Comprometido Para Factura: " + invoice.getDocumentNo());
            reserveJ.setDateAcct(invoice.getDateAcct());
            reserveJ.setDateDoc(invoice.getDateAcct());
            reserveJ.setC_Period_ID(MPeriod.getC_Period_ID(getCtx(), invoice.getDateAcct(), invoice.getAD_Org_ID()));
            reserveJ.set_CustomColumn("C_Invoice_ID", invoice.get_ID());
            reserveJ.save();
            DocStatus = invoice.getDocStatus();
        } else if (getTable_ID() == MCash.Table_ID) {
            MCash cash = new MCash(getCtx(), getRecord_ID(), get_TrxName());
            reserveJ.setAD_Org_ID(cash.getAD_Org_ID());
            reserveJ.setDescription(
                    "Presupuesto Comprometido Para Diario de Efectivo: " + cash.get_ValueAsString("DocumentNo"));
            reserveJ.setDateAcct(cash.getDateAcct());
            reserveJ.setDateDoc(cash.getDateAcct());
            reserveJ.setC_Period_ID(MPeriod.getC_Period_ID(getCtx(), cash.getDateAcct(), cash.getAD_Org_ID()));
            reserveJ.set_CustomColumn("C_Cash_ID", cash.get_ID());
            reserveJ.save();
            DocStatus = cash.getDocStatus();
        }

        // Every fact of the record is a candidate line. Dimensions are copied exactly as the fact
        // holds them.
        for (MFactAcct fact : facts) {

            MJournalLine Jline = new MJournalLine(reserveJ);

            Jline.setAccount_ID(fact.getAccount_ID());
            Jline.setM_Product_ID(fact.getM_Product_ID());
            Jline.setC_BPartner_ID(fact.getC_BPartner_ID());
            Jline.setC_Project_ID(fact.getC_Project_ID());
            Jline.set_CustomColumn("C_Activity_ID", fact.getC_Activity_ID());

            // The check uses the header's date and organization, both taken from the source
            // document.
            if (!CheckBudgetPeriod(Jline.getAccount_ID(),
                    reserveJ.getDateAcct(),
                    reserveJ.getAD_Org_ID(),
                    Jline.get_ValueAsInt("C_Activity_ID"))) {
                Jline.delete(true);
                continue;
            }

            // Debit and credit are both copied from the accounted amounts, so the journal mirrors
            // the fact's side.
            Jline.setAmtSourceDr(fact.getAmtAcctDr());
            Jline.setAmtSourceCr(fact.getAmtAcctCr());

            Jline.setC_UOM_ID(fact.getC_UOM_ID());
            Jline.save();
            // The header is saved again after each line.
            reserveJ.save(get_TrxName());
            countlines++;
        }

        try {
            commitEx();
        } catch (Exception e) {
        }
        if (countlines > 0) {
            // Completing Document
            reserveJ.save();
            // Processing follows the source status: CO or VO is applied to the journal, RE voids
            // it, and any other status leaves it as a draft. Example: a completed, posted cash
            // journal gives a completed budget journal.
            if (DocStatus.compareTo("CO") == 0 || DocStatus.compareTo("VO") == 0)
                reserveJ.processIt(DocStatus);
            else if (DocStatus.compareTo("RE") == 0)
                reserveJ.processIt("VO");

            reserveJ.save();
        } else {
            reserveJ.delete(true);
        }

        // Returns true whether or not a journal was kept.
        return true;
    }


    /**
     * Groups date-range facts by source record into budget journals of the given batch. The facts
     * must be non-empty and ordered by AD_Table_ID and Record_ID, as createReserveFromDate
     * supplies them. A journal is finished and a new one started whenever that pair changes, so a
     * record whose facts were not adjacent would get more than one journal.
     */
    protected boolean createReserveFromFact_Acct(MFactAcct[] facts, int batchid) throws SQLException {
        int countlines = 0;
        // Fixed to CO, so each finished journal with lines is completed.
        String DocStatus = "CO";
        String tr_id = "";
        String oldtr_id = "";
        MJournal reserveJ = null;

        for (MFactAcct fact : facts) {

            // Grouping key made by concatenating the table ID and record ID as text. Example:
            // table 500 and record 42 give the key 50042.
            tr_id = Integer.toString(fact.getAD_Table_ID()).concat(Integer.toString(fact.getRecord_ID()));
            if (tr_id.compareTo(oldtr_id) != 0) {
                // On a key change the previous record's journal is finished first. The empty
                // oldtr_id marks the first fact, when no journal exists yet.
                if (oldtr_id.compareTo("") != 0){
                    // Finishing is wrapped so that an exception while balancing, committing or
                    // processing one journal is caught, and the next record still gets its own
                    // journal.
                    try {
                        if (countlines > 0) {
                            // Completing reserveJ
                            reserveJ.load(get_TrxName());

                            // Balancing needs the freshly reloaded header totals; the second
                            // reload takes in the added suspense line.
                            this.CreateBalanceLine(reserveJ);
                            reserveJ.load(get_TrxName());

                            reserveJ.save();
                            commitEx();

                            if (DocStatus.compareTo("CO") == 0
                                    || DocStatus.compareTo("VO") == 0)
                                reserveJ.processIt(DocStatus);
                            else if (DocStatus.compareTo("RE") == 0)
                                reserveJ.processIt("VO");

                            reserveJ.save();
                            countdocs ++;
                            addLog(reserveJ.getGL_Journal_ID(), reserveJ.getDateAcct(),
                                    null, reserveJ.getC_DocType().getPrintName() + " " + reserveJ.getDocumentNo());

                        } else {
                            reserveJ.delete(true);
                        }
                    }catch (Exception e){}
                }

                // The new header takes its date, organization and period from the first fact of
                // the record. Later facts of the same record are checked against that date and
                // organization.
                reserveJ = new MJournal(getCtx(), 0, get_TrxName());

                reserveJ.setPostingType("B");
                reserveJ.setC_AcctSchema_ID(acctSchemaDefault.getC_AcctSchema_ID());
                reserveJ.setGL_Budget_ID(MSysConfig.getIntValue("GL_BudgetID", 0, getAD_Client_ID()));
                reserveJ.setC_DocType_ID(MSysConfig.getIntValue("DocTypeBudgetReserved", 0, getAD_Client_ID()));
                reserveJ.setC_ConversionType_ID(MConversionType.TYPE_SPOT);
                reserveJ.setGL_Category_ID(108);
                reserveJ.setC_Currency_ID(acctSchema.getC_Currency_ID());
                reserveJ.setDateAcct(fact.getDateAcct());
                reserveJ.setDateDoc(fact.getDateAcct());
                reserveJ.setAD_Org_ID(fact.getAD_Org_ID());
                reserveJ.setC_Period_ID(fact.getC_Period_ID());
                // Source records other than GL journals are linked through a custom column named
                // after the source table plus _ID, such as C_Invoice_ID. These are the same
                // columns doIt queries when reversing.
                if (fact.getAD_Table_ID() != MJournal.Table_ID)
                    reserveJ.set_CustomColumn(fact.getAD_Table().getTableName().concat("_ID"),fact.getRecord_ID());
                // The description loads the source record with a generic Query on its own table
                // and reads its DocumentNo column.
                reserveJ.setDescription(
                        "Presupuesto Comprometido Para Documento: " + new Query(getCtx(), fact.getAD_Table().getTableName(),
                        fact.getAD_Table().getTableName().concat("_ID=") + fact.getRecord_ID(),
                        get_TrxName()).first().get_Value("DocumentNo").toString());
                // Storing AD_Table_ID and Record_ID lets the NOT EXISTS filter in
                // createReserveFromDate recognise the record once this journal is posted.
                reserveJ.set_CustomColumn("AD_Table_ID", fact.getAD_Table_ID());
                reserveJ.set_CustomColumn("Record_ID", fact.getRecord_ID());
                reserveJ.setGL_JournalBatch_ID(batchid);
                reserveJ.save();
                oldtr_id = tr_id;
                // The line counter restarts for the new record's journal.
                countlines = 0;
            }

            MJournalLine Jline = new MJournalLine(reserveJ);
            Jline.setAccount_ID(fact.getAccount_ID());
            Jline.setM_Product_ID(fact.getM_Product_ID());
            Jline.setC_BPartner_ID(fact.getC_BPartner_ID());
            Jline.setC_Project_ID(fact.getC_Project_ID());
            Jline.set_CustomColumn("C_Activity_ID", fact.getC_Activity_ID());

            // A rejected fact adds no line but does not end the group.
            if (!CheckBudgetPeriod(Jline.getAccount_ID(),
                    reserveJ.getDateAcct(),
                    reserveJ.getAD_Org_ID(),
                    Jline.get_ValueAsInt("C_Activity_ID"))) {
                Jline.delete(true);
                continue;
            }

            // Debit and credit are copied as accounted. The balance line added when the group is
            // finished offsets any difference between them.
            Jline.setAmtSourceDr(fact.getAmtAcctDr());
            Jline.setAmtSourceCr(fact.getAmtAcctCr());

            Jline.setC_UOM_ID(fact.getC_UOM_ID());
            reserveJ.load(get_TrxName());
            Jline.save();
            countlines++;
        }

        // The last group is never followed by a key change, so it is finished here with the same
        // steps.
        if (countlines > 0) {
            // Completing reserveJ
            reserveJ.load(get_TrxName());
            this.CreateBalanceLine(reserveJ);

            reserveJ.load(get_TrxName());
            reserveJ.save();
            commitEx();

            if (DocStatus.compareTo("CO") == 0
                    || DocStatus.compareTo("VO") == 0)
                reserveJ.processIt(DocStatus);
            else if (DocStatus.compareTo("RE") == 0)
                reserveJ.processIt("VO");

            reserveJ.save();
            countdocs ++;
            addLog(reserveJ.getGL_Journal_ID(), reserveJ.getDateAcct(),
                    null, reserveJ.getC_DocType().getPrintName() + " " + reserveJ.getDocumentNo());
        } else {
            reserveJ.delete(true);
        }
        return true;
    }

    /**
     * Returns true when at least one completed journal of posting type B and of the document type
     * in system config DocTypeBudget has a line whose valid combination matches the organization,
     * activity and account, in an active period whose dates enclose the given date. An activity of
     * 0 matches only combinations stored with activity 0. An SQL error is logged and counts as no
     * budget, so the caller drops the line.
     */
    protected boolean CheckBudgetPeriod(int accountID, Timestamp date, int AD_Org_ID, int C_Activity_ID){
        StringBuffer sql = new StringBuffer();
        boolean valid = false;
        // All values are inlined into the SQL, the date as timestamp text compared against each
        // period's start and end date.
        sql.append("SELECT v.account_ID FROM gl_journalline jl JOIN gl_journal j on j.gl_journal_id = jl.gl_journal_id")
                .append(" JOIN c_validcombination v on v.c_validcombination_id = jl.c_validcombination_id")
                .append(" WHERE j.postingtype = 'B' AND DocStatus = 'CO'")
                .append(" AND v.AD_Org_ID = ").append(AD_Org_ID)
                .append(" AND v.C_Activity_ID = ").append(C_Activity_ID)
                .append(" AND C_Period_ID IN (SELECT C_Period_ID FROM C_Period WHERE isactive = 'Y'")
                .append(" AND '").append(date).append("' between startdate and enddate)")
                .append(" AND j.C_Doctype_ID = ").append(MSysConfig.getIntValue("DocTypeBudget", 0, getAD_Client_ID()))
                .append(" AND v.account_ID = ").append(accountID);

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = DB.prepareStatement(sql.toString(), null);
            rs = pstmt.executeQuery();
            // One matching row is enough. Amounts are not compared, so this confirms that a budget
            // exists, not that it covers the committed amount.
            if (rs.next())
                valid = true;
            rs.close();
            pstmt.close();

        } catch (Exception e) {
            log.log(Level.SEVERE, sql.toString(), e);
        }
        return valid;
    }

    /**
     * Balances the journal by adding one line for the difference between its header totals, posted
     * to the client schema's suspense balancing account, and then saves the header. Callers reload
     * the journal first, because the totals are read from the header. Example: Dr 150 and Cr 0 add
     * a credit line of 150; Dr 100 and Cr 140 add a debit line of 40.
     */
    protected boolean CreateBalanceLine(MJournal journal) throws SQLException {
        if (journal.getTotalCr().compareTo(journal.getTotalDr()) != 0) {
            MJournalLine line = new MJournalLine(journal);

            if (journal.getTotalCr().compareTo(journal.getTotalDr()) > 0)
                line.setAmtSourceDr(journal.getTotalCr().subtract(journal.getTotalDr()));
            else
                line.setAmtSourceCr(journal.getTotalDr().subtract(journal.getTotalCr()));

            // The schema is read again through a new MClient instead of the acctSchema field. Only
            // the account is set on the balancing line.
            MClient client = new MClient(getCtx(), getAD_Client_ID(), get_TrxName());
            line.setAccount_ID(client.getAcctSchema().getAcctSchemaGL().getSuspenseBalancing_A().getAccount_ID());
            line.save();
        }
        // The header is saved whether or not a balancing line was added.
        journal.save();
        return true;
    }

}
