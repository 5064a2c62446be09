/*
 * Entity for a module: id, admin URI, content location, description, title, type, two icon strings
 * and its set of Function objects. Modules sort by id. getPermissions gathers the groups of all of
 * the module's functions. The static getModulesAndFunctionsCache returns the cache named by
 * MODULES_LIST_CACHE_KEY from the shared cache manager and creates it on first use. This class's
 * save, update and delete callbacks clear that cache, and Function's callbacks clear it too, so
 * any change to either entity empties it.
 */
package com.raltetix.xweb.modules.hibernateentities;

import com.raltetix.xweb.cachemgr.Cache;
import com.raltetix.xweb.cachemgr.CacheManagerInitializer;
import com.raltetix.xweb.hibernateentities.groups.Group;
import com.raltetix.xweb.initialization.initializers.DBActionsListener;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.hibernate.CallbackException;

public class Module implements Serializable, Comparable<Module>, DBActionsListener {

	private static final long serialVersionUID = 6977741432082467270L;
	/**
	 * Name of the shared cache that both Module and Function clear on every save, update and
	 * delete.
	 */
	public static final String MODULES_LIST_CACHE_KEY = "ModulesAndFunctions";

	String id_;
	String adminUri_;
	String contentLocation_;
	String description_;
	String title_;
	ModuleType type_;
	Set<Function> functions_;
	private String icon1_;
	private String icon2_;

	public String getAdminUri() {
		return adminUri_;
	}

	public void setAdminUri(String adminUri_) {
		this.adminUri_ = adminUri_;
	}

	public String getContentLocation() {
		return contentLocation_;
	}

	public void setContentLocation(String contentLocation_) {
		this.contentLocation_ = contentLocation_;
	}

	public String getDescription() {
		return description_;
	}

	public void setDescription(String description_) {
		this.description_ = description_;
	}

	public Set<Function> getFunctions() {
		return functions_;
	}

	public void setFunctions(Set<Function> functions_) {
		this.functions_ = functions_;
	}

	public String getId() {
		return id_;
	}

	public void setId(String id) {
		this.id_ = id;
	}

	public String getTitle() {
		return title_;
	}

	public void setTitle(String title_) {
		this.title_ = title_;
	}

	public ModuleType getType() {
		return type_;
	}

	public void setType(ModuleType type) {
		type_ = type;
	}

	public String getIcon1() {
		return icon1_;
	}

	public void setIcon1(String icon1) {
		this.icon1_ = icon1;
	}

	public String getIcon2() {
		return icon2_;
	}

	public void setIcon2(String icon2) {
		this.icon2_ = icon2;
	}

	/**
	 * Compares ids as strings with String.compareTo. A null id on either side throws
	 * NullPointerException.
	 */
	public int compareTo(Module o) {
		return getId().compareTo(o.getId());
	}

	/**
	 * Builds a fresh HashSet from the groups of every function, so a group granted on several
	 * functions appears once. The returned set is not backed by the functions.
	 */
	public Set<Group> getPermissions() {
		Set<Group> result = new HashSet<Group>();
		Iterator iterator = getFunctions().iterator();
		while (iterator.hasNext()) {
			Function function = (Function) iterator.next();
			result.addAll(function.getGroups());
		}
		return result;
	}

	/**
	 * Looks the cache up by name and adds it when absent, so callers always receive a cache to
	 * clear or fill.
	 */
	public static Cache getModulesAndFunctionsCache() {
        Cache cache = CacheManagerInitializer.getCacheManager().getCache(MODULES_LIST_CACHE_KEY);
        if (cache == null)
            cache = CacheManagerInitializer.getCacheManager().addCache(MODULES_LIST_CACHE_KEY);
        return cache;
	}

	/**
	 * Clears the shared cache and returns false, as Function's onSave does.
	 */
	public boolean onSave() throws CallbackException {
        getModulesAndFunctionsCache().clear();
		return false;
	}

	public boolean onUpdate(Map previousStateMap) throws CallbackException {
        getModulesAndFunctionsCache().clear();
		return false;
	}

	public void onDelete() throws CallbackException {
        getModulesAndFunctionsCache().clear();
	}

}
