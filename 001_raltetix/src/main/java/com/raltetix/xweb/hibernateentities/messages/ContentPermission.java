/*
 * Holds a principal identifier and its type, plus read and write flags that both start out true.
 * Equality and hashing use only the principal and the type, so two permissions for the same
 * principal with different flags count as equal. Cloning copies all four values into a new
 * instance.
 */
package com.raltetix.xweb.hibernateentities.messages;

import com.raltetix.webcomp.utils.HashCodeUtil;

import java.io.Serializable;

public class ContentPermission implements Serializable, Cloneable {

    private static final long serialVersionUID = -2066191792439876352L;

    public ContentPermission(){}
    
    public ContentPermission(String id, String type){
        principal_ = id;
        principalType_ = type;
    }
    
    public String getPrincipal() {
        return principal_;
    }

    public void setPrincipal(String recipientId) {
        this.principal_ = recipientId;
    }

    public String getPrincipalType() {
        return principalType_;
    }

    public void setPrincipalType(String recipientType) {
        this.principalType_ = recipientType;
    }

    private String principal_;
    
    private String principalType_;
    
    /**
     * Both flags default to true, so either constructor gives read and write access until a setter
     * turns one off.
     */
    private boolean readPermission_ = true;
    
    private boolean writePermission_ = true;
    
    public final static String USER_PERMISSION = "USER";
	public final static String GROUP_PERMISSION = "GROUP";

    public boolean isReadPermission() {
        return readPermission_;
    }

    public void setReadPermission(boolean readPermission) {
        readPermission_ = readPermission;
    }

    public boolean isWritePermission() {
        return writePermission_;
    }

    public void setWritePermission(boolean writePermission) {
        writePermission_ = writePermission;
    }
    
    /**
     * Two permissions match when both principal and type strings are equal; the flags are ignored.
     * Any other argument, including null, goes to Object's identity check and so yields false.
     */
    public boolean equals(Object obj){
        if(obj instanceof ContentPermission) {
            ContentPermission perm = (ContentPermission) obj;
            if(principal_.equals(perm.principal_) &&
                    principalType_.equals(perm.principalType_)){
                return true;
            } else {
                return false;
            }
        } else {
            return super.equals(obj);
        }
    }
    
    /**
     * Adds each field's hash onto the seed 23, using the same two fields that equals compares, so
     * equal permissions get equal hashes.
     */
    public int hashCode(){
        int hash = 23;
        hash += HashCodeUtil.hash(23, principalType_);
        hash += HashCodeUtil.hash(23, principal_);
        return hash;
    }
    
    /**
     * Builds the copy with the no-argument constructor and setters instead of Object.clone, so
     * this body never throws the declared CloneNotSupportedException.
     */
    public ContentPermission clone() throws CloneNotSupportedException {
        ContentPermission clone = new ContentPermission();
        clone.setPrincipal(this.getPrincipal());
        clone.setPrincipalType(this.getPrincipalType());
        clone.setReadPermission(this.isReadPermission());
        clone.setWritePermission(this.isWritePermission());
        return clone;
    }
    
}
