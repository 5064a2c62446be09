/*
 * A persisted workflow content item that holds its status, workflow dates and people, categories,
 * a language with master/translation links, and a set of Permission entries told apart by
 * principal type "USER" or "GROUP". The save and update callbacks check permissions and dates and
 * pass status changes to NewWorkflowManager. The after-completion callbacks keep SearchEngine in
 * step with this item. updateIndex stores the transaction's hash code in reindexedInTransaction_,
 * so any number of collection and update events in one transaction cause at most one index update
 * after a save, delete or earlier update in that transaction.
 */
package com.raltetix.xweb.hibernateentities.messages;

import com.raltetix.documents.xweb.entities.Category;
import com.raltetix.xweb.initialization.initializers.CommonProperties;
import com.raltetix.xweb.initialization.initializers.EnhancedDbActionsListener;
import com.raltetix.xweb.initialization.initializers.HibernateProperty;
import com.raltetix.xweb.search.SearchEngine;
import com.raltetix.xweb.users.LoggedUser;
import com.raltetix.xweb.users.User;
import com.raltetix.xweb.workflowmgr.NewWorkflowManager;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.log4j.Logger;
import org.hibernate.CallbackException;
import org.hibernate.Transaction;
import org.hibernate.collection.AbstractPersistentCollection;

public class WFContent implements Serializable, EnhancedDbActionsListener
{	
	private static final long serialVersionUID = 484153040L;
	private static final Logger logger_ = Logger.getLogger(WFContent.class.getName());
	private int id_;	
	/**
	 * A new item starts as DRAFT, and its creation and draft dates are set when it is built.
	 */
	private WFStatus status_=new WFStatus(WFStatus.DRAFT);	
	private Date creationDate_=new Date();
	private Date releaseDate_;
	private Date draftDate_=new Date();
	private Date approvalDate_;
	private Date publishDate;
	private Date expirationDate;
	private String author_;
	private String releaser_;
	private String approver_;
	private String contentType_;
	private Set<Permission> permissions_=new HashSet<Permission>();
	private String notificationTitle_;
	private boolean notificationEnabled_=false;
	private Set<Category> categories_=new HashSet<Category>();
	/**
	 * The default language comes from CommonProperties when the item is built; getTranslation
	 * calls equals on this value, so it must not be null there.
	 */
	private String language_ = CommonProperties.getInstance().getLanguage();
	/**
	 * A non-null master marks this item as a translation, which is the only test isTranslation
	 * makes.
	 */
	private WFContent masterContent_;
	
	/**
	 * Translations are keyed by language and start as null, so setTranslations must supply a map
	 * before a master item can add or look up translations.
	 */
	private Map<String , WFContent> translations_;
	
	/**
	 * Holds the hash code of the last transaction that touched the search index; it starts at 0.
	 */
	private int reindexedInTransaction_;
	
