/*
 * Renders the links that export a stateful dataset and prepares the per-use state bean that
 * carries the export settings. The abstract class holds the evaluated attribute values.
 * ExportTag_12 stores each attribute as a raw expression and evaluates it with
 * ExpressionEvaluatorManager, while ExportTag_20 receives values directly and only resolves the
 * dataset and fills defaults. Both resolve the dataset as a page attribute, unwrap a
 * PageCachedDataSet, look up the session state bean by the dataset id, and replace dataset_ with a
 * clone of that bean. initializeState copies the fields into a new ExportStateBean and binds one
 * url per format, doStartTag hands it the dataset, and doEndTag prints the links. All three read
 * fields that evaluateExpressions fills, so evaluation has to come first.
 */
package com.raltetix.xweb.export;

import com.raltetix.webcomp.AbstractComponentStateBean;
import com.raltetix.webcomp.AbstractUIComponentTag;
import com.raltetix.webcomp.StateBeansManager;
import com.raltetix.webcomp.dataset.DataSet;
import com.raltetix.webcomp.dataset.DataSetStateBean;
import com.raltetix.webcomp.dataset.PageCachedDataSet;
import com.raltetix.webcomp.utils.HtmlPrintHelper;

import java.io.IOException;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import org.apache.log4j.Logger;
import org.apache.taglibs.standard.lang.support.ExpressionEvaluatorManager;

/**
 * Associates a stateful dataset with links that export the dataset in excel, pdf or csv format.
 * 
 * You can customize the behaviour of the tag by adding attributes: 
 * <p>
 * 
 *  <b>flgIntestazione</b> -  Boolean. Default is <i>true</i>.
 *    
 *  <b>exportTo</b>   - space separated list of the output formats: "xls", "pdf", "csv". Default is "xls".
 *  <b>dataset</b>    - the dataset to export, or the name of the page attribute holding it. Required.
 * <b>popupHeight</b> - Allows to pass the height of the popup window.<br>Default: 350
 * <b>popupWidth</b> - Allows to pass the width of the popup window.<br>Default: 650
 * <b>optionsPage</b> - Url of the page showing the options of the export; if set, a link opening it in a popup is rendered
 * <b>paging</b> - paging flag of the export
 * <b>caption</b> - Allows to specify the text to be used as caption label
 */

public abstract class ExportTag extends AbstractUIComponentTag
{
	/**
	 * Default popup size, used when the tag gives none and copied into the width and height of the
	 * window.open feature string.
	 */
	private static final String DEFAULT_POPUP_WIDTH = "650";
	private static final String DEFAULT_POPUP_HEIGHT = "350";


	private static final long serialVersionUID = 2641762831776204349L;


	private static final Logger logger_ = Logger.getLogger(ExportTag.class);
	/**
	 * Default Standard action for PDF export.
	 */
	private static final String PDF_STANDARD_ACTION = "exportToPdf.do";
	/**
	 * Upper-cased to "EXCEL" as the xls link text when no caption is set.
	 */
	private static final String EXCEL_LINK = "excel";
	/**
	 * With no custom action, each standard action gets "?export=" plus the locator appended in
	 * initializeState.
	 */
	private static final String EXCEL_STANDARD_ACTION = "exportToExcel.do";
	/**
	 * Default Standard action for CSV export.
	 */
	private static final String CSV_STANDARD_ACTION = "exportToCsv.do";
	/**
	 * When true, a single link opening the options popup is printed instead of one link per
	 * format.
	 */
	private boolean options_;
	private String optionsPage_;
	/**
	 * Format names in declaration order. The list starts empty, the subclasses replace it, and an
	 * empty list gets "xls" added when links are printed.
	 */
	private List exportTo_ = new Vector();
	/**
	 * Raw exportTo text written by ExportTag_12's setter, then overwritten with its evaluated
	 * value.
	 */
	private String exportToExpr_;
	private boolean paging_;
	private boolean flgIntestazione_ = true;
	private String fileName_;

	/**
	 * After evaluation this holds the clone of the session state bean, not the page dataset. The
	 * assignment compiles only because DataSetStateBean is a DataSet.
	 */
	private DataSet dataset_;
	/**
	 * Set only by ExportTag_20, which resolves it as a page attribute name.
	 */
	private String datasetName_;
	private String htmlClass_;
	private String htmlStyle_;
	private String htmlClassHeader_;

