/*
 * Category node of a tree kept through parent and children links, with the documents it contains
 * held in a contents set and access rules in a permissions set. Document counts are summed
 * recursively over the subtree, and a node's position is computed from where it sits in its
 * parent's child list. Equality is by id alone, which also decides position lookup and child
 * removal. enable propagates the enabled flag down the tree and saves each node through a
 * Hibernate Session.
 */
package com.raltetix.documents.xweb.entities;

import com.raltetix.xweb.hibernateentities.messages.Permission;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;

public class Category implements Serializable
{
	private static final long serialVersionUID = 324562555;

	public static final int DEFAULT_ROOT_CATEGORY_ID = 1;

	public static final String DEFAULT_ROOT_NAME = "root";

	public static final String DEFAULT_ROOT_DESCRIPTION = "root category";

	public static final int DEFAULT_ROOT_POSITION = 0;

	public static final boolean DEFAULT_ENABLED = true;

	public static final boolean DEFAULT_MARKED = false;


	private int id_;
	private String name_;
	private String description_;
	private String icon1_;
	private String icon2_;
	private boolean marked_;
	private boolean enabled_;
	private Category parent_;
	/**
	 * Starts empty so counting and recursion work on a new node; setChildren can swap in any list,
	 * including one supplied by persistence.
	 */
	private List<Category> children_ = new ArrayList<Category>();
	private int position_;
	private boolean expanded_ = false;
	/**
	 * Raw set holding Permission objects; removals and duplicate checks depend on Permission's own
	 * equality.
	 */
	private Set permissions_ = new HashSet();

	/**
	 * Its size is this node's own document count, used by both recursive counters.
	 */
	private Set contents_ = new HashSet();

	public Set getContents() {
		return contents_ ;
	}


	public void setContents(Set contents) {
		contents_ = contents;
	}


	public int getDocumentSize() {
		int contents = getContents().size();
		return contents;
	}


	public boolean isExpanded() {
		return expanded_;
	}

	/**
	 * Own contents count only when enabled, but every child is still visited under the same rule.
	 * So a disabled parent with 3 documents and an enabled child with 2 yields 2.
	 */
	public int getDocumentCount() {
		int documentCount;
		if (isEnabled()){
			documentCount= getDocumentSize();
		}else{
			documentCount=0;
		}
		if(getChildren().size()>0){
		Iterator iter = getChildren().iterator();
		while (iter.hasNext()) {
			Category category = (Category)iter.next();
			documentCount+=category.getDocumentCount();
		}
		return documentCount;
		}
		else{
			return documentCount;
		}
	}

	/**
	 * Unlike getDocumentCount, a disabled node returns 0 without visiting its subtree. The same
	 * disabled parent with 3 documents and an enabled child with 2 yields 0.
	 */
	public int getDocumentCountBrowser() {
		int documentCount = 0;
		if (isEnabled()){
			documentCount= getDocumentSize();
			if(getChildren().size()>0){
			Iterator iter = getChildren().iterator();
			while (iter.hasNext()) {
				Category category = (Category)iter.next();
				documentCount+=category.getDocumentCountBrowser();
			}
			return documentCount;
			}
		}

		return documentCount;
	}

	public int getAuthorizedDocumentCount() {
		return 0;
	}
	public void setExpanded(boolean expanded) {
		expanded_ = expanded;
	}

	/**
	 * The id is not set here; isRoot only reports true once the id equals
	 * DEFAULT_ROOT_CATEGORY_ID.
	 */
	public void buildRootCategory() {
		setName(DEFAULT_ROOT_NAME);
		setEnabled(DEFAULT_ENABLED);
		setMarked(DEFAULT_MARKED);
		setDescription(DEFAULT_ROOT_DESCRIPTION);
	}

	public String toString() {
		return new StringBuilder("(").append(id_).append(") ").append(getName()).toString();
	}

	/**
	 * Two Category objects with the same id are equal whatever their other fields, which governs
	 * indexOf in getPosition and List.remove in removeChild.
	 */
	public boolean equals(Object obj){
		if(obj instanceof Category){
			Category other=(Category)obj;
			if(id_==other.getId())
			{
				return true;
			}
		}
		return false;
	}

