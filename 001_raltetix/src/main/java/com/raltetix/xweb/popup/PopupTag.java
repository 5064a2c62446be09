package com.raltetix.xweb.popup;

import com.raltetix.utils.UrlHelper;
import com.raltetix.xweb.hibernateentities.containers.PopupSchedule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;
import org.apache.taglibs.standard.lang.support.ExpressionEvaluatorManager;

/**
 * Displays a popup
 * 
 * This taglib allows to display a popup.
 * It takes as input the popup name and use as real
 * popup configuration the one which is valid at specific time
 * (the popup could have more than one active configuration).
 */
public abstract class PopupTag extends TagSupport {

    /**
     * Relative to the context path, which is prefixed at use time; PopupTag_12 and PopupTag_20
     * replace it with the DISPLAY_POPUP_URL context parameter when that is set.
     */
    private String displayPageUrl_ = "/popup_display.xwb";

    private static final long serialVersionUID = 7845349801230L;
    private static final String SESSION_ATTR_NAME = "POPUP";
    /** Default top (pixels) position on screen */

    static final long DEFAULT_TOP = 0;
    /** Default left (pixels) position on screen */
    static final long DEFAULT_LEFT = 0;

    /** popup configuration which is actually in use */
    private PopupSchedule configuration_;

    /** Name of the popup */
    private String name_ = null;

    /** URL of the popup content */
    private String url_ = null;

    /** Publication time of the popup configuration*/
    private String publicationTime_ = null;

    /** Expiration time of the popup configuration */
    private String expirationTime_ = null;

    /** 
     * If false the default configuration is disabled
     */
    private boolean enabled_ = true;

    /** Pattern of containers dates */
    private String datePattern_ = "dd/MM/yyyy HH:mm";

    /** HEIGHT of the popup */
    private long height_ ; 

    /** WIDTH of the popup */
    private long width_;
   
    /** Position from left (in pixels) of the popup */
    private long left_;

    /** Position from top (in pixels) of the popup */
    private long top_;    

    /** Timer after which the popup must close if not closed by user */
    private long timer_;
    
    /** Number of times the popup is displayed per session */
    private long viewTimes_;
    
    /** Logger */
    private static final Logger logger_ = Logger.getLogger(PopupTag.class.getName());

    /** 
     * Write the JavaScript to print the popup.
     * It discover wich configuration must be used from those present into the 
     * specified popup and then checks if is valid and whan got a valid 
     * configuration it checks the related view times specified.
     * If the number of times the configuration is showed has not been reached
     * the popup is showed.
     */
    public int performStartTagActions() throws JspException {

        try {


            // get the popup

            Popup popup = PopupManager.getInstance().getPopup(name_);


            // if no popup is found the current configuration is kept

            if (popup == null) {
                logger_.debug("No configuration found for popup '" + name_ + "'");
            } else {


                // get the configuration from this popup to be used

                PopupSchedule configuration = (PopupSchedule)popup.getEnabledConfiguration();

                if (configuration != null) {
                    logger_.debug("Using " + configuration.getName() + " configuration");
                    configuration_ = configuration;
                }
            }


            // print the popup using JavaScript

            if (configuration_.isValid() && checkTimes()) {

                // With no content URL, the popup points to the display page and passes the
                // configuration id. The context path is prefixed so the link resolves when the
                // application is not deployed at the server root.
                if (configuration_.getUrl()==null || configuration_.getUrl().length()==0)
                {
                    HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
                    String root = request.getContextPath();
                    
                    UrlHelper urlHelper = new UrlHelper(root+displayPageUrl_);
                    urlHelper.appendParam("CONFIGURATION_ID", configuration_.getId());
                    String url = urlHelper.getUrl();
                    // The generated URL is stored on the configuration object itself, so
                    // writeScript reads a single source.
                    configuration_.setUrl(url);
                    
                }
                
                this.writeScript();
            }

        } catch (Exception e) {
            logger_.error("Error printing popup", e);	        
        }

        // The tag body is never evaluated.
        return SKIP_BODY;

    }