	/**
	 * In ExportTag_12 these first hold the raw attribute expression and are replaced by the
	 * evaluated value.
	 */
	private String popupWidth_;
	private String popupHeight_;
	/**
	 * Replaces the link text only on the options link and the xls link. The pdf and csv links
	 * always read "PDF" and "CSV".
	 */
	private String caption_;
	private boolean useTemplate_;
	private String absolutePathTemplate_;
	private String leftHeader_;
	private String htmlStyleHeader_;
	private String centerHeader_;
	private String rigthHeader_;
	private String fontHeader_;
	private String leftFooter_;
	private String centerFooter_;
	private String rigthFooter_;
	private String fontFooter_;
	/**
	 * Copied from the data source name of the session state bean during evaluation.
	 */
	private String datasourceName_;
	/**
	 * Custom action url. When null, the three standard actions are used.
	 */
	private String action_;

	/**
	 * Passes the evaluated dataset to the state bean. Any exception is logged and changes the
	 * result from 1 to 6, including a ClassCastException when the bean is not an ExportStateBean.
	 */
	@Override
	public int doStartTag(AbstractComponentStateBean bean) throws JspException
	{
		try
		{
			ExportStateBean exportBean = (ExportStateBean) bean;
			exportBean.setDataSet(dataset_);
			return 1;
		}
		catch (Exception e)
		{
			logger_.error("", e);
			return 6;
		}
	}

	/**
	 * Prints either the link opening the options popup or one link per export format.
	 */
	private void evalActionToInvoke(JspWriter out, ExportStateBean stateBean) throws IOException
	{
		try
		{
			// An empty list falls back to a single xls link. The added entry stays in exportTo_
			// for later calls.
			if (exportTo_ == null || exportTo_.isEmpty())
			{
				exportTo_.add("xls");
			}
			// Options mode returns right after printing its one link, so no format links appear
			// next to it.
			if (options_)
			{
				HtmlPrintHelper.printOpenedHtmlStartTag("a", htmlClass_, htmlStyle_, out);
				HtmlPrintHelper.printAttribute("href", "#", out);
				// For example, optionsPage "opts.jsp" with the default size yields
				// window.open('opts.jsp?export=<locator>','Export','left=100,top=20,width=650,height=350,...').
				String pageWithBeanLocator = optionsPage_ + "?" + "export" + "=" + getLocator();
				HtmlPrintHelper.printAttribute("onclick", "window.open('" + pageWithBeanLocator + "','Export',"
						+ "'left=100,top=20,width=" + popupWidth_ + ",height=" + popupHeight_
						+ ",toolbar=0,scrollbars=1,resizable=1')", out);
				HtmlPrintHelper.printClosedHtmlStartTag(out);
				if (caption_ == null)
					out.print("Export");
				else
					out.print(caption_);
				HtmlPrintHelper.printHtmlEndTag("a", out);
				return;
			}
			// Links always come in the order xls, pdf, csv, whatever the list order. Because
			// contains is used, a duplicated name still gives one link.
			if (exportTo_.contains("xls"))
			{
				out.print(" ");
				HtmlPrintHelper.printOpenedHtmlStartTag("a", htmlClass_, htmlStyle_, out);
				HtmlPrintHelper.printAttribute("href", stateBean.getExportAction("xls"), out);
				HtmlPrintHelper.printClosedHtmlStartTag(out);
				if (caption_ == null)
					out.print(EXCEL_LINK.toUpperCase());
				else
					out.print(caption_);
				HtmlPrintHelper.printHtmlEndTag("a", out);
			}
			// The caption is not used here, so a pdf link always reads "PDF".
			if (exportTo_.contains("pdf"))
			{
				out.print(" ");
				HtmlPrintHelper.printOpenedHtmlStartTag("a", htmlClass_, htmlStyle_, out);
				HtmlPrintHelper.printAttribute("href", stateBean.getExportAction("pdf"), out);
				HtmlPrintHelper.printClosedHtmlStartTag(out);
				out.print("pdf".toUpperCase());
				HtmlPrintHelper.printHtmlEndTag("a", out);
			}
			if (exportTo_.contains("csv"))
			{
				out.print(" ");
				HtmlPrintHelper.printOpenedHtmlStartTag("a", htmlClass_, htmlStyle_, out);
				HtmlPrintHelper.printAttribute("href", stateBean.getExportAction("csv"), out);
				HtmlPrintHelper.printClosedHtmlStartTag(out);
				out.print("csv".toUpperCase());
				HtmlPrintHelper.printHtmlEndTag("a", out);
			}
		}
		catch (IOException exc)
		{
			// The exception is logged here and rethrown, and doEndTag logs it a second time.
			logger_.error("Error printing html for export component", exc);
			throw exc;
		}
	}

