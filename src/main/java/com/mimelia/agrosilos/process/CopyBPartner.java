/*
 * Copies business partners chosen by the process parameters from the local database into a second
 * PostgreSQL database reached through dblink, using the connection string stored under the system
 * configuration key dblink_strconndiasa. doIt loads the matching local partners in ID order and
 * looks each one up remotely by its Value. For a partner already on the remote side, only its
 * planning visit is synced. For a new one, it inserts the partner, its first address, all its
 * partner-location rows, its first contact and its planning visits, in that order, and advances a
 * remote ad_sequence row after each insert. Remote IDs come from max(id)+1 queries, and the remote
 * partner and address IDs are kept in fields that the later inserts read.
 */
package com.mimelia.agrosilos.process;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.logging.Level;

import org.adempiere.core.domains.models.I_C_SalesRegion;
import org.compiere.model.MBPartner;
import org.compiere.model.MBPartnerLocation;
import org.compiere.model.MLocation;
import org.compiere.model.MSalesRegion;
import org.compiere.model.MSysConfig;
import org.compiere.model.MUser;
import org.compiere.model.Query;
import org.adempiere.core.domains.models.X_C_BPartner;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;

public class CopyBPartner extends SvrProcess {
	
	//Parameters
	private int p_C_BPartner_ID;
	/**
	 * Both bounds come from the one C_BPartner_ID range parameter; doIt filters on them only when
	 * both are above zero.
	 */
	private int p_C_BPartner_ID_To;
	//Diasa Last ID
	private int DiasaC_BPartner_ID;
	
	/**
	 * Remote ID the current partner gets or links to; doIt sets it to the remote max+1 before each
	 * partner, and the contact, partner-location and planning-visit inserts all use it as their
	 * c_bpartner_id.
	 */
	private int DiasaLastC_BPartner_ID;
	/**
	 * Written only as a side effect of getDiasaLastLocationID, which CreateLocation calls, and
	 * read by CreateBPLocation; if CreateLocation inserts nothing, it keeps the value from an
	 * earlier partner, or 0.
	 */
	private int DiasaLastC_Location_ID;
	
  /**
   * Filled at the start of doIt and spliced into every dblink and dblink_exec call, so no remote
   * helper works before doIt has run.
   */
  private String dblink_strconndiasa="";
  /**
   * Zero or null (the defaults) means the matching filter is left out of the where clause.
   */
  private int p_SalesRep_ID;
  private Timestamp p_Created = null;
  private Timestamp p_Created_To = null;
  private Timestamp p_Updated = null;
  private Timestamp p_Updated_To = null;

	/**
	 * Reads the parameters into the fields; a parameter with a null value is skipped, and an
	 * unrecognised name is only logged, so the process still runs.
	 */
	@Override
	protected void prepare() {
    for (ProcessInfoParameter para : getParameter())
    {
    	String name = para.getParameterName();
			
			// Skipping null values leaves the fields at 0 or null, which doIt reads as "no
			// filter".
			if (para.getParameter() == null) continue;
			
      if (name.equals(X_C_BPartner.COLUMNNAME_C_BPartner_ID))
      {
      	p_C_BPartner_ID = para.getParameterAsInt();
      	p_C_BPartner_ID_To = para.getParameter_ToAsInt();
      } 
      else if (name.equals(X_C_BPartner.COLUMNNAME_SalesRep_ID)) 
      {      	
        p_SalesRep_ID = para.getParameterAsInt();
      }
      else if (name.equals("Created"))
      {      	
      	// The casts assume the date parameters arrive as Timestamp; any other type throws
      	// ClassCastException here.
      	p_Created = (Timestamp) para.getParameter();
          p_Created_To = (Timestamp) para.getParameter_To();
      }
      else if (name.equals("Updated"))
      {      	
      	p_Updated = (Timestamp) para.getParameter();
          p_Updated_To = (Timestamp) para.getParameter_To();
      }
        
      else
      	log.log(Level.SEVERE,"Unknown Parameter: " + name);
    }
	}

	/**
	 * Returns the first error message and stops at once, so partners earlier in the list stay
	 * copied and later ones are not tried; each remote step is its own dblink_exec call, so a
	 * later failure does not undo what earlier steps sent.
	 */
	@Override
	protected String doIt() throws Exception 
	{
		
		// Read per client from the system configuration; every remote query below depends on this
		// value.
		dblink_strconndiasa=MSysConfig.getValue("dblink_strconndiasa",Env.getAD_Client_ID(Env.getCtx()));
		// Each filter adds " AND " only when something is already there; for example, range 10–20
		// plus sales rep 100 gives " C_BPartner_ID Between 10 AND 20 AND  SalesRep_ID = 100".
		String where = "";
		//Verify Parameter into the Process
		if ((p_C_BPartner_ID > 0) && (p_C_BPartner_ID_To > 0) )
		{
			where = " C_BPartner_ID Between "+ p_C_BPartner_ID + " AND "
					+ p_C_BPartner_ID_To;
		}
		if (p_SalesRep_ID > 0)
		{
			if (!"".equals(where)) {
				where += " AND ";
			}
			where += " SalesRep_ID = " + p_SalesRep_ID;
		}
		// Timestamps are embedded through Timestamp.toString inside single quotes, in the
		// yyyy-mm-dd hh:mm:ss.fffffffff form; a range with only one end set is ignored.
		if (p_Created != null && p_Created_To != null)
		{
			if (!"".equals(where)) {
				where += " AND ";
			}
			where += " Created Between '"+ p_Created + "' AND '"
					+ p_Created_To + "'";
		}
		// With no filter set, where stays empty and the query gets no condition beyond what Query
		// itself adds.
		if (p_Updated != null && p_Updated_To != null)
		{
			if (!"".equals(where)) {
				where += " AND ";
			}
			where += " Updated Between '"+ p_Updated + "' AND '"
					+ p_Updated_To + "'";
		}
		//Verify BPartner 
		List<MBPartner> BPartners = new Query(getCtx(),X_C_BPartner.Table_Name,where,get_TrxName())
	  .setOrderBy(X_C_BPartner.COLUMNNAME_C_BPartner_ID + " ASC")
	  .list();
		//Get BPartners Filtered
		for(MBPartner BPartner : BPartners)
		{
			// Fetched again for each partner, so it matches the max+1 that CreateBPartner reads
			// for its VALUES, since nothing is inserted into the remote c_bpartner between the two
			// calls; findBPartnerID then matches by Value, and 0 means "not found" (a failed
			// lookup also gives 0).
			DiasaLastC_BPartner_ID = getDiasaLastCBpartnerID();
			//Verify Bpartner if exist on Diasa DB
			DiasaC_BPartner_ID = findBPartnerID(BPartner.getValue());			
			//Verify BPartner on Diasa
			if (DiasaC_BPartner_ID != 0)	
			{				
				// For a partner that already exists remotely, only the planning visit is synced;
				// the partner, addresses and contact stay as they are.
				UpdateXX_MB_Planningvisit(DiasaC_BPartner_ID,BPartner.get_ID());				
			}
			else			//Create BPartner
			{				
				// The order matters: CreateLocation records the remote address ID that
				// CreateBPLocation uses, and CreateXX_MB_Planningvisit looks up the remote partner
				// locations that CreateBPLocation inserts.
				if(!CreateBPartner(BPartner.getC_BPartner_ID()))
				{
					return "ERROR CREANDO TERCERO";
				}				
				if(!CreateLocation(BPartner.getC_BPartner_ID()))
				{
					return "ERROR CREANDO DIRECCION";
				}						
				if(!CreateBPLocation(BPartner.getC_BPartner_ID()))
				{
					return "ERROR ASOCIANDO DIRECCION";
				}				
				if(!CreateUser(BPartner.getC_BPartner_ID()))
				{
					return "ERROR CREANDO CONTACTO";
				}				
				if(!CreateXX_MB_Planningvisit(BPartner.getC_BPartner_ID()))
				{
					return "ERROR CREANDO PLANNING VISIT";
				}				
			}
		}
		return "OK";
	}
	
