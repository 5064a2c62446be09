/*
 * Wraps a servlet response: append collects text in a buffer that sendResponseObject writes in one
 * go, while setHeader and setCacheHeaders act on the response directly. The calling order is to
 * construct with a response, add headers and text, then send once, because sending closes the
 * writer. The no-argument constructor leaves every field null and suits only the static date
 * formatter.
 */
package com.raltetix.utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletResponse;

public class HTTPResponseObject 
{
	PrintWriter out_;
	
	HttpServletResponse response_;
	
	StringBuffer buffer_;
	
    private static SimpleDateFormat httpDateFormat =new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US); 

    static
    {
        httpDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));    	
    }

    public static String formatHttpDate(Date date) 
    {
        //
        // A GMT time format for date http headers
        //
        synchronized (httpDateFormat) 
        {
            return httpDateFormat.format(date);
        }
    }
    
    public HTTPResponseObject(HttpServletResponse response) throws IOException
    {
		out_=new PrintWriter(response.getOutputStream());
		
		buffer_=new StringBuffer();
		
		response_=response;
    }
    
    public void setCacheHeaders(int expiry) 
    {
        // Zero means no caching; any other value counts milliseconds from now, e.g. 60000 gives an
        // Expires header one minute ahead, in GMT.
        if (expiry == 0) 
        {            
            response_.setHeader("Pragma", "no-cache");
            response_.setHeader("Cache-Control", "no-cache");
            response_.setHeader("Expires", "0");
        } 
        else 
        {
            Date expiryDate = new Date(System.currentTimeMillis() + expiry);
            response_.setHeader("Expires", formatHttpDate(expiryDate));
        }        
    }
    
    public HTTPResponseObject()
    {}
    
    public void setContetType()
    {}
    
    public void setHeader(String name,String value)
    {
    	response_.setHeader(name,value);
    }
    
    public void append(String str)
    {
        buffer_.append(str);    	
    }
    
    public void sendResponseObject()
    {
        out_.print(buffer_.toString());
        out_.flush();
        out_.close();
    }
    
    public static void main (String[] args) 
    {
        try
        {
            HTTPResponseObject r=new HTTPResponseObject();
            Date data=new Date();
            
            System.out.println(r.formatHttpDate(data));
        }
        catch (Exception e)
        {
            System.out.println(e.getMessage());
        }
    }	
}
