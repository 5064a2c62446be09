/*
 * Maps a Boolean property to a single CHAR column for Hibernate, writing "T" for true, "F" for
 * false and SQL NULL for null. Because Boolean is immutable, copying, caching and merging all hand
 * back the same object.
 */
package com.raltetix.utils.hibernate;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.usertype.UserType;

/**
 * Hibernate type storing a boolean as the one-character string "T" or "F".
 */
public class CustomStringBooleanType implements UserType {

	private static final int[] SQL_TYPES = { Types.CHAR };

	public int[] sqlTypes() {
		return SQL_TYPES;
	}

	public Class returnedClass() {
		return Boolean.class;
	}

	public boolean equals(Object x, Object y) {
		// Null equals only null.
		return x == null ? y == null : x.equals(y);
	}

	public int hashCode(Object x) {
		return x.hashCode();
	}

	public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws SQLException {
		String value = rs.getString(names[0]);
		// Only "T" after trimming reads as true, so any other text, e.g. "t" or "Y", reads as
		// false; a NULL column stays null.
		return value == null ? null : Boolean.valueOf("T".equals(value.trim()));
	}

	public void nullSafeSet(PreparedStatement st, Object value, int index) throws SQLException {
		if (value == null) {
			st.setNull(index, Types.CHAR);
		} else {
			st.setString(index, ((Boolean) value).booleanValue() ? "T" : "F");
		}
	}

	public Object deepCopy(Object value) {
		return value;
	}

	public boolean isMutable() {
		// Immutable values need no snapshot for dirty checking.
		return false;
	}

	public Serializable disassemble(Object value) {
		return (Serializable) value;
	}

	public Object assemble(Serializable cached, Object owner) {
		return cached;
	}

	public Object replace(Object original, Object target, Object owner) {
		return original;
	}
}
