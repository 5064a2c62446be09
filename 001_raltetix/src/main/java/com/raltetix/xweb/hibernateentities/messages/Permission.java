package com.raltetix.xweb.hibernateentities.messages;

import com.raltetix.webcomp.utils.HashCodeUtil;

import java.io.Serializable;

/**
 * Identify a permission object.
 * A <code>Permission</code> is given to a principal with a principal type
 *  
 */
public class Permission implements Serializable, Cloneable {

	private static final long serialVersionUID = -2066191792439876352L;
	private String principal_;
	private String principalType_;
	private boolean readPermission_;
	private boolean writePermission_;

	/**
	 * These match the literals LoggedUserMessagesFilter compares principalType against.
	 */
	public static final String USER_PERMISSION = "USER";
	public static final String GROUP_PERMISSION = "GROUP";

	/**
	 * Costruttore vuoto. I due parametri devono essere impostati
	 * tramite {@link #setPrincipal(String)} e {@link #setPrincipalType(String)}
	 */
	public Permission() { }

	/**
	 * @param id	L'id del principal, uno a piacere
	 * @param type	Il tipo deve essere {@link #GROUP_PERMISSION} oppure {@link #USER_PERMISSION}
	 */
	public Permission(String id, String type) {
		principal_ = id;
		principalType_ = type;
	}

	public Permission(String id, String type, boolean write, boolean read) {
		principal_ = id;
		principalType_ = type;
		writePermission_ = write;
		readPermission_ = read;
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
	 * Due permessi sono uguali se hanno lo stesso principal e lo stesso principal type
	 */
	public boolean equals(Object obj) {
		if (obj instanceof Permission) {
			Permission other = (Permission)obj;
			return (principal_.equals(other.principal_) && principalType_.equals(other.principalType_));
		} else {
			return super.equals(obj);
		}
	}

	/**
	 * Uses the same two fields as equals, so equal permissions get equal hash codes.
	 */
	public int hashCode() {
		//FIXME: controllare che l'hashcode sia corretto
		int hashCode = 23;
		hashCode += HashCodeUtil.hash(23, principalType_);
		hashCode += HashCodeUtil.hash(23, principal_);
		return hashCode;
	}

	/**
	 * Copies field by field into a new instance and never throws CloneNotSupportedException.
	 */
	public Permission clone() throws CloneNotSupportedException{
		Permission clone = new Permission();
		clone.setPrincipal(this.getPrincipal());
		clone.setPrincipalType(this.getPrincipalType());
		clone.setReadPermission(this.isReadPermission());
		clone.setWritePermission(this.isWritePermission());
		return clone;
	}

	/**
	 * Restituisce del prinicpal identifier il principalType
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(principal_);
		buffer.append('(').append(principalType_).append(')');
		return buffer.toString();
	}

}
