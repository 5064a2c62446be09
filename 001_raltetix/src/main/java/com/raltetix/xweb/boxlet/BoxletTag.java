/*
 * JSP tag base that renders a named boxlet where the tag sits in a page. setUpConfiguration first
 * builds a fallback schedule from the tag's own attributes. performTagActions then looks up the
 * stored boxlet: if it has an enabled, valid configuration, the tag imports that configuration's
 * URL through the JSTL import support or prints its stored HTML; otherwise the attribute schedule
 * decides whether to import its URL or include the tag body. The nested BoxletTag_12 evaluates
 * attribute expressions itself, while BoxletTag_20 takes attribute values as given; both run
 * setUpConfiguration and then performTagActions. doEndTag closes the highlight markup that
 * performTagActions opens when the SHOW_BOXLETS session flag is on.
 */
package com.raltetix.xweb.boxlet;

import com.raltetix.xweb.boxlet.hibernateentities.Boxlet;
import com.raltetix.xweb.hibernateentities.containers.ContainerSchedule;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;
import com.raltetix.xweb.users.User;
import com.raltetix.xweb.users.UsersHelper;
import com.raltetix.xweb.usersimulation.SimulatedSessionManager;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.log4j.Logger;
import org.apache.taglibs.standard.lang.support.ExpressionEvaluatorManager;
import org.apache.taglibs.standard.tag.common.core.ImportSupport;
import org.hibernate.HibernateException;
import org.hibernate.Session;

public abstract class BoxletTag extends ImportSupport {
    private static final long serialVersionUID = 2847757119468061717L;

    static Logger logger_ = Logger.getLogger(BoxletTag.class);

	public static final String SHOW_IN_PAGES = "SHOW_BOXLETS";

	private static final String MODULE_NAME = "BOXLET";
    private static final String ADMIN_FUNCTION_NAME = "UPDATE";

	/**
	 * Schedule in effect for this tag instance. It first holds the one built from the attributes
	 * and is replaced by the stored boxlet's enabled configuration when one exists. doEndTag reads
	 * it to decide whether to finish an import.
	 */
	private ContainerSchedule configuration_;

    // L'url puo' essere anche una pagina jsp con la sintassi della jstl: <%= request.getParameter("w") %>
    private String url_ = null;
	private String name_ = null;
	private String publicationTime_ = null;
	private String expirationTime_ = null;
    /**
     * Stays true unless an enabled attribute is given.
     */
    private boolean enabled_ = true;
    // Il pattern per il parsing del publicationTime_ e dell'expirationTime_
	private String datePattern_ = "dd/MM/yyyy HH:mm";

	/**
	 * Set in performTagActions and read in doEndTag, so the closing fieldset and div printed at
	 * the end match the opening markup printed at the start.
	 */
	private boolean showBoxlets_;

    /**
     * Hands over to the import support's end handling only when the configuration is valid and has
     * a non-empty URL. In every other case it returns EVAL_PAGE without doing so.
     */
    public int doEndTag() throws JspException {
        int result = EVAL_PAGE;
        if (configuration_ != null && configuration_.getUrl() != null &&
                configuration_.getUrl().length() != 0 &&
                configuration_.isValid()) {
            result = super.doEndTag();
        }

        // Printed after any imported or included content, so the highlight box wraps it.
        if (showBoxlets_) {
            try {
                pageContext.getOut().print("</fieldset>");
                pageContext.getOut().print("</div>");
            } catch (IOException e) {
                logger_.error("Error printing html to highlight boxlet " + name_, e);
            }
        }

        return result;
    }

	public void setName(String name){
		name_ = name;
	}

	public void setDatePattern(String datePattern){
		datePattern_ = datePattern;
	}

	public void setExpirationTime(String expirationTime){
		expirationTime_ = expirationTime;
	}

	public void setPublicationTime(String publicationTime){
		publicationTime_ = publicationTime;
	}

    public void setUrl(String url){
        url_ = url;
    }

    /**
     * Both dates are parsed with the same pattern. A time left null leaves that date unset, while
     * text that does not match the pattern throws ParseException; both subclasses' doStartTag
     * catch and log it. With the default pattern the text must give day, month and year separated
     * by slashes, then hours and minutes.
     */
    protected void setUpConfiguration() throws ParseException {
		configuration_ = new ContainerSchedule();
		configuration_.setName(name_);
		configuration_.setEnabled(enabled_);
		configuration_.setUrl(url_);

        String datePattern = datePattern_;
        // A pattern set to null falls back to the default instead of being passed to
        // SimpleDateFormat.
        if (datePattern_ == null) {
            datePattern = "dd/MM/yyyy HH:mm";
        }

		SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
		if (publicationTime_ != null) {
			configuration_.setPublishDate(sdf.parse(publicationTime_));
		}
		if (expirationTime_ != null) {
			configuration_.setExpirationDate(sdf.parse(expirationTime_));
		}
    }