   /** 
     * Checks the number of times the popup has been showed.
     * 
     * This function get the number of times this popup has been showed.
     * This informations is contained into bannerInfo 
     * map contained into session. If this map doesn't exists or this specific 
     * popup has not been showed yet then we create it and update. 
     * If the popup has been shown viewTimes times this function
     * returns false else true.
     * 
     * @return - true if current configuration has not been showed yet viewTimes
     * times else false
     */
    public boolean checkTimes()
    {
        // Zero or a negative value means no per-session limit, and nothing is stored in the
        // session.
        if (configuration_.getViewTimes() <= 0) return true;
        
        // Get hashtable into session
        Hashtable bannerInfo = (Hashtable)pageContext.getSession().getAttribute(SESSION_ATTR_NAME);
        if (bannerInfo == null)
        {
            bannerInfo = new Hashtable();
        }

        logger_.debug("bannerInfo: "+bannerInfo);
        
        // get current popup views
        Number n = (Number)bannerInfo.get(name_);
        
        // if not shown create it and return true
        if (n == null)
        {
            // First display in this session. The table is written back because it may have just
            // been created here.
            n = 1;
            bannerInfo.put(name_, n);
            pageContext.getSession().setAttribute(SESSION_ATTR_NAME, bannerInfo);

            return true;
        }
        
        // if showed less than viewTimes then increment n and return true
        if (n.intValue() < configuration_.getViewTimes())
        {
            n = n.intValue() + 1;
            bannerInfo.put(name_, n);
            pageContext.getSession().setAttribute(SESSION_ATTR_NAME, bannerInfo);
            
            return true;
        }
        
        // else return false
        return false;
    }        
                
    
    /**
     * Always continues with the rest of the page.
     */
    public int doEndTag() throws JspException {

        return EVAL_PAGE;

    }

    /**
     * Write the JavaScript code based on the current popup configuration.
     */
    private void writeScript() {

    	// The leading underscore keeps the name a valid JavaScript identifier, because the
    	// millisecond count starts with a digit.
    	String windowName = "_" + String.valueOf(System.currentTimeMillis());

        StringBuffer buffer = new StringBuffer();

        try {

            buffer.append("<script type='text/javaScript'>\n");
            buffer.append(windowName);
            buffer.append(" = window.open('");
            // Only the URL comes from outside data and needs escaping. The sizes and positions are
            // numbers.
            buffer.append(escapeJavaScriptString(configuration_.getUrl()));
            buffer.append("','");
            buffer.append(windowName);
            buffer.append("','");
            buffer.append("height="+configuration_.getHeight());
            buffer.append(",width="+configuration_.getWidth());
            buffer.append(",left="+configuration_.getLeft());
            buffer.append(",top="+configuration_.getTop());
            buffer.append("');\n");
            // Zero or negative means the window is never closed automatically.
            if (configuration_.getTimer() > 0) {
                buffer.append("setTimeout('");
                buffer.append(windowName);
                buffer.append(".close()', ");
                buffer.append(configuration_.getTimer() * 1000); // *1000 transform secs in milliseconds
                buffer.append(");\n");
            }
            buffer.append("</script>\n");
            pageContext.getOut().print(buffer.toString());
        } catch (Exception ex) {
        	logger_.error("Error printing popup", ex);
        }
    }
    
