/*
 * Contract for code that fills the schema through an open Hibernate session.
 */
package com.raltetix.utils.installer;

import org.hibernate.Session;

public interface DbDataInstaller {
    public void createData(Session session) throws Exception;
}
