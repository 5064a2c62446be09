/*
 * Concrete user built on HibernateUser that adds only a type-name constant.
 */
package com.raltetix.xweb.users.hibernateentities;

public class XWebUser extends HibernateUser {
	public static final String USER_TYPE_NAME="XWEB_USER";
	

	private static final long serialVersionUID = -2889997128995442182L;
}