	protected int findBPartnerID(String value)
	{
		int ID = 0;
		// quotes are doubled twice: once for the local literal, once for the remote one
		String safeValue = (value == null) ? null : value.replace("'", "''''");
		// The remote query is itself a literal inside the local dblink call, so a value like
		// O'Hara becomes O''''Hara here, O''Hara in the remote SQL text, and the literal O'Hara on
		// the remote side.
		StringBuffer sql = new StringBuffer("(SELECT * FROM dblink('"+dblink_strconndiasa+"',");
		sql .append("'SELECT C_BPartner_ID FROM C_BPartner WHERE value =''"+safeValue+"'' LIMIT 1')"
				+" as diasa(C_BPartner_ID numeric))" );
		try {
			PreparedStatement pstmt = DB.prepareStatement(sql.toString(), null);
			// The remote result is cast to a numeric column alias, and getInt reads it as an int.
			ResultSet rs = pstmt.executeQuery();
			if(rs.next())
			{
				// LIMIT 1 on the remote side means only the first match counts; with no match, ID
				// stays 0, and doIt then creates the partner.
				ID = rs.getInt(1);
			}
			rs.close();
			pstmt.close();
		}
		catch (SQLException e) {
			log.log(Level.SEVERE, sql.toString(), e);
		}
		
		return ID;
	}
	
	/**
	 * Gives the next free remote partner ID as max+1; an aggregate always returns one row, so
	 * rs.next is not checked, and an empty remote table gives a null max that getInt reads as 0.
	 */
	protected Integer getDiasaLastCBpartnerID()
	{
		Integer ID = 0;
		StringBuffer sql = new StringBuffer("(SELECT * FROM dblink('"+dblink_strconndiasa+"',");
		sql .append("'SELECT max(c_bpartner_id)+1 as c_bpartner_id FROM c_bpartner')"
				+" as diasa(c_bpartner_id numeric))" );
		try {
			PreparedStatement pstmt = DB.prepareStatement(sql.toString(), null);
			ResultSet rs = pstmt.executeQuery();
			rs.next();
			ID = rs.getInt(1);
			rs.close();
			pstmt.close();
		}
		catch (SQLException e) {
			log.log(Level.SEVERE, sql.toString(), e);
		}
		
		return ID;
	}
	
	/**
	 * Same max+1 pattern as the partner ID, on the remote ad_user table, for the contact that
	 * CreateUser inserts.
	 */
	protected Integer getDiasaLastUserID()
	{
		Integer ID = 0;
		StringBuffer sql = new StringBuffer("(SELECT * FROM dblink('"+dblink_strconndiasa+"',");
		sql .append("'SELECT max(AD_user_id)+1 as ad_user_id FROM ad_user')"
				+" as diasa(ad_user_id numeric))" );
		try {
			PreparedStatement pstmt = DB.prepareStatement(sql.toString(), null);
			ResultSet rs = pstmt.executeQuery();
			rs.next();
			ID = rs.getInt(1);
			rs.close();
			pstmt.close();
		}
		catch (SQLException e) {
			log.log(Level.SEVERE, sql.toString(), e);
		}
		
		return ID;
	}
		
	/**
	 * Gives the base ID for the remote partner-location rows; CreateBPLocation adds its row
	 * counter to it.
	 */
	protected Integer getDiasaLastBPLocationID()
	{
		Integer ID = 0;
		StringBuffer sql = new StringBuffer("(SELECT * FROM dblink('"+dblink_strconndiasa+"',");
		sql .append("'SELECT max(c_bpartner_location_id)+1 as c_bpartner_location_id FROM c_bpartner_location')"
				+" as diasa(c_bpartner_location_id numeric))" );
		try {
			PreparedStatement pstmt = DB.prepareStatement(sql.toString(), null);
			ResultSet rs = pstmt.executeQuery();
			rs.next();
			ID = rs.getInt(1);
			rs.close();
			pstmt.close();
		}
		catch (SQLException e) {
			log.log(Level.SEVERE, sql.toString(), e);
		}
		
		return ID;
	}
	
	/**
	 * Unlike the other max+1 helpers, this one also stores the result in DiasaLastC_Location_ID,
	 * which CreateBPLocation later links each partner-location row to.
	 */
	protected Integer getDiasaLastLocationID()
	{
		Integer ID = 0;
		StringBuffer sql = new StringBuffer("(SELECT * FROM dblink('"+dblink_strconndiasa+"',");
		sql .append("'SELECT max(c_location_id)+1 as c_location_id FROM c_location')"
				+" as diasa(c_location_id numeric))" );
		try {
			PreparedStatement pstmt = DB.prepareStatement(sql.toString(), null);
			ResultSet rs = pstmt.executeQuery();
			rs.next();
			ID = rs.getInt(1);
			rs.close();
			pstmt.close();
		}
		catch (SQLException e) {
			log.log(Level.SEVERE, sql.toString(), e);
		}
		DiasaLastC_Location_ID = ID;
		return ID;
	}
	
	/**
	 * Gives the next free remote planning-visit ID; CreateXX_MB_Planningvisit adds its row counter
	 * to it.
	 */
	protected Integer getDiasaLastPlanningVisitID()
	{
		Integer ID = 0;
		StringBuffer sql = new StringBuffer("(SELECT * FROM dblink('"+dblink_strconndiasa+"',");
		sql .append("'SELECT max(xx_mb_planningvisit_id)+1 as xx_mb_planningvisit_id FROM xx_mb_planningvisit')"
				+" as diasa(xx_mb_planningvisit_id numeric))" );
		try {
			PreparedStatement pstmt = DB.prepareStatement(sql.toString(), null);
			ResultSet rs = pstmt.executeQuery();
			rs.next();
			ID = rs.getInt(1);
			rs.close();
			pstmt.close();
		}
		catch (SQLException e) {
			log.log(Level.SEVERE, sql.toString(), e);
		}
		return ID;
	}
	
