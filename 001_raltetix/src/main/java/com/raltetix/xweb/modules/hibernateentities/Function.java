/*
 * Entity for one function inside a module, identified by a composite FunctionKey made from the
 * owning module's id and a function id, and carrying a URI, a title, the owning module and a set
 * of groups. Equality, hashing and toString all delegate to that key, so two Function objects with
 * equal keys are interchangeable in sets. The save, update and delete callbacks each clear the
 * shared modules-and-functions cache that Module exposes, so any change to a function forces
 * cached module listings to be rebuilt.
 */
package com.raltetix.xweb.modules.hibernateentities;

import com.raltetix.xweb.hibernateentities.groups.Group;
import com.raltetix.xweb.initialization.initializers.DBActionsListener;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.hibernate.CallbackException;

public class Function implements Serializable, DBActionsListener {
	
	private static final long serialVersionUID = 492717931297890443L;
	FunctionKey id_;
	String uri_;
	String title_;
    Module module_;
	Set<Group> groups_ = new HashSet<Group>();
	
	public Function() {
		
	}
	
	/**
	 * The module must be non-null. The key's module part is copied from module.getId() here, so a
	 * later setModule does not change the key.
	 */
	public Function(String functionId, String uri, String title, Module module) {
		id_ = new FunctionKey(module.getId(), functionId);
		uri_ = uri;
		title_ = title;
        module_ = module;
	}
	

	
	public String getTitle() {
		return title_;
	}
	public void setTitle(String title_) {
		this.title_ = title_;
	}
	public String getUri() {
		return uri_;
	}
	public void setUri(String uri_) {
		this.uri_ = uri_;
	}
	public Set<Group> getGroups() {
		return groups_;
	}
	/**
	 * Takes a raw Set, so nothing checks that the elements are Group instances.
	 */
	public void setGroups(Set groups_) {
		this.groups_ = groups_;
	}

	public FunctionKey getId() {
		return id_;
	}
	public void setId(FunctionKey id) {
		id_ = id;
	}

	public void addGroup(Group group) {
		getGroups().add(group);
	}

	public void removeGroup(Group group) {
		getGroups().remove(group);
	}

    public Module getModule() {
        return module_;
    }

    protected void setModule(Module module) {
        module_ = module;
    }

	@Override
	public boolean equals(Object obj) {
		// Delegates to FunctionKey.equals, which returns false whenever either key has a null
		// part.
		if (obj instanceof Function) {
			Function other = (Function) obj;
			return getId().equals(other.getId());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return getId().hashCode();
	}

	@Override
	public String toString() {
		return getId().toString();
	}

	/**
	 * Clears the cache and returns false, with no other effect.
	 */
	public boolean onSave() throws CallbackException {
		Module.getModulesAndFunctionsCache().clear();
		return false;
	}

	public boolean onUpdate(Map previousStateMap) throws CallbackException {
		Module.getModulesAndFunctionsCache().clear();
		return false;
	}

	public void onDelete() throws CallbackException {
		Module.getModulesAndFunctionsCache().clear();
	}
	
}
