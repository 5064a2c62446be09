/*
 * Holds the workflow state of one content row in TB_CONTENT, keyed by an int content id: its
 * status, the date and user of each stage, the publication and expiration dates and a module id. A
 * new item goes through createWFInfo, which reserves an id with getNewContentId, stamps the draft
 * stage via setStatus and inserts the row with create. Existing items are read with load, moved
 * with setStatus and written back with update. isTransactionValid checks a status change
 * separately from setStatus. create, update and delete roll back the caller's connection on
 * failure, and delete also commits it.
 */
package com.raltetix.xweb.workflowmgr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

/**
 * This class represents the Workflow Status of the newsitem in the system
 */
public class WFContentStatus {

    /**
     * Every query in this class targets this table; the MODULE_ID column is written and read by
     * its literal name rather than through a constant like the other columns.
     */
    public static final String TABLENAME = "TB_CONTENT";

    private static final Logger logger_ = Logger.getLogger(WFContentStatus.class.getName());

    // TABLE COLUMNS NAME
    public static final String WF_CONTENT_ID = "CONTENT_ID";
    public static final String WF_STATUS = "STATUS_ID";
    public static final String WF_CREATION_DATE = "CREATION_DATE";
    public static final String WF_RELEASE_DATE = "RELEASE_DATE";
    public static final String WF_DRAFT_DATE = "DRAFT_DATE";
    public static final String WF_APPROVAL_DATE = "APPROVAL_DATE";
    public static final String WF_PUBLISH_DATE = "PUBLISH_DATE";
    public static final String WF_EXPIRATION_DATE = "EXPIRATION_DATE";
    public static final String WF_DRAFT_USER_ID = "DRAFT_USER_ID";
    public static final String WF_RELEASE_USER_ID = "RELEASE_USER_ID";
    public static final String WF_APPROVE_USER_ID = "APPROVE_USER_ID";

    /**
     * Key of the row; fixed by the constructor and used in the where clause of load and update and
     * as the inserted key in create.
     */
    private int contentId_ = 0;
    /**
     * Null until setStatus or load assigns it. load can also leave it null when STATUS_ID is
     * outside 1 to 5, since getWorkflowStatus(int) returns null then; create, update,
     * getStatusValue and isTransactionValid all dereference it.
     */
    private WorkflowStatus status_ = null;
    private Timestamp creationDate_ = null;
    private Timestamp draftDate_ = null;
    private Timestamp releaseDate_ = null;
    private Timestamp approvalDate_ = null;
    private Timestamp publicationDate_ = null;
    private Timestamp expirationDate_ = null;
    private String draftUserId_ = null;
    private String releaseUserId_ = null;
    private String approveUserId_ = null;
    private String moduleId_ = null;

    // the last content id handed out in this process, here or by WFContentIdGenerator, whose row may not be committed yet
    private static int lastContentId_ = 0;

    /**
     * Only sets the key; every other field stays null until load, setStatus or a setter fills it.
     */
    public WFContentStatus(int wfMgrId){
        contentId_ = wfMgrId;
    }

    /**
     * Loads the Workflow Status from the database
     * @param conn
     * @return TRUE if the data were read properly, FALSE if data not found
     */
    public boolean load(Connection conn)
        throws SQLException {
    	
        StringBuffer query = new StringBuffer();
        try {
            // build select
            query.append("select * from ");
            query.append(TABLENAME);
            query.append(" where ");
            query.append(WF_CONTENT_ID);
            // The int id is written between quotes, so the query text reads, for id 42, CONTENT_ID
            // = '42'.
            query.append(" = '");
            query.append(contentId_);
            query.append("'");
            Statement stat = conn.createStatement();
            try {
            ResultSet rs = stat.executeQuery(query.toString());
            // Only the first row is read; with no row the fields keep their previous values and
            // false is returned.
            if (rs.next()) {
                // A code outside 1 to 5 gives a null status here rather than an exception.
                status_ = WorkflowStatus.getWorkflowStatus(rs.getInt(WF_STATUS));
                creationDate_ = rs.getTimestamp(WF_CREATION_DATE);
                draftDate_ = rs.getTimestamp(WF_DRAFT_DATE);
                releaseDate_ = rs.getTimestamp(WF_RELEASE_DATE);
                approvalDate_ = rs.getTimestamp(WF_APPROVAL_DATE);
                publicationDate_ = rs.getTimestamp(WF_PUBLISH_DATE);
                expirationDate_ = rs.getTimestamp(WF_EXPIRATION_DATE);
                draftUserId_ = rs.getString(WF_DRAFT_USER_ID);
                releaseUserId_ = rs.getString(WF_RELEASE_USER_ID);
                approveUserId_ = rs.getString(WF_APPROVE_USER_ID);
                moduleId_ = rs.getString("MODULE_ID");
                rs.close();
                stat.close();
                return true;
            }

            rs.close();
            stat.close();
            return false;
            } finally {
                stat.close();
            }

        }

        catch (SQLException e) {
            throw e;
        }

    }

