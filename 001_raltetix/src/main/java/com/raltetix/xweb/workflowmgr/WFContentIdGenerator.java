package com.raltetix.xweb.workflowmgr;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.hibernate.HibernateException;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.id.IdentifierGenerator;

/**
 * Content ids of the Hibernate mapping of TB_CONTENT. Like WFContentStatus, which numbers the rows of
 * the plain JDBC workflow, it takes MAX(CONTENT_ID) + 1, read at every insert; ids handed out but not
 * yet flushed are skipped, as the increment generator does.
 */
public class WFContentIdGenerator implements IdentifierGenerator {

	private int next_;

	public synchronized Serializable generate(SessionImplementor session, Object object) throws HibernateException {
		try {
			Statement stat = session.connection().createStatement();
			try {
				ResultSet rs = stat.executeQuery("SELECT MAX(" + WFContentStatus.WF_CONTENT_ID + ") FROM " + WFContentStatus.TABLENAME);
				rs.next();
				next_ = Math.max(next_, rs.getInt(1) + 1);
				rs.close();
			} finally {
				stat.close();
			}
		} catch (SQLException e) {
			throw new HibernateException(e);
		}
		return Integer.valueOf(next_++);
	}
}
