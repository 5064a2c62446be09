package com.raltetix.xweb.export;

import com.raltetix.webcomp.AbstractComponentStateBean;
import com.raltetix.webcomp.dataset.DataSet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * 
 * State bean for the export component. Used to pass parameter from the JSP to the component
 * and to store temporary values.
 * 
 * 
 */
public class ExportStateBean extends AbstractComponentStateBean{

    private static final Logger logger_ = Logger.getLogger(ExportStateBean.class);
	private static final long serialVersionUID = 2378199194196877806L;
	public static final String STATE_BEAN_PARAM_ID = "export";
	public static final String PDF_EXPORT = "pdf";
	public static final String EXCEL_EXPORT = "xls";
	public static final String CSV_EXPORT = "csv";
	public static final int RESULTS_PER_PAGE = 1000;
	private DataSet dataset_;
	/*
	 * List containing the columns of the Export component 
	 */
	private List columns_;
	/*
	 * List containing the selected columns to export
	 */
	private List selectedColumns_ = new Vector();
	/*
	 * Specifies if the YES options ('Export all' or 'Export current page') will be available
	 */
	private boolean options_;
	/*
	 * List that contains the target file formats in which the fields will be exported
	 */
	private List exportTo_;
	/*
	 * If is true the paging component will be enabled in the iframe
	 */
	private boolean paging_;
	/*
	 * If is true a the bold header will be included in the export document
	 */	
	private boolean flgIntestazione_;
	/*
	 * Filename of exported document
	 */
	private String fileName_;
	
	private Map exportIdToAction;
	
	private boolean useTemplate_;	
	/*
	 * the absolute path to the template Excel file. Of course it depends by the 
	 * server.xml file specifying the webapps. Example: /xweb/WEB-INF/myExcelTemplate.xls
	 */
	private String absolutePathTemplate_;
	/** PDF Properties */
	private String leftHeader_;
	private String centerHeader_;
	private String rigthHeader_;
	private String leftFooter_;
	private String centerFooter_;
	private String rigthFooter_;
	private String fontHeader_;
	private String fontFooter_;
	/** HTML Properties */
	private String htmlStyleHeader_;
	private String htmlClassHeader_;
	private String htmlStyle_;
	private String htmlClass_;
	
	public DataSet getDataSet(){
		return dataset_;
	}
	public void setDataSet(DataSet dataset){
		dataset_ = dataset;		
	}
	/**
	 * Return the selected columns when options are enabled, otherwise all the columns
	 * @return 
	 */
	public List getColumnsToExport() {
	    if (options_) {
	        return selectedColumns_;
	    }
	    return columns_;
	}
	
	/**
	 * columnNumber indexes getColumnsToExport, so which column it means depends on the options
	 * flag; an index outside the list throws.
	 */
	public String getColumnFormat(int columnNumber){
	    
		ExportColumn column = (ExportColumn)getColumnsToExport().get(columnNumber);
		return column.getFormat();
		
	}
	
	public int getNumOfCells(){

	    // columns_ stays null until the first addColumn, so with options off an export with no
	    // columns reports 0 cells.
	    if (getColumnsToExport() == null) {
	        return 0;
	    }
		return getColumnsToExport().size();
	}
	/*
	 * When writing a header in the file, returns the column name for that index. 
	 */
	public String getColumnName(int cellNum){
	    String name = "";
	    if (getColumnsToExport().size() > cellNum) {
	        ExportColumn column = (ExportColumn)getColumnsToExport().get(cellNum);
	        name = column.getName();        
	    } else {
	        name = String.valueOf(cellNum);
	    }
        if (name == null || "".equals(name)) {
            name = String.valueOf(cellNum);
        }
		return name;
	}
	
	public List getColumnsNotSelected(){
		// Works on a copy so columns_ is untouched; removeAll matches by property. columns_ must
		// already be non-null.
		List columnsTemp = new Vector(columns_);
		columnsTemp.removeAll(selectedColumns_);
		return columnsTemp;
	}
	
	protected boolean isColumnInLists(ExportColumn column){
		// Either list may be null; matching is by property through ExportColumn.equals.
		if(columns_ != null && columns_.contains(column)){
			return true;
		}
		if(selectedColumns_ != null && selectedColumns_.contains(column)){
			return true;
		}
		return false;
	}
	
	public List getSelectedColumns() {
		return selectedColumns_;
	}
	public void setSelectedColumns(List selectedColumnIndexes) {
		selectedColumns_ = selectedColumnIndexes;
	}
	public List getColumns() {
		return columns_;
	}
	public List getExportTo() {
		return exportTo_;
	}
	public void setExportTo(List exportTo) {
		exportTo_ = exportTo;
	}
	public String getFileName() {
		return fileName_;
	}
	public void setFileName(String fileName) {
		fileName_ = fileName;
	}
	public boolean isFlgIntestazione() {
		return flgIntestazione_;
	}
	public void setFlgIntestazione(boolean flgIntestazione) {
		flgIntestazione_ = flgIntestazione;
	}
	
	public boolean isOptions() {
		return options_;
	}
	public void setOptions(boolean options) {
		options_ = options;
	}
	public boolean getPaging() {
		return paging_;
	}

	public void addColumn(ExportColumn column) {
		if(columns_ == null){
			columns_ = new Vector();
		}
		columns_.add(column);
	}
	