	/**
	 * Gives the first active, valid remote planning visit of the given remote partner, or 0 when
	 * there is none; an int needs no quoting inside the nested literal.
	 */
	protected Integer getDiasaLastPlanningVisitID(int C_BPartner_ID)
	{
		Integer ID = 0;
		StringBuffer sql = new StringBuffer("(SELECT * FROM dblink('"+dblink_strconndiasa+"',");
		sql .append("'SELECT xx_mb_planningvisit_id as xx_mb_planningvisit_id FROM xx_mb_planningvisit where c_bpartner_id="+C_BPartner_ID+
				" AND isactive=''Y'' AND isvalid=''Y'' ')"
				+" as diasa(xx_mb_planningvisit_id numeric))" );
		try {
			PreparedStatement pstmt = DB.prepareStatement(sql.toString(), null);
			ResultSet rs = pstmt.executeQuery();
			if (rs.next())
				ID = rs.getInt(1);
			rs.close();
			pstmt.close();
		}
		catch (SQLException e) {
			log.log(Level.SEVERE, sql.toString(), e);
		}
		return ID;
	}
	
	/**
	 * Maps a local sales rep to a remote AD_User by exact name, taking the first row; 0 when not
	 * found, which ParseValue(Integer) turns into SQL null.
	 */
	protected Integer findSalesRepID(String name)
	{
		Integer ID = 0;
		String safeName = (name == null) ? null : name.replace("'", "''''");
		StringBuffer sql = new StringBuffer("(SELECT * FROM dblink('"+dblink_strconndiasa+"',");
		sql .append("'SELECT AD_User_ID FROM AD_User WHERE name =''"+safeName+"'' LIMIT 1')"
				+" as diasa(AD_User_id numeric))" );
		try {
			PreparedStatement pstmt = DB.prepareStatement(sql.toString(), null);
			ResultSet rs = pstmt.executeQuery();
			if (rs.next())
				ID = rs.getInt(1);			
			rs.close();
			pstmt.close();
		}
		catch (SQLException e) {
			log.log(Level.SEVERE, sql.toString(), e);
		}
		
		return ID;
	}
	
	/**
	 * Returns the first remote c_bpartner_location_id of the given remote partner, so every
	 * planning-visit location column of that partner maps to the same remote row; 0 when none
	 * exists.
	 */
	protected Integer findCBPlocation(MBPartnerLocation location,int C_BPartner_ID)
	{
		Integer ID = 0;
		StringBuffer sql = new StringBuffer("(SELECT * FROM dblink('"+dblink_strconndiasa+"',");
		sql .append("'SELECT c_bpartner_location_id FROM c_bpartner_location WHERE C_Bpartner_ID ="
		            +"''"+C_BPartner_ID+"'' LIMIT 1')"
				+" as diasa(c_bpartner_location_id numeric))" );
		try {
			PreparedStatement pstmt = DB.prepareStatement(sql.toString(), null);
			ResultSet rs = pstmt.executeQuery();
			if (rs.next())
				ID = rs.getInt(1);			
			rs.close();
			pstmt.close();
		}
		catch (SQLException e) {
			log.log(Level.SEVERE, sql.toString(), e);
		}
		
		return ID;
	}
	
	/**
	 * Maps a sales region to the remote one by name, with quotes doubled as in findBPartnerID; 0
	 * when no remote region has that name.
	 */
	protected Integer findSalesRegion(I_C_SalesRegion i_C_SalesRegion)
	{
		Integer ID = 0;
		String name = i_C_SalesRegion.getName();
		String safeName = (name == null) ? null : name.replace("'", "''''");
		StringBuffer sql = new StringBuffer("(SELECT * FROM dblink('"+dblink_strconndiasa+"',");
		sql .append("'SELECT C_SalesRegion_id FROM C_SalesRegion WHERE name =''"+safeName+"'' LIMIT 1')"
				+" as diasa(C_SalesRegion_id numeric))" );
		try {
			PreparedStatement pstmt = DB.prepareStatement(sql.toString(), null);
			ResultSet rs = pstmt.executeQuery();
			if (rs.next())
				ID = rs.getInt(1);
			rs.close();
			pstmt.close();
		}
		catch (SQLException e) {
			log.log(Level.SEVERE, sql.toString(), e);
		}
		
		return ID;
	}
	
	/**
	 * Produces ''Y'' or ''N'', which turns into 'Y' or 'N' once the outer dblink_exec literal is
	 * unwrapped remotely.
	 */
	protected String ParseValue(boolean Value)
	{
		String Result = "";
		if (Value)
			Result ="''Y''";
		else
			Result ="''N''";
		return Result;
	}
	
	/**
	 * Turns get_ValueAsString output into a remote SQL value: "true" and "false" from boolean
	 * columns become Y and N, null or empty becomes the keyword null, and anything else is quoted
	 * with quotes doubled twice, so abc becomes ''abc''.
	 */
	protected String ParseValue(String Value)
	{
		String Result = "";
		if (Value != null && !Value.isEmpty())
		{
			if (Value.compareTo("true")==0)
				Result ="''Y''";
			else if (Value.compareTo("false")==0)
				Result ="''N''";
			else
				Result ="''"+Value.replace("'", "''''")+"''";
		}
		else
		{
			// Unquoted, so the remote column gets SQL NULL rather than an empty string.
			Result ="null";
		}
		return Result;
	}
	
	/**
	 * A non-null timestamp is quoted in its toString form; null gives the null keyword.
	 */
	protected String ParseValue(Timestamp Value)
	{
		String Result = "";
		if (Value != null)
		{
			Result ="''"+Value+"''";
		}
		else
		{
			Result ="null";
		}
		return Result;
	}
	
	/**
	 * Maps 0 to null so that unset foreign keys are stored as NULL remotely; concatenating the
	 * null Integer writes the text null, for example 0 gives null and 42 gives 42. A null argument
	 * throws NullPointerException when it is unboxed for the comparison.
	 */
	protected Integer ParseValue(Integer Value)
	{
		Integer Result = 0;
		if (Value != 0)
		{
			Result =Value;
		}
		else
		{
			Result =null;
		}
		return Result;
	}
	
