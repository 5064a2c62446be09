/*
 * Fills in missing date filter parameters with defaults and forwards to a configured page. DATE
 * and DATE2 default to today in dd/MM/yyyy, and MONTH defaults to the current MM/yyyy. DATE1
 * defaults to DATE2 minus a configurable number of days, so a range filter always has both ends.
 * Only the missing values are appended to the forward URL. A DATE2 that cannot be parsed sends the
 * user to the error page with errMsg "Dati non validi".
 */
package com.raltetix.xweb.actions;

import com.raltetix.utils.UrlHelper;
import com.raltetix.utils.XMLConfigurator;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class SimpleDateFilterAction extends Action {
		
	private static final Logger logger_ = Logger.getLogger(SimpleDateFilterAction.class.getName());
   

	private String DATE = "DATE";
	private String MONTH = "MONTH";

	private String DATE1 = "DATE1";
	private String DATE2 = "DATE2";
	/**
	 * Fallback used when the defaultDaysInterval parameter is not a valid integer.
	 */
	private int DEFAULT_DAYS_INTERVAL = 30;
	
	private String redirectPage_ = "";
	private String errorPage_ = "";
	
	/**
	 * Stays 0 if reading the configuration throws before it is set, so DATE1 would then equal
	 * DATE2.
	 */
	private int defaultDaysInterval_;
	
    /**
     * Completa i parametri di data mancanti con valori di default e inoltra alla pagina configurata.
     */
    public void perform(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
	 			
    	try	{
    	    UrlHelper urlhelper = new UrlHelper( redirectPage_ );
    	    
    	    java.text.SimpleDateFormat dateFormatter = new java.text.SimpleDateFormat("dd/MM/yyyy");
    	    java.text.SimpleDateFormat monthFormatter = new java.text.SimpleDateFormat("MM/yyyy");
    	    GregorianCalendar today = new GregorianCalendar();
    	    
    	    
    	    String date = request.getParameter(DATE);
    	    if( date == null || "".equals(date) )
    	    {
    	        date = dateFormatter.format(today.getTime());
    	        urlhelper.appendParam(DATE, date);
    	    }
    	    
    	    String month = request.getParameter(MONTH);
    	    if( month == null || "".equals(month) )
    	    {
    	        month = monthFormatter.format(today.getTime());
    	        urlhelper.appendParam(MONTH, month);
    	    }

    	    // DATE2 must be resolved before DATE1, because the default DATE1 is computed from it,
    	    // whether DATE2 was supplied or defaulted.
    	    String date2 = request.getParameter(DATE2);
    	    if( date2 == null || "".equals(date2) )
    	    {
    	        date2 = dateFormatter.format(today.getTime());
    	        urlhelper.appendParam(DATE2, date2);
    	    }
    	    
    	    String date1 = request.getParameter(DATE1);
    	    if( date1 == null || "".equals(date1) )
    	    {
    	    	GregorianCalendar calendarDate1 = new GregorianCalendar();
    	    	// Parsing a supplied DATE2 is the only step that can raise ParseException, and
    	    	// only when DATE1 is missing. For example, with an interval of 30 and DATE2 on the
    	    	// 31st of a 31-day month, DATE1 becomes the 1st of that same month.
    	    	calendarDate1.setTimeInMillis(dateFormatter.parse(date2).getTime());
    	    	calendarDate1.add(Calendar.DATE, -defaultDaysInterval_);
    	        date1 = dateFormatter.format(calendarDate1.getTime());
    	        urlhelper.appendParam(DATE1, date1);
    	    }
    	    
    	    // Values the request already had are not re-added to the URL; only the defaults just
    	    // computed are.
    	    super.forward(urlhelper.getUrl(), request, response);
    	}
    	catch( ParseException pe )
    	{
    	    UrlHelper urlhelper = new UrlHelper( errorPage_ );
            urlhelper.appendParam("errMsg","Dati non validi");
    	    super.forward(urlhelper.getUrl(), request, response);
    	}
   }
    
    /**
     * custom initialization from tag: this will be called whenener an action with an init tag is invoked.
     */
    public void init( Element e )
    {
        try
        {
            setActionName( XMLConfigurator.getParam(e, "name") );
            redirectPage_ = XMLConfigurator.getParam( e, "page" );
            errorPage_ = XMLConfigurator.getParam( e, "errpage" );
            
    		String datesInterval = XMLConfigurator.getParam( e, "defaultDaysInterval" );
    		try
            {
            	// A missing parameter makes parseInt throw NumberFormatException too, so it also
            	// falls back to 30.
            	defaultDaysInterval_ = Integer.parseInt(datesInterval);
            }
            catch( NumberFormatException nfe )
            {
            	defaultDaysInterval_ = this.DEFAULT_DAYS_INTERVAL;
            }

        }
        catch(Exception ex)
        {
            logger_.fatal("Error creating the action table.",ex);
        }
    }


}