    /**
     * Result for doStartTag: the import support's start result when a URL is imported, SKIP_BODY
     * after printing stored HTML, EVAL_BODY_INCLUDE when only the attribute schedule is valid and
     * has a null URL, and otherwise 0, the value of SKIP_BODY.
     */
    protected int performTagActions() throws IOException, JspException {
        int returnValue = 0;
        // Carico la configurazione che mi interessera'
        // per visualizzare la boxlet. Faccio cio' dopo
        // la valutazione delle espressioni perche' name
        // puo' derivare da un'espressione.

        showBoxlets_ = false;
		// Reads the flag through getRealSessionAttribute of SimulatedSessionManager. A missing
		// attribute leaves highlighting off, and a present one must be a Boolean.
		SimulatedSessionManager simulatedSessionManager = new SimulatedSessionManager(pageContext.getSession());
        Object showBoxletsAttr = simulatedSessionManager.getRealSessionAttribute(SHOW_IN_PAGES);

        // Looked up before any markup is printed, because the wrapper div's class gets
        // not_existent when no boxlet is stored under the name.
        Boxlet boxlet = BoxletManager.getInstance().getBoxlet(name_);

        if (showBoxletsAttr != null){
            Boolean showBoxletsBoolean = (Boolean) showBoxletsAttr;
            showBoxlets_ = showBoxletsBoolean.booleanValue();
        }

        if (showBoxlets_){
            // The name is escaped both where it goes into the id attribute and where it goes into
            // the legend text.
            pageContext.getOut().print("<div id=\""+escapeHtml(name_)+"\" class=\"boxlet_item");
            if (boxlet == null){
                pageContext.getOut().print(" not_existent");
            }
            pageContext.getOut().print("\">");
            pageContext.getOut().print("<fieldset><legend>Boxlet: "+escapeHtml(name_)+"</legend>");
        }

        boolean configurationFound = false;

        if (boxlet == null) {
            logger_.debug("No configuration found for boxlet '"+name_+"'");
        } else {
            // set up the jsp import
            // Recupero la configurazione corrente
            // per la boxlet
            ContainerSchedule configuration = boxlet.getEnabledConfiguration();
            // A boxlet with no enabled configuration falls through to the attribute-built schedule
            // below.
            if (configuration != null){
                logger_.debug("Using " + configuration.getName() + " configuration");
                // Replacing the field makes doEndTag judge the stored configuration instead of the
                // attribute one.
                configuration_ = configuration;
                // An invalid stored configuration leaves configurationFound false, so the
                // attribute schedule is tried next.
                if (configuration_.isValid()){
                    // Controllo se ha un url associato
                    if (configuration_.getUrl() != null &&
                            configuration_.getUrl().length() != 0) {
                        // The inherited url must be set before the import support's doStartTag is
                        // called, so that it imports this address.
                        super.url = configuration_.getUrl();
                        returnValue = super.doStartTag();
                    } else if (configuration_.getHtml() != null && configuration_.getHtml().getBody().length() != 0){
                        JspWriter out = pageContext.getOut();
                        out.print(configuration_.getHtml().getBody());

                        returnValue = SKIP_BODY;
                    }
                    configurationFound = true;
                }
            }

        }

        // Se non e' stata trovata nessuna configurazione valida la boxlet
        // semplicemente non e' stampata a schermo.
        if (!configurationFound){
            // Se la configurazione creata dagli attributi del tag e' valida
            // uso il suo url oppure valuto il body del tag
            if (configuration_.isValid()) {
                // Only a null URL selects the tag body; any other value, even an empty one, is
                // handed to the import support.
                if (configuration_.getUrl() != null) {
                    super.url = configuration_.getUrl();
                    returnValue = super.doStartTag();
                } else {
                    returnValue = EVAL_BODY_INCLUDE;
                }
            }
        }

        return returnValue;
    }