	/**
	 * Builds one INSERT whose VALUES list must line up one-to-one with the column list, so adding
	 * a column means editing both in the same position. Optional IDs use "x != 0 ? x : null",
	 * where concatenating null writes the SQL keyword null. Raw get_Value results are appended
	 * without quotes.
	 */
	protected boolean CreateBPartner(int C_BPartner_ID)
	{
		StringBuffer sql = null;
		MBPartner BPartner = new MBPartner(getCtx(), C_BPartner_ID, get_TrxName());
		sql = new StringBuffer("SELECT dblink_exec('"+dblink_strconndiasa+"', ");
		sql.append("'INSERT INTO c_Bpartner(c_bpartner_id,ad_client_id,ad_org_id,createdby,updatedby,isactive,value,"
				+ "name,name2,description,issummary,c_bp_group_id,isonetime,isprospect,isvendor,iscustomer,isemployee,"
				+ "issalesrep,referenceno,duns,url,ad_language,taxid,istaxexempt,c_invoiceschedule_id,rating,salesvolume,"
				+ "numberemployees,naics,firstsale,acqusitioncost,potentiallifetimevalue,actuallifetimevalue,"
				+ "shareofcustomer,paymentrule,so_creditlimit,c_paymentterm_id,m_pricelist_id,m_discountschema_id,"
				+ "c_dunning_id,isdiscountprinted,so_description,poreference,paymentrulepo,po_pricelist_id,"
				+ "po_discountschema_id,po_paymentterm_id,documentcopies,c_greeting_id,invoicerule,deliveryrule,"
				+ "freightcostrule,deliveryviarule,salesrep_id,sendemail,bpartner_parent_id,invoice_printformat_id,"
				+ "socreditstatus,shelflifeminpct,ad_orgbp_id,flatdiscount,dunninggrace,c_taxgroup_id,"
				+ "logo_id,ispotaxexempt,ismanufacturer,cantidad_arroz,datacosecha,condicion_trabajador,isinclude,"
				+ "iscarrier,dvid,xx_tipopersona,ispop,hightvolumen,scope,pollproduct1,pollproduct2,"
				+ "pollproduct3,pollproduct4,pollproduct5,pollproduct6,pollproduct7,pollproduct8,"
				+ "pollproductcategory1,pollproductcategory2,pollproductcategory3,sharemarket,"
				+ "purchasemonday,purchasetuesday,purchasewednesday,purchasethursday,purchasefriday,"
				+ "purchasesaturday,qtyprovider,isprepaid,purchasefrequency,xx_numeross,xx_gruporenta,xx_numerodependientes,"
				+ "birthday,xx_genero,a1_codigotarjeta,xx_bp_subgroup,xx_apc_tbp,xx_mother_last_name,"
				+ "xx_last_name,xx_surname,xx_first_name"
				+ ")");
		// The inserted ID comes from a fresh max+1 query, equal to DiasaLastC_BPartner_ID as set
		// in doIt, which the later child inserts use.
		sql.append("VALUES ("
				+getDiasaLastCBpartnerID()+","
				+BPartner.getAD_Client_ID()+","
				+BPartner.getAD_Org_ID()+","
				+getAD_User_ID()+","
				+getAD_User_ID()+","
				+((BPartner.isActive()) ? "''Y''" : "''N''" )+","
				+ParseValue(BPartner.getValue())+","
				+ParseValue(BPartner.getName())+","
				+ParseValue(BPartner.getName2())+","
				+ParseValue(BPartner.getDescription())+","
				+((BPartner.isSummary()) ? "''Y''" : "''N''" )+","
				+BPartner.getC_BP_Group_ID()+","
				+((BPartner.isOneTime()) ? "''Y''" : "''N''" )+","				
				+((BPartner.isProspect()) ? "''Y''" : "''N''" )+","
				+((BPartner.isVendor()) ? "''Y''" : "''N''" )+","
				+((BPartner.isCustomer()) ? "''Y''" : "''N''" )+","
				+((BPartner.isEmployee()) ? "''Y''" : "''N''" )+","
				+((BPartner.isSalesRep()) ? "''Y''" : "''N''" )+","
				+ParseValue(BPartner.getReferenceNo())+","
				+ParseValue(BPartner.getDUNS())+","
				+ParseValue(BPartner.getURL())+","
				+ParseValue(BPartner.getAD_Language())+","
				+ParseValue(BPartner.getTaxID())+","
				+((BPartner.isTaxExempt()) ? "''Y''" : "''N''" )+","
				+((BPartner.getC_InvoiceSchedule_ID()!= 0) ? BPartner.getC_InvoiceSchedule_ID() : null )+","
				+ParseValue(BPartner.getRating())+","
				+BPartner.getSalesVolume()+","
				+BPartner.getNumberEmployees()+","
				+ParseValue(BPartner.getNAICS())+","
				+ParseValue(BPartner.getFirstSale())+","
				+BPartner.getAcqusitionCost()+","
				+BPartner.getPotentialLifeTimeValue()+","
				+BPartner.getActualLifeTimeValue()+","
				+BPartner.getShareOfCustomer()+","
				+ParseValue(BPartner.getPaymentRule())+","
				+BPartner.getSO_CreditLimit()+","				
				+((BPartner.getC_PaymentTerm_ID()!= 0) ? BPartner.getC_PaymentTerm_ID() : null )+","
				+((BPartner.getM_PriceList_ID()!= 0) ? BPartner.getM_PriceList_ID() : null )+","				
				+((BPartner.getM_DiscountSchema_ID()!= 0) ? BPartner.getM_DiscountSchema_ID() : null )+","
				+((BPartner.getC_Dunning_ID()!= 0) ? BPartner.getC_Dunning_ID() : null )+","
				+((BPartner.isDiscountPrinted()) ? "''Y''" : "''N''" )+","
				+ParseValue(BPartner.getSO_Description())+","
				+ParseValue(BPartner.getPOReference())+","
				+ParseValue(BPartner.getPaymentRulePO())+","
				+((BPartner.getPO_PriceList_ID()!= 0) ? BPartner.getPO_PriceList_ID() : null )+","
				+((BPartner.getPO_DiscountSchema_ID()!= 0) ? BPartner.getPO_DiscountSchema_ID() : null )+","
				+((BPartner.getPO_PaymentTerm_ID()!= 0) ? BPartner.getPO_PaymentTerm_ID() : null )+","
				+((BPartner.getDocumentCopies())+","				
				+((BPartner.getC_Greeting_ID()!= 0) ? BPartner.getC_Greeting_ID() : null ))+","
				+ParseValue(BPartner.getInvoiceRule())+","
				+ParseValue(BPartner.getDeliveryRule())+","
				+ParseValue(BPartner.getFreightCostRule())+","
				+ParseValue(BPartner.getDeliveryViaRule())+","
				+ParseValue(findSalesRepID(BPartner.getSalesRep().getName())) +","
				+((BPartner.isSendEMail()) ? "''Y''" : "''N''" )+","
				+((BPartner.getBPartner_Parent_ID()!= 0) ? BPartner.getBPartner_Parent_ID() : null )+","
				+((BPartner.getInvoice_PrintFormat_ID()!= 0) ? BPartner.getInvoice_PrintFormat_ID() : null )+","
				+ParseValue(BPartner.getSOCreditStatus())+","
				+BPartner.getShelfLifeMinPct()+","
				+ParseValue(BPartner.getAD_OrgBP_ID())+","
				+BPartner.getFlatDiscount()+","
				+ParseValue(BPartner.getDunningGrace())+","
				+((BPartner.getC_TaxGroup_ID()!= 0) ? BPartner.getC_TaxGroup_ID() : null )+","
				+((BPartner.getLogo_ID()!= 0) ? BPartner.getLogo_ID() : null )+","
				+((BPartner.isPOTaxExempt()) ? "''Y''" : "''N''" )+","
				+((BPartner.isManufacturer()) ? "''Y''" : "''N''" )+","
				+BPartner.get_Value("cantidad_arroz")+","
				+ParseValue(BPartner.get_ValueAsString("datacosecha"))+","
				+ParseValue(BPartner.get_ValueAsString("condicion_trabajador"))+"," 
				+((BPartner.get_ValueAsBoolean("isinclude")) ? "''Y''" : "''N''" )+","
				+((BPartner.get_ValueAsBoolean("iscarrier")) ? "''Y''" : "''N''" )+","
				+ParseValue(BPartner.get_ValueAsString("dvid"))+","
				+ParseValue(BPartner.get_ValueAsString("xx_tipopersona"))+","
				+ParseValue(BPartner.get_ValueAsString("ispop"))+","
				+ParseValue(BPartner.get_ValueAsString("hightvolumen"))+","
				+ParseValue(BPartner.get_ValueAsString("scope"))+","
				+ParseValue(BPartner.get_ValueAsString("pollproduct1"))+","
				+ParseValue(BPartner.get_ValueAsString("pollproduct2"))+","
				+ParseValue(BPartner.get_ValueAsString("pollproduct3"))+","
				+ParseValue(BPartner.get_ValueAsString("pollproduct4"))+","
				+ParseValue(BPartner.get_ValueAsString("pollproduct5"))+","
				+ParseValue(BPartner.get_ValueAsString("pollproduct6"))+","
				+ParseValue(BPartner.get_ValueAsString("pollproduct7"))+","
				+ParseValue(BPartner.get_ValueAsString("pollproduct8"))+","
				+ParseValue(BPartner.get_ValueAsString("pollproductcategory1"))+","
				+ParseValue(BPartner.get_ValueAsString("pollproductcategory2"))+","
				+ParseValue(BPartner.get_ValueAsString("pollproductcategory3"))+","
				+ParseValue(BPartner.get_ValueAsString("sharemarket"))+","
				+ParseValue(BPartner.get_ValueAsString("purchasemonday"))+","
				+ParseValue(BPartner.get_ValueAsString("purchasetuesday"))+","
				+ParseValue(BPartner.get_ValueAsString("purchasewednesday"))+","
				+ParseValue(BPartner.get_ValueAsString("purchasethursday"))+","
				+ParseValue(BPartner.get_ValueAsString("purchasefriday"))+","
				+ParseValue(BPartner.get_ValueAsString("purchasesaturday"))+","
				+BPartner.get_Value("qtyprovider")+","
				+ParseValue(BPartner.get_ValueAsString("isprepaid"))+","
				+ParseValue(BPartner.get_ValueAsString("purchasefrequency"))+","
				+ParseValue(BPartner.get_ValueAsString("xx_numeross"))+","			    				
				+ParseValue(BPartner.get_ValueAsString("xx_gruporenta"))+","
				+ParseValue(BPartner.get_ValueAsString("xx_numerodependientes"))+","
				+ParseValue(BPartner.get_ValueAsString("birthday"))+","
				+ParseValue(BPartner.get_ValueAsString("xx_genero"))+","
				+ParseValue(BPartner.get_ValueAsString("a1_codigotarjeta"))+","
				+ParseValue(BPartner.get_ValueAsString("xx_bp_subgroup"))+","
				+ParseValue(BPartner.get_ValueAsString("xx_apc_tbp"))+","
				+ParseValue(BPartner.get_ValueAsString("xx_mother_last_name"))+","
				+ParseValue(BPartner.get_ValueAsString("xx_last_name"))+","
				+ParseValue(BPartner.get_ValueAsString("xx_surname"))+","
				+ParseValue(BPartner.get_ValueAsString("xx_first_name"))+")');"
		);
		// Prints the whole statement to standard output on every call, in addition to the log
		// entry written on failure.
		System.out.println(sql);
		try {
			PreparedStatement pstmt = DB.prepareStatement(sql.toString(), null);
			ResultSet rs = pstmt.executeQuery();
			// dblink_exec returns one status row; it is read only to consume the result, and an
			// error shows up as SQLException.
			rs.next();
			rs.close();
			pstmt.close();
		}
		catch (SQLException e) {
			log.log(Level.SEVERE, sql.toString(), e);
			return false;
		}
		// Logged at SEVERE as a progress note; the remote ID and the Value are joined with no
		// separator, so ID 1005 and Value C01 read as 1005C01-Name.
		log.log(Level.SEVERE, "Copied BPartner: "+DiasaLastC_BPartner_ID+BPartner.getValue()+"-"+BPartner.getName());
		// Moves the remote sequence row forward by one so that it passes the ID taken through
		// max+1; a failure here is only logged, and the method still reports success.
		String sqlUpdate = "SELECT dblink_exec('"+dblink_strconndiasa+"', ";
		sqlUpdate+= "'UPDATE ad_sequence SET currentnext=currentnext+1,updated=now() WHERE ad_sequence_ID=206')";
		try {
			PreparedStatement pstmtUP = DB.prepareStatement(sqlUpdate, null);
			ResultSet rsUP = pstmtUP.executeQuery();
			rsUP.next();
			rsUP.close();
			pstmtUP.close();
		}
		catch (SQLException e) {
			log.log(Level.SEVERE, sql.toString(), e);
		}
		
		return true;
		
	}
	