    /**
     * Insert DB Workflow status record
     * @param connection
     * @throws SQLException
     */
    public void create(Connection connection)
        throws SQLException {
    	
        StringBuffer query = new StringBuffer();
        try {
            query.append("insert into ");
            query.append(TABLENAME);
            query.append(" ( ");
            query.append(WF_CONTENT_ID);
            query.append(", ");
            query.append(WF_STATUS);
            query.append(", ");
            query.append(WF_CREATION_DATE);
            query.append(", ");
            query.append(WF_RELEASE_DATE);
            query.append(", ");
            query.append(WF_APPROVAL_DATE);
            query.append(", ");
            query.append(WF_PUBLISH_DATE);
            query.append(", ");
            query.append(WF_EXPIRATION_DATE);
            query.append(", ");
            query.append(WF_DRAFT_DATE);
            query.append(", ");
            query.append(WF_DRAFT_USER_ID);
            query.append(", ");
            query.append(WF_RELEASE_USER_ID);
            query.append(", ");
            query.append(WF_APPROVE_USER_ID);
            query.append(", ");
            query.append("MODULE_ID");
            // Content id and status code go into the SQL text as quoted literals; only the ten
            // remaining columns are bound as parameters.
            query.append(") values ( '");
            query.append(contentId_);
            query.append("', '");
            // Throws NullPointerException before anything is sent if no status has been set.
            query.append(status_.value());
            query.append("'");
            query.append(", ?,?,?,?,?,?,?,?,?,? )");
            PreparedStatement ps = connection.prepareStatement(query.toString());
            try {
            // Parameter indexes follow the column list above, not the field order: the draft date
            // is bound sixth, after the expiration date.
            ps.setTimestamp(1, creationDate_);
            ps.setTimestamp(2, releaseDate_);
            ps.setTimestamp(3, approvalDate_);
            ps.setTimestamp(4, publicationDate_);
            ps.setTimestamp(5, expirationDate_);
            ps.setTimestamp(6, draftDate_);
            ps.setString(7, draftUserId_);
            ps.setString(8, releaseUserId_);
            ps.setString(9, approveUserId_);
            ps.setString(10, moduleId_);
            ps.execute();
            } finally {
                ps.close();
            }
        }
        catch (SQLException e) {
            logger_.error("Insert news failed", e);
            // Rolls back the whole connection, so earlier uncommitted work on it is undone too
            // before the exception is rethrown.
            connection.rollback();
            throw e;
        }
    }

    /**
     * Update DB Workflow status record
     * @throws SQLException
     */
    public void update(Connection connection)
        throws SQLException {
    	
        StringBuffer query = new StringBuffer();
        try {
            query.append("update ");
            query.append(TABLENAME);
            query.append(" set ");
            query.append(WF_CREATION_DATE);
            query.append("=?,");
            query.append(WF_DRAFT_DATE);
            query.append("=?,");
            query.append(WF_RELEASE_DATE);
            query.append("=?,");
            query.append(WF_APPROVAL_DATE);
            query.append("=?,");
            query.append(WF_PUBLISH_DATE);
            query.append("=?,");
            query.append(WF_EXPIRATION_DATE);
            query.append("=?,");
            query.append(WF_DRAFT_USER_ID);
            query.append("=?,");
            query.append(WF_RELEASE_USER_ID);
            query.append("=?,");
            query.append(WF_APPROVE_USER_ID);
            query.append("=?,");
            query.append(WF_STATUS);
            query.append("=?, ");
            query.append("MODULE_ID");
            query.append("=?");
            query.append(" where ");
            query.append(WF_CONTENT_ID);
            query.append("='");
            query.append(contentId_);
            query.append("'");
            PreparedStatement ps = connection.prepareStatement(query.toString());
            try {
            // Binding order here differs from create: the draft date is second, matching this SET
            // list.
            ps.setTimestamp(1, creationDate_);
            ps.setTimestamp(2, draftDate_);
            ps.setTimestamp(3, releaseDate_);
            ps.setTimestamp(4, approvalDate_);
            ps.setTimestamp(5, publicationDate_);
            ps.setTimestamp(6, expirationDate_);
            ps.setString(7, draftUserId_);
            ps.setString(8, releaseUserId_);
            ps.setString(9, approveUserId_);
            ps.setInt(10, this.getStatus().value());
            ps.setString(11, moduleId_);
            // An id with no row updates zero rows and raises no exception.
            ps.executeUpdate();
            } finally {
                ps.close();
            }
            logger_.info(" Workflow updated successful");
        }

        catch (SQLException e) {
            logger_.error("Update WFContentStatus failed", e);
            // As in create, this rolls back all pending work on the connection, not just this
            // update.
            connection.rollback();
            throw e;
        }

    }

