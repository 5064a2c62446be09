package com.raltetix.webcomp.utils;

/**
 * Helps building hashCode methods field by field.
 */
public final class HashCodeUtil {

	private static final int ODD_PRIME_NUMBER = 37;

	private HashCodeUtil() {
	}

	/**
	 * Combines seed with the hash code of object (0 for null).
	 */
	public static int hash(int seed, Object object) {
		return ODD_PRIME_NUMBER * seed + (object == null ? 0 : object.hashCode());
	}
}