	/**
	 * Copies only the first local contact of the partner and links it to DiasaLastC_BPartner_ID; a
	 * partner with no contact is logged and counts as success.
	 */
	protected boolean CreateUser(int C_BPartner_ID)
	{
		StringBuffer sql = null;
		X_C_BPartner BPartner = new X_C_BPartner(getCtx(), C_BPartner_ID, get_TrxName());
		MUser User = new Query(getCtx(),MUser.Table_Name,"C_Bpartner_ID = " +  BPartner.getC_BPartner_ID(),get_TrxName()).first();
		if (User != null)
		{
			sql = new StringBuffer("SELECT dblink_exec('"+dblink_strconndiasa+"', ");
			sql.append("'INSERT INTO AD_User(ad_user_id,ad_client_id,ad_org_id,isactive,createdby,updatedby,"
					+ "name,description,email,supervisor_id,c_bpartner_id,emailuser,emailuserpw,c_greeting_id,"
					+ "title,comments,phone,phone2,fax,birthday,value,isinpayroll,ascfin,ascinicio,baudios,bitdatos,"
					+ "bitparada,longitudtrm,paridad,posfincorte,posiniciocorte,puertors,vposiniciocorte,vposfincorte,"
					+ "xx_ruta_archivo_ach,xx_extension_archivo_ach,xx_fiscalprinterconfig_id,m_warehouse_id)" );
			// The remote contact ID is the remote max+1, read while the statement is built.
			sql .append("VALUES ("+getDiasaLastUserID()+","
					+User.getAD_Client_ID()+","
					+User.getAD_Org_ID()+","
					+ParseValue(User.isActive())+","
					+getAD_User_ID()+","
					+getAD_User_ID()+","
					+ParseValue(User.getName())+","
					+ParseValue(User.getDescription())+","
					+ParseValue(User.getEMail())+","
					+ParseValue((User.getSupervisor_ID()))+","
					+DiasaLastC_BPartner_ID+","
					+ParseValue(User.getEMailUser())+","					
					+ParseValue(User.getEMailUserPW())+","
					+ParseValue(User.getC_Greeting_ID())+","
					+ParseValue(User.getTitle())+","
					+ParseValue(User.getComments())+","
					+ParseValue(User.getPhone())+","
					+ParseValue(User.getPhone2())+","
					+ParseValue(User.getFax())+","
					+ParseValue(User.getBirthday())+","
					+ParseValue(User.getValue())+","
					+ParseValue(User.isInPayroll())+","									
					+ParseValue(User.get_ValueAsString("ascfin"))+","
					+ParseValue(User.get_ValueAsString("ascinicio"))+","
					+ParseValue(User.get_ValueAsString("baudios"))+","
					+ParseValue(User.get_ValueAsString("bitdatos"))+","
					+ParseValue(User.get_ValueAsString("bitparada"))+","
					+User.get_Value("longitudtrm")+","					
					+ParseValue(User.get_ValueAsString("paridad"))+","
					+User.get_Value("posfincorte")+","
					+User.get_Value("posiniciocorte")+","
				   +ParseValue(User.get_ValueAsString("puertors"))+","
				   +User.get_Value("vposiniciocorte")+","
				   +User.get_Value("vposfincorte")+","															
					+ParseValue(User.get_ValueAsString("xx_ruta_archivo_ach"))+","
					+ParseValue(User.get_ValueAsString("xx_extension_archivo_ach"))+","
					+ParseValue(User.get_ValueAsInt("xx_fiscalprinterconfig_id"))+","
					+ParseValue(User.get_ValueAsInt("m_warehouse_id"))+")');"
					);
			System.out.println(sql);
			try {
				PreparedStatement pstmt = DB.prepareStatement(sql.toString(), null);
				ResultSet rs = pstmt.executeQuery();
				rs.next();
				rs.close();
				pstmt.close();
			}
			catch (SQLException e) {
				log.log(Level.SEVERE, sql.toString(), e);
				return false;
			}
			log.log(Level.SEVERE, "Copied First Contact: "+DiasaLastC_BPartner_ID+User.getValue()+"-"+User.getName());
			String sqlUpdate = "SELECT dblink_exec('"+dblink_strconndiasa+"', ";
			// Moves the remote contact sequence row forward by one, with the same log-only
			// handling as the partner sequence update.
			sqlUpdate+= "'UPDATE ad_sequence SET currentnext=currentnext+1,updated=now() WHERE ad_sequence_ID=25')";
			try {
				PreparedStatement pstmtUP = DB.prepareStatement(sqlUpdate, null);
				ResultSet rsUP = pstmtUP.executeQuery();
				rsUP.next();
				rsUP.close();
				pstmtUP.close();
			}
			catch (SQLException e) {
				log.log(Level.SEVERE, sql.toString(), e);
			}
		}
		else
			log.log(Level.SEVERE, "No User for this Bpartner");
		return true;
	}
	