    /**
     * Delete Workflow status record by content Id
     * @param wfContentId
     * @param connection
     * @throws SQLException
     */
    public static void delete(int wfContentId, Connection connection)
        throws SQLException {
        StringBuffer query = new StringBuffer();

        try {
            // build delete
            query.append("delete from ");
            query.append(TABLENAME);
            query.append(" where ");
            query.append(WF_CONTENT_ID);
            query.append(" = '");
            query.append(wfContentId);
            query.append("'");
            // Switches the caller's connection to manual commit and leaves it that way after
            // returning; the commit below also commits anything else already pending on this
            // connection.
            connection.setAutoCommit(false);
            logger_.debug(query.toString());
            Statement stat = connection.createStatement();
            try {
                stat.executeUpdate(query.toString());
            } finally {
                stat.close();
            }
            logger_.info(" Content status deletion successful");
            connection.commit();
        }
        catch (SQLException e) {
            logger_.error("delete content status failed", e);
            connection.rollback();
            throw e;
        }

    }

    /**
     * Each branch stamps the date and user of the stage being entered; PUBLISHED and EXPIRED only
     * change the status and leave the publication and expiration dates as they were. The
     * transition is not checked against isTransactionValid here, and a null status throws
     * NullPointerException at the first equals.
     */
    public void setStatus(WorkflowStatus status, String userId) {
    	
        // set dates
        boolean validStatus=false;
        if ( status.equals(WorkflowStatus.WF_DRAFT)){
            // Creation and draft times come from two separate clock reads, so they can differ by a
            // millisecond.
            creationDate_ = new Timestamp(System.currentTimeMillis());
            draftDate_ = new Timestamp(System.currentTimeMillis());
            draftUserId_ = userId;
            validStatus=true;
        }
        
        else if ( status.equals(WorkflowStatus.WF_RELEASED)){
            releaseDate_ = new Timestamp(System.currentTimeMillis());
            releaseUserId_ = userId;
            validStatus=true;
        }
        
        else if ( status.equals(WorkflowStatus.WF_APPROVED)){
            approvalDate_ = new Timestamp(System.currentTimeMillis());
            approveUserId_ = userId;
            validStatus=true;
        }
        
        else if ( status.equals(WorkflowStatus.WF_PUBLISHED)) {
            validStatus=true;
        }
        
        else if ( status.equals(WorkflowStatus.WF_EXPIRED)) {
            validStatus=true;
        }
        
        else {
            // all other status are not valids !!!
            logger_.fatal("Invalid Workflow transaction for WF_CONTENT_ID: "+contentId_);
        }

        // Only a recognised status replaces the current one; for any other value no branch ran, so
        // dates and users are unchanged as well.
        if (validStatus) status_ = status;
        
    }

    public int getStatusValue() {
        // Throws NullPointerException while status_ is null.
        return status_.value();
    }

    public WorkflowStatus  getStatus() {
        return status_;
    }

    /**
     * Creates a new Workflow. It inserts a row in the TB_CONTENT table.
     * @param userId
     * @return newly inserted content Id
     */
    public static int createWFInfo(String userId, Connection c, Timestamp publishDate, Timestamp expirationDate, String moduleId)
        throws SQLException {
        // The id is reserved in memory before the insert; if create fails the id is not given
        // back, and the next call still moves past it.
        int res = WFContentStatus.getNewContentId(c);
        WFContentStatus o = new WFContentStatus(res);
        o.setStatus(WorkflowStatus.WF_DRAFT, userId);
        // Overwrites the creation date that setStatus just stamped with a fresh clock read.
        o.setCreationDate(new Timestamp(System.currentTimeMillis()));
        // Copies go through getTime, which keeps milliseconds and drops finer nanoseconds; a null
        // publishDate or expirationDate throws NullPointerException before anything is inserted.
        o.setPublicationDate(new Timestamp(publishDate.getTime()));
        o.setExpirationDate(new Timestamp(expirationDate.getTime()));
        o.setModuleId(moduleId);
        // Insert failures propagate to the caller after create has rolled back the connection.
        o.create(c);
        return res;
    }

