package com.raltetix.xweb.xmenu.tag;

import org.apache.log4j.Logger;

public class XMenuAdminTag extends XMLMenuTag.XMLMenuTag_20 {
	
	private static final long serialVersionUID = 7593737853849720787L;
	
	static final Logger logger = Logger.getLogger( XMenuAdminTag.class );
	
	/**
	 * Evaluate promoted expressions, then forces admin mode and full expansion.
	 * 
	 * @throws Exception exception
	 */
	protected void evaluateExpressions() throws Exception {
		super.evaluateExpressions();
		// Set after the inherited evaluation so that nothing there overrides admin mode or full
		// expansion.
		adminFlag_ = true;
		expandAll = true;
	}
		
}
