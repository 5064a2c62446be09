/*
 * Defines five workflow stages with integer codes 1 (draft) through 5 (expired), which
 * WFContentStatus stores in STATUS_ID and compares to order transitions. The private constructor
 * means only the five constants exist; the lookups map codes and names back to them, returning
 * null or UNKNOWN otherwise.
 */
package com.raltetix.xweb.workflowmgr;

public class WorkflowStatus {

    private int status_;

    public static final WorkflowStatus WF_DRAFT = new WorkflowStatus(1);
    public static final WorkflowStatus WF_RELEASED = new WorkflowStatus(2);
    public static final WorkflowStatus WF_APPROVED = new WorkflowStatus(3);
    public static final WorkflowStatus WF_PUBLISHED = new WorkflowStatus(4);
    public static final WorkflowStatus WF_EXPIRED = new WorkflowStatus(5);


    public int value() {
        return this.status_;
    }

    /**
     * Overloads rather than overrides Object.equals, so collections compare by identity, which
     * with only five instances matches comparing codes.
     */
    public boolean equals(WorkflowStatus wfs){
        return value() == wfs.value();
    }

    private WorkflowStatus(int status) {
        this.status_ = status;
    }

    public static String getStatus(int status) {
    	
        switch (status) {
        case 1:
            return "DRAFT";
        case 2:
            return "RELEASED";
        case 3:
            return "APPROVED";
        case 4:
            return "PUBLISHED";
        case 5:
            return "EXPIRED";
        default:
            return "UNKNOWN";
        }
    }

    /**
     * Matches the constant names ignoring case, e.g. wf_draft gives WF_DRAFT; other text gives
     * null, and null input throws NullPointerException.
     */
    public static WorkflowStatus getWorkflowStatus(String status){
    	
        if (status.equalsIgnoreCase("WF_DRAFT")) return WF_DRAFT;
        if (status.equalsIgnoreCase("WF_RELEASED")) return WF_RELEASED;
        if (status.equalsIgnoreCase("WF_APPROVED")) return WF_APPROVED;
        if (status.equalsIgnoreCase("WF_PUBLISHED")) return WF_PUBLISHED;
        if (status.equalsIgnoreCase("WF_EXPIRED")) return WF_EXPIRED;
        return null;
    }

    /**
     * load uses this to turn STATUS_ID back into a constant; codes outside 1 to 5 give null.
     */
    public static WorkflowStatus getWorkflowStatus(int status){
        switch (status) {
        case 1:
            return WF_DRAFT;
        case 2:
            return WF_RELEASED;
        case 3:
            return WF_APPROVED;
        case 4:
            return WF_PUBLISHED;
        case 5:
            return WF_EXPIRED;
        default:
            return null;
        }
    }

}