	/**
	 * Prints the export links. Both paths return 6, so a failure while printing does not change
	 * the tag result.
	 */
	public int doEndTag(AbstractComponentStateBean stateBean) throws JspException
	{
		JspWriter out = pageContext.getOut();
		try
		{
			evalActionToInvoke(out, (ExportStateBean) stateBean);
			return 6;
		}
		catch (IOException exc)
		{
			logger_.error("", exc);
			return 6;
		}
	}

	/**
	 * Builds a fresh ExportStateBean from the fields evaluated for this use. Any exception is
	 * wrapped in a JspException.
	 */
	public AbstractComponentStateBean initializeState() throws JspException
	{
		try
		{
			ExportStateBean bean = new ExportStateBean();
			bean.setFileName(fileName_);
			bean.setExportTo(exportTo_);
			bean.setFlgIntestazione(flgIntestazione_);
			bean.setOptions(options_);
			bean.setUseTemplate(useTemplate_);
			bean.setAbsolutePathTemplate(absolutePathTemplate_);
			bean.setLeftHeader(leftHeader_);
			bean.setCenterHeader(centerHeader_);
			bean.setRigthHeader(rigthHeader_);
			bean.setLeftFooter(leftFooter_);
			bean.setCenterFooter(centerFooter_);
			bean.setRigthFooter(rigthFooter_);
			bean.setFontHeader(fontHeader_);
			bean.setFontFooter(fontFooter_);
			bean.setHtmlStyleHeader(htmlStyleHeader_);
			bean.setHtmlClassHeader(htmlClassHeader_);
			bean.setHtmlClass(htmlClass_);
			bean.setHtmlStyle(htmlStyle_);
			// Each format is bound to its standard action, for example locator L1 gives
			// "exportToExcel.do?export=L1", "exportToPdf.do?export=L1" and
			// "exportToCsv.do?export=L1".
			if (action_ == null)
			{
				String actionToCall = EXCEL_STANDARD_ACTION + "?export=" + getLocator();
				bean.setExportAction("xls", actionToCall);
				actionToCall = PDF_STANDARD_ACTION + "?export=" + getLocator();
				bean.setExportAction("pdf", actionToCall);
				actionToCall = CSV_STANDARD_ACTION + "?export=" + getLocator();
				bean.setExportAction("csv", actionToCall);
			}
			else
			{
				//A custom action is bound to the first declared format only
				String actionToCall = action_ + "?" + "export" + "=" + getLocator() + "&time=" + System.currentTimeMillis();
				// The format is picked by priority xls, then pdf, then csv, not by list order, so
				// exportTo "csv pdf" binds the custom url to pdf. A list with none of the three
				// binds it to xls.
				if (exportTo_.contains("xls"))
					bean.setExportAction("xls", actionToCall);
				else if (exportTo_.contains("pdf"))
					bean.setExportAction("pdf", actionToCall);
				else if (exportTo_.contains("csv"))
					bean.setExportAction("csv", actionToCall);
				else
					bean.setExportAction("xls", actionToCall);
			}
			return bean;
		}
		catch (Exception e)
		{
			throw new JspException(e);
		}
	}

	/**
	 * Forgets the dataset of this use of the tag, so that a reused tag handler resolves it again.
	 */
	protected void releaseState()
	{
		// The base state is released first, then the dataset reference is cleared.
		super.releaseState();
		dataset_ = null;
	}

	/**
	 * After evaluation this is the id of the cloned state bean held in dataset_.
	 */
	public String getDataset()
	{
		return dataset_.getId();
	}

	public String getHtmlClass()
	{
		return htmlClass_;
	}

	/**
	 * The Expr getters return the same evaluated field as the plain getters, not the raw
	 * expression.
	 */
	public String getHtmlClassExpr()
	{
		return htmlClass_;
	}

	public String getHtmlStyle()
	{
		return htmlStyle_;
	}

	public String getHtmlStyleExpr()
	{
		return htmlStyle_;
	}