	/**
	 * Copies the address behind the first local partner-location row; with no partner location,
	 * nothing is inserted, and DiasaLastC_Location_ID keeps its earlier value.
	 */
	protected boolean CreateLocation(int C_BPartner_ID)
	{
		StringBuffer sql = null;
		X_C_BPartner BPartner = new X_C_BPartner(getCtx(), C_BPartner_ID, get_TrxName());
		MBPartnerLocation BPlocation  = new Query(getCtx(),MBPartnerLocation.Table_Name,
				"C_Bpartner_ID = " +  BPartner.getC_BPartner_ID(),get_TrxName()).first();
		// A partner without a partner-location row gives a null location, which skips the whole
		// insert.
		MLocation location = (BPlocation != null) ? new MLocation(getCtx(), BPlocation.getC_Location_ID(), get_TrxName()) : null;		
		if (location != null)
		{
			sql = new StringBuffer("SELECT dblink_exec('"+dblink_strconndiasa+"', ");
			sql.append("'INSERT INTO C_Location(c_location_id,ad_client_id,ad_org_id,isactive,"
					+ "createdby,updatedby,address1,address2,city,postal,postal_add,"
					+ "c_country_id,c_region_id,c_city_id,regionname,address3,address4)" );
			// Calling getDiasaLastLocationID while building VALUES both supplies the new ID and
			// records it for CreateBPLocation.
			sql .append("VALUES ("+getDiasaLastLocationID()+","
					+location.getAD_Client_ID()+","
					+location.getAD_Org_ID()+","
					+ParseValue(location.isActive())+","
					+getAD_User_ID()+","		
					+getAD_User_ID()+","
					+ParseValue(location.getAddress1())+","
					+ParseValue(location.getAddress2())+","
					+ParseValue(location.getCity())+","
					+ParseValue(location.getPostal())+","
					+ParseValue(location.getPostal_Add())+","
					+ParseValue(location.getC_Country_ID())+","
					+ParseValue(location.getC_Region_ID())+","
					+ParseValue(location.getC_City_ID())+","				    				
					+ParseValue(location.getRegionName())+","
					+ParseValue(location.getAddress3())+","
					+ParseValue(location.getAddress4())+")');"
					);
			System.out.println(sql);
			try {
				PreparedStatement pstmt = DB.prepareStatement(sql.toString(), null);
				ResultSet rs = pstmt.executeQuery();
				rs.next();
				rs.close();
				pstmt.close();
			}
			catch (SQLException e) {
				log.log(Level.SEVERE, sql.toString(), e);
				return false;
			}
			String sqlUpdate = "SELECT dblink_exec('"+dblink_strconndiasa+"', ";
			// Moves the remote address sequence row forward by one; this step writes no success
			// log line, unlike the partner and contact steps.
			sqlUpdate+= "'UPDATE ad_sequence SET currentnext=currentnext+1,updated=now() WHERE ad_sequence_ID=60')";
			try {
				PreparedStatement pstmtUP = DB.prepareStatement(sqlUpdate, null);
				ResultSet rsUP = pstmtUP.executeQuery();
				rsUP.next();
				rsUP.close();
				pstmtUP.close();
			}
			catch (SQLException e) {
				log.log(Level.SEVERE, sql.toString(), e);
			}
		}
		
		return true;
	}
	
