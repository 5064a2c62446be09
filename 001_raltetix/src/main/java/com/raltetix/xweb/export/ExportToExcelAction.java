/*
 * Builds an .xls workbook with Apache POI from an export state bean and writes it straight to the
 * response as an attachment. The workbook either starts from the first sheet of a template file or
 * is created empty; sheet header and footer text come from the bean. A cell style is built per
 * column from its format, then an optional bold header row and one row per data object are
 * written, moving to a new sheet after 65000 data rows. On any exception the user is redirected
 * back to the referring page with an errMsg parameter, and the data source connection is always
 * closed.
 */
package com.raltetix.xweb.export;

import com.raltetix.utils.UrlHelper;
import com.raltetix.webcomp.utils.ObjectUtils;
import com.raltetix.xweb.actions.Action;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFFooter;
import org.apache.poi.hssf.usermodel.HSSFHeader;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.hibernate.Session;
import org.w3c.dom.Element;

public class ExportToExcelAction extends Action{

    private static final Logger logger_ = Logger.getLogger(ExportToExcelAction.class);

    public static final String EXCEL_EXTENSION = ".xls";

    /**
     * Takes no configuration; the element is ignored.
     */
    public  void init(Element e){
        //di default non fa nulla
    }

    public void perform(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        ServletOutputStream out = response.getOutputStream();
        Object connection = null;
        try{
            String exportId = request.getParameter("export");
            ExportStateBean exportBean = (ExportStateBean) super.getStateBean(exportId);
            connection =  exportBean.getDataSet().getDataSource() ;
            String fileName = exportBean.getFileName();
            // The header is set before any workbook bytes reach the stream.
            response.setHeader( "Content-Disposition", "attachment; filename="+fileName+".xls" );
            HSSFWorkbook wb = null;
            HSSFSheet s = null;
            // A template is used only when the flag is set and a path is given; the file stream is
            // closed once POIFSFileSystem has read it, and the workbook is built from that
            // in-memory copy.
            if(exportBean.isUseTemplate() && exportBean.getAbsolutePathTemplate() != null){
                FileInputStream templateIn = new FileInputStream(exportBean.getAbsolutePathTemplate());
                POIFSFileSystem fs = null;
                try{
                    fs = new POIFSFileSystem( templateIn );
                }finally{
                    templateIn.close();
                }
                wb = new HSSFWorkbook(fs);
                s = wb.getSheetAt( 0 );
            }else{
                wb = new HSSFWorkbook();
                s = wb.createSheet();
            }
            HSSFHeader header = s.getHeader();
            HSSFFooter footer = s.getFooter();
            // Left empty when no font is given, so only the plain text is set; otherwise the font
            // control code from HSSFHeader.font or HSSFFooter.font is put before each part.
            String fontHeader = "";
            String fontFooter = "";
            //costruisco header
            if(exportBean.getFontHeader() != null)
                fontHeader = HSSFHeader.font(exportBean.getFontHeader(), "Bold");
            if(exportBean.getLeftHeader() != null)
                header.setLeft(fontHeader+exportBean.getLeftHeader());
            if(exportBean.getCenterHeader() != null)
                header.setCenter(fontHeader+exportBean.getCenterHeader());
            if(exportBean.getRigthHeader() != null)
                header.setRight(fontHeader+exportBean.getRigthHeader());
            //costruisco footer
            if(exportBean.getFontFooter() != null)
                fontFooter = HSSFFooter.font(exportBean.getFontFooter(), "Bold");
            if(exportBean.getLeftFooter() != null)
                footer.setLeft(fontFooter + exportBean.getLeftFooter());
            if(exportBean.getCenterFooter() != null)
                footer.setCenter(fontFooter+exportBean.getCenterFooter());
            if(exportBean.getRigthFooter() != null)
                footer.setRight(fontFooter+exportBean.getRigthFooter());

            // The first sheet, template or new, is named after the export file.
            wb.setSheetName(0, fileName);
            HSSFRow r = null;
            HSSFCell c = null;
            int numOfCells = exportBean.getNumOfCells();
            if(numOfCells <= 0){
                // With no cells the workbook is sent with only its sheet name, header and footer,
                // and no rows.
                wb.write( out );
                out.close();
                return;
            }

            HSSFFont f  = wb.createFont();
            f.setFontHeightInPoints((short) 10);
            List dataCellStyles = new Vector();
            // One style per column index, all sharing the 10-point font f; a column format known
            // to ExcelHssfUtils is mapped to an Excel format, otherwise the column's own format
            // string is looked up as a built-in format.
            for(int i = 0; i < numOfCells; i++){
                HSSFCellStyle cs = wb.createCellStyle();
                //recupero il formato excel
                String format = ExcelHssfUtils.getExcelFormat(exportBean.getColumnFormat(i));
                short dataFormat;
                //utilizzo il formato excel
                if(format != null)
                    dataFormat = HSSFDataFormat.getBuiltinFormat(format);
                else // altrimenti si usa direttamente il formato della colonna
                    dataFormat = HSSFDataFormat.getBuiltinFormat(exportBean.getColumnFormat(i));
                cs.setDataFormat(dataFormat);
                cs.setFont(f);
                dataCellStyles.add(cs);
            }

            //cellstyle per intestazione
            HSSFCellStyle csHeader = wb.createCellStyle();
            HSSFFont fHeader = wb.createFont();
            fHeader.setFontHeightInPoints((short) 10);
            fHeader.setBoldweight( HSSFFont.BOLDWEIGHT_BOLD );
            csHeader.setFont(fHeader);
            boolean printHeader = exportBean.isFlgIntestazione();
            
            boolean isHeaderPrinted = false;
            int rownum  = 0;
            Iterator beanIterator = exportBean.getDataSet().getIterator(connection);
            // isHeaderPrinted is still false here, so the header row is written exactly when
            // printHeader is set.
            if(!isHeaderPrinted && printHeader){
                //stampo una volta soltanto la prima riga che identifica le colonne dell'excel
                r = s.createRow(0);
                for(int cellnum = 0; cellnum < numOfCells; cellnum++){
                    c = r.createCell((short) cellnum);
                    c.setCellStyle(csHeader);
                    c.setEncoding(HSSFCell.ENCODING_COMPRESSED_UNICODE);
                    c.setCellValue(StringUtils.capitalize(exportBean.getColumnName(cellnum)));
                }
                isHeaderPrinted = true;
            }
            
            while (beanIterator.hasNext()) {
                Object obj = beanIterator.next();
                // With a header row, data starts one row lower: the third object (rownum 2) goes
                // to row 3.
                if(printHeader)
                	r = s.createRow(rownum + 1);
                else
                	r = s.createRow(rownum);
                List selectedColumns = exportBean.getColumnsToExport();
                for (int cellnum = 0; cellnum < numOfCells; cellnum++) {
                    c = r.createCell((short) cellnum);
                    c.setEncoding(HSSFCell.ENCODING_COMPRESSED_UNICODE);
                    ExportColumn exportColumn = (ExportColumn)selectedColumns.get(cellnum);
                    String property = exportColumn.getProperty();
                    Object value = ObjectUtils.getProperty(property,obj);
                    HSSFCellStyle cs = (HSSFCellStyle) dataCellStyles.get(cellnum);
                    // A null value leaves the cell empty and unstyled; Date, Integer, Double and
                    // Boolean keep their cell types, while any other value, such as a Long, is
                    // stored as its toString text.
                    if (value != null){
                        if (value instanceof java.util.Date) {
                            c.setCellValue((Date)value);
                            c.setCellStyle(cs);
                        } else if (value instanceof Integer) {
                            c.setCellValue(((Integer) value).intValue());
                            c.setCellStyle(cs);
                        } else if (value instanceof Double) {
                            c.setCellValue(((Double) value).doubleValue());
                            c.setCellStyle(cs);
                        } else if (value instanceof Boolean) {
                            c.setCellValue(((Boolean) value).booleanValue());
                            c.setCellStyle(cs);
                        } else if (value instanceof Object) {
                            c.setCellValue(value.toString());
                            c.setCellStyle(cs);
                        }
                    }
                }
                rownum++;
                // Every 500 rows a Hibernate session is cleared so the loaded entities don't pile
                // up in memory.
                if(rownum % 500 == 0){
                    if(connection instanceof Session)
                        ((Session)connection).clear();
                }
                // HSSF sheets hold at most 65536 rows; after 65000 data rows a sheet named file
                // name plus "2" is started and rownum resets, so with a header set the next data
                // row lands at row 1 and the new sheet has no header row.
                if(rownum % 65000 == 0){
                    s = wb.createSheet(fileName+"2");
                    rownum = 0;
                }
            }

            wb.write( out );
            out.flush();
            out.close();
        } catch (Exception e) {
            logger_.error( "Export error", e);
            // The error redirect goes back to the referring page with errMsg set to "Export
            // error".
            String referrer = request.getHeader("referer");
            UrlHelper helper = new UrlHelper(referrer);
            helper.appendParam("errMsg",  "Export error");
            super.redirect(helper.getUrl(), request, response);
        } finally{
            if(connection != null){
                try{
                     DataSourcesManager.getInstance().closeConnection(connection);
                }
                catch(Exception e){
                    logger_.error("unable to close connection: "+connection,e);
                }
            }
        }
    }

}