	public boolean isRoot() {
		if (id_ == Category.DEFAULT_ROOT_CATEGORY_ID)  return true;
		else return false;
	}



	public Object clone()
	{
		return clone(this);
	}

	/**
	 * Copies id, name, icons, marked, enabled and description into a new Category. Parent,
	 * children, contents, permissions and the expanded flag are left at their defaults.
	 */
	public Object clone(Category newCategory)
	{
		Category category = new Category();
		category.setId(getId());
		category.setName(getName());
		category.setIcon1(getIcon1());
		category.setIcon2(getIcon2());
		category.setMarked(isMarked());
		category.setEnabled(isEnabled());
		category.setDescription(getDescription());
		return category;
	}

    // compute position (starting from 1) of this category with respect to its parent
    // a category without parent has position 1
	public int getPosition() throws ArrayIndexOutOfBoundsException
	{
		// indexOf matches the first sibling with an equal id. A third child is found at index 2
		// and reports 3. If setParent was called without the node being added to the parent's
		// list, the lookup returns -1 and the exception is thrown.
		if(getParent()!=null){
			int pos=getParent().getChildren().indexOf(this);
			if(pos==-1){
				throw new ArrayIndexOutOfBoundsException("Categoria "+getId()+
						" non trovata tra i figli del suo parent, possibile inconsistenza nei dati");
			}
			return pos+1;
		}
		else{// è la root
			return 1;
		}
	}

	/**
	 * Stores position_, which getPosition does not read.
	 */
	public void setPosition(int position){
		position_ = position;
	}

	/**
	 * The back-link is set before appending; there is no check for a child that is already
	 * present.
	 */
	public void addChild(Category child){
		child.setParent(this);
		getChildren().add(child);
	}

	/**
	 * Removes the first child with an equal id, and clears the argument's parent even when nothing
	 * was removed.
	 */
	public void removeChild(Category child) {
		getChildren().remove(child);
		child.setParent(null);
	}

	/**
	 * Each element is cast to Category; a non-Category element throws ClassCastException after the
	 * earlier ones have already been attached.
	 */
	public void addChildren(Collection children){
		for (Iterator i = children.iterator(); i.hasNext();) {
			Category child = (Category)i.next();
			addChild(child);
		}

	}

	public String getIcon1() {
		return icon1_;
	}

	public void setIcon1(String icon1) {
		icon1_ = icon1;
	}

	public String getIcon2() {
		return icon2_;
	}

	public void setIcon2(String icon2) {
		icon2_ = icon2;
	}

	public Category getParent(){
		return parent_;
	}

	public void setParent(Category parent){

		parent_=parent;
	}

	public String getName(){
		return name_;
	}
	public void setName(String name){
		name_=name;
	}

	public String getDescription(){
		return description_;
	}
	public void setDescription(String description){
		description_=description;
	}

	public List<Category> getChildren(){
		return children_;
	}

	public void setChildren(List children){
		children_=children;
	}

	public int getId()
	{
		return id_;
	}

	public void setId(int id)
	{
		id_=id;
	}


	public boolean isEnabled()
	{
		return enabled_;
	}

	public void setEnabled(boolean enabled)
	{
		enabled_=enabled;
	}

	public boolean isMarked()
	{
		return marked_;
	}

	public void setMarked(boolean marked)
	{
		marked_=marked;
	}


    // set the enabled state of this category and, when tree is set, of its entire subtree
	public void enable(final Session session, final boolean enable, final boolean tree)
	{
		// The node's flag is set first, then the subtree is recursed when tree is true, so each
		// child is saved before its parent. With tree false only this node is updated and saved.
		setEnabled(enable);
		if(tree==true){
			if(!getChildren().isEmpty()){
				for (Iterator i = getChildren().iterator(); i.hasNext();) {
					Category child = (Category)i.next();
					child.enable(session, enable, tree);
				}
			}
		}
		session.save(this);
	}




    /*** Permissions related methods   ***/

	public Set getPermissions() {
		return permissions_;
	}

	public void setPermissions(Set recipients) {
		permissions_ = recipients;
	}

	public void removePermissions(Permission permission) {
		permissions_.remove(permission);
	}

	/**
	 * Removal matches only if Permission equality treats a new object with this principal and the
	 * "USER" type as equal to the stored one.
	 */
	public void removeUserPermission(String userId){
		Permission permission = new Permission(userId, "USER");		
		removePermissions(permission);
	}

