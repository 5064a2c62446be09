/*
 * Handles the column-selection form of an export. The "action" request parameter chooses between
 * adding, removing or moving selected columns on the ExportStateBean, or, on EXPORT, copying
 * edited column names and formats from the submitted form into the selected columns and picking
 * the export action for the chosen file format. The browser is then redirected to the referring
 * page, or to that export action after EXPORT. Any exception, such as a missing action parameter,
 * a bad index or a missing form component, sends the user back to the referrer with an errMsg
 * parameter.
 */
package com.raltetix.xweb.export;

import com.raltetix.utils.UrlHelper;
import com.raltetix.utils.XMLConfigurator;
import com.raltetix.webcomp.AbstractComponentStateBean;
import com.raltetix.webcomp.combobox.ComboBoxStateBean;
import com.raltetix.webcomp.commands.form.FormStateBean;
import com.raltetix.xweb.actions.Action;
import com.raltetix.xweb.exceptions.NullParamException;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class SelectColumnsAction extends Action{

    private static final Logger logger_ = Logger.getLogger(SelectColumnsAction.class);

    /**
     * Names of the request parameters read by perform.
     */
    public static String AVAIL_COLUMN_CHECKED = "availcolumnchecked";
    public static String SELECT_COLUMN_CHECKED = "selectcolumnchecked";
    public static String INDEX_PARAM = "index";
    public static String ACTION_PARAM = "action";

    /**
     * A failure to read the "name" parameter is logged as fatal and not rethrown, so the action is
     * left without a name.
     */
    public void init(Element e){
        try{
            this.setActionName(XMLConfigurator.getParam(e,"name"));
        }catch(Exception ex){
            logger_.fatal("Error initializing the action",ex);
        }
    }

    public void perform(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        String exportId = request.getParameter("export");
        String referrer = request.getHeader("referer");
        String actionToCall = referrer;
        
        try{
        	// The submitting form is read from a request attribute and is used only in the EXPORT
        	// branch.
        	FormStateBean form = (FormStateBean) request.getAttribute("submittingComponent");
        	ExportStateBean statebean = (ExportStateBean) super.getStateBean(exportId);

        	String action = this.getRequest().getParameter(ACTION_PARAM);
            // A missing action parameter throws, which lands in the catch below and returns to the
            // referrer with an error message.
            if(action == null)
            	throw new NullParamException("Il parametro obbligatorio "+ACTION_PARAM+" \u00e8 assente");
            if("ADD".equals(action)){
                String[] checks = this.getRequest().getParameterValues(AVAIL_COLUMN_CHECKED);
                // getParameterValues gives null when no box is checked, and then the selection is
                // left unchanged.
                if(checks != null)
                    statebean.selectColumns(checks);
            }else if("REMOVE".equals(action)){
                String[] checks = this.getRequest().getParameterValues(SELECT_COLUMN_CHECKED);
                if(checks != null)
                    statebean.removeSelectedColumns(checks);
            }else if("UP".equals(action)){
                String indexParam = request.getParameter(INDEX_PARAM);
                // An absent or non-numeric index makes Integer.valueOf throw, ending in the error
                // redirect.
                int index = Integer.valueOf(indexParam).intValue();
                statebean.changeColumnPositionUp(index);
            }else if("DOWN".equals(action)){
                String indexParam = request.getParameter(INDEX_PARAM);
                int index = Integer.valueOf(indexParam).intValue();
                statebean.changeColumnPositionDown(index);
            } else if ("EXPORT".equals(action)) {
                ComboBoxStateBean comboPaging = (ComboBoxStateBean) (Object) form.getComponent("allResults");
                comboPaging.isSelected("allResults");
                this.getRequest().getParameterValues(SELECT_COLUMN_CHECKED);
                List selectedColumns = statebean.getSelectedColumns();
                for (Iterator i = selectedColumns.iterator(); i.hasNext(); ) {
            		ExportColumn column = (ExportColumn)i.next();
                    // A form component named after the column property holds the edited label; the
                    // old name is kept via setColumnName before being replaced, so property amount
                    // named Amount and edited to Total ends with column name Amount and name
                    // Total.
                    AbstractComponentStateBean editedName =  form.getComponent(column.getProperty());
                    if (editedName != null){
                        column.setColumnName(column.getName());
                        column.setName((String)editedName.getProperty("value"));
                    }
                    if (!column.isFormatListEmpty()) {
                        // The format combo is named property plus "Format", such as amountFormat,
                        // and is read only for columns that offer format choices.
                        ComboBoxStateBean formatting =  (ComboBoxStateBean) (Object) form.getComponent(column.getProperty()+"Format");
                        
                        column.setFormat(formatting.getValue());
                    }
            	}
                ComboBoxStateBean combofile = (ComboBoxStateBean) (Object) form.getComponent("file");
                String selectedFileFormat = combofile.getValue();
               // The file format chosen in the "file" combo picks the export action URL, which
               // replaces the referrer as the redirect target.
               actionToCall = statebean.getExportAction(selectedFileFormat);
            }
        }catch(Exception ne){
            logger_.error("",ne);
            UrlHelper helper = new UrlHelper(referrer );
            helper.appendParam("errMsg", "Si \u00e8 verificato un errore durante l'export");
            super.redirect(helper.getUrl(), request, response);
            return;
        }
        // For ADD, REMOVE, UP and DOWN the target is still the referrer, which redisplays the form
        // with the changed selection.
        UrlHelper helper = new UrlHelper(actionToCall);
        super.redirect(helper.getUrl(), request, response);
    }

}
