/*
 * Creates or edits one configuration of a boxlet from form parameters. The boxlet is fetched by
 * name or created new, and the configuration is either created and appended or taken from the list
 * at the POSITION index. The content is either a URL or an HTML body stored as a separate Html
 * entity, and the other of the two is cleared. Changes go through the caller's session, the name's
 * cache entry is removed, and the final flush turns a constraint violation into a user-facing
 * error.
 */
package com.raltetix.xweb.boxlet;

import com.raltetix.xweb.actions.HibernateAction;
import com.raltetix.xweb.boxlet.hibernateentities.Boxlet;
import com.raltetix.xweb.hibernateentities.containers.ContainerKey;
import com.raltetix.xweb.hibernateentities.containers.ContainerSchedule;
import com.raltetix.xweb.hibernateentities.messages.Html;
import com.raltetix.xweb.users.LoggedUser;
import com.raltetix.xweb.users.hibernateentities.XWebUser;

import java.util.Date;

import org.hibernate.Session;
import org.hibernate.exception.ConstraintViolationException;

public class InsertUpdateBoxletAction extends HibernateAction {
	/**
	 * Container name
	 */
	public static final String BOXLET_NAME_PARAM = "BOXLET_NAME";
	public static final String CONFIGURATION_NAME_PARAM = "CONFIGURATION_NAME";
	public static final String URL_PARAM = "URL";
	public static final String PUBLICATION_TIME_PARAM = "PUBLICATION_TIME";
	public static final String EXPIRATION_TIME_PARAM = "EXPIRATION_TIME";
	public static final String BOXLET_CONFIG_PARAM = "EXPIRATION_TIME";
	public static final String POSITION_PARAM = "POSITION";
	public static final String ENABLED_PARAM = "ENABLED";

    /**
     * The content body
     */
    public static final String BODY_PARAM = "BODY";
    /**
     * The html's type
     */
    public static final String CONTENT_TYPE = "BOXLET";

	public void perform(Session session)
		throws Exception {

		/* false = INSERT
		 * true = UPDATE */
		boolean isUpdateConfigurationAction = false;

		String boxletName = getRequest().getParameter(BOXLET_NAME_PARAM);

		String configName = getRequest().getParameter(CONFIGURATION_NAME_PARAM);
		String url = getRequest().getParameter(URL_PARAM);
		String body = getRequest().getParameter(BODY_PARAM);
		String pos = getRequest().getParameter(POSITION_PARAM);
		String enabled = getRequest().getParameter(ENABLED_PARAM);
		// The locale arrives as a string array, and only its first element is used.
		String[] locale = (String[]) getParameter("locale");

		try {
			// retrive publication and expiration times
			Date publicationDate = (Date) getParameter(PUBLICATION_TIME_PARAM);
			// Both dates already come from getParameter as Date values. Either may be null and is
			// stored on the schedule as is.
			Date expirationDate = (Date) getParameter(EXPIRATION_TIME_PARAM);

			ContainerKey id = new ContainerKey(boxletName, "BOXLET");
			// get the top level object
			Boxlet boxlet = (Boxlet) session.get(Boxlet.class, id);
			// A name with no stored row yields a fresh Boxlet that carries only its key.
			if (boxlet == null) {
				boxlet = new Boxlet();
				boxlet.setId(id);
			}

			// get the current object or a create a new one.
			ContainerSchedule configuration;
			// The presence of POSITION alone selects the update path. Its value is a zero-based
			// index into the configuration list, so 2 edits the third configuration.
			if (pos == null) {
				// insert
				configuration = new ContainerSchedule();
			} else {
				// update
                int position = 0;
				isUpdateConfigurationAction = true;
				position = Integer.parseInt(pos);
				configuration = (ContainerSchedule) boxlet.getConfigurations().get(position);
			}

			// finally set the configuration
			configuration.setName(configName);
			configuration.setPublishDate(publicationDate);
			configuration.setExpirationDate(expirationDate);
			// Boolean.valueOf gives true only for the text "true", in any letter case; a missing
			// parameter gives false.
			configuration.setEnabled(Boolean.valueOf(enabled));

			// Any content_type other than url is treated as HTML.
			String contentType = ((String[])getParameter("content_type"))[0];

			if ("url".equals(contentType)) {
				configuration.setUrl(url);
				configuration.setHtml(null);
			} else {
				Html html = configuration.getHtml();
				if (html == null) {
					// An existing Html is edited in place; only a missing one is created, with the
					// BOXLET type.
					html = new Html(CONTENT_TYPE);
				}

				LoggedUser user = (LoggedUser)getRequest().getSession().
				                  getAttribute("LOGGED_USER");

				html.addGroupPermission("EVERYONE");
				html.setAuthor(user.getId());

				// add the body
				html.setBody(body);
                // set the language, defaulting to the logged user's one
                if (locale[0] == null || locale[0].trim().length()==0){
                    String languageLoggedUser = ((XWebUser)getRequest().getSession().getAttribute("LOGGED_USER")).getLocale().getLanguage();
                    html.setLanguage(languageLoggedUser);
                }else{
                    html.setLanguage(locale[0]);
                }

				// attach to the configuration
				configuration.setHtml(html);
				// reset the url
				configuration.setUrl(null);

				// save the html element.
                session.save(html);
			}

			// The update path reattaches both entities. The insert path first links the
			// configuration to its boxlet and appends it, so the new entry goes at the end of the
			// list.
			if (isUpdateConfigurationAction) {
				// update
				session.update(configuration);
				session.update(boxlet);
			} else {
				// insert
				configuration.setContainer(boxlet);
				boxlet.getConfigurations().add(configuration);

				session.save(configuration);
				session.save(boxlet);
			}

            // if no exception has been thrown until now
            // then all is ok.
			super.appendParamToUrl(BOXLET_NAME_PARAM, boxletName);

            // remove from the cache
			BoxletManager.getInstance().clearCache(boxletName);
		}
		catch (Exception e) {
			// The message follows the branch flag, so a failure before the POSITION branch is
			// reported as a failed creation.
			if (isUpdateConfigurationAction){
				super.appendParamToErrorUrl("errMsg", "Per un problema tecnico l'aggiornamento della boxlet non é stato effettuato");
			} else {
				super.appendParamToErrorUrl("errMsg", "Per un problema tecnico la creazione della boxlet non é stata effettuata");
			}
			throw e;
		}

		try {
			// The flush sits outside the try, so constraint violations such as a duplicate primary
			// key surface here with their own message instead of the generic ones. By this point
			// the cache entry has already been removed.
			session.flush();
		} catch (ConstraintViolationException cve) {
			logger_.error("Errore di duplicazione chiave primaria.",
			              cve);
			super.setError("Esiste già un container con lo stesso nome");
			throw cve;
		}
	}
}
