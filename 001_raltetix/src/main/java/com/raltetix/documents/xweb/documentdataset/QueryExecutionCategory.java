/*
 * Holds the category currently being browsed together with the list of categories that forms its
 * path. It is serializable so the pair can travel with the state that PageCachedDocument reads.
 */
package com.raltetix.documents.xweb.documentdataset;

import com.raltetix.documents.xweb.entities.Category;

import java.io.Serializable;
import java.util.LinkedList;

public class QueryExecutionCategory implements Serializable{

	private static final long serialVersionUID = 1L;
	private Category currentCategory_;
	private LinkedList<Category> categoryPath_;

	public QueryExecutionCategory(Category currentCategory,LinkedList<Category> categoryPath) {
		currentCategory_ = currentCategory;
		// The list reference is stored, not copied, so later changes the caller makes to that list
		// show through getCategoryPath.
		categoryPath_ = categoryPath;
	}

	public Category getCurrentCategory() {
		return currentCategory_;
	}

	public void setCurrentCategory(Category currentCategory) {
		currentCategory_ = currentCategory;
	}

	public LinkedList<Category> getCategoryPath() {
		return categoryPath_;
	}

	public void setCategoryPath(LinkedList<Category> categoryPath) {
		categoryPath_ = categoryPath;
	}



}
