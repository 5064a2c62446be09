package com.raltetix.xweb.export;

import java.io.Serializable;
import java.util.Set;

/**
 * 
 * Define an Export column. Every exported column has to be related with this class.
 * 
 * 
 */
public class ExportColumn implements Serializable{
	
	private static final long serialVersionUID = 3546080250619638071L;
	private String property_,columnName_;
	private String name_;
    private String format_;
    private Set formatList_;
    private int index_;

    public int getIndex() {
        return index_;
    }
    public void setIndex(int idx) {
        index_ = idx;
    }
    /**
     * @return true if the formatList is null or empty
     */
    public boolean isFormatListEmpty() {
    	if(formatList_ == null){
    		return true;
    	}
        return formatList_.isEmpty();
    }
    /**
     * @param formatList the formatList to set
     */
    public void setFormatList(Set formatList) {
        this.formatList_ = formatList;
    }
    /**
     * @return the formatList
     */
    public Set getFormatList() {
        return formatList_;
    }
    
    public String getFormat() {
        return format_;
    }

    public void setFormat(String format) {
        format_ = format;
    }
    
    public void setColumnName(String realName){
    	columnName_ = realName;
    }
    
    /**
     * Falls back to the name when no column name was set, e.g. name "Price" with no column name
     * gives "Price".
     */
    public String getColumnName(){
    	if(columnName_ == null){
    		return name_;
    	}
    	return columnName_;
    }
    /**
     * @return the name
     */
    public String getName(){
        return name_;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        name_ = name;
    }
    /**
     * @return the bean field assigned to the Export Column Tag
     */
    public String getProperty() {
        return property_;
    }

    /**
     * @param property the bean field to assign to the Export Column tag
     */
    public void setProperty(String property) {
        property_ = property;
    }
    
    /**
     * Equality depends only on the property, so columns with the same property but different names
     * or formats are equal in contains and removeAll.
     */
    public boolean equals(Object obj){
    	if(obj == null){
    		return false;
    	}
    	if(!(obj instanceof ExportColumn)){
    		return false;
    	}
    	ExportColumn column = (ExportColumn)obj;
    	//the equals is valued from the Property field of the ExportColumn class
    	if(column.getProperty().equals(this.getProperty())){           		
    		return true;
    	}
    	return false;    	
    }	
}