	public String getAction()
	{
		return action_;
	}

	public String getHtmlStyleHeader()
	{
		return htmlStyleHeader_;
	}

	public String getHtmlClassHeader()
	{
		return htmlClassHeader_;
	}

	/**
	 * Tag variant whose setters only store attribute text. evaluateExpressions turns each stored
	 * expression into a value and writes it to the parent's fields, resetting absent attributes to
	 * their defaults.
	 */
	public static class ExportTag_12 extends ExportTag
	{
		private static final long serialVersionUID = -2196185120863965954L;

		/**
		 * Starts empty rather than null, so the optionsPage expression is evaluated even when the
		 * attribute is absent.
		 */
		private String optionsExpr_ = "";
		private String pagingExpr_;
		private String flgIntestazioneExpr_;
		private String fileNameExpr_;
		private String datasetExpr_;
		private String htmlClassExpr_;
		private String htmlStyleExpr_;
		private String htmlStyleHeaderExpr_;
		private String htmlClassHeaderExpr_;
		private String useTemplateExpr_;
		private String absolutePathTemplateExpr_;
		private String leftHeaderExpr_;
		private String rigthHeaderExpr_;
		private String centerHeaderExpr_;
		private String fontHeaderExpr_;
		private String leftFooterExpr_;
		private String centerFooterExpr_;
		private String rigthFooterExpr_;
		private String fontFooterExpr_;
		private String actionExpr_;

		/**
		 * An object implementing DataSet or the name of the dataset. Required.
		 */
		public void setDataset(String datasetName)
		{
			datasetExpr_ = datasetName;
		}

		public void setHtmlStyle(String htmlStyle)
		{
			this.htmlStyleExpr_ = htmlStyle;
		}

		public void setHtmlClass(String htmlClass)
		{	
			this.htmlClassExpr_ = htmlClass;
		}

		public void setOptionsPage (String options)
		{
			this.optionsExpr_ = options;
		}

		public void setExportTo (String exportTo)
		{
			// Written straight into the parent's field, which evaluateExpressions later overwrites
			// with the evaluated text.
			super.exportToExpr_ = exportTo;
		}

		public void setFileName (String fileName)
		{
			this.fileNameExpr_ = fileName;
		}

		public void setFlgIntestazione (String flgIntestazione)
		{
			this.flgIntestazioneExpr_ = flgIntestazione;
		}

		public void setPaging (String pagingResults)
		{
			this.pagingExpr_ = pagingResults;
		}

		/**
		 * Caption for excel button
		 */
		public void setCaption ( String caption )
		{
			// Like the popup size setters, this stores the raw expression in the parent field, and
			// evaluation replaces it in place.
			super.caption_ = caption;
		}

		/**
		 * Popup Height
		 */
		public void setPopupHeight (String height)
		{
			super.popupHeight_ = height;
		}

		/**
		 * Popup width
		 */
		public void setPopupWidth ( String width)
		{
			super.popupWidth_ = width;
		}

		public void setUseTemplate (String useTemplate )
		{
			this.useTemplateExpr_ = useTemplate;
		}

		public void setAbsolutePathTemplate (String absolutePathTemplate )
		{
			this.absolutePathTemplateExpr_ = absolutePathTemplate;
		}

		public void setLeftHeader (String leftHeader ) 
		{
			this.leftHeaderExpr_ = leftHeader;
		}

		public void setCenterHeader (String centerHeader ){
			this.centerHeaderExpr_ = centerHeader;
		}

		public void setRigthHeader (String rigthHeader ) 
		{
			this.rigthHeaderExpr_ = rigthHeader;
		}

		public void setFontHeader (String font ) 
		{
			this.fontHeaderExpr_ = font;
		}

		public void setFontFooter (String font ) 
		{
			this.fontFooterExpr_ = font;
		}

		public void setLeftFooter (String leftFooter ) 
		{
			this.leftFooterExpr_ = leftFooter;
		}

		public void setCenterFooter (String centerFooter ){
			this.centerFooterExpr_ = centerFooter;
		}

		public void setRigthFooter (String rigthFooter ) 
		{
			this.rigthFooterExpr_ = rigthFooter;
		}


		public void setAction (String action ) 
		{
			this.actionExpr_ = action;
		}
		public void setHtmlStyleHeader (String htmlStyleHeader ) 
		{
			this.htmlStyleHeaderExpr_ = htmlStyleHeader;
		}