	public Set<Category> getCategories() {
		return categories_;
	}
	public void setCategories(Set<Category> categories) {
		this.categories_ = categories;
	}
	public void removeCategory(Category category) {
		categories_.remove(category);
	}
	public void removeAllCategories() {
		categories_.clear();
	}	
	public int getId() {
		return id_;
	}
	public void setId(int id) {
		this.id_ = id;
	}
	public Date getApprovalDate() {
		return approvalDate_;
	}
	public void setApprovalDate(Date approvalDate) {
		this.approvalDate_ = approvalDate;
	}
	public String getApprover() {
		return approver_;
	}
	public void setApprover(String approver) {
		this.approver_ = approver;
	}
	public Date getCreationDate() {
		return creationDate_;
	}
	public void setCreationDate(Date creationDate) {
		this.creationDate_ = creationDate;
	}
	public String getAuthor() {
		return author_;
	}
	public void setAuthor(String creator) {
		this.author_ = creator;
	}
	public Date getDraftDate() {
		return draftDate_;
	}
	public void setDraftDate(Date draftDate) {
		this.draftDate_ = draftDate;
	}
	public Date getExpirationDate() {
		return expirationDate;
	}
	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}
	public Date getPublishDate() {
		return publishDate;
	}
	public void setPublishDate(Date publishDate) {
		this.publishDate = publishDate;
	}
	public Date getReleaseDate() {
		return releaseDate_;
	}
	public void setReleaseDate(Date releaseDate) {
		this.releaseDate_ = releaseDate;
	}
	public String getReleaser() {
		return releaser_;
	}
	public void setReleaser(String releaser) {
		this.releaser_ = releaser;
	}
	public WFStatus getStatus() {
		return status_;
	}
	public void setStatus(WFStatus status) {
		this.status_ = status;
	}
	
	public String getLanguage() {
		return language_;
	}
	public void setLanguage(String language) {		
		this.language_ = language;
	}
	
	public WFContent getMasterContent() {
		return masterContent_;
	}
	public void setMasterContent(WFContent masterContent) {
		this.masterContent_ = masterContent;		
	}
	
	public Map<String, WFContent> getTranslations() {
		return translations_;
	}
	protected void setTranslations(Map<String, WFContent> translations) {
		this.translations_ = translations;		
	}
	
	public void setTranslation(WFContent translation)
	{			
		// Only a master item may hold translations, so a translation may not take its own.
		if (isTranslation())
			throw new UnsupportedOperationException("Translations can only be added to master document");		
	
		// ObjectUtils.equals treats two null languages as equal, so a null-language translation of
		// a null-language master is also rejected.
		if (ObjectUtils.equals(translation.getLanguage(), getLanguage()))
			throw new IllegalArgumentException("A translation cannot be the same language as master document");
		
		// A second translation in the same language replaces the first.
		getTranslations().put(translation.getLanguage(), translation);
		
	}
	
	/**
	 * Remove a translation
	 * 
	 * @param language Translation's language
	 */
	public void removeTranslation(String language)
	{							
		if (isTranslation())
			throw new UnsupportedOperationException("Translations can only be added to master document");		
		
		// Removing a language that has no translation does nothing.
		translations_.remove(language);
		
	}				
			
	/**
	 * Get the master version or one of its translations
	 * 
	 * @param language Language of desired content version.
	 * 
	 * @return The translation's content or <code>null</code> if it doesn't exists.
	 */
	public WFContent getTranslation(String language)
	{							 				
		//Found inside
		if (getLanguage().equals(language))
			return this;
		
		//we are the master version: look inside our own translations
		if (!isTranslation())
			return getTranslations().get(language);
		
		//maybe our translation is the master version
		if (getMasterContent().getLanguage().equals(language))
			return getMasterContent();
		
		//and now inside master translations		
		return getMasterContent().getTranslations().get(language);		
	}	

	public boolean isTranslation()
	{
		if (masterContent_!=null)
			return true;	
		
		return false;
	}			

	
	public Set<Permission> getPermissions() {
		return permissions_;
	}
	public void setPermissions(Set<Permission> recipients) {
		this.permissions_ = recipients;
	}
	
	public void removePermissions(Permission permission){		
		// The debug line is written only when the set held an equal Permission and it was removed.
		if (permissions_.remove(permission)){
			logger_.debug("Il permesso "+permission.getPrincipal()+" è stato rimosso dal contenuto "+this.getId());
		}		
	}
	
	public void removePermission(Permission permission){		
		permissions_.remove(permission);	
	}
	
	public void removeUserPermission(String userId){	
		// The new Permission is matched against stored ones by equality, so this removal works
		// only when Permission.equals treats it as equal to the stored entry.
		Permission permission=new Permission(userId,"USER");
		removePermissions(permission);
	}
	
	public void removeGroupsPermission(String groupId){	
		Permission permission=new Permission(groupId,"GROUP");		
		removePermissions(permission);
	}
	
	public void removeGroupsPermission(Set<Permission> permissions){			
		if (permissions==null)
			return ;
		
		permissions_.removeAll(permissions);
	}
	
	public void addUserPermission(String userId){	
		Permission permission=new Permission(userId,"USER");
		// Set.add would ignore an equal entry anyway, and addGroupPermission skips this check.
		if (!permissions_.contains(permission))
			permissions_.add(permission);
	}
	
	public void addGroupPermission(String groupId){
		Permission permission=new Permission(groupId,"GROUP");		
		permissions_.add(permission);
	}
	
	public Set<Permission> getUserPermissions(){
		// The result is a new set, so changing it does not change this item's permissions.
		Set<Permission> result=new HashSet<Permission>(); 
		Iterator<Permission> permissions = getPermissions().iterator();
		while (permissions.hasNext()) {
			Permission permission= permissions.next();
			if (permission.getPrincipalType().equals("USER")){
				result.add(permission);
			}
		}
		return result;		
	}
	
	public Set<Permission> getGroupPermissions(){
		Set<Permission> result=new HashSet<Permission>(); 
		Iterator<Permission> permissions = getPermissions().iterator();
		while (permissions.hasNext()) {
			Permission permission= permissions.next();
			if (permission.getPrincipalType().equals("GROUP")){
				result.add(permission);
			}
		}
		return result;		
	}
	
	public void addUsersPermission(String[] userNames){
		for (int i=0; i < userNames.length; i++) {
			String userName = userNames[i].trim();
			// Names are trimmed and blanks skipped; for example {" alice ", ""} adds only "alice".
			if (userName.length() > 0) {
				addUserPermission(userName);
			}
		}	
	}
	
	public void setUsersPermission(String[] userNames){		
		// This replaces the whole permission set, so existing group permissions are dropped as
		// well.
		Set<Permission> newUsersPermissions=new HashSet<Permission>();
		
		for (int i=0; i < userNames.length; i++) {
			String userName = userNames[i].trim();
			if (userName.length() > 0) {
				newUsersPermissions.add(new Permission(userName,"USER"));
			}
		}
		setPermissions(newUsersPermissions);			
	}
	
	public void addGroupsPermission(String[] groupNames){
		for (int i=0; i < groupNames.length; i++) {
			String groupName = groupNames[i].trim();
			if (groupName.length() > 0) {
				addGroupPermission(groupName);
			}
		}	
	}
	
	public void setPermissions(String[] groupNames, String[] userNames){
		// Rebuilds the whole set from both arrays, with the same trimming and blank skipping as
		// the add methods.
		Set<Permission> newPermissions=new HashSet<Permission>();
		for (int i=0; i < groupNames.length; i++) {
			String groupName = groupNames[i].trim();
			if (groupName.length() > 0) {
				newPermissions.add(new Permission(groupName,"GROUP"));
			}
		}
		for (int i=0; i < userNames.length; i++) {
			String userName = userNames[i].trim();
			if (userName.length() > 0) {
				newPermissions.add(new Permission(userName,"USER"));
			}
		}	
		setPermissions(newPermissions);		
	}
	
	/**
	 * Note the argument order: write comes before read.
	 */
	public void addGroupPermission(String groupId,boolean write,boolean read){
		Permission permission=new Permission();
		permission.setPrincipal(groupId);
		permission.setPrincipalType("GROUP");
		permission.setReadPermission(read);
		permission.setWritePermission(write);
		permissions_.add(permission);
	}
	
	public void addUserPermission(String groupId,boolean write,boolean read){
		Permission permission=new Permission();
		permission.setPrincipal(groupId);
		permission.setPrincipalType("USER");
		permission.setReadPermission(read);
		permission.setWritePermission(write);
		permissions_.add(permission);
	}
	
	public void addGroupPermissions(String readPermission,String writePermission,String permissionType){
		// Each comma-separated read name gets read access, plus write access if it also appears in
		// the write list; for read "a,b" and write "b", a is read-only and b is read-write. Unlike
		// the array methods, names here are not trimmed.
		String[] readPermissions=readPermission.split(",");
		for (int i = 0; i < readPermissions.length; i++) {
			if (writePermission!=""){
				if (Arrays.asList(writePermission.split(",")).contains(readPermissions[i])){
					addGroupPermission(readPermissions[i], true, true);
				}else{
					addGroupPermission(readPermissions[i], false, true);	
				}
			}else{
				addGroupPermission(readPermissions[i], false, true);
			}
		}		
	}
	
	public void addUserPermissions(String readPermission,String writePermission,String permissionType){
		String[] readPermissions=readPermission.split(",");
		for (int i = 0; i < readPermissions.length; i++) {
			if (writePermission!=""){
				if (Arrays.asList(writePermission.split(",")).contains(readPermissions[i])){
					addUserPermission(readPermissions[i], true, true);
				}else{
					addUserPermission(readPermissions[i], false, true);	
				}
			}else{
				addUserPermission(readPermissions[i], false, true);
			}
		}		
	}
	
	public void removeAllPermission(){
		// Iterates over a copy from getAllPermissions, so removing from the live set does not
		// disturb this iterator.
		Iterator it=getAllPermissions().iterator();
		while(it.hasNext()){
			removePermissions((Permission)it.next());
		}
	}
	
	public Set getAllPermissions(){
		Set result=new HashSet(); 
		Iterator permissions = getPermissions().iterator();
		while (permissions.hasNext()) {
			Permission permission= (Permission) permissions.next();
			result.add(permission);
		}
		return result;		
	}
	public void addLoggedPermission(String loggedUser){
		addUserPermission(loggedUser,true,true);
	}
	
	public boolean checkPermissionsAndDates() throws CallbackException {
		// An item with no permissions fails validation before any date is checked.
		if (permissions_.size() == 0){
			throw new CallbackException("I destinatari non possono essere sconosciuti");
		}
		try {				
			// Formatting and reparsing at minute precision drops seconds and milliseconds. At
			// 10:15:40, a publish date of 10:15:05 becomes 10:15 like now, so it does not count as
			// past.
			SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy HH:mm");				
			Date now=sdf.parse(sdf.format(new Date()));				
			
			//publish date must be not in the past
			if (getPublishDate()!=null){
				
				Date publish=sdf.parse(sdf.format(getPublishDate()));
				
				if(publish.compareTo(now)<0){
					throw new CallbackException("La data di pubblicazione non può essere nel passato");
				}					
			}
			
			//expiration must be not in the past
			if (getExpirationDate()!=null){
				
				Date expire=sdf.parse(sdf.format(getExpirationDate()));
				
				if(expire.compareTo(now)<0){
					throw new CallbackException("La data di scadenza non può essere nel passato");
				}					
			}
			
			//publish must be before expire
			if (getPublishDate()!=null && getExpirationDate()!=null){				
				// Publish and expiration are compared at full precision, and equal instants are
				// rejected.
				if(getPublishDate().compareTo(getExpirationDate())>=0){
					throw new CallbackException("La data di scadenza deve essere posteriore alla data di pubblicazione ");
				}				
			}					
			// Passing every check returns false.
			return false;
		} catch (Exception e) {
			// Every exception, including the CallbackExceptions thrown above, is rethrown as a new
			// CallbackException that carries only the message.
			throw new CallbackException(e.getMessage());
		}							
	}
	
	public boolean onSave() throws org.hibernate.CallbackException {
		// Validation runs first, so a failing check throws before NewWorkflowManager is notified;
		// the null argument is the previous status.
		boolean val = checkPermissionsAndDates();
		NewWorkflowManager.getInstance().notifyChange(this, null);
		return val;
	}
	public boolean onUpdate(Map previousStateMap) throws CallbackException {		
		// The map must hold a "status" entry that is a HibernateProperty whose previous state is a
		// WFStatus.
		WFStatus previousState = ((WFStatus) ((HibernateProperty)previousStateMap.get("status")).getPreviousState());
		boolean val;
		// Validation runs only when the previous status was a draft or is unknown.
		if ((previousState != null) && (previousState.getId() != WFStatus.DRAFT)) {
			// only drafts are validated
			val = false;
		} else {
			val = checkPermissionsAndDates();
		}
		// Notifies only when the status id changed; with an unknown previous status, the item is
		// validated but not notified.
		if (previousState != null && previousState.getId() != this.getStatus().getId()) {
			NewWorkflowManager.getInstance().notifyChange(this, previousState);
		}
		return val;
	}
	
	public void onDelete() throws CallbackException {
	}
	
	public String getContentType()
	{
		return contentType_;
	}
	
	protected void setContentType(String contentType)
	{
		contentType_ = contentType;
	}
	
	protected String getNotificationTitle()
	{
		return notificationTitle_;
	}
	protected void setNotificationTitle(String notificationTitle)
	{
		notificationTitle_ = notificationTitle;
	}
	
	public boolean isNotificationEnabled() {
		return notificationEnabled_;
	}
	public void setNotificationEnabled(boolean notificationEnabled) {
		this.notificationEnabled_ = notificationEnabled;
	}
	public boolean isVisibleBy(User user)
	{
		// Any one matching entry grants visibility, and the read and write flags are not
		// consulted. A USER entry matches only a LoggedUser with the same id, and a GROUP entry
		// matches any user whose associated groups contain the principal. With no permissions, the
		// result is false.
		Iterator<Permission> iter = getPermissions().iterator();
		while (iter.hasNext()) {
			Permission permission = iter.next();			
			if (permission.getPrincipalType().equals("USER")) {
				if (user instanceof LoggedUser) {
					LoggedUser loggedUser = (LoggedUser) user;
					if (permission.getPrincipal().equals(loggedUser.getId())) {
						return true;
					}
				}
			} else if (permission.getPrincipalType().equals("GROUP")) {
					if (user.getAssociatedGroups().contains( permission.getPrincipal() ) ){
						return true;
					}
			}
		}
		return false;		
	}
	public void afterCollectionRecreationCompletion(
			AbstractPersistentCollection apCollection, Transaction tx) {
		// Every collection event goes through updateIndex, so several collection changes in one
		// transaction update the index once.
		updateIndex(tx);
	}
	public void afterCollectionRemoveCompletion(AbstractPersistentCollection apCollection, Transaction tx) {
		updateIndex(tx);
	}
	public void afterCollectionUpdateCompletion(AbstractPersistentCollection apCollection, Transaction tx) {
		updateIndex(tx);
	}
	public void afterDeleteCompleted(Transaction tx) {
		try
		{
			// Indexing errors are only logged, so a failure here does not undo the delete.
			SearchEngine.getInstance().deleteContent(this);
		}
		catch (Exception e)
		{
			logger_.error("Error indexing content", e);
		}
		// Recording the transaction makes later updateIndex calls in the same transaction skip, so
		// the deleted item is not added back by an update.
		reindexedInTransaction_=(tx).hashCode();
	}
	public void afterSaveCompleted(Transaction tx) {
		try
		{
			SearchEngine.getInstance().addContent(this);
		}
		catch (Exception e)
		{
			logger_.error("Error indexing content", e);
		}
		// Recorded after the add, so update events later in the same transaction do not index the
		// item again.
		reindexedInTransaction_=(tx).hashCode();
	}
	public void afterUpdateCompleted(Map previousStateMap, Transaction tx) {
		updateIndex(tx);
	}
	 
	// reindexes at most once per transaction
	private void updateIndex(Transaction tx)	
	{
		// Transactions are matched only by hash code, so a later transaction with the same hash
		// code would also be skipped.
		if (reindexedInTransaction_==(tx).hashCode())
			return ;			
		
		try
		{
			SearchEngine.getInstance().updateContent(this);
		}
		catch (Exception e)
		{
			logger_.error("Error indexing content", e);
		}
		// The transaction is recorded even after a failed update, so that failure is not retried
		// within the same transaction.
		reindexedInTransaction_=(tx).hashCode();
	}

}