	public void removeGroupsPermission(String groupId){
		Permission permission = new Permission(groupId, "GROUP");		
		removePermissions(permission);
	}
	
	/**
	 * A null set is ignored; otherwise every contained permission is removed.
	 */
	public void removeGroupsPermission(Set permissions){
		if(permissions == null){
			return;
		}		
		permissions_.removeAll(permissions);
	}


	public void addUserPermission(String userId){
		Permission permission = new Permission(userId, "USER");
	}

	/**
	 * Adds a "GROUP" permission carrying the given read and write flags; whether a repeat replaces
	 * or duplicates an entry depends on Permission's equality in the HashSet.
	 */
	public void addGroupPermission(String groupId, boolean write, boolean read){
		Permission permission = new Permission();
		permission.setPrincipal(groupId);
		permission.setPrincipalType("GROUP");
		permission.setReadPermission(read);
		permission.setWritePermission(write);
		permissions_.add(permission);
	}
	
	/**
	 * Same as addGroupPermission, but the principal is recorded with the "USER" type.
	 */
	public void addUserPermission(String groupId, boolean write, boolean read){		
		Permission permission = new Permission();
		permission.setPrincipal(groupId);
		permission.setPrincipalType("USER");
		permission.setReadPermission(read);
		permission.setWritePermission(write);		
		permissions_.add(permission);
	}

	// splits single string containing comma-separated permissions into single string permissions,
	// then adds each one to the category permissions, with write access when it also
	// appears in writePermission
	public void addGroupPermissions(final String readPermission, String writePermission, final String permissionType)
	{
		// split always yields at least one element, so an empty readPermission adds one permission
		// with an empty principal, and a null one throws NullPointerException.
		final String[] readPermissions = readPermission.split(",");
		for (int i = 0; i< readPermissions.length; i++)			 
		{			
			if(writePermission !=""){								
				// Write access is decided by an exact match on one of the comma-separated entries
				// of writePermission.
				if(Arrays.asList(writePermission.split(",")).contains(readPermissions[i]))
				{
					addGroupPermission(readPermissions[i], true, true);
				}
				else 
				{
					addGroupPermission(readPermissions[i], false, true);
				}
			}
			else{
					addGroupPermission(readPermissions[i], false, true);	
			}			
		}		
	}
	
	/**
	 * User counterpart of addGroupPermissions. With read "a,b" and write "b", a gets read only and
	 * b gets read and write.
	 */
	public void addUserPermissions(final String readPermission, String writePermission, final String permissionType)
	{
		final String[] readPermissions = readPermission.split(",");
		for (int i = 0; i< readPermissions.length; i++)			 
		{			
			if(writePermission !=""){								
				if(Arrays.asList(writePermission.split(",")).contains(readPermissions[i]))
				{
					addUserPermission(readPermissions[i], true, true);
				}
				else 
				{
					addUserPermission(readPermissions[i], false, true);
				}
			}
			else{
					addUserPermission(readPermissions[i], false, true);	
			}			
		}		
	}
	
	
	/**
	 * Iterating over the copy from getAllPermissions lets entries be removed from permissions_
	 * without invalidating the iterator.
	 */
	public void removeAllPermission(){		
		for (Iterator it = getAllPermissions().iterator(); it.hasNext();) {
			removePermissions((Permission)it.next());			
		}
	}

	/**
	 * Returns a new set, so changing it leaves this category's permissions untouched.
	 */
	public Set getAllPermissions(){
		Set result = new HashSet();
		for (Iterator permissions = getPermissions().iterator(); permissions.hasNext();) {
			Permission permission = (Permission)permissions.next();
			result.add(permission);
		}
		return result;
	}

	/**
	 * The given user gets both read and write access.
	 */
	public void addLoggedPermission(final String loggedUser){
		addUserPermission(loggedUser, true, true);
	}

	/**
	 * Copies every entry into a new set, whatever its principal type.
	 */
	public Set getGroupPermissions(){
		Set result = new HashSet();
		for (Iterator permissions = getPermissions().iterator(); permissions.hasNext();) {
			final Permission permission = (Permission)permissions.next();
				result.add(permission);
		}
		return result;
	}




}