		public void setHtmlClassHeader (String htmlClassHeader ) 
		{
			this.htmlClassHeaderExpr_ = htmlClassHeader;
		}
		/**
		 * Runs the base evaluation first. The dataset is resolved before the other attributes
		 * because the state bean lookup needs its id.
		 */
		@Override
		protected void evaluateExpressions() throws Exception 
		{
			super.evaluateExpressions();
			// Evaluated as Object so the attribute may give either a DataSet or the name of a page
			// attribute.
			Object dataset = ExpressionEvaluatorManager.evaluate("dataset", datasetExpr_, Object.class, this, pageContext);
			if (dataset instanceof DataSet)
			{
				super.dataset_ = (DataSet) dataset;
			}

			else if (dataset instanceof String)
			{
				String datasetName = (String) dataset;
				// Looked up in page scope only and cast to DataSet. A missing name ends evaluation
				// with a JspException.
				super.dataset_ = (DataSet) pageContext.getAttribute(datasetName);
				if (super.dataset_ == null)
				{
					logger_.error("dataset " + datasetName + " does not exist");
					throw new JspException("dataset " + datasetName + " does not exist");
				}
			}
			else
			{
				// A null result and a result of another type get different messages, and both
				// abort evaluation.
				if (dataset != null)
				{
					throw new JspException("evaluation of expression "
							+ datasetExpr_ 
							+ " returned an object of class " 
							+ dataset.getClass() 
							+ ", expected: " + DataSet.class);
				}
				throw new JspException("evaluation of expression "
						+ datasetExpr_ 
						+ " returned null, expected: " + DataSet.class);
			}
			// A PageCachedDataSet, returned by the expression or found under the given name, is
			// replaced by the dataset it wraps before the state bean lookup, which uses the dataset id.
			if ( super.dataset_ instanceof PageCachedDataSet )
			{
				super.dataset_ = ((PageCachedDataSet)super.dataset_).getDataset();
			}

			// Paging defaults to false when the attribute is absent.
			if (pagingExpr_ != null){ 
				super.paging_ = ((Boolean) ExpressionEvaluatorManager.evaluate("paging", pagingExpr_, Boolean.class, this, pageContext)).booleanValue();
			}else{
				super.paging_ = false;
			}


			// The lookup uses the id of the unwrapped dataset. With no bean stored under that id,
			// the dataset counts as not stateful and evaluation fails.
			DataSetStateBean statebean = (DataSetStateBean)StateBeansManager.getInstance(pageContext.getSession()).get(super.dataset_.getId());

			if ( statebean == null )
			{
				logger_.error("dataset " + super.dataset_.getId() + " is not stateful");
				throw new JspException("dataset " + super.dataset_.getId() +" is not stateful");
			}

			//Get the Datasource for this dataset
			super.datasourceName_ = statebean.getDataSourceName();
			//Clone the state for export feature
			super.dataset_ = (DataSetStateBean)statebean.clone();


			//Evaluate the option page parameter
			if ( optionsExpr_ != null ){
				// When setOptionsPage was given null, the previous optionsPage_ value is kept.
				super.optionsPage_ = (String) ExpressionEvaluatorManager.evaluate("optionsPage", optionsExpr_, String.class, this, pageContext);
			}

			// Options mode needs a non-null, non-empty page url, so an expression evaluating to ""
			// turns it off.
			if ( super.optionsPage_ != null && super.optionsPage_.length() > 0 ){
				super.options_ = true;
			}else{
				super.options_ = false;
			}

			// An absent height falls back to 350, and an absent width to 650.
			if ( super.popupHeight_ != null ){
				super.popupHeight_ = (String) ExpressionEvaluatorManager.evaluate("popupHeight", super.popupHeight_, String.class, this, pageContext);
			}else{
				super.popupHeight_ = DEFAULT_POPUP_HEIGHT;
			}

			if ( super.popupWidth_ != null ){
				super.popupWidth_ = (String) ExpressionEvaluatorManager.evaluate("popupWidth", super.popupWidth_, String.class, this, pageContext);
			}else{
				super.popupWidth_ = DEFAULT_POPUP_WIDTH;
			}



			// Without an exportTo attribute, exportTo_ keeps its current list.
			if (super.exportToExpr_ != null) {
				super.exportToExpr_ = (String)ExpressionEvaluatorManager.evaluate("exportTo", super.exportToExpr_, String.class, this, pageContext);
				// Tokens are put in a new list that takes the place of exportTo_, and duplicates are
				// kept. Repeated spaces yield no empty tokens, so "xls  csv" adds two entries.
				// Names other than xls, pdf and csv are stored but never rendered as links.
				super.exportTo_ = new Vector();
				StringTokenizer st = new StringTokenizer(super.exportToExpr_, " ");
				String name = null;
				while (st.hasMoreElements()) {
					name = (String)st.nextElement();
					super.exportTo_.add(name);
				}
			}
			if (flgIntestazioneExpr_ != null) {
				// Headings default to true when the attribute is absent.
				super.flgIntestazione_ = ((Boolean)ExpressionEvaluatorManager.evaluate("flgIntestazione", flgIntestazioneExpr_, Boolean.class, this, pageContext)).booleanValue();
			}else{
				super.flgIntestazione_ = true;
			}

			if (fileNameExpr_ != null) {
				super.fileName_ = (String)ExpressionEvaluatorManager.evaluate("fileName", fileNameExpr_, String.class, this, pageContext);
				// Names longer than 31 characters are cut before spaces become underscores, so
				// "abcdefghij abcdefghij abcdefghij" (32 characters) becomes
				// "abcdefghij_abcdefghij_abcdefghi".
				if (super.fileName_.length() > 31)
					super.fileName_ = super.fileName_.substring(0, 31);
				super.fileName_ = super.fileName_.replace(' ', '_');
			}else{
				// Without a file name, the value of getId() is used as is, neither truncated nor
				// changed.
				super.fileName_ = this.getId();
			}

			if ( super.caption_ != null ){
				super.caption_ = (String) ExpressionEvaluatorManager.evaluate("caption", super.caption_, String.class, this, pageContext);
			}else{
				super.caption_ = null;
			}


			// Each attribute below resets its field to null, or false for useTemplate, when
			// absent, so no value from an earlier evaluation of this handler carries over.
			if ( htmlClassExpr_ != null ){
				super.htmlClass_ = (String) ExpressionEvaluatorManager.evaluate("htmlClass", htmlClassExpr_, String.class, this, pageContext);
			}else{
				super.htmlClass_ = null;
			}

			if ( htmlStyleExpr_ != null ){
				super.htmlStyle_ = (String) ExpressionEvaluatorManager.evaluate("htmlStyle", htmlStyleExpr_, String.class, this, pageContext);
			}else{
				super.htmlStyle_ = null;
			}

			if ( useTemplateExpr_ != null ){
				super.useTemplate_ = ((Boolean)ExpressionEvaluatorManager.evaluate("useTemplate", useTemplateExpr_, Boolean.class, this, pageContext)).booleanValue();
			}else{
				super.useTemplate_ = false;
			}

			if ( absolutePathTemplateExpr_ != null ){
				super.absolutePathTemplate_ = (String) ExpressionEvaluatorManager.evaluate("absolutePathTemplate", absolutePathTemplateExpr_, String.class, this, pageContext);
			}else{
				super.absolutePathTemplate_ = null;
			}

			if ( leftHeaderExpr_ != null ){
				super.leftHeader_ = (String) ExpressionEvaluatorManager.evaluate("leftHeader", leftHeaderExpr_, String.class, this, pageContext);
			}else{
				super.leftHeader_ = null;
			}

			if ( centerHeaderExpr_ != null ){
				super.centerHeader_ = (String) ExpressionEvaluatorManager.evaluate("centerHeader", centerHeaderExpr_, String.class, this, pageContext);
			}else{
				super.centerHeader_ = null;
			}

			if ( rigthHeaderExpr_ != null ){
				super.rigthHeader_ = (String) ExpressionEvaluatorManager.evaluate("rigthHeader", rigthHeaderExpr_, String.class, this, pageContext);
			}else{
				super.rigthHeader_ = null;
			}

			if ( leftFooterExpr_ != null ){
				super.leftFooter_ = (String) ExpressionEvaluatorManager.evaluate("leftFooter", leftFooterExpr_, String.class, this, pageContext);
			}else{
				super.leftFooter_ = null;
			}

			if ( centerFooterExpr_ != null ){
				super.centerFooter_ = (String) ExpressionEvaluatorManager.evaluate("centerFooter", centerFooterExpr_, String.class, this, pageContext);
			}else{
				super.centerFooter_ = null;
			}

			if ( rigthFooterExpr_ != null ){
				super.rigthFooter_ = (String) ExpressionEvaluatorManager.evaluate("rigthFooter", rigthFooterExpr_, String.class, this, pageContext);
			}else{
				super.rigthFooter_ = null;
			}

			if ( fontFooterExpr_ != null ){
				super.fontFooter_ = (String) ExpressionEvaluatorManager.evaluate("fontFooter", fontFooterExpr_, String.class, this, pageContext);
			}else{
				super.fontFooter_ = null;
			}

			if ( fontHeaderExpr_ != null ){
				super.fontHeader_ = (String) ExpressionEvaluatorManager.evaluate("fontHeader", fontHeaderExpr_, String.class, this, pageContext);
			}else{
				super.fontHeader_ = null;
			}

			// A null action makes initializeState bind the three standard actions.
			if ( actionExpr_ != null ){
				super.action_ = (String) ExpressionEvaluatorManager.evaluate("action", actionExpr_, String.class, this, pageContext);
			}else{
				super.action_ = null;
			}
			if ( htmlStyleHeaderExpr_ != null ){
				super.htmlStyleHeader_ = (String) ExpressionEvaluatorManager.evaluate("htmlStyleHeader", htmlStyleHeaderExpr_, String.class, this, pageContext);
			}else{
				super.htmlStyleHeader_ = null;
			}

			if ( htmlClassHeaderExpr_ != null ){
				super.htmlClassHeader_ = (String) ExpressionEvaluatorManager.evaluate("htmlClassHeader", htmlClassHeaderExpr_, String.class, this, pageContext);
			}else{
				super.htmlClassHeader_ = null;
			}
		}

	}


