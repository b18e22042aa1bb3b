/*
 * Sends an X report, a Z report or a fiscal-memory report to the fiscal printer configured for the
 * user running the process. prepare() reads the report type, a date range and a Z-number range
 * into fields. doIt() calls printDocument(), which loads the user's printer configuration and
 * picks a branch from its print model. Model "H" drives a HandlerSpooler directly. Model "S"
 * writes a one-line command file into the spooler directory and runs an external program on it.
 * The process result is the text held in message.
 */
package com.mimelia.agrosilos.process;

import java.io.File;
import java.io.FileWriter;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.logging.Level;

import org.compiere.model.MUser;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.Msg;
import org.fp.util.HandlerSpooler;
import org.sg.model.MXXFiscalPrinterConfig;

/**
 * Process for print fiscal report
 */

public class PrintFiscalReport extends SvrProcess
{
	/**
	 * Set to "OK" only by the "H" branch, so doIt() returns null after the "S" branch or an
	 * unknown model.
	 */
	private String	message;
	
	private int p_AD_User_ID					= 0;
	/** Report Type						*/
	private String p_ReportType					= null;
	/** Date From						*/
	private Timestamp p_Date_From				= null;
	/** Date To							*/
	private Timestamp p_Date_To					= null;
	/** Z From							*/
	private int p_Z_From						= 0;
	/** Z To							*/
	private int p_Z_To							= 0;
	
	/**
	 * ddmmyy strings built by thefactoryZXReport from the date range and then written into the
	 * "I2M" command.
	 */
	private String date1aux;
	private String date2aux;

	
    
	protected void prepare ()
	{
		// Params

        for (ProcessInfoParameter para:getParameter()) {
		    String name = para.getParameterName();
		    // A parameter with no value is skipped, so its field keeps its default of null or 0.
		    if (para.getParameter() == null) {
		        ;
		    } else if (name.equals("ReportType")) {
			    p_ReportType = (String)para.getParameter();
		    } else if (name.equals("DateDoc")) {
			    // One range parameter fills both ends; either end may still be null if the user
			    // left it empty.
			    p_Date_From	= (Timestamp)para.getParameter();
			    p_Date_To	= (Timestamp)para.getParameter_To();
		    } else if (name.equals("Z_Report")) {
			    p_Z_From 	= para.getParameterAsInt();
			    p_Z_To = para.getParameter_ToAsInt();
		    } else {
		        log.log(Level.SEVERE, "Unknown Parameter: " + name);
		    }
	    }
        
		// Always the user running the process, never a process parameter.
		p_AD_User_ID = getAD_User_ID();
		
	}	//	prepare


	protected String doIt () throws Exception
	{
		printDocument();
		
		return message;
	} //DoIt


	public void printDocument() throws Exception{
		MUser m_user = new MUser(getCtx(), p_AD_User_ID, get_TrxName());
		// The user record names its printer configuration; 0 here means none is assigned.
		int m_XX_FiscalPrinterConfig_ID = m_user.get_ValueAsInt("XX_FiscalPrinterConfig_ID");
		MXXFiscalPrinterConfig m_fpConfig = new MXXFiscalPrinterConfig(getCtx(), m_XX_FiscalPrinterConfig_ID, get_TrxName());
		
		String FiscalPrintModel = (String) m_fpConfig.get_Value("XX_FiscalPrintModel");
		// A missing print model stops the process before any printer is touched.
		if (FiscalPrintModel == null)
			throw new Exception(Msg.translate(getCtx(), "SGNotConfFiscalPrinter"));
		
		// A model other than "H" or "S" prints nothing and raises no error.
		if ("H".compareTo(FiscalPrintModel)==0){
			printDocumentHasar(m_user, m_XX_FiscalPrinterConfig_ID, m_fpConfig);
		}else if ("S".compareTo(FiscalPrintModel)==0){
			thefactoryZXReport(p_ReportType,  m_user,  m_XX_FiscalPrinterConfig_ID,  m_fpConfig);
		}		
	}  // PrintDocument
	
