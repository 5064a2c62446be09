/*
 * Adds a new schedule configuration to a popup, creating the popup when no popup of that name
 * exists yet. The content_type value decides whether the configuration points at a URL or carries
 * an Html body. That Html is saved as its own entity, authored by the logged-in user and readable
 * by the EVERYONE group. After the popup is saved, its cache entry is evicted, and the session is
 * flushed so that a key collision is reported here with a specific message. init supplies the
 * module id used for new Html entities.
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
import org.hibernate.exception.ConstraintViolationException;
import org.w3c.dom.Element;

public class CreatePopupAction extends HibernateAction {

	/**
	 * Stays empty until init runs, and is passed to new Html objects as their module id.
	 */
	String moduleId_ = "";

	public void perform(Session session) throws Exception {
		try {
			String popupName = (String) getParameter("POPUP_NAME");
			String configurationName = (String) getParameter("CONFIGURATION_NAME");
			String url = (String) getParameter("URL");
			Integer top = (Integer) getParameter("TOP");
			Integer left = (Integer) getParameter("LEFT");
			Integer height = (Integer) getParameter("HEIGHT");
			Integer width = (Integer) getParameter("WIDTH");
			Integer timer = (Integer) getParameter("TIMER");
			Integer viewTimes = (Integer) getParameter("VIEW_TIMES");
			Date publishDate = (Date) getParameter("PUBLICATION_TIME");
			Date expirationDate = (Date) getParameter("EXPIRATION_TIME");
			// Read straight from the request. Boolean.valueOf yields true only for "true" in any
			// case, so an absent checkbox gives false.
			String enabled = getRequest().getParameter("ENABLED");
			String body = (String) getParameter("BODY");
			// Uses the first value of content_type. A missing parameter throws inside the try.
			String contentType = ((String[]) getParameter("content_type"))[0];

			ContainerKey idPopup = new ContainerKey(popupName, Popup.POPUP_TYPE);
			Popup popup = (Popup) session.get(Popup.class, idPopup);
			if (popup == null) {
				popup = new Popup();
				popup.setId(idPopup);
			}

			PopupSchedule configuration = new PopupSchedule();
			configuration.setName(configurationName);

			// Only "url", compared ignoring case, selects URL content. Every other value takes the
			// HTML branch and clears the URL.
			if (contentType.equalsIgnoreCase("url")) {
				configuration.setUrl(url);
				configuration.setHtml(null);
			} else {
				// HTML
				Html html = configuration.getHtml();
				if (html == null)
					html = new Html(moduleId_);
				
				// Needs a LOGGED_USER attribute in the HTTP session, since its id becomes the Html
				// author.
				LoggedUser user = (LoggedUser)getRequest().getSession().getAttribute("LOGGED_USER");
				html.addGroupPermission("EVERYONE");
				html.setAuthor(user.getId());
				html.setBody(body);
				configuration.setHtml(html);
				configuration.setUrl(null);

				// The Html is saved before the popup that references it through the configuration.
				session.save(html);
			}

			configuration.setPublishDate(publishDate);
			configuration.setExpirationDate(expirationDate);
			configuration.setEnabled(Boolean.valueOf(enabled));
			// Each dimension or counter left null keeps whatever default PopupSchedule has.
			if (top != null)
				configuration.setTop(top.longValue());
			if (left != null)
				configuration.setLeft(left.longValue());
			if (height != null)
				configuration.setHeight(height.longValue());
			if (width != null)
				configuration.setWidth(width.longValue());
			if (timer != null)
				configuration.setTimer(timer.longValue());
			if (viewTimes != null)
				configuration.setViewTimes(viewTimes.longValue());
			popup.getConfigurations().add(configuration);
			session.save(popup);
			super.appendParamToUrl("POPUP_ID", popupName);
			PopupManager.getInstance().clearCache(popupName);
		} catch (Exception e) {
			logger_.error("error creating popup", e);
			super.appendParamToErrorUrl("errMsg",
			"Per un problema tecnico non è stato possibile effettuare la creazione della popup");
			throw e;
		}
		// Flushing outside the first try lets a ConstraintViolationException get its
		// duplicate-name message through setError instead of the generic errMsg.
		try {
			session.flush();
		} catch (ConstraintViolationException cve) {
			logger_.debug("Errore di duplicazione chiave primaria. Message: " + cve.getMessage());
			super.setError("Esiste già un container con lo stesso nome");
			throw cve;
		}
	}

	public void init(Element e) throws Exception {
		super.init(e);
		// Reads moduleId from the action's configuration element, with "POPUP" as the third
		// argument of getParam.
		moduleId_ = XMLConfigurator.getParam(e, "moduleId", "POPUP");
	}

}