	/**
	 * Tag variant whose setters receive already-typed values and write them straight to the
	 * parent's fields. Its evaluateExpressions only resolves the dataset by name, fills the popup
	 * defaults and normalizes the file name.
	 */
	public static class ExportTag_20 extends ExportTag
	{
		private static final long serialVersionUID = -7783914935710075691L;


		public void setDataset(String datasetName)
		{
			// Only the name is stored. evaluateExpressions resolves it as a page attribute.
			super.datasetName_ = datasetName;
		}


		public void setHtmlStyle(String htmlStyle)
		{
			super.htmlStyle_ = htmlStyle;
		}

		public void setHtmlClass(String htmlClass)
		{	
			super.htmlClass_ = htmlClass;
		}



		/**
		 * The url of the options page; a non-empty one turns the options mode on.
		 */
		public void setOptionsPage (String options)
		{ 
			super.optionsPage_ = options;
			super.options_ = options.length() > 0;
		}

		public void setExportTo (Object exportTo)
		{
			// A List becomes exportTo_ itself. A String is split on spaces into a new list. Any other
			// type leaves the current list unchanged.
			if (exportTo instanceof List )
				super.exportTo_ = (List)exportTo;
			else if ( exportTo instanceof String )
			{
				String exportToExpr = (String) exportTo;
				super.exportTo_ = new Vector();
				StringTokenizer st = new StringTokenizer(exportToExpr, " ");
				String name = null;
				while (st.hasMoreElements()) {
					name = (String)st.nextElement();
					super.exportTo_.add(name);
				}

			}
		}