	public void printDocumentHasar(MUser m_user, int m_XX_FiscalPrinterConfig_ID, MXXFiscalPrinterConfig m_fpConfig) throws Exception{

		if (m_XX_FiscalPrinterConfig_ID != 0) {
 
				HandlerSpooler hsp = new HandlerSpooler(m_fpConfig.getPuertoRS(),
						m_fpConfig.getXX_Speed(), m_fpConfig.getXX_PathSpooler(), m_fpConfig.getXX_PathLog(),
						m_fpConfig.getXX_PathTmp(), m_fpConfig.getXX_OS_CMD(),
						m_fpConfig.getPrinterId(), m_fpConfig.getXX_FSeparator());
				// Checks run in this order: X, then Z, then a date range, then a Z-number range. A
				// type other than X or Z therefore needs both dates or both Z numbers that are
				// nonzero, or it fails with a parameter error.
				if (p_ReportType.equals("X"))
					// Reporte X
					hsp.printXReport();
				else if (p_ReportType.equals("Z")) {
					// Reporte Z
					hsp.printZReport();
					// Guarda la fecha del reporte
					m_fpConfig.setXX_LastZDate(new Timestamp(System.currentTimeMillis()));
					// Saved only after printZReport returns, so a failed print leaves the last Z
					// date unchanged.
					m_fpConfig.saveEx();
				} else if (p_Date_From != null && p_Date_To != null)
					// Reporte de Memoria Fiscal por Fechas
					hsp.printFiscalMemReport(p_Date_From, p_Date_To, p_ReportType);
				else if (p_Z_From != 0 && p_Z_To != 0)
					// Reporte de Memoria Fiscal por reportes Z	
					hsp.printFiscalMemReport(p_Z_From, p_Z_To, p_ReportType);
				else
					throw new Exception(Msg.translate(getCtx(), "@Error@ @Param@"));
 
			message = "OK";

			
		} else {		
			throw new Exception(Msg.translate(getCtx(), "SGNotConfFiscalPrinter"));
		}
		
	}  // PrintDocument Hasar
	
	private boolean thefactoryZXReport(String ReportType, MUser m_user, int m_XX_FiscalPrinterConfig_ID, 
			MXXFiscalPrinterConfig m_fpConfig) throws Exception {
		
		// With both dates set, they are formatted for a fiscal-memory command. Without them, only
		// X or Z is accepted, so the "I2M" branch below always has date1aux and date2aux from this
		// call.
		if (p_Date_From != null && p_Date_To != null){
			
			// Dates as ddmmyy
			Calendar date1 = Calendar.getInstance(); 
			date1.setTimeInMillis(p_Date_From.getTime());
	    	// Day 5 of month index 2 gives "05" and "03", and a four-digit year keeps its last two
	    	// digits, giving "0503" followed by those digits.
	    	date1aux = String.format("%02d", date1.get(Calendar.DAY_OF_MONTH))
	    		+ String.format("%02d", (date1.get(Calendar.MONTH) + 1))
	    		+ String.format("%4d", date1.get(Calendar.YEAR)).substring(2, 4);
			
		    Calendar date2 = Calendar.getInstance(); 
	    	date2.setTimeInMillis(p_Date_To.getTime());
	    	date2aux = String.format("%02d", date2.get(Calendar.DAY_OF_MONTH))
	    		+ String.format("%02d", (date2.get(Calendar.MONTH) + 1))
	    		+ String.format("%4d", date2.get(Calendar.YEAR)).substring(2, 4);
	    	
	    	 System.out.println(date1aux);
	    	 System.out.println(date2aux);
			
		}
		else if (ReportType.compareTo("Z")!=0 && ReportType.compareTo("X")!=0)
			throw new Exception(Msg.translate(getCtx(), "@Error@ @Param@"));
		
		
		
		File file 				= null;
		
		try { 
			
		// The spooler path is joined to the file name with no separator, so the configured path
		// must end with one.
		file = new File(m_fpConfig.getXX_PathSpooler()+"factura.txt");

				// Deleting and recreating the file leaves only this command in it.
				if (file.exists()) {
					file.delete();
				}

				file.createNewFile();
				FileWriter fw = new FileWriter(file);

				// X and Z take precedence even when dates were given; any other type sends the
				// fiscal-memory command with both dates.
				if (ReportType.compareTo("Z")==0){
					fw.append("I0Z");
				}else if (ReportType.compareTo("X")==0){
					fw.append("I0X");
				}else {
					fw.append("I2M"+ date1aux +date2aux);
				}


				fw.flush();
				fw.close();
				
				// Runs only after the writer is closed, so the external program reads the complete
				// file.
				Print(m_fpConfig);
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return true;
	}
	public void Print(MXXFiscalPrinterConfig m_fpConfig) throws Exception {
				// The executable and the command file are both taken from the spooler directory.
				String command=m_fpConfig.getXX_PathSpooler()+
				"IntTFHKA.exe SendFileCmd("+m_fpConfig.getXX_PathSpooler()+"factura.txt)"; 
		 
		try {
			Process p = Runtime.getRuntime().exec(command);
			// waitFor blocks until the program exits, and a nonzero exit code becomes an exception
			// that carries the code.
			if (p.waitFor() != 0)
				throw new Exception("IntTFHKA.exe termino con el codigo " + p.exitValue());
			
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
		
}
	
}
