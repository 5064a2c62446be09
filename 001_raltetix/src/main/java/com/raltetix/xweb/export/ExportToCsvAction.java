/*
 * Writes the rows of an export state bean's data set to a temporary CSV file, then sends that file
 * to the client inside a zip and deletes it. init reads the separator, error page and directory
 * from the XML config, so it must run before perform. perform finds the ExportStateBean named by
 * the "export" request parameter, writes an optional header line and then one line per data
 * object, clearing a Hibernate session now and then on long exports. Any exception is logged,
 * recorded as an error and redirected to the error page, and the writer and data source connection
 * are closed in every case.
 */
package com.raltetix.xweb.export;

import com.raltetix.utils.XMLConfigurator;
import com.raltetix.webcomp.utils.ObjectUtils;
import com.raltetix.xweb.actions.Action;
import com.raltetix.xweb.filemanager.zip.Zipper;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.w3c.dom.Element;

public class ExportToCsvAction extends Action{

    private static final Logger logger_ = Logger.getLogger(ExportToCsvAction.class);

    public static final String EXCEL_EXTENSION = ".xls";
    private String csvSeparator_;
    private String errPage_;
    private String uploadDir_;

    /**
     * Each value is read from a child parameter of the config element; perform relies on all
     * three.
     */
    public void init(Element config) throws Exception{
        errPage_ = XMLConfigurator.getParam(config,"errpage");
        csvSeparator_ = XMLConfigurator.getParam(config,"csvSeparator");
        uploadDir_ = XMLConfigurator.getParam(config,"uploadDir");
    }

    
    /**
     * The field between double quotes, its quotes doubled, when it holds the separator, a quote or
     * a line break; else the field as it is.
     */
    private String csvField(String field) {
        if (field.indexOf(csvSeparator_) < 0 && field.indexOf('"') < 0 && field.indexOf('\n') < 0 && field.indexOf('\r') < 0)
            return field;
        // Example with separator ";": the value a;"b" holds both the separator and quotes, so it
        // becomes "a;""b""".
        return "\"" + StringUtils.replace(field, "\"", "\"\"") + "\"";
    }

    public void perform(HttpServletRequest request,
        HttpServletResponse response) throws IOException, ServletException {
        Object connection = null;
        BufferedWriter bWriter = null;
        try {
        	logger_.debug("Started export process "+new Date());
            String exportId = request.getParameter("export");
            // The state bean is looked up by the request's export id; a missing or wrong bean
            // throws inside the try and ends on the error page.
            ExportStateBean exportBean = (ExportStateBean) super.getStateBean(exportId);
            connection = exportBean.getDataSet().getDataSource();
            String fileName = exportBean.getFileName();
            // The configured directory is resolved inside the web application; mkdir creates only
            // its last level.
            File uploadDirTmp = new File(this.getServletContext().getRealPath(uploadDir_));
            if(!uploadDirTmp.exists())
                uploadDirTmp.mkdir();
            File csvFile = new File(uploadDirTmp, fileName + ".csv");
            // FileWriter writes in the platform default encoding, through an 8192-character
            // buffer.
            bWriter = new BufferedWriter(new FileWriter(csvFile),8192);
            List selectedColumns = exportBean.getColumnsToExport();
            boolean printHeader = exportBean.isFlgIntestazione();
            // Header names are capitalized and quoted by the same rule as data fields, each
            // followed by the separator.
            if(printHeader){
                for(int i = 0; i < selectedColumns.size(); i++) {
                    bWriter.write(csvField(StringUtils.capitalize(((ExportColumn)selectedColumns.get(i)).getName())));
                    bWriter.write(csvSeparator_);
                }
                bWriter.write("\n");
           }
            // numOfCells must not exceed the size of the column list, since each cell index is
            // looked up in it.
            int numOfCells = exportBean.getNumOfCells();
            if (numOfCells <= 0) {
                bWriter.close();
                // The method returns here after closing the file, so nothing is zipped or sent and
                // the file stays in the directory.
                return;
            }
            int rownum  = 0;
            Iterator beanIterator = exportBean.getDataSet().getIterator(connection);
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            // The number format follows the server's default locale; in an English locale 1234.5
            // becomes 1,234.5, which csvField then quotes if the separator is a comma.
            NumberFormat decf =  NumberFormat.getInstance();
            while (beanIterator.hasNext()) {
                Object obj = beanIterator.next();
                for (int cellnum = 0; cellnum < numOfCells; cellnum++) {
                	ExportColumn exportColumn = (ExportColumn)selectedColumns.get(cellnum);
                	String property = exportColumn.getProperty();
                    Object value = ObjectUtils.getProperty(property,obj);
                    // A null value becomes an empty field; the separator after it keeps the column
                    // count fixed. A field holding the separator, a quote or a line break is quoted.
                    if (value != null){
                        if (value instanceof java.util.Date) {
                        	bWriter.write(csvField(sdf.format(value)));
                        } else if (value instanceof Number) {
                            bWriter.write(csvField(decf.format(value)));
                        } else if (value instanceof Object) {
                            bWriter.write(csvField(value.toString()));
                        }
                    }
                    else
                    	bWriter.write("");
                    bWriter.write(csvSeparator_);
                }
                bWriter.write("\r\n");
                rownum++;
    			// Every 1000 rows a Hibernate session is cleared so loaded entities don't pile up
    			// in its cache, and buffered text is pushed to the file.
    			if(rownum % 1000 == 0){
    				logger_.debug("Export Excel: scritte "+rownum + " righe " +new Date());
    				if(connection instanceof Session)
    					((Session)connection).clear();
    				bWriter.flush();
    			}
            }
            bWriter.flush();
            bWriter.close();
            ServletOutputStream sos = response.getOutputStream();
            // Closing the ZipOutputStream in the finally block below finishes the archive and
            // closes the servlet output stream with it.
            ZipOutputStream zos = new ZipOutputStream(sos);
            response.setContentType("application/zip");
            response.setHeader("Content-Disposition", "inline; filename=\""+fileName+".zip\"");
            try {
                Zipper zipper = new Zipper();
                zipper.zip(zos, csvFile, uploadDirTmp);
            } finally {
                zos.close();
            }
            // The temporary file is removed only once the zip has been written without an
            // exception.
            csvFile.delete();
            super.clearErrors();
            logger_.debug("Ended export process "+new Date());
        } catch (Exception e) {
            logger_.error("Export error", e);
            super.setError("Export error: "+e.getMessage());
            super.redirect(errPage_, request, response);
        } finally{
            // On the normal path the writer was already closed above; closing it again has no
            // effect.
            if(bWriter != null){
                try{
                    bWriter.close();
                }
                catch(IOException e){
                    logger_.error("Unable to close csv writer", e);
                }
            }
            if(connection != null){
                try{
                     // The connection is handed back through DataSourcesManager whether the export
                     // succeeded or not.
                     DataSourcesManager.getInstance().closeConnection(connection);
                }
                catch(Exception e){
                    logger_.error("Unable to close connection: "+connection,e);
                }
            }
        }
    }

}