		public void setFileName (String fileName)
		{
			super.fileName_ = fileName;
		}


		/**
		 * A null Boolean fails while unboxing, so the attribute has to carry a value.
		 */
		public void setFlgIntestazione (Boolean flgIntestazione)
		{
			super.flgIntestazione_ = flgIntestazione.booleanValue();
		}


		/**
		 * Stored as a primitive, so paging_ keeps the last value given until another one is set.
		 */
		public void setPaging (Boolean pagingResults)
		{
			super.paging_ = pagingResults.booleanValue();
		}

		/**
		 * Caption for excel button
		 */
		public void setCaption ( String caption )
		{
			super.caption_ = caption;
		}

		/**
		 * Popup Height
		 */
		public void setPopupHeight (String height)
		{
			// Used as given. evaluateExpressions fills the default only when no value was set.
			super.popupHeight_ = height;
		}

		/**
		 * Popup width
		 */
		public void setPopupWidth ( String width)
		{
			super.popupWidth_ = width;
		}


		public void setUseTemplate (Boolean useTemplate )
		{
			super.useTemplate_ = useTemplate.booleanValue();
		}


		public void setAbsolutePathTemplate (String absolutePathTemplate )
		{
			super.absolutePathTemplate_ = absolutePathTemplate;
		}


		public void setLeftHeader (String leftHeader ) 
		{
			super.leftHeader_ = leftHeader;
		}