    /**
     * Replaces the five HTML-special characters with entities, and a null value becomes the text
     * "null" through String.valueOf. Example: a"b<c becomes a&quot;b&lt;c.
     */
    private static String escapeHtml(String value) {
        String text = String.valueOf(value);
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Keeps each attribute's raw expression text, because evaluateExpressions overwrites the base
     * fields with the evaluated values on every start tag.
     */
    public static class BoxletTag_12 extends BoxletTag {
        private static final long serialVersionUID = 7963900113016600906L;
        /**
         * Defaults to the expression "true". Setting it to empty text skips evaluation and keeps
         * the base field's value.
         */
        private String enabledExpr_ = "true";
        private String nameExpr_ = null;
        private String urlExpr_ = null;
        /**
         * The pattern expression is evaluated like the others unless it is set to null.
         */
        private String datePatternExpr_ = "dd/MM/yyyy HH:mm";
        private String publicationTimeExpr_ = null;
        private String expirationTimeExpr_ = null;

        public void setName(String name){
            nameExpr_ = name;
            super.setName(name);
        }

        public void setUrl(String url){
            urlExpr_ = url;
            super.setUrl(url);
        }

        public void setDatePattern(String datePattern){
            datePatternExpr_ = datePattern;
            super.setDatePattern(datePattern);
        }

        public void setPublicationTime(String publicationTime){
            publicationTimeExpr_ = publicationTime;
            super.setPublicationTime(publicationTime);
        }

        public void setExpirationTime(String expirationTime){
            expirationTimeExpr_ = expirationTime;
            super.setExpirationTime(expirationTime);
        }

        /**
         * Boolean expression
         *
         * @param enabled can have a boolean expression
         */
        public void setEnabled(String enabled){
            enabledExpr_ = enabled;
        }

        /**
         * The name is evaluated every time, even when none was set; each of the other attributes
         * is evaluated only when its expression is present (enabled only when non-empty). The
         * results go into the base fields, and only then does setUpConfiguration build the
         * schedule from them, so evaluation must come first.
         */
        protected void evaluateExpressions() throws JspException, ParseException {
        	super.name_  = (String) ExpressionEvaluatorManager.evaluate(
        	            "boxletName", nameExpr_, String.class, this, pageContext);

            if (!enabledExpr_.equals("")){
                super.enabled_ = ((Boolean) ExpressionEvaluatorManager.evaluate(
                                    "enabled", enabledExpr_, Boolean.class, this,
                                    pageContext)).booleanValue();
            }

            if (urlExpr_ != null) {
	            super.url_ = (String) ExpressionEvaluatorManager.evaluate(
	            						"url", urlExpr_, String.class, this, pageContext);
            }

            if (datePatternExpr_ != null) {
	            super.datePattern_ = (String) ExpressionEvaluatorManager.evaluate(
	            						"datePattern", datePatternExpr_, String.class, this, pageContext);
            }

            if (publicationTimeExpr_ != null) {
	            super.publicationTime_ = (String) ExpressionEvaluatorManager.evaluate(
	            						"publicationTime", publicationTimeExpr_, String.class, this, pageContext);
            }

            if (expirationTimeExpr_ != null) {
	            super.expirationTime_ = (String) ExpressionEvaluatorManager.evaluate(
	            						"expirationTime", expirationTimeExpr_, String.class, this, pageContext);
            }

            super.setUpConfiguration();
        }

		/**
		 * Any exception from evaluation, date parsing or rendering is logged and SKIP_BODY is
		 * returned, so a failing boxlet does not abort the rest of the page.
		 */
		public int doStartTag() throws JspException {
			int returnValue = SKIP_BODY;

            try {
            	evaluateExpressions();

            	returnValue = super.performTagActions();
            } catch (Exception e){
                logger_.error("Error printing boxlet "+super.name_, e);
            }

            return returnValue;
		}
	}

    /**
     * Uses attribute values as they were set, so its evaluateExpressions only builds the schedule.
     */
    public static class BoxletTag_20 extends BoxletTag {
        private static final long serialVersionUID = 2085449954660439488L;

        /**
         * Unboxes directly, so a null value throws NullPointerException.
         */
        public void setEnabled(Boolean enabled){
            super.enabled_ = enabled.booleanValue();
        }

        protected void evaluateExpressions() throws JspException, ParseException {
            super.setUpConfiguration();
        }

		public int doStartTag() throws JspException{
			int returnValue = SKIP_BODY;

            try {
            	evaluateExpressions();

            	returnValue = super.performTagActions();
            } catch (Exception e){
                logger_.error("Error printing boxlet "+super.name_, e);
            }

            return returnValue;
		}
    }

    /**
     * Checks that current user has UPDATE function in BOXLET module.
     *
     * @param pageContext the JSP page context
     * @return true if the user has the function, false otherwise
     */
    private static boolean hasAdminFunction(PageContext pageContext) {
        // The user comes from the session's LOGGED_USER attribute. A Hibernate session is opened
        // just for this check and closed in finally; any failure to open or use it is logged and
        // the method returns false.
        User user = (User) pageContext.getSession().getAttribute("LOGGED_USER");

        try {
            Session hs = DataSourcesManager.getInstance().getHibernateSession();

            try {
                return hasAdminFunction(user, hs);
            } finally {
                hs.close();
            }
        } catch (HibernateException he) {
            logger_.error("Error evaluating condition", he);
        } catch (Exception e) {
            logger_.error("Error evaluating condition", e);
        }

        // if we can't determine let's assume this.
        return false;
    }

    /**
     * Verifica che l'utente abbia i diritti per editare una boxlet
     * @return boolean
     */
    public static boolean hasAdminFunction(User user, Session session) {
        // Checks the UPDATE function of the BOXLET module through UsersHelper, using the caller's
        // session, which it leaves open.
        return UsersHelper.hasFunction(
                user, MODULE_NAME, ADMIN_FUNCTION_NAME, session);
    }
}
