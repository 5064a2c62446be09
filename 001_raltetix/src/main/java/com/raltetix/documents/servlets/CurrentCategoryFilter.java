/*
 * Servlet filter that, for request URIs containing ".xwb", loads the current document category
 * through a Hibernate session, builds its chain of ancestors and stores both in the HTTP session
 * under CURRENT_CATEGORY and CURRENT_PATH before letting the rest of the chain run. Other requests
 * pass through untouched. The Hibernate session stays open while the downstream chain runs and is
 * closed in the finally block afterwards, also when the chain throws.
 */
package com.raltetix.documents.servlets;

import com.raltetix.documents.xweb.entities.Category;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;

import java.io.IOException;
import java.util.LinkedList;

import javax.naming.NamingException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

public class CurrentCategoryFilter implements Filter
{
    Logger logger_ = Logger.getLogger(CurrentCategoryFilter.class.getName());
    public CurrentCategoryFilter()
    {
    }
    public void destroy()
    {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException
    {
        Session session = null;
        Category currentCategory;
        HttpServletRequest httpRequest = (HttpServletRequest)request;
        // indexOf matches ".xwb" anywhere in the URI, not only as a suffix. Requests that don't
        // match skip the lookup and leave any earlier session attributes as they were.
        if(httpRequest.getRequestURI().indexOf(".xwb") ==-1 )
        {
            chain.doFilter(request, response);
            return;

        }
        String categoryId=request.getParameter("categoryId");

        LinkedList categoryPath=new LinkedList();
        try {
            session = DataSourcesManager.getInstance().getHibernateSession();
            Criteria categoryCriteria=session.createCriteria(Category.class);
            // A missing, empty or "0" id selects the category with no parent, which is the root.
            if(categoryId !=null && !categoryId.equals("") && !categoryId.equals("0"))
            {
                categoryCriteria.add(Restrictions.eq("id",Integer.parseInt(categoryId)));
            }
            else
            {
                categoryCriteria.add(Restrictions.isNull("parent"));
            }
            // uniqueResult yields null when nothing matches, which stores a null current category
            // and an empty path.
            currentCategory  =(Category)categoryCriteria.uniqueResult();
            Category c=currentCategory;
            // Walking up the parents with addFirst puts the root first: current C under B under A
            // gives [A, B, C].
            while (c != null) {
                categoryPath.addFirst(c);
                c = c.getParent();
            }
            httpRequest.getSession().setAttribute("CURRENT_PATH", categoryPath);
            httpRequest.getSession().setAttribute("CURRENT_CATEGORY", currentCategory);
            chain.doFilter(request, response);
        } catch (NamingException namingEx) {
            logger_.fatal("Unable to get Hibernate Session. Cause: " + namingEx);
            throw new ServletException("Unable to get Hibernate Session");
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }
    public void init(FilterConfig fConfig) throws ServletException {
    }
}
