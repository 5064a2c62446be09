/*
 * Updates one stored popup configuration from submitted form parameters. It loads the popup by
 * name under the POPUP container type, or builds a new one if none is stored, then picks the
 * configuration at the given position. That configuration gets either a URL or an HTML body as
 * content, plus dates, the enabled flag and optional geometry, timer and view count, and the popup
 * is updated in the Hibernate session. On success it adds the popup name to the redirect URL,
 * clears that popup from the PopupManager cache and clears the form. init must run first so
 * moduleId_ is ready for new Html bodies.
 */
package com.raltetix.xweb.popup;

import com.raltetix.utils.XMLConfigurator;
import com.raltetix.xweb.actions.HibernateAction;
import com.raltetix.xweb.hibernateentities.containers.ContainerKey;
import com.raltetix.xweb.hibernateentities.containers.PopupSchedule;
import com.raltetix.xweb.hibernateentities.messages.Html;
import com.raltetix.xweb.users.LoggedUser;

import java.util.Date;

import org.hibernate.Session;
import org.w3c.dom.Element;

/**
 * update a configuration of a popup
 */
public class UpdatePopupAction extends HibernateAction {

	/**
	 * Module id given to newly created Html bodies; init sets it from the moduleId parameter,
	 * defaulting to POPUP.
	 */
	String moduleId_="";

	/**
	 * Update the configuration at the requested position
	 */
	@Override
	public void perform(Session session) throws Exception {

		try {
			final String popupName = (String) getParameter("POPUP_NAME");
			final int position = Integer.parseInt((String) getParameter("POSITION"));
			final String configurationName = (String) getParameter("CONFIGURATION_NAME");
			final String url = (String) getParameter("URL");
			final Integer top = (Integer) getParameter("TOP");
			final Integer left = (Integer) getParameter("LEFT");
			final Integer height = (Integer) getParameter("HEIGHT");
			final Integer width = (Integer) getParameter("WIDTH");
			final Integer timer = (Integer) getParameter("TIMER");
			final Integer viewTimes = (Integer) getParameter("VIEW_TIMES");
			final Date publishDate = (Date) getParameter("PUBLICATION_TIME");
			final Date expirationDate = (Date) getParameter("EXPIRATION_TIME");
			final String enabled = getRequest().getParameter("ENABLED");
			final String body = (String) getParameter("BODY");
			final String[] contentTypes = (String[])getParameter("content_type");
			// Only the first content_type value decides the content kind; a missing or empty array
			// throws and is handled by the catch below.
			final String contentType = contentTypes[0];
			
			//Get popup from database
			final ContainerKey idPopup = new ContainerKey(
					popupName, "POPUP");
			
			Popup popup = (Popup) session.get(Popup.class,idPopup);
			if (popup == null) {
				popup = new Popup();
				popup.setId(idPopup);
			}
			
			// position indexes the popup's existing configurations list; an index outside it
			// throws and is reported through the catch.
			PopupSchedule configuration = (PopupSchedule) popup.getConfigurations().get(position);
			configuration.setName(configurationName);
			
			 //If is url change value
			 if (contentType.equalsIgnoreCase("url")) {
				 configuration.setUrl(url);
				 configuration.setHtml(null);
				 
				 
			 } else { 
			 	Html html = configuration.getHtml();
			 	if (html ==null){ 
			 		html = new Html(this.moduleId_);
			 	}
			 	// The author comes from the LOGGED_USER session attribute; if it is absent, getId
			 	// throws.
			 	LoggedUser user= (LoggedUser)this.getRequest().getSession().getAttribute("LOGGED_USER");
			 	html.addGroupPermission("EVERYONE");
			 	html.setAuthor(user.getId());
			 	html.setBody(body);
			 	
			 	configuration.setHtml(html);
				configuration.setUrl(null);
				
				session.save(html);
			 }
			
			configuration.setPublishDate(publishDate);
			configuration.setExpirationDate(expirationDate);
			// Boolean.valueOf yields true only for "true" in any case, so a missing ENABLED
			// parameter, such as an unchecked box, disables the configuration.
			configuration.setEnabled(Boolean.valueOf(enabled));
			// A null numeric parameter leaves the configuration's current value unchanged.
			if (top !=null) configuration.setTop(top.longValue());
			if (left !=null) configuration.setLeft(left.longValue());
			if (height !=null) configuration.setHeight(height.longValue());
			if (width !=null) configuration.setWidth(width.longValue());
			if (timer !=null) configuration.setTimer(timer.longValue());
			if (viewTimes !=null) configuration.setViewTimes(viewTimes.longValue());
			
			
			
			session.update(popup);
			
			super.appendParamToUrl("POPUP_ID", popupName);

            // clear the cached popup

            PopupManager.getInstance().clearCache(popupName);
			
		} catch (Exception exc) {
			logger_.error("error updating popup", exc);
			super.setError("Per un problema tecnico non \u00e8 stato possibile effettuare l'aggiornamento della popup");
			
			// The exception is rethrown after the error text is set, so clearForm below runs only
			// on success.
			throw exc;
		}
		super.clearForm();
		
	}
	
	@Override
	public void init(Element e) throws Exception{
		super.init(e);
		moduleId_ = XMLConfigurator.getParam(e,"moduleId","POPUP");
	}


}
