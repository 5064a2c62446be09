package com.raltetix.xweb.workflowmgr;

import java.io.Serializable;
import java.sql.SQLException;

import org.hibernate.HibernateException;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.id.IdentifierGenerator;

/**
 * Content ids of the Hibernate mapping of TB_CONTENT, taken from WFContentStatus, which numbers the
 * rows of the plain JDBC workflow: MAX(CONTENT_ID) + 1, read at every insert, skipping the ids that
 * either way has handed out and not yet committed.
 */
public class WFContentIdGenerator implements IdentifierGenerator {

	public Serializable generate(SessionImplementor session, Object object) throws HibernateException {
		try {
			return Integer.valueOf(WFContentStatus.getNewContentId(session.connection()));
		} catch (SQLException e) {
			throw new HibernateException(e);
		}
	}
}
