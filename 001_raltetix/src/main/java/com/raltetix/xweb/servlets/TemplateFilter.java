/*
 * Renders a request inside a page template chosen for that request, or lets it pass unchanged.
 * RegExpConditionedFilter supplies filterConfig_ and calls init and the four-argument doFilter
 * with the requested URL. When no_template is true, or the template manager returns no template,
 * the chain runs normally. Otherwise the template is included and the chain is not called from
 * here. FakeResponse is a response wrapper that collects written characters in memory.
 */
package com.raltetix.xweb.servlets;

import com.raltetix.xweb.templatemgr.TemplateMgrInitializer;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.FilterChain;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.log4j.Logger;

/**
 * This filter renders a page using a set of templates.
 */
@SuppressWarnings({ "deprecation", "unused" })
public class TemplateFilter extends RegExpConditionedFilter{

	/**
	 * Standard logging category
	 */
	private static final Logger logger_ = Logger.getLogger(TemplateFilter.class);
	private static final String TEMPLATE_PAGE = "TEMPLATE_PAGE";
	private static final String NO_TEMPLATE = "no_template";
	private String templateUrl_;
	
	@Override
	protected void init() throws ServletException {
		// Read from the filter's init parameters; doFilter takes its template from the template
		// manager instead.
		templateUrl_ = this.filterConfig_.getInitParameter(TEMPLATE_PAGE);
	}
	
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain, String requestedUrl) throws IOException, ServletException{

		//Check if this URL requires to apply this filter using no_template parameter
		String noTemplate = request.getParameter(NO_TEMPLATE);
		
		// The comparison ignores case, so "TRUE" also bypasses the template.
		if(noTemplate != null && noTemplate.equalsIgnoreCase("true")){
			logger_.debug("noTemplate parameter was specified, so not applying template");
			filterChain.doFilter(request, response);
			return;
		}
		
		// The template is chosen for this HTTP request by the manager held in the
		// TemplateMgrInitializer singleton.
		String templateUrl  = TemplateMgrInitializer.getInstance().getTemplateManager().getTemplate((HttpServletRequest)request);
		
		if(templateUrl == null){
			logger_.debug("no template found");
			filterChain.doFilter(request, response);
			return;
		}

		// Stored as "url" so the included template can read which page was requested.
		request.setAttribute("url", requestedUrl);
		
		if(logger_.isDebugEnabled()){
			logger_.debug( "Applying filter "+templateUrl);
		}
		
		RequestDispatcher rd = request.getRequestDispatcher(templateUrl);
		// include writes the template's output into this response; filterChain is not called on
		// this path.
		rd.include(request, response);
	}
	
	@Override
	public void destroy() {
		
	}
	
	/**
	 * A response wrapper that captures the written output in a buffer.
	 */
	class FakeResponse extends HttpServletResponseWrapper{
		
	  private CharArrayWriter buffer_;

	  public FakeResponse(HttpServletResponse response) {
	    super(response);
	    buffer_=new CharArrayWriter();
	  }

	  public PrintWriter getWriter() throws IOException{
	    // Each call makes a new PrintWriter over the same buffer, so text from several writers
	    // accumulates in order, and toString returns it all.
	    return new PrintWriter(buffer_);
	  }

	  public void flushBuffer() throws IOException{
        buffer_.flush();
	  }
	  
	  public String toString(){
	    return buffer_.toString();
	  }
	}
}
