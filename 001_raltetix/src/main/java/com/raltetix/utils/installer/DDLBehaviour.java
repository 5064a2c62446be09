/*
 * Lets Ant accept only these four schema modes; Ant rejects any other value.
 */
package com.raltetix.utils.installer;

import org.apache.tools.ant.types.EnumeratedAttribute;

/**
 * Represents behavior for "hbm2ddl.auto" property.
 */
public class DDLBehaviour extends EnumeratedAttribute {

    String[] values = new String[] { "validate", "update", "create", "create-drop" };

    @Override
    public String[] getValues() {
        return values;
    }

}
