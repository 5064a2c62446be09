/*
 * Ant task that builds a Hibernate session factory from an annotation configuration file,
 * overrides its connection settings with the task's own attributes, and runs each nested installer
 * in one transaction. init creates the installer list and sets validate as the default schema
 * mode. Ant then applies attributes and nested elements, and execute does the work. Each installer
 * class is loaded by name, checked against DbDataInstaller and created through its no-argument
 * constructor. Any failure rolls the whole transaction back and reaches Ant as a BuildException.
 */
package com.raltetix.utils.installer;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.classic.Session;

/**
 * Ant Task to create db installations from Hibernate schema file
 * (hibernate.cfg.xml). The task also executes classes implementing
 * {@link DbDataInstaller} interface on the schema.
 **/
public class DbInstaller extends Task {

    private String connectionUrl_;

    private String driverClass_;

    private String username_;

    private String password_;

    private File hibernateConfigFile_;

    private List initializers_;

    private DDLBehaviour ddl_;

    /**
     * Nested element holding one installer class name; Ant fills it from the element's attribute.
     * Neither constructor stores anything.
     */
    public static class Installer {
        private String installerClass_;

        public Installer() {
        }

        public Installer(Project project) {
        }

        public String getInstallerClass() {
            return installerClass_;
        }

        public void setInstallerClass(String installerClass) {
            installerClass_ = installerClass;
        }

    }

    @SuppressWarnings("unchecked")
    @Override
    public void init() throws BuildException {
        super.init();
        // The list has to exist before Ant adds nested installers, which happens after init.
        initializers_ = new LinkedList();
        ddl_ = new DDLBehaviour();
        // With validate as the default, the schema is only checked unless the ddl attribute asks
        // otherwise.
        ddl_.setValue("validate");
    }

    public void execute() throws BuildException {
        // get the hibernate configuration
        try {
            AnnotationConfiguration cfg = new AnnotationConfiguration();
            cfg.configure(getHibernateConfigFile());
            // Datasource settings are dropped so Hibernate opens plain JDBC connections with the
            // URL, driver and credentials set below.
            cfg.getProperties().remove("hibernate.connection.datasource");
            cfg.getProperties().remove("connection.datasource");

            cfg.setProperty("hibernate.connection.url", getConnectionUrl());
            cfg.setProperty("hibernate.connection.driver_class", getDriverClass());
            cfg.setProperty("hibernate.connection.username", getUsername());
            cfg.setProperty("hibernate.connection.password", getPassword());
            cfg.setProperty("hibernate.show_sql", "true");
            // With create or create-drop, Hibernate builds the schema when the factory is built on
            // the next line.
            cfg.setProperty("hibernate.hbm2ddl.auto", ddl_.getValue());

            SessionFactory sessionFactory = cfg.buildSessionFactory();
            Session session = sessionFactory.openSession();
            session.beginTransaction();
            try {

                // Installers run in declaration order within the one transaction, so later
                // installers see what earlier ones saved.
                Iterator iter = initializers_.iterator();
                while (iter.hasNext()) {
                    Installer element = (Installer) iter.next();
                    Class<?> installerClass = Class.forName(element.getInstallerClass());
                    // The class is checked before instantiation; newInstance needs an accessible
                    // no-argument constructor.
                    if (!DbDataInstaller.class.isAssignableFrom(installerClass)) {
                        throw new BuildException("Class " + installerClass.getCanonicalName() + " does not implement "
                                + DbDataInstaller.class.getCanonicalName());
                    }
                    DbDataInstaller initializer = (DbDataInstaller) installerClass.newInstance();
                    initializer.createData(session);
                }

                // The commit happens only after every installer has succeeded; a failure in any of
                // them rolls back all their work.
                session.getTransaction().commit();
            } catch (Exception exc) {
                session.getTransaction().rollback();
                throw exc;
            } finally {
                try {
                    session.close();
                } finally {
                    // Under create-drop, Hibernate drops the schema when the factory closes, so
                    // the factory is left open to keep the new schema and data.
                    if (!"create-drop".equals(ddl_.getValue())) {
                        sessionFactory.close();
                    }
                }
            }
        } catch (Exception exc) {
            // The error reaches Ant as a BuildException, wrapped first if it is not one already.
            exc.printStackTrace();
            if (exc instanceof BuildException) {
                throw (BuildException) exc;
            }
            throw new BuildException(exc);
        }
    }

    public String getConnectionUrl() {
        return connectionUrl_;
    }

    public void setConnectionUrl(String connectionUrl) {
        connectionUrl_ = connectionUrl;
    }

    public String getDriverClass() {
        return driverClass_;
    }

    public void setDriverClass(String driverClass) {
        driverClass_ = driverClass;
    }

    public String getPassword() {
        return password_;
    }

    public void setPassword(String password) {
        password_ = password;
    }

    public String getUsername() {
        return username_;
    }

    public void setUsername(String username) {
        username_ = username;
    }

    public File getHibernateConfigFile() {
        return hibernateConfigFile_;
    }

    public void setHibernateConfigFile(File hibernateConfigFile) {
        hibernateConfigFile_ = hibernateConfigFile;
    }

    /**
     * Ant calls this for each nested installer element once its attribute is set; it relies on
     * init having created the list.
     */
    public void addConfiguredInstaller(Installer initializer) {
        initializers_.add(initializer);
    }

    public DDLBehaviour getDDL() {
        return ddl_;
    }

    public void setDDL(DDLBehaviour behaviour) {
        ddl_ = behaviour;
    }
}
