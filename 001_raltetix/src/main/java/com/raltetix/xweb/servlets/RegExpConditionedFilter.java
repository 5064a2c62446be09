/*
 * Base for servlet filters that act only on requests whose servlet path passes a UrlFilter built
 * from the MATCH and EXCLUDE init parameters. init and doFilter are final: subclasses plug in
 * through the abstract init() and four-argument doFilter, and requests that do not pass go
 * straight down the chain.
 */
package com.raltetix.xweb.servlets;

import com.raltetix.utils.UrlFilter;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Filters an URI matching a regular expression pattern.
 */
public abstract class RegExpConditionedFilter implements Filter {
	private static final Logger logger_=Logger.getLogger(RegExpConditionedFilter.class);

	protected static final String MATCH_EXPR="MATCH";
	protected static final String EXCLUDE_EXPR="EXCLUDE";

	protected FilterConfig filterConfig_;

	protected UrlFilter urlFilter_;

	/**
	 * Inits the filter
	 * @param filterConfig
	 * @throws ServletException
	 */
	public final void init(FilterConfig filterConfig) throws ServletException {
		filterConfig_=filterConfig;
		urlFilter_=new UrlFilter(filterConfig_.getFilterName());
		// A missing parameter sets that pattern to null; an invalid expression makes
		// Pattern.compile throw PatternSyntaxException out of init.
		String patternString=filterConfig.getInitParameter(MATCH_EXPR);
		if(patternString==null)
			urlFilter_.setIncludePattern(null);
		else
			urlFilter_.setIncludePattern(Pattern.compile(patternString));
		patternString=filterConfig.getInitParameter(EXCLUDE_EXPR);
		if(patternString==null)
			urlFilter_.setExcludePattern(null);
		else
			urlFilter_.setExcludePattern(Pattern.compile(patternString));
		// Called last so the subclass sees filterConfig_ and urlFilter_ already set.
		init();
	}

	protected abstract void init() throws ServletException;

	public final void doFilter(ServletRequest request,ServletResponse response,FilterChain filterChain) throws IOException, ServletException {
		// Only the servlet path is tested, without context path or path info; the cast fails for
		// non-HTTP requests.
		String url=((HttpServletRequest)request).getServletPath();
		logger_.debug("Applying "+getClass().getName()+" "+"filter, url: "+url);

		if(urlFilter_.filter(url))
			doFilter(request,response,filterChain,url);
		else
			filterChain.doFilter(request,response);
	}

	protected abstract void doFilter(ServletRequest request,ServletResponse response,FilterChain filterChain,String url) throws IOException, ServletException;

	public void destroy() {}
}
