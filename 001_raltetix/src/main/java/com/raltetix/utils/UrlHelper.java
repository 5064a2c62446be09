/*
 * Builds a query string onto a base URL, choosing "?" or "&" as separator and URL-encoding each
 * value as UTF-8, while names are appended unencoded. For the base in main, which already holds
 * "?", START is added as "&START=Ciao+UrlHelper", since URLEncoder turns spaces into "+".
 */
package com.raltetix.utils;

import java.net.URLEncoder;

public class UrlHelper {
    private StringBuffer url_ = null;
    private boolean firstParam_ = true;
    
    public UrlHelper(String urlBase){
        url_ = new StringBuffer(urlBase);
        // A base that already has a query keeps appending with "&".
        if (url_.indexOf("?") != -1)
        	firstParam_ = false;
    }
    
    public void appendParam(String parName, String parValue){
        if (firstParam_){
            url_.append("?");
            firstParam_ = false;
        }
        else {
            url_.append("&");
        }
        
        url_.append(parName);
        url_.append("=");
        
        try {
            url_.append(URLEncoder.encode(parValue, "UTF-8"));
        }
        catch (Exception ee){
                // should never happen
        }
    }
    
    public void appendParam(String parName, int parValue){
       appendParam (parName,  String.valueOf(parValue));
    }
    
    public String getUrl(){
        return url_.toString();
    }
    
    public static void main(String args[]){
       
        System.out.println("Hello. Building a new Url....");
        UrlHelper urlHelper = new UrlHelper("http://www.shop.example:8080/do?action=simpleFilter");
        urlHelper.appendParam("START", "Ciao UrlHelper");
        urlHelper.appendParam("USER_ID", "jane.doe");
        urlHelper.appendParam("USER_NAME", "jane");
        urlHelper.appendParam("ZIP_CODE", 21056);
        urlHelper.appendParam("errMessage", "questo \u00e8 sbagliato al 100%...Ti sei fumato l'impossibile?");
        System.out.println("Complete Url = " + urlHelper.getUrl());
    }
}
