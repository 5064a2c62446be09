package com.raltetix.xweb.workflowmgr;

import com.raltetix.xweb.exceptions.InvalidDateException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Base for content types whose rows are tied to a workflow status row in TB_CONTENT.
 */
public abstract class WFEntity {
    /**
     * Loads its tables fields
     * @param c
     * @throws SQLException
     */
    abstract public boolean load(Connection c) throws SQLException, IOException ;

    /**
     * Insert into its main Table and creates a record in the WF table
     * @param conn
     * @throws SQLException
     */
    public int insertWFEntity(String userId, Connection conn, Timestamp publishDate, Timestamp expirationDate, String moduleId) throws SQLException, InvalidDateException {
        // Checked before any insert, so a rejected pair writes nothing. Publication must fall
        // strictly before expiration; equal timestamps are rejected.
        validatesDates(publishDate, expirationDate);
        // The status row is written first, and its id keys the entity's own row. If create fails,
        // the status row remains unless the caller rolls back.
        int wfContentId = WFContentStatus.createWFInfo(userId, conn, publishDate, expirationDate, moduleId);
        create(wfContentId, conn);
        return wfContentId;
    }
    
    abstract public void create(int wFContentId, Connection conn) throws SQLException;

    /**
     * Updates the database table with the data in the object
     * @param cc
     * @throws SQLException
     */
    abstract public void update(Connection cc) throws SQLException;

    /**
     * Deletes the database table record
     * @param cc
     * @throws SQLException
     */
    abstract public void delete(Connection cc) throws SQLException;
    
    private void validatesDates(Timestamp publishDate, Timestamp expirationDate) throws InvalidDateException{
        if (publishDate.compareTo(expirationDate) >=0)  throw new InvalidDateException();
    }

}