	public void addSelectedColumn(ExportColumn column){
		if(selectedColumns_ == null){
			selectedColumns_ = new Vector();
		}
		selectedColumns_.add(column);
	}	
	/**
	 * Return an ExportColumn for the specified bean field.
	 * null is returned if no ExportColumn is found
	 * @param property
	 * @return
	 */
	public ExportColumn getColumnByPropertyId(String property){
		// columns_ must be non-null, so at least one addColumn must come first; the first column
		// with an equal property wins.
		Iterator i = columns_.iterator();
		while(i.hasNext()){
			ExportColumn column = (ExportColumn)i.next();
			if(column.getProperty().equals(property)){
				return column;				
			}
		}
		return null;
	}
	
	public void selectColumns(String[] selectedColumnIndexes){
	
		// Indexes refer to the unselected columns as they were before this call, so earlier picks
		// do not shift later ones. E.g. columns A,B,C with B selected: indexes "0","1" select A
		// and C. A non-numeric index throws NumberFormatException; a repeated index adds the
		// column twice.
		List columnsTemp = new Vector(columns_);
		columnsTemp.removeAll(selectedColumns_);

		for(int i=0;i<selectedColumnIndexes.length;i++){
			int index = Integer.valueOf(selectedColumnIndexes[i]).intValue();
			ExportColumn column = (ExportColumn)columnsTemp.get(index);
			selectedColumns_.add(column);
		}
	}
	
	public void removeSelectedColumns(String[] selectedColumnIndexes){
		
		// Columns are gathered before any removal so every index refers to the original list;
		// removeAll then drops every column equal by property.
		List columnsToRemove = new Vector();
		
		for(int i=0;i<selectedColumnIndexes.length;i++){
			int index = Integer.valueOf(selectedColumnIndexes[i]).intValue();
			columnsToRemove.add(selectedColumns_.get(index));
		}
		selectedColumns_.removeAll(columnsToRemove);		
	}
	
	public void changeColumnPositionUp(int columnIndex){
		// Index 0 is already first; a negative or too large index throws.
		if(columnIndex == 0){
			return;
		}
		ExportColumn column = (ExportColumn)selectedColumns_.get(columnIndex);
		selectedColumns_.remove(columnIndex);
		// Removing and reinserting one place earlier swaps with the previous column, e.g. [A,B,C]
		// at index 2 gives [A,C,B].
		selectedColumns_.add(columnIndex - 1,column);
	}
	
	public void changeColumnPositionDown(int columnIndex){
		// The last index cannot move down; an index at or past the size throws.
		if(columnIndex == selectedColumns_.size() - 1){
			return;
		}		
		ExportColumn temp = (ExportColumn)selectedColumns_.get(columnIndex);
		selectedColumns_.remove(columnIndex);
		selectedColumns_.add(columnIndex + 1,temp);
	}
	
	/**
	 * Set the action to perform then the export format with id = format is
	 * selected
	 * @param format
	 * @param action
	 */
	public void setExportAction(String format, String action){
		// The map is created only on the first call here.
		if(exportIdToAction == null){
			exportIdToAction = new HashMap();
		}
		exportIdToAction.put(format,action);
	}
	
	/**
	 * Return the action to perform when the format passed as parameter is selected
	 * @param format
	 * @return
	 */
	public String getExportAction(String format){
		// Throws NullPointerException if setExportAction was never called; a format with no action
		// gives null.
		return (String)exportIdToAction.get(format);
	}
	public String getAbsolutePathTemplate() {
		return absolutePathTemplate_;
	}
	public void setAbsolutePathTemplate(String absolutePathTemplate) {
		absolutePathTemplate_ = absolutePathTemplate;
	}
	public boolean isUseTemplate() {
		return useTemplate_;
	}
	public void setUseTemplate(boolean useTemplate) {
		useTemplate_ = useTemplate;
	}
	public String getCenterHeader() {
		return centerHeader_;
	}
	public void setCenterHeader(String centerHeader) {
		centerHeader_ = centerHeader;
	}
	public String getLeftHeader() {
		return leftHeader_;
	}
	public void setLeftHeader(String leftHeader) {
		leftHeader_ = leftHeader;
	}
	public String getRigthHeader() {
		return rigthHeader_;
	}
	public void setRigthHeader(String rigthHeader) {
		rigthHeader_ = rigthHeader;
	}
	
	
	
	public String getCenterFooter() {
		return centerFooter_;
	}
	public void setCenterFooter(String centerFooter) {
		centerFooter_ = centerFooter;
	}
	public String getFontFooter() {
		return fontFooter_;
	}
	public void setFontFooter(String fontFooter) {
		fontFooter_ = fontFooter;
	}
	public String getFontHeader() {
		return fontHeader_;
	}
	public void setFontHeader(String fontHeader) {
		fontHeader_ = fontHeader;
	}
	public String getLeftFooter() {
		return leftFooter_;
	}
	public void setLeftFooter(String leftFooter) {
		leftFooter_ = leftFooter;
	}
	public String getRigthFooter() {
		return rigthFooter_;
	}
	public void setRigthFooter(String rigthFooter) {
		rigthFooter_ = rigthFooter;
	}
	public String getHtmlStyleHeader() {
		return htmlStyleHeader_;
	}
	public void setHtmlStyleHeader(String htmlStyleHeader) {
		htmlStyleHeader_ = htmlStyleHeader;
	}
	public String getHtmlStyle() {
		return htmlStyle_;
	}
	public void setHtmlStyle(String htmlStyle) {
		htmlStyle_ = htmlStyle;
	}
	public String getHtmlClass() {
		return htmlClass_;
	}
	public void setHtmlClass(String htmlClass) {
		htmlClass_ = htmlClass;
	}
	public String getHtmlClassHeader() {
		return htmlClassHeader_;
	}
	public void setHtmlClassHeader(String htmlClassHeader) {
		htmlClassHeader_ = htmlClassHeader;
	}
}