    /**
     * Escapes a value for use inside a single or double quoted JavaScript
     * string literal placed in an HTML script block.
     */
    private static String escapeJavaScriptString(String value) {
        String text = String.valueOf(value);
        // The extra 16 leaves room for a few escapes, each of which adds five characters.
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
                    || c < 0x20 || c == 0x7f || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

	/**
	 * Builds configuration_ from the tag attributes. It is enabled only when a URL was given and
	 * enabled_ is true. A date that does not match the pattern throws ParseException after the
	 * name, enabled flag and URL are already set, and before the sizes are copied.
	 */
	private void setUpConfiguration() throws ParseException {
	    
    		    configuration_ = new PopupSchedule();
    	        configuration_.setName("Default configuration");

    	        configuration_.setEnabled(url_ != null && enabled_);

    	        if (configuration_.isEnabled()) {
    	            configuration_.setUrl(url_);
    	        }

    	        
    			// Falls back to the default pattern when the datePattern attribute resolved to
    			// null.
    			String datePattern = "dd/MM/yyyy HH:mm";
	    		if (datePattern_ != null) {
	    			datePattern = datePattern_;
			    }
    				
                 SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
    	         if (publicationTime_ != null) {
    					configuration_.setPublishDate(sdf.parse(publicationTime_));
    	         }
    					
    				
    	         if (expirationTime_ != null) {
    					configuration_.setExpirationDate(sdf.parse(expirationTime_));
    	         }

	    		configuration_.setHeight(height_); 
	    		configuration_.setWidth(width_);
	    		configuration_.setLeft(left_);
	    		configuration_.setTop(top_);
	    		configuration_.setTimer(timer_);
                configuration_.setViewTimes(viewTimes_);
	    		
	    		try {
    		
	    			logger_.debug("<!-- DEBUG " + "params" + 
	    							"name: " + name_ + 
	    							"datePattern: " + datePattern_ +
	    							"publicationTime: " + publicationTime_ + 
	    							"expirationTime: " + expirationTime_ +  
	    							"height: " + height_ + "width: " + width_ +
	    							"url: " + url_ + 
	    							"left: " + left_ + "top: " + top_ + " "+ 
	    							"timer: " + timer_+ " "+
	    							"viewTimes: " + viewTimes_ +
	    							"   -->");
	    		} catch(Exception e) {
	    			e.printStackTrace();
	    		}
	}				
	
   /**
     *  Popup tag whose attributes are evaluated as expressions
     */
	public static class PopupTag_12 extends  PopupTag
    {
        /** Version identifier */
        private static final long serialVersionUID = -7287959591885260560L;
        
        /** Value of the url attribute */
        private String urlExpr_ = null;      
        
        /** Value of the name attribute */
        private String nameExpr_ = null;
        
        /** Value of the publication time attribute */
        private String publicationTimeExpr_ = null;
        
        /** Value of the expiration time attribute */
        private String expirationTimeExpr_ = null;
        
        /** Value of the boolean expression enabled attribute */
        private String enabledExpr_ = "true";

        /** Value of the date pattern expressio attribute */
        private String datePatternExpr_ = "dd/MM/yyyy HH:mm";

        /** Value of the height attribute */
        private String heightExpr_ = "";

        /** Value of the width attribute */
        private String widthExpr_ = "";
        
        /** Value of the attribute left (in pixels) of the popup */
        private String leftExpr_ = "";
                
        /** Value of the attribute top (in pixels) of the popup */
        private String topExpr_ = "";
        
        /** Value of the attribute Number of times the popup is displayed per session */
        private String viewTimesExpr_ = "-1";

        /** Value of the timer attribute */
        private String timerExpr_ = "-1";
        
        
        /**
         * Set the name of the popup
         * 
         * @param name - the name of the popup
         */
        public void setName(String name)  
        { 
        	this.nameExpr_ = name; 
        }

        /** 
         * Set the date pattern of the popup's dates 
         *  
         * @param datePattern - the popup's content date pattern
         */
        public void setDatePattern(String datePattern)
        {
            this.datePatternExpr_ = datePattern;
        }
        
        /**
         * Set the expiration time of the current configuration (popup)
         * 
         * @param expirationTime - expiration time - Date in datePattern format
         */
        public void setExpirationTime(String expirationTime)
        {
        	expirationTimeExpr_ = expirationTime;
        }
        
        /**
         * Set the publication time of the current configuration (popup)
         * 
         * @param publicationTime - publication time - Date in datePattern format
         */
        public void setPublicationTime(String publicationTime)
        {
            this.publicationTimeExpr_ = publicationTime;
                    
        }

        
        /** 
         * Set the url of the current configuration
         *  
         * @param url - the url of the popup's content
         **/
        public void setUrl(String url)
        {
            this.urlExpr_ = url;
        }
        
        
        /** 
         * Set the height of the current configuration
         *  
         * @param val - the height of the popup content in pixels
         **/
        public void setHeight(String val)
        {
            this.heightExpr_ = val;
        }
        
        /** 
         * Set the width of the current configuration
         *  
         * @param val - the width of the popup content in pixels
         **/
        public void setWidth(String val)
        {
            this.widthExpr_ = val;
        }
        
        /** 
         * Set the left (in pixels) of the current configuration
         *  
         * @param val - the left (in pixels) of the popup content 
         **/
        public void setLeft(String val)
        {
            this.leftExpr_ = val;
        }
        
        /** 
         * Set the top of the current configuration
         *  
         * @param val - the top (in pixels) of the popup content 
         **/
        public void setTop(String val)
        {
            this.topExpr_ = val;
        }
        
        /**
         * Set the timer of the popup 
         *  
         * @param val - the timer of the popup content  
         **/
        public void setTimer(String val)
        {
        	this.timerExpr_ = val;
        }

        /** 
         * Set the  Number of times the popup is displayed per session of the current configuration
         * 
         * @param val - the Number of times the popup is displayed per session  
         **/
        public void setViewTimes(String val)
        {
        	this.viewTimesExpr_ = val;
        }
        
        /** 
         * Set the enabled status of the current configuration
         *  
         * @param status - the enabled status of the popup configuration  
         **/
        public void setEnabled(String status)
        {
            this.enabledExpr_ = status;
        }  
        

		/**
		 * Runs on every start tag so that expression values reflect the current page context.
		 */
		private void evaluateExpressions() throws JspException, ParseException {
			
            final String displayPageUrl = pageContext.getServletContext().getInitParameter("DISPLAY_POPUP_URL");
			if (displayPageUrl != null) {
				super.displayPageUrl_ = displayPageUrl;
			}
			
			
        	super.name_ = (String)ExpressionEvaluatorManager.evaluate("boxletName", this.nameExpr_, String.class, this, pageContext);
        	
        	if (this.enabledExpr_ != null) {
        		super.enabled_ = (Boolean)ExpressionEvaluatorManager.evaluate("enabled", this.enabledExpr_, Boolean.class, this, pageContext);
        	}
        	
        	if (this.urlExpr_ != null) {
				super.url_ = (String)ExpressionEvaluatorManager.evaluate("url", this.urlExpr_, String.class, this, pageContext);
        	}
        	
			
			if (this.datePatternExpr_ != null) {
				super.datePattern_ = (String)ExpressionEvaluatorManager.evaluate("datePattern", this.datePatternExpr_, String.class, this, pageContext);
			} else {
				super.datePattern_ = "dd/MM/yyyy HH:mm";
			}	
	 
			if (this.publicationTimeExpr_ != null) {
	      		super.publicationTime_ = (String)ExpressionEvaluatorManager.evaluate("publicationTime", this.publicationTimeExpr_, String.class, this, pageContext);
			}
				
			if (this.expirationTimeExpr_ != null) {
	      		super.expirationTime_ = (String)ExpressionEvaluatorManager.evaluate("expirationTime", this.expirationTimeExpr_, String.class, this, pageContext);
			}
           		
   						
			super.height_ = (Long)ExpressionEvaluatorManager.evaluate("height", this.heightExpr_, Long.class, this, pageContext);
			super.width_ = (Long)ExpressionEvaluatorManager.evaluate("width", this.widthExpr_, Long.class, this, pageContext);
			// An empty or missing left or top falls back to 0 pixels without evaluating anything.
			if (this.leftExpr_ == null || this.leftExpr_.equals("")) {
				super.left_ =  DEFAULT_LEFT; 
			} else {
				super.left_ = (Long)ExpressionEvaluatorManager.evaluate("left", this.leftExpr_, Long.class, this, pageContext);
			}		
			if (this.topExpr_ == null || this.topExpr_.equals("")) {
				super.top_ = DEFAULT_TOP;
			} else {
				super.top_ = (Long)ExpressionEvaluatorManager.evaluate("top", this.topExpr_, Long.class, this, pageContext);
			}
				
	
			if (this.timerExpr_ != null && !this.timerExpr_.equals("")) {
				super.timer_ = (Long)ExpressionEvaluatorManager.evaluate("timer", this.timerExpr_, Long.class, this, pageContext);
			}
	
			if (this.viewTimesExpr_ != null && !this.viewTimesExpr_.equals("")) {
				super.viewTimes_ = (Long)ExpressionEvaluatorManager.evaluate("viewTimes", this.viewTimesExpr_, Long.class, this, pageContext);
			}
		}
		
 		@Override
 		public int doStartTag() throws JspException{
            try {
                evaluateExpressions();
                super.setUpConfiguration();
            } catch (ParseException e) {
                logger_.error("Error parsing popup dates", e);
                return SKIP_BODY;
            }
            
        	int result = super.performStartTagActions();
			return result;
        }
    }
        
	/**
     *  Popup tag with runtime attribute values
     */
	public static class PopupTag_20 extends  PopupTag {

		/** Version identifier */
        private static final long serialVersionUID = 6489475679170593265L;
        
        /**
         * Set the name of the popup
         * 
         * 
         * @param name - the name of the popup
         */
        public void setName(String name)  
        { 
        	super.name_ = name; 
        }

        /** 
         * Set the date pattern of the popup's dates 
         *  
         * @param datePattern - the popup's content date pattern
         */
        public void setDatePattern(String datePattern)
        {
            super.datePattern_ = datePattern;
        }
        
        /**
         * Set the expiration time of the current configuration (popup)
         * 
         * @param expirationTime - expiration time
         */
        public void setExpirationTime(String expirationTime)
        {
        	super.expirationTime_ = expirationTime;
        }
        
        /**
         * Set the publication time of the current configuration (popup)
         * 
         * @param publicationTime - publication time
         */
        public void setPublicationTime(String publicationTime)
        {
            super.publicationTime_ = publicationTime;
                    
        }

        /** 
         * Set the url of the current configuration
         *  
         * @param url - the url of the popup's content
         **/
        public void setUrl(String url)
        {
            super.url_ = url;
        }
        
        /** 
         * Set the height of the current configuration
         *  
         * @param val - the height of the popup content in pixels
         **/
        public void setHeight(Long val)
        {
            super.height_ = val;
        }
        
        /** 
         * Set the width of the current configuration
         *  
         * @param val - the width of the popup content in pixels
         **/
        public void setWidth(Long val)
        {
            super.width_ = val;
        }
        
        /** 
         * Set the left (in pixels) of the current configuration
         *  
         * @param val - the left (in pixels) of the popup content 
         **/
        public void setLeft(Long val)
        {
            super.left_ = val;
        }
        
        /** 
         * Set the top of the current configuration
         *  
         * @param val - the top (in pixels) of the popup content 
         **/
        public void setTop(Long val)
        {
            super.top_ = val;
        }
        
        /**
         * Set the timer of the popup 
         *  
         * @param val - the timer of the popup content  
         **/
        public void setTimer(Long val)
        {
        	super.timer_ = val;
        }

        /** 
         * Set the  Number of times the popup is displayed per session of the current configuration
         * 
         * @param val - the Number of times the popup is displayed per session  
         **/
        public void setViewTimes(Long val)
        {
        	super.viewTimes_ = val;
        }
        
        /** 
         * Set the enabled status of the current configuration
         *  
         * @param status - the enabled status of the popup configuration  
         **/
        public void setEnabled(Boolean status)
        {
            super.enabled_ = status;
        }      

		private void evaluateExpressions() throws JspException, ParseException {
			
            final String displayPageUrl = pageContext.getServletContext().getInitParameter("DISPLAY_POPUP_URL");
            if (displayPageUrl != null) {
                super.displayPageUrl_ = displayPageUrl;
            }
			
			// An unset long attribute is 0. The shown checks treat 0 and -1 alike (timer > 0,
			// viewTimes <= 0), so this only matches the "-1" default of PopupTag_12.
			if (super.timer_ == 0) super.timer_ = -1;
            if (super.viewTimes_ == 0) super.viewTimes_ = -1;
		
		}
		
 		@Override
 		public int doStartTag() throws JspException{
            try {
                evaluateExpressions();
                super.setUpConfiguration();
            } catch (ParseException e) {
                logger_.error("Error parsing popup dates", e);
                return SKIP_BODY;
            }
            
        	int result = super.performStartTagActions();
			return result;
        }
    }
}