	/**
	 * Copies all local partner-location rows in one multi-row INSERT. Every row points at the same
	 * remote partner and at the single address CreateLocation copied. The local query runs in the
	 * process transaction, while the remote call does not.
	 */
	protected boolean CreateBPLocation(int C_BPartner_ID)
	{
		StringBuffer sql = null;
		int count = 0;
		
		StringBuffer sqlLocation = null;
		sqlLocation = new StringBuffer("select pv.*"+
									"from C_BPartner_Location pv "+
									"where pv.c_bpartner_id=?");
		PreparedStatement pstmt2 = null;
		try {
			count = 0;
			pstmt2 = DB.prepareStatement(sqlLocation.toString(), get_TrxName());
			int index = 1;
			pstmt2.setInt(index++, C_BPartner_ID);
			
			ResultSet rs2 = pstmt2.executeQuery();
			sql = new StringBuffer("SELECT dblink_exec('"+dblink_strconndiasa+"', ");
			sql.append("'INSERT INTO C_BPartner_Location"
					+"(c_bpartner_location_id,ad_client_id,ad_org_id,isactive,"
					+"createdby,updatedby,name,isbillto,isshipto,ispayfrom,isremitto,"
					+"phone,phone2,fax,isdn,c_salesregion_id,c_bpartner_id,c_location_id,"
					+"insidelocation,latitude,longitude,xx_association_id,xx_visitfrequency"
					+",xx_visitsaturday,xx_visitmonday,xx_visittuesday,xx_visitwednesday,"
					+"xx_visitthursday,xx_visitfriday,xx_visitsunday)VALUES ");

			// The remote max is fetched again for each row, but nothing is inserted until the end,
			// so it is the same each time; with remote max 500, the rows get 501, 502, 503.
			while(rs2.next())
			{
				MBPartnerLocation location = new MBPartnerLocation(getCtx(),rs2,get_TrxName());
				if (count != 0)
					sql.append(",");
				// rows share one statement, so each one is offset from the remote maximum
				sql .append("("+(getDiasaLastBPLocationID()+count)+","
						+ location.getAD_Client_ID() +","
						+ location.getAD_Org_ID()+","
						+ ((location.isActive()) ? "''Y''" : "''N''" )+","						
						+getAD_User_ID()+","
						+getAD_User_ID()+","
						+ParseValue(location.getName())+","
						+ParseValue(location.isBillTo())+","
				    +ParseValue(location.isShipTo())+","
				    +ParseValue(location.isPayFrom())+","
				    +ParseValue(location.isRemitTo())+","
				    +ParseValue(location.getPhone())+","
				    +ParseValue(location.getPhone2())+","
				   +ParseValue(location.getFax())+","
				   +ParseValue(location.getISDN())+","
				   +ParseValue(findSalesRegion(location.getC_SalesRegion()))+","
				   +DiasaLastC_BPartner_ID+","
				   +DiasaLastC_Location_ID+","				    				
					+ParseValue(location.get_ValueAsString("insidelocation"))+","
					+ParseValue(location.get_ValueAsString("latitude"))+","
					+ParseValue(location.get_ValueAsString("longitude"))+","
					+ParseValue(location.get_ValueAsInt("xx_association_id"))+","
					+ParseValue(location.get_ValueAsString("xx_visitfrequency"))+","
					+ParseValue(location.get_ValueAsString("xx_visitsaturday"))+","
					+ParseValue(location.get_ValueAsString("xx_visitmonday"))+","
					+ParseValue(location.get_ValueAsString("xx_visittuesday"))+","
					+ParseValue(location.get_ValueAsString("xx_visitwednesday"))+","
					+ParseValue(location.get_ValueAsString("xx_visitthursday"))+","
					+ParseValue(location.get_ValueAsString("xx_visitfriday"))+","
					+ParseValue(location.get_ValueAsString("xx_visitsunday"))+")");
				count ++;
			}
			// Closes the remote literal and the dblink_exec call; when there are no rows, the text
			// ends right after VALUES, which the count check below keeps from running.
			sql .append("');");
		}
		catch (SQLException e) {
			log.log(Level.SEVERE, sql.toString(), e);
			return false;
		}
		finally {
			DB.close(pstmt2);
		}
		System.out.println(sql);
		// count is the number of rows added, and is also the amount the remote sequence moves
		// forward.
		if (count > 0)
			{
			try {
				PreparedStatement pstmt = DB.prepareStatement(sql.toString(), null);
				ResultSet rs = pstmt.executeQuery();
				rs.next();
				rs.close();
				pstmt.close();
			}
			catch (SQLException e) {
			
				log.log(Level.SEVERE, sql.toString(), e);
				return false;
			}
			String sqlUpdate = "SELECT dblink_exec('"+dblink_strconndiasa+"', ";
			// Moves the sequence forward by the row count so it passes every ID assigned above.
			sqlUpdate+= "'UPDATE ad_sequence SET currentnext=currentnext+"+count+",updated=now() WHERE ad_sequence_ID=208')";
			try {
				PreparedStatement pstmtUP = DB.prepareStatement(sqlUpdate, null);
				ResultSet rsUP = pstmtUP.executeQuery();
				rsUP.next();
				rsUP.close();
				pstmtUP.close();
			}
			catch (SQLException e) {
				log.log(Level.SEVERE, sql.toString(), e);
			}
			}
		return true;
	}
	
