package com.raltetix.webcomp.dataset;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * An order by list of properties, each optionally followed by asc or desc.
 */
public class OrderByClause implements Serializable {

	private static final long serialVersionUID = 2750212843326839316L;
	private static final Pattern ITEM = Pattern.compile("\\s*[\\w.]+(\\s+(asc|desc))?\\s*", Pattern.CASE_INSENSITIVE);

	private String clause_;

	/**
	 * @throws IllegalArgumentException when an item is not a property name with an optional direction
	 */
	public OrderByClause(String clause) {
		String[] items = clause.split(",", -1);
		for (int i = 0; i < items.length; i++) {
			if (!ITEM.matcher(items[i]).matches())
				throw new IllegalArgumentException("Invalid order by clause: " + clause);
		}
		clause_ = clause.trim();
	}

	public String toString() {
		return clause_;
	}
}
