/*
 * Tag handlers that turn an export column tag's property, name and format attributes into an
 * ExportColumn and register it once in the state bean of the enclosing ExportTag. Both nested
 * variants read and write the outer class's private fields through super, so they share one set of
 * attribute state. ExportColumnTag_12 first runs each non-null attribute through the JSTL
 * expression evaluator, while ExportColumnTag_20 uses the values exactly as set. In both,
 * doStartTag registers the column before delegating to BodyTagSupport.
 */
package com.raltetix.xweb.export;

import com.raltetix.webcomp.exceptions.ComponentStateBeanNotFoundException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.taglibs.standard.lang.support.ExpressionEvaluatorManager;

/**
 * 
 * Defines the column and the column mapping with the bean field.
 * 
 * Used in a <sweb:export> tag
 * 
 */
public abstract class ExportColumnTag extends BodyTagSupport{
	private static final long serialVersionUID = -8562715926912810434L;
	private static final Logger logger_ = Logger.getLogger(ExportColumnTag.class);
	/**
	 * Raw attribute values written by the nested setters; in ExportColumnTag_12 doStartTag
	 * replaces them with their evaluated results.
	 */
	private String property_;
    private String name_;
    private String format_;    
    
    public static class ExportColumnTag_12 extends ExportColumnTag {
		
		private static final long serialVersionUID = -9061218302624969481L;

		/**
         * Evaluates the dynamic attribute values and registers the column
         * in the state bean of the parent export tag
         */
        protected void evaluateExpressions() throws JspException {
        	// The nearest enclosing ExportTag owns the state bean that collects all columns;
        	// without one the tag fails in the else branch at the end of this method.
        	ExportTag parent = (ExportTag)
        		findAncestorWithClass(this, ExportTag.class);
        	
        	if (parent != null) {
        		//get the parent state bean
        		ExportStateBean exportStateBean = null;
        		try{                    
        			exportStateBean = (ExportStateBean)parent.getStateBean();                    
        		}catch(ComponentStateBeanNotFoundException csbnfe){                    
        			logger_.error("State bean not found for component "+parent,csbnfe);
        			// The ComponentStateBeanNotFoundException is only logged; the JspException
        			// thrown here carries no cause.
        			throw new JspException("Parent state bean not found");
        		}
        		
        		// Each attribute is evaluated only when set, and before the ExportColumn is built,
        		// because the column copies the evaluated strings rather than the expressions.
        		if(super.property_ != null){
        			super.property_ = (String)ExpressionEvaluatorManager.evaluate("property",
        					super.property_, String.class, this, pageContext);
        		}
        		if(super.name_ != null){
        			super.name_ = (String)ExpressionEvaluatorManager.evaluate("name",
        					super.name_, String.class, this, pageContext);
        		}
        		if(super.format_ != null){
        			super.format_ = (String)ExpressionEvaluatorManager.evaluate("format",
        					super.format_, String.class, this, pageContext);
        		}
        		
        		ExportColumn column = new ExportColumn();
        		column.setProperty(super.property_);
        		// Without a name the header falls back to the capitalized property, so property
        		// "amount" becomes "Amount".
        		if(super.name_ != null){
        			column.setName(super.name_);
        		}else{
        			column.setName(StringUtils.capitalize(super.property_));
        		}
        		if(super.format_ != null){
        			column.setFormat(super.format_);
        		}else{
        			// An unset format is stored as "General"; the list check below still tests the
        			// raw field, which is null then, so no format list is attached.
        			column.setFormat("General");
        		}
        		// The format list comes from whichever set contains the exact format string:
        		// "dd/MM/yyyy" picks the date formats, "#,##0.00" the number formats, and anything
        		// else, such as "0.0", leaves the list null.
        		if(ExcelHssfUtils.getDateFormat().contains(super.format_)){
        			column.setFormatList(ExcelHssfUtils.getDateFormat());	
        		}else if(ExcelHssfUtils.getNumberFormat().contains(super.format_)){
        			column.setFormatList(ExcelHssfUtils.getNumberFormat());	
        		}
        		// ExportColumn equality compares only the property, so a second tag with the same
        		// property is skipped even if its name or format differ, and a column already in
        		// the selected list is not added again.
        		if(!exportStateBean.isColumnInLists(column)){
        			exportStateBean.addColumn(column);
        		}
        	} else {
        		throw new JspException("ExportColumnTag must be inside a ExportTag tag");
        	}
        }
        