	/**
	 * Copies all local planning visits of the partner in one multi-row INSERT, with row IDs offset
	 * from the remote max the same way as in CreateBPLocation. Both location columns map to the
	 * remote partner's first location, and the sales region maps by name. created and updated come
	 * from the #Date context value, while createdby and updatedby are copied from the local rows.
	 */
	protected boolean CreateXX_MB_Planningvisit(int C_BPartner_ID)
	{
		StringBuffer sql = null;
		int count = 0;
		
		StringBuffer sqlVisit = null;
		sqlVisit = new StringBuffer("select pv.* "+
									"from xx_mb_planningvisit pv "+
									"where pv.c_bpartner_id=?");
		PreparedStatement pstmt2 = null;
		try {
			count = 0;
			pstmt2 = DB.prepareStatement(sqlVisit.toString(), get_TrxName());
			int index = 1;
			pstmt2.setInt(index++, C_BPartner_ID);
			
			ResultSet rs2 = pstmt2.executeQuery();
			sql = new StringBuffer("SELECT dblink_exec('"+dblink_strconndiasa+"', ");
			sql.append("'INSERT INTO xx_mb_planningvisit "
					+"(xx_mb_planningvisit_id,seqno,c_bpartner_location_id,"
					+"xx_mb_day_id,ad_client_id,ad_org_id,createdby,updatedby,"
					+"created,updated,isactive,validfrom,c_bpartner_id,"
					+"xx_mb_frequency_id,description,name,"
					+"bill_location_id,c_salesregion_id,isvalid)VALUES ");

			while(rs2.next())
			{				
				// The VALUES order must follow the column list above: ID, seqno, location, day,
				// client, org, createdby, updatedby, created, updated, isactive, validfrom,
				// partner, frequency, description, name, bill location, region, isvalid.
				if (count != 0)
					sql.append(",");
				// rows share one statement, so each one is offset from the remote maximum
				sql .append("("+(getDiasaLastPlanningVisitID()+count)+","
						+ rs2.getInt("seqno") +","					
						+ParseValue(findCBPlocation(new MBPartnerLocation(getCtx(),rs2.getInt("c_bpartner_location_id"), get_TrxName()),DiasaLastC_BPartner_ID))+","
						+ParseValue(rs2.getInt("xx_mb_day_id"))+","
						+ ParseValue(rs2.getInt("ad_client_id")) +","
						+ rs2.getInt("ad_org_id")+","
						+ rs2.getInt("createdby")+","
						+ rs2.getInt("updatedby")+","
						+ ParseValue(Env.getContextAsDate(getCtx(),"#Date"))+","		
						+ ParseValue(Env.getContextAsDate(getCtx(),"#Date"))+","
						+ ParseValue(rs2.getString("isactive"))+","		
						+ ParseValue(rs2.getTimestamp("validfrom"))+","
						+DiasaLastC_BPartner_ID+","		
			    		+ParseValue(rs2.getInt("xx_mb_frequency_id"))+","
					    +ParseValue(rs2.getString("description"))+","
					    +ParseValue(rs2.getString("name"))+","
					    +ParseValue(findCBPlocation(new MBPartnerLocation(getCtx(),rs2.getInt("bill_location_id"), get_TrxName()),DiasaLastC_BPartner_ID))+","
					    +ParseValue(findSalesRegion(new MSalesRegion(getCtx(),rs2.getInt("c_salesregion_id"), get_TrxName())))+","				    				
					    +ParseValue(rs2.getString("isvalid"))+")"); 			
				count ++;
			}
			// As in CreateBPLocation, this closes the literal; with zero rows, the statement is
			// never run.
			sql .append("');");
		}
		catch (SQLException e) {
			log.log(Level.SEVERE, sql.toString(), e);
			return false;
		}
		finally {
			DB.close(pstmt2);
		}
		System.out.println(sql);
		if (count > 0)
			{
			try {
				PreparedStatement pstmt = DB.prepareStatement(sql.toString(), null);
				ResultSet rs = pstmt.executeQuery();
				rs.next();
				rs.close();
				pstmt.close();
			}
			catch (SQLException e) {
			
				log.log(Level.SEVERE, sql.toString(), e);
				return false;
			}
			String sqlUpdate = "SELECT dblink_exec('"+dblink_strconndiasa+"', ";
			// Moves the planning-visit sequence row forward by the number of inserted rows.
			sqlUpdate+= "'UPDATE ad_sequence SET currentnext=currentnext+"+count+",updated=now() WHERE ad_sequence_ID=1001415')";
			try {
				PreparedStatement pstmtUP = DB.prepareStatement(sqlUpdate, null);
				ResultSet rsUP = pstmtUP.executeQuery();
				rsUP.next();
				rsUP.close();
				pstmtUP.close();
			}
			catch (SQLException e) {
				log.log(Level.SEVERE, sql.toString(), e);
			}
			}
		return true;
	}
	
/**
 * Syncs the planning visit of a partner that already exists remotely. When the remote side has an
 * active, valid visit, it is overwritten with day, frequency, description, name and sales region
 * from the first active, valid local visit. Otherwise, the local visits are inserted as new rows.
 */
protected boolean UpdateXX_MB_Planningvisit(int DiasaC_BPartner_ID,int C_BPartner_ID)
{
	StringBuffer sql = null;
		int planningvisit_ID = getDiasaLastPlanningVisitID(DiasaC_BPartner_ID);
		if (planningvisit_ID > 0)
		{
			StringBuffer sqlVisit = null;
			sqlVisit = new StringBuffer("select pv.* "+
										"from xx_mb_planningvisit pv "+
										"where pv.c_bpartner_id=? AND isvalid='Y' AND isactive='Y' ");
			PreparedStatement pstmt2 = null;
			try {
				pstmt2 = DB.prepareStatement(sqlVisit.toString(), get_TrxName());
				int index = 1;
				pstmt2.setInt(index++, C_BPartner_ID);
				
				ResultSet rs2 = pstmt2.executeQuery();
				if(rs2.next())
				{
					sql = new StringBuffer("SELECT dblink_exec('"+dblink_strconndiasa+"', ");
					// The where clause runs the same remote lookup again, which gives the same ID
					// as planningvisit_ID when nothing changed in between.
					sql.append("'Update xx_mb_planningvisit "					
							+ "SET  xx_mb_day_id="+ParseValue(rs2.getInt("xx_mb_day_id"))+","
							+ " xx_mb_frequency_id="+ParseValue(rs2.getInt("xx_mb_frequency_id"))+","
							+ " description="+ParseValue(rs2.getString("description"))+","
							+ " name="+ParseValue(rs2.getString("name"))+","							
							+ " c_salesregion_id="+ParseValue(findSalesRegion(new MSalesRegion(getCtx(),rs2.getInt("c_salesregion_id"), get_TrxName())))+" "+
							"where xx_mb_planningvisit_id="+getDiasaLastPlanningVisitID(DiasaC_BPartner_ID));					
					sql .append("');");
				}
			}
			catch (SQLException e) {
				log.log(Level.SEVERE, sql.toString(), e);
				return false;
			}
			finally {
				DB.close(pstmt2);
			}
			System.out.println(sql);
			// no valid local planning visit: nothing to update
			if (sql == null)
				return true;
			
			try {
				PreparedStatement pstmt = DB.prepareStatement(sql.toString(), null);
				ResultSet rs = pstmt.executeQuery();
				rs.next();
				rs.close();
				pstmt.close();
			}
			catch (SQLException e) {
			
				log.log(Level.SEVERE, sql.toString(), e);
				return false;
			}
		}
		else
		{
			// Pointing the field at the existing remote partner is needed because
			// CreateXX_MB_Planningvisit uses it both for c_bpartner_id and for findCBPlocation;
			// the result of that call is not checked, so this branch always returns true.
			DiasaLastC_BPartner_ID = DiasaC_BPartner_ID;			
			CreateXX_MB_Planningvisit(C_BPartner_ID);
		}
			
	return true;
}

}
