/*
 * Container subtype marked by the BOXLET_TYPE constant "BOXLET"; it adds no fields or behavior of
 * its own.
 */
package com.raltetix.xweb.boxlet.hibernateentities;

import com.raltetix.xweb.hibernateentities.containers.Container;

import java.io.Serializable;

/** Container implementation for boxlets */
public class Boxlet extends Container implements Serializable {
	public static final String BOXLET_TYPE = "BOXLET";
	private static final long serialVersionUID = 8804684601547433823L;
}