        public ExportColumnTag_12(){
        	super();
        }
        
        public void setProperty(String property) {
            super.property_ = property;
        }
        
        public String getProperty() {
            return super.property_;
        }
        
        /**
         * @return the format_
         */
        public String getFormat() {
        	return super.format_;
        }

        /**
         * @param format the format_ to set
         */
        public void setFormat(String format) {
        	super.format_ = format;
        }
        
        public String getName() {
            return super.name_;
        }
        
        public void setName(String name) {
            super.name_ = name;
        }
        
        /**
         * Any exception from evaluation, including a JspException, is wrapped in a new
         * JspException; the method is final, so subclasses cannot replace this sequence.
         */
        public final int doStartTag() throws JspException {
            
            try {
                evaluateExpressions();
            }catch(Exception e) {
                throw new JspException(e);
            }
            
            // BodyTagSupport's default result buffers the tag body.
            return super.doStartTag();
        }
		
	}
    
    public static class ExportColumnTag_20 extends ExportColumnTag {
		
		private static final long serialVersionUID = 3217095500904004727L;

		/**
         * Registers the column in the state bean of the parent export tag
         */
        protected void evaluateExpressions() throws JspException {
        	// Same registration as ExportColumnTag_12, but the attribute values are copied without
        	// expression evaluation, so any expression text reaches the column unchanged.
        	ExportTag parent = (ExportTag)
        		findAncestorWithClass(this, ExportTag.class);
        	
        	if (parent != null) {
        		//get the parent state bean
        		ExportStateBean exportStateBean = null;
        		try{                    
        			exportStateBean = (ExportStateBean)parent.getStateBean();                    
        		}catch(ComponentStateBeanNotFoundException csbnfe){                    
        			logger_.error("State bean not found for component "+parent,csbnfe);
        			throw new JspException("Parent state bean not found");
        		}
        		
        		ExportColumn column = new ExportColumn();
        		column.setProperty(super.property_);
        		if(super.name_ != null){
        			column.setName(super.name_);
        		}else{
        			column.setName(StringUtils.capitalize(super.property_));
        		}
        		if(super.format_ != null){
        			column.setFormat(super.format_);
        		}else{
        			column.setFormat("General");
        		}
        		if(ExcelHssfUtils.getDateFormat().contains(super.format_)){
        			column.setFormatList(ExcelHssfUtils.getDateFormat());	
        		}else if(ExcelHssfUtils.getNumberFormat().contains(super.format_)){
        			column.setFormatList(ExcelHssfUtils.getNumberFormat());	
        		}
        		if(!exportStateBean.isColumnInLists(column)){
        			exportStateBean.addColumn(column);
        		}
        	} else {
        		throw new JspException("ExportColumnTag must be inside a ExportTag tag");
        	}
        }
        
        public ExportColumnTag_20(){
        	super();
        }
        
        public void setProperty(String property) {
            super.property_ = property;
        }
        
        public String getProperty() {
            return super.property_;
        }
        
        /**
         * @return the format_
         */
        public String getFormat() {
        	return super.format_;
        }

        /**
         * @param format the format_ to set
         */
        public void setFormat(String format) {
        	super.format_ = format;
        }
        
        public String getName() {
            return super.name_;
        }
        
        public void setName(String name) {
            super.name_ = name;
        }
        
        /**
         * Registers the column, then delegates to BodyTagSupport.
         */
        public final int doStartTag() throws JspException {
            // A JspException from registration propagates here unwrapped, unlike in
            // ExportColumnTag_12.
            evaluateExpressions();
            return super.doStartTag();
        }
		
	}
}