		public void setCenterHeader (String centerHeader ){
			super.centerHeader_ = centerHeader;
		}

		public void setRigthHeader (String rigthHeader ) 
		{
			super.rigthHeader_ = rigthHeader;
		}

		public void setFontHeader (String font ) 
		{
			super.fontHeader_ = font;
		}

		public void setFontFooter (String font ) 
		{
			super.fontFooter_ = font;
		}

		public void setLeftFooter (String leftFooter ) 
		{
			super.leftFooter_ = leftFooter;
		}

		public void setCenterFooter (String centerFooter ){
			super.centerFooter_ = centerFooter;
		}

		public void setRigthFooter (String rigthFooter ) 
		{
			super.rigthFooter_ = rigthFooter;
		}


		public void setAction (String action ) 
		{
			super.action_ = action;
		}


		public void setHtmlStyleHeader (String htmlStyleHeader ) 
		{
			super.htmlStyleHeader_ = htmlStyleHeader;
		}

		public void setHtmlClassHeader (String htmlClassHeader ) 
		{
			super.htmlClassHeader_ = htmlClassHeader;
		}
		/**
		 * Runs the base evaluation, then resolves datasetName_, unwraps it, swaps in the state
		 * bean clone and fills defaults.
		 */
		@Override
		protected void evaluateExpressions() throws Exception 
		{
			super.evaluateExpressions();
			// Throws whenever dataset_ is already set on entry, since any non-null DataSet passes
			// the instanceof test, and also when no dataset name was given.
			if ( (super.dataset_ != null && super.dataset_ instanceof DataSet) || super.datasetName_ == null )
			{
				if (super.dataset_ != null)
				{
					throw new JspException("evaluation of expression "
							+ super.datasetName_ 
							+ " returned an object of class " 
							+ ((Object) super.dataset_).getClass() 
							+ ", expected: " + DataSet.class);
				}
				throw new JspException("evaluation of expression "
						+ super.datasetName_ 
						+ " returned null, expected: " + DataSet.class);
			}
			// The name is looked up in page scope only, and a missing attribute aborts evaluation.
			super.dataset_ = (DataSet) pageContext.getAttribute(super.datasetName_);
			if (super.dataset_ == null)
			{
				logger_.error("dataset " + super.datasetName_ + " does not exist");
				throw new JspException("dataset " + super.datasetName_ + " does not exist");
			}
			// A PageCachedDataSet is replaced by the dataset it wraps, so the state lookup uses
			// that dataset's id.
			if ( super.dataset_  instanceof PageCachedDataSet )
			{
				super.dataset_ = ((PageCachedDataSet)super.dataset_).getDataset();
			}

			// A dataset with no state bean stored under its id in the session is rejected as not
			// stateful.
			DataSetStateBean statebean = (DataSetStateBean)StateBeansManager.getInstance(pageContext.getSession()).get(super.dataset_.getId());

			if ( statebean == null ) {
				logger_.error("dataset " + super.dataset_.getId() + " is not stateful");
				throw new JspException("dataset " + super.dataset_.getId() +" is not stateful");
			}

			//Get the Datasource for this dataset
			super.datasourceName_ = statebean.getDataSourceName();
			//Clone the state for export feature
			super.dataset_ = (DataSetStateBean)statebean.clone();

			// Only a size left unset falls back to 350 by 650. Given values are not evaluated
			// again.
			if ( super.popupHeight_ == null )
				super.popupHeight_ = DEFAULT_POPUP_HEIGHT;

			if ( super.popupWidth_ == null )
				super.popupWidth_ = DEFAULT_POPUP_WIDTH;


			// Same normalization as in ExportTag_12: at most 31 characters, spaces turned into
			// underscores, and getId() when unset.
			if ( super.fileName_ != null)
			{
				if (super.fileName_.length() > 31)
					super.fileName_ = super.fileName_.substring(0, 31);
				super.fileName_ = super.fileName_.replace(' ', '_');
			}else{
				super.fileName_ = this.getId();
			}


		}
	}

}
