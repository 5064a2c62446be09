package com.raltetix.xweb.export;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 
 * Utilties for Jakarta POI HSSF
 * 
 * 
 */
public class ExcelHssfUtils {

    /**
     * Built once when the class loads and shared by all callers; removing from a returned key set
     * changes the map itself.
     */
    private static Map dateFormatOld_ = dateFormatOld();
    private static Map dateFormat_ = dateFormat();
    private static Map numberFormat_ = numberFormat();
    
    /**
     * Return a Map of supported date format
     * @return
     */
    private static Map dateFormatOld(){
        Map dateFormat = new LinkedHashMap();
        dateFormat.put("dd/mm/yyyy", "m/d/yy");
        dateFormat.put("dd/mm/yy H.mm", "m/d/yy h:mm");
        dateFormat.put("dd mmm yyyy", "d-mmm-yy");
        return dateFormat;
    }
    /**
     * Return a Map of supported date format
     * @return Map Format : <java date format,excel date format>
     */
    private static Map dateFormat(){
        // LinkedHashMap keeps insertion order, so getDateFormat lists the formats in the order
        // they are put here.
        Map dateFormat = new LinkedHashMap();
        dateFormat.put("dd/MM/yyyy", "m/d/yy");
        dateFormat.put("dd/MM/yyyy HH.mm", "m/d/yy h:mm");
        dateFormat.put("dd MMM yy", "d-mmm-yy");
        return dateFormat;
    } 
    /**
     * Return a Map of supported numbers format
     * @return Map Format : <java number format,excel number format>
     */
    private static Map numberFormat(){
        // Keys and values are identical here, so a number format maps to itself.
        Map numberFormat = new LinkedHashMap();
        numberFormat.put("0","0");
        numberFormat.put("#,##0", "#,##0");
        numberFormat.put("#,##0.00","#,##0.00");
        numberFormat.put("#,##0.000","#,##0.000");
        numberFormat.put("0.00%","0.00%");
        return numberFormat;
    }
    /**
     * Return all available dates Java format
     * @return
     */
    public static Set getDateFormat(){
    	return dateFormat_.keySet();
    }
    /**
     * Return all available numbers Java format
     * @return
     */
    public static Set getNumberFormat(){
    	return numberFormat_.keySet();
    }
    /**
     * Return an Excel date format given a java date format
     * @param javaDateFormat
     * @return
     */
    private static String getExcelDateFormatOld(String javaDateFormat){  
            return (String)dateFormatOld_.get(javaDateFormat);
    }
    /**
     * Return an Excel date format given a java date format
     * @param javaDateFormat
     * @return
     */
    public static String getExcelDateFormat(String javaDateFormat){  
        return (String)dateFormat_.get(javaDateFormat);
    }
    /**
     * Return an Excel number format given a java number format. If javaNumberFormat is not find null is returned
     * @param javaNumberFormat
     * @return
     */
    public static String getExcelDecimalFormat(String javaNumberFormat){  
        return (String)numberFormat_.get(javaNumberFormat);
    }
    /**
     * Return an Excel format given a java format
     * @param javaFormat
     * @return
     */
    public static String getExcelFormat(String javaFormat){
        // Lookup order is current date keys, then old date keys, then number keys. A format
        // matching none comes back unchanged, e.g. "General" gives "General"; a null format gives
        // null.
        String format = getExcelDateFormat(javaFormat);
        if(format == null){ //perhaps is an old date
            format = getExcelDateFormatOld(javaFormat);
        }
        if(format == null){ //perhaps is a Number
            format = getExcelDecimalFormat(javaFormat);
        }
        if(format != null){
            return format;
        }
        return javaFormat; //perhaps is a String
    }
    
}
