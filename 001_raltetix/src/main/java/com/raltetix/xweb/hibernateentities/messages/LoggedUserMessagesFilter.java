/*
 * Restricts a content dataset to the items a given user may read, in two forms: getFilterString
 * builds an HQL condition with positional ? markers and getFilterParams returns the values for
 * them, while applyFilter tests one in-memory row. The query form matches contents that have a
 * permission for the user's id (only when the user is a LoggedUser) or for any of the user's
 * groups, optionally narrowed to the allowed status ids. Both query methods walk the same members
 * in the same order, so markers and parameters line up.
 */
package com.raltetix.xweb.hibernateentities.messages;

import com.raltetix.webcomp.dataset.filter.DatasetFilter;
import com.raltetix.xweb.users.LoggedUser;
import com.raltetix.xweb.users.User;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This filter return all the message that can be read from a user.
 * This user can be read them if
 * <ul>
 * 	<li>The status of the message is one of the specified in the allowed statuses</li>
 *  <li>From message's permission user is allowed to read</li>
 * </ul>
 */
public class LoggedUserMessagesFilter implements DatasetFilter {

	private final static Logger logger_ = Logger.getLogger(LoggedUserMessagesFilter.class);
	private static final long serialVersionUID = 4156796409434102L;
	private User loggedUser_;
	private String contentAlias_;
	/**
	 * Status ids to allow; null means no status restriction.
	 */
	private int[] allowedStatuses_;

	public LoggedUserMessagesFilter(User loggedUser, String contentAlias, int[] statuses) {
		loggedUser_ = loggedUser;
		// Trimmed once here; an empty alias leaves the id column unqualified in the filter string.
		contentAlias_ = contentAlias.trim();
		allowedStatuses_ = statuses;
	}

	/* (non-Javadoc)
	 * @see com.raltetix.webcomp.dataset.filter.DatasetFilter#getFilterString()
	 */
	public String getFilterString() {
		if (loggedUser_ == null) {
			// With no user the condition is always false, and getFilterParams returns no
			// parameters to go with it.
			return "1=0";
		}
		StringBuffer filterString = new StringBuffer();
		if (!StringUtils.isEmpty(contentAlias_)) {
			filterString.append(contentAlias_).append('.');
		}
		filterString.append("id in (");
		filterString.append("select distinct(_c_alias.id) from WFContent _c_alias inner join _c_alias.permissions _p_alias ");
		filterString.append("where (");
		if (loggedUser_ instanceof LoggedUser) {
			filterString.append("(_p_alias.principalType = 'USER' and _p_alias.principal = ?) or ");
		}
		// One marker per group, in the order the group collection iterates; getFilterParams adds
		// the names in that same order, so two groups give "principal in (?, ?)".
		int size = loggedUser_.getAssociatedGroups().size();
		if (size == 0) {
			// No groups: the group clause can never match.
			filterString.append("1=0)");
		} else {
			filterString.append("(_p_alias.principalType = 'GROUP' and _p_alias.principal in (");
			for (int i=0; i<size; i++) {
				filterString.append("?");
				if (i<size-1) {
					filterString.append(", ");
				}
			}
			// Closes the in list, the group clause and the where parenthesis opened above.
			filterString.append(")))");
		}
		if (allowedStatuses_ != null) {
			filterString.append("and _c_alias.status.id in (");
			for (int i=0; i<allowedStatuses_.length; i++){
				filterString.append("?");
				if (i<allowedStatuses_.length-1) {
					filterString.append(", ");
				}
			}
			filterString.append(")");
		}
		// Closes the outer "id in (" subquery.
		filterString.append(")");

		if (logger_.isDebugEnabled()) {
			logger_.debug("Contents filter: "+filterString);
		}

		return filterString.toString();
	}

	/**
	 * @see com.raltetix.webcomp.dataset.filter.DatasetFilter#getFilterParams()
	 */
	public List getFilterParams() {
		if (loggedUser_ == null) {
			return Collections.EMPTY_LIST;
		}
		LinkedList result = new LinkedList();
		// Parameters go user id first, then groups, then statuses, which is the order the markers
		// appear in getFilterString.
		if (loggedUser_ instanceof LoggedUser) {
			result.add(((LoggedUser)loggedUser_).getId());
		}
		Iterator groups = loggedUser_.getAssociatedGroups().iterator();
		String group;
		while (groups.hasNext()) {
			group = (String)groups.next();
			result.add(group);
		}
		if(allowedStatuses_ != null) {
			for (int i = 0; i < allowedStatuses_.length; i++) {
				// Each status is boxed to an Integer, one per ? in the status list.
				result.add(new Integer(allowedStatuses_[i]));
			}
			return result;
		}

		return result;
	}

	/* (non-Javadoc)
	 * @see com.raltetix.webcomp.dataset.filter.DatasetFilter#applyFilter(java.lang.Object)
	 */
	public boolean applyFilter(Object row) {
		if (row instanceof WFContent) {
			WFContent content = (WFContent)row;
			// a null status list means every status is allowed
			if (allowedStatuses_ == null || ArrayUtils.contains(allowedStatuses_, content.getStatus().getId())) {
				// A row passes only when its status is allowed and isVisibleBy accepts the user;
				// rows that are not WFContent always fail.
				return content.isVisibleBy(loggedUser_);
			}
		}
		return false;
	}

}