    /*
     * workflow status transition is valid only if the next state is the current state + 1 or current_state (self loop ) 
     * A transition from released or approved to draft is also valid.
     */
    public boolean isTransactionValid(WorkflowStatus status) {
    	
        // With the current status RELEASED (2), RELEASED and APPROVED (3) pass the two checks
        // below and DRAFT (1) passes the back-to-draft rule, while PUBLISHED (4) and EXPIRED (5)
        // fail. From EXPIRED (5) only EXPIRED itself passes, as no status has value 6.
        int nextStatus = status.value();
        if(nextStatus == status_.value()) {
            return true;
        }  
        
        if(nextStatus == status_.value() + 1) {
            return true;
        }
        
        // from released or approved a user can go back to draft
        if(status_.value() == WorkflowStatus.WF_RELEASED.value() || status_.value() == WorkflowStatus.WF_APPROVED.value()) {
            if ( nextStatus == WorkflowStatus.WF_DRAFT.value()) return true;
        }
        
        return false;
    }

    /**
     * Get the new Id to be used inserting a new content Id. It gets the
     * max Id and add 1, skipping the ids already handed out and not yet committed.
     * @param connection
     * @return
     */
    static synchronized int getNewContentId(Connection connection)
        throws SQLException {
        // The method is static synchronized, so concurrent callers through this class read MAX and
        // advance lastContentId_ one at a time.
        StringBuffer query = new StringBuffer();
        // Starts at -1 so that, if no row came back, result + 1 is 0 and the new id comes from
        // lastContentId_ alone.
        int result = -1;

        query.append("SELECT MAX(");
        query.append(WF_CONTENT_ID);
        query.append(") FROM ");
        query.append(TABLENAME);

        Statement stat = connection.createStatement();
        try {
            ResultSet rs = stat.executeQuery(query.toString());
            if (rs.next()) result = rs.getInt(1);
            rs.close();
        } finally {
            stat.close();
        }
        // An aggregate with no GROUP BY always returns one row. MAX over an empty table is SQL
        // NULL, which getInt reads as 0, so the first id is 1. With a maximum of 41, the result is
        // 42, or the id after the last one handed out if that is higher.
        lastContentId_ = Math.max(lastContentId_ + 1, result + 1);
        return lastContentId_;
    }

    /*
     *  Getters/Setters  
     */
    public int getWFContentId(){
        return contentId_;
    }

    /**
     * The getters and setters below read and write fields directly with no checks; values set here
     * reach the database only through create or update.
     */
    public final Timestamp getCreationDate() {
        return creationDate_;
    }

    public final void setCreationDate(Timestamp d) {
        creationDate_ = d;
    }

    public final Timestamp getDraftDate() {
        return draftDate_;
    }

    public final void setDraftDate(Timestamp d) {
        draftDate_ = d;
    }

    public final Timestamp getReleaseDate() {
        return releaseDate_;
    }

    public final void setReleaseDate(Timestamp relDate) {
        this.releaseDate_ = relDate;
    }

    public final Timestamp getApprovalDate() {
        return approvalDate_;
    }

    public final void setApprovalDate(Timestamp appDate) {
        this.approvalDate_ = appDate;
    }

    public final Timestamp getPublicationDate() {
        return publicationDate_;
    }

    public final void setPublicationDate(Timestamp pubDate) {
        this.publicationDate_ = pubDate;
    }

    public final Timestamp getExpirationDate() {
        return expirationDate_;
    }

    public final void setExpirationDate(Timestamp expDate) {
        this.expirationDate_ = expDate;
    }

    /**
     * @param userId - the draftUserId to set
     */
    public final void setDraftUserId(String userId) {
        this.draftUserId_ = userId;
    }

    /**
     * @return the draftUserId
     */
    public final String getDraftUserId() {
        return draftUserId_;
    }

    /**
     * @param userId - the releaseUserId to set
     */
    public final void setReleaseUserId(String userId) {
        this.releaseUserId_ = userId;
    }

    /**
     * @return the releaseUserId
     */
    public final String getReleaseUserId() {
        return releaseUserId_;
    }

    /**
     * @param userId - the approveUserId to set
     */
    public final void setApproveUserId(String userId) {
        this.approveUserId_ = userId;
    }

    /**
     * @return the approveUserId
     */
    public final String getApproveUserId() {
        return approveUserId_;
    }
    
    /**
     * Stored in the MODULE_ID column by create and update and read back by load.
     */
    public void setModuleId(String moduleId) {
        this.moduleId_ = moduleId;
    }
    
    public String getModuleId() {
        return this.moduleId_;
    }
}
