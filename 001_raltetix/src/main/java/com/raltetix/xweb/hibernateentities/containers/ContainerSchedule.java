package com.raltetix.xweb.hibernateentities.containers;

import com.raltetix.xweb.hibernateentities.messages.Html;

import java.io.Serializable;
import java.util.Date;

/**
 * One scheduled configuration of a Container, selected by isValid.
 */
public class ContainerSchedule implements Serializable
{
   private static final long serialVersionUID = 1688313911410511886L;
	private int id;
	private String name_; 
	private Container container_;
	private String url_;
	private Html html_;
	private Date publishDate_;
	private Date expirationDate_;
	/**
	 * New schedules start enabled, so only the date bounds decide validity until this is changed.
	 */
	private boolean enabled_ = true;
	
	public String getName()
	{
		return name_;
	}
	
	/**
	 * Writes the same field as setName.
	 */
	public void setConfigName(String name) 
	{
		name_ = name;
	}
	
	public Container getContainer() 
	{
		return container_;
	}
	
	public void setContainer(Container container) 
	{
		container_ = container;
	}
	
	public String getUrl()
	{
		return url_;
	}
    
	public void setUrl(String url) 
	{
		url_ = url;
	}	  
	     
	public void setName(String configName) 
	{
		name_ = configName;
	}
	
	/**
	 * Ritorna true se questa configurazione e' "abilitata" e valida al momento della chiamata. 
	 * La validita' e' determinata controllando le date di inizio e fine validita' (pubblicazione e scadenza), se impostate. 
	 * @return true se questa configurazione e' abilitata e valida al momento della chiamata
	 */
	public boolean isValid() {
		// A disabled schedule is never valid, whatever its dates. A null date leaves that side
		// open. Both bounds are inclusive: at exactly publishDate or expirationDate, compareTo
		// returns 0 and the schedule stays valid.
		Date now = new Date(System.currentTimeMillis());
		boolean valid;
		if (enabled_)
		{
			valid = true;
			if ( (getPublishDate() != null) && (now.compareTo(getPublishDate()) < 0) )
				valid = false;
			if ( (getExpirationDate() != null) && (now.compareTo(getExpirationDate()) > 0)  )
				valid = false;
		}
		else 
			valid = false;
		return valid;
	}

	/**
	 * @return true se la configurazione e' abilitata
	 */
	public boolean isEnabled() {
		return enabled_;
	}

	/**
	 * Same value as isEnabled.
	 */
	public boolean getEnabled() {
		return enabled_;
	}
	/**
	 * @param enabled stato di abilitazione di questa configurazione
	 */
	public void setEnabled(boolean enabled) {
		this.enabled_ = enabled;
	}

	public Html getHtml()
	{
		return html_;
	}

	public void setHtml(Html html)
	{
		html_ = html;
	}
	
	public Date getExpirationDate() {
		return expirationDate_;
	}
	
	public void setExpirationDate(Date expirationDate) {
		this.expirationDate_ = expirationDate;
	}
	
	public Date getPublishDate() {
		return publishDate_;
	}
	
	public void setPublishDate(Date publishDate) {
		this.publishDate_ = publishDate;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

}
