/*
 * Keeps a registry of named data sources, each either a JDBC DataSource found in JNDI or a
 * Hibernate SessionFactory built from a configuration file, and hands out new connections or
 * sessions from them. init reads a <datasources> element, resolves the JNDI root and fills the
 * alias map, and every getDataSource path refuses to work until init has finished. One shared
 * manager is reached through getInstance, while getLocalInstance gives each thread its own
 * LocalInstance that caches one open resource per data source name until closeConnection or
 * closeAll releases it. terminate closes every SessionFactory and empties the registry.
 */
package com.raltetix.xweb.initialization.initializers;

import com.raltetix.utils.configuration.ConfigurationException;
import com.raltetix.utils.configuration.XmlConfigurationHelper;
import com.raltetix.xweb.initialization.Initializable;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DataSourcesManager implements Initializable
{
  private static final Logger logger_ = Logger.getLogger(DataSourcesManager.class);

  private static DataSourcesManager instance_;

  /**
   * Lazily creates the shared manager on first call and returns the same object afterwards.
   */
  public static DataSourcesManager getInstance ()
  {
    if (instance_ == null)
    {
      instance_ = new DataSourcesManager();
    }

    return instance_;
  }

  /**
   * The ThreadLocal belongs to the shared manager, so each thread gets its own LocalInstance,
   * created and bound on the first call made in that thread.
   */
  public static LocalInstance getLocalInstance ()
  {
    LocalInstance localInstance = getInstance().locals_.get();

    if (localInstance == null)
    {
      localInstance = new LocalInstance();

      getInstance().locals_.set(localInstance);

      logger_.debug("created a new local instance");
    }

    return localInstance;
  }

  /**
   * Set only as the last step of init, so an init that throws part way leaves the manager
   * unusable.
   */
  private boolean initialized_ = false;

  /**
   * JNDI context resolved from the configured root; names not in the alias map, setAlias and
   * initJDBCDataSource are all looked up relative to it.
   */
  private Context environment_;

  /**
   * Alias name to DataSource or SessionFactory; synchronized because the one manager is shared by
   * all threads.
   */
  private Map aliases_;

  /**
   * Set only by an alias marked default="true" or by setAlias with setAsDefault; when several
   * aliases are marked, the last one wins.
   */
  private String defaultDS_;

  /**
   * Filled by init with the first Hibernate alias, unless an alias marked default comes along.
   * Example: h1, then h2 marked default, then h3 gives h2.
   */
  private String defaultHibernateDS_;

  private String defaultJDBCDS_;

  /**
   * Kept from init so initHibernateDataSource can resolve config files under /WEB-INF.
   */
  private ServletContext context_;

  private ThreadLocal<LocalInstance> locals_ = new ThreadLocal<LocalInstance>();

  private DataSourcesManager ()
  {
    aliases_ = Collections.synchronizedMap(new HashMap());
  }

  /**
   * Resolution order: a null or empty name goes to the overall default, then the alias map, then a
   * fresh JNDI lookup under environment_, whose result is not cached.
   */
  public Object getDataSource (String dataSourceName) throws NamingException
  {
    if (!initialized_)
    {
      throw new NamingException("DataSourcesManager has not been initialized");
    }

    if (StringUtils.isEmpty(dataSourceName))
    {
      return getDataSource();
    }

    if (aliases_.containsKey(dataSourceName))
    {
      return aliases_.get(dataSourceName);
    }

    return environment_.lookup(dataSourceName);
  }

  /**
   * Uses only defaultDS_, so without an explicitly marked default this throws even when aliases
   * exist.
   */
  public Object getDataSource () throws NamingException
  {
    if (!initialized_)
    {
      throw new NamingException("DataSourcesManager has not been initialized");
    }

    if (defaultDS_ != null)
    {
      return aliases_.get(defaultDS_);
    } else
    {
      throw new NamingException(
        "No default datasource configured"
      );
    }
  }

  /**
   * Opens a new JDBC connection on every call; the caller owns it and must close it.
   */
  public Connection getConnection (String dataSourceName)
      throws SQLException, NamingException
  {
    Object ds = getDataSource(dataSourceName);

    if (ds instanceof DataSource)
    {
      DataSource jdbcDataSource = (DataSource) ds;

      return jdbcDataSource.getConnection();
    } else
    {
      throw new NamingException(
          "Datasource " + dataSourceName + " is not a JDBC DataSource"
      );
    }
  }

  /**
   * With no JDBC alias configured the name is null, which getDataSource treats as empty, so the
   * overall default is used and fails here if that default is a SessionFactory.
   */
  public Connection getConnection () throws SQLException, NamingException
  {
    /*
    * this method gets the default jdbc datasource
    * */
    return getConnection(getDefaultJDBCDatasourceName());
  }

  /*
  * this method gets the default hibernate datasource
  * */
  public Session getHibernateSession () throws NamingException
  {
    // A null Hibernate default name falls back to the overall default in the same way.
    return getHibernateSession(getDefaultHibernateDatasourceName());
  }

  /**
   * Each session gets its own GeneralInterceptor, so post-commit callbacks queued in one session
   * never run for another.
   */
  public Session getHibernateSession (String dataSourceName)
      throws NamingException
  {
    Object ds = getDataSource(dataSourceName);

    if (ds instanceof SessionFactory)
    {
      SessionFactory hibernateDataSource = (SessionFactory) ds;

      return hibernateDataSource.openSession(new GeneralInterceptor());
    } else
    {
      throw new NamingException(
          "Default datasource is not a Hibernate DataSource"
      );
    }
  }

  /**
   * Returns a Session or a Connection depending on what the default alias holds.
   */
  public Object getConnectionObject () throws Exception
  {
    Object datasource = getDataSource();

    return openConnection(datasource);
  }

  public Object getConnectionObject (String datasourceName) throws Exception
  {
    Object datasource = getDataSource(datasourceName);

    return openConnection(datasource);
  }

  public String getDefaultDatasourceName ()
  {
    return defaultDS_;
  }

  public String getDefaultHibernateDatasourceName ()
  {
    return defaultHibernateDS_;
  }

  public String getDefaultJDBCDatasourceName ()
  {
    return defaultJDBCDS_;
  }

  /**
   * Dispatches on the stored type; anything else, such as an unexpected JNDI object, ends in
   * NamingException.
   */
  private Object openConnection (Object datasource) throws Exception
  {
    if (datasource instanceof SessionFactory)
    {
      SessionFactory sessionFactory = (SessionFactory) datasource;

      return sessionFactory.openSession(new GeneralInterceptor());
    } else if (datasource instanceof DataSource)
    {
      DataSource jdbcDatasource = (DataSource) datasource;

      return jdbcDatasource.getConnection();
    } else
    {
      throw new NamingException("Default datasource is of unknown type");
    }
  }

  /**
   * Needs environment_, so it works only after init; an existing alias with the same name is
   * replaced, and a looked-up object that is not a DataSource fails the cast with
   * ClassCastException.
   */
  public void setAlias (String alias, String jndiName, boolean setAsDefault)
    throws NamingException
  {
    DataSource ds = (DataSource)environment_.lookup(jndiName);

    aliases_.put(alias, ds);

    if (setAsDefault)
    {
      defaultDS_ = alias;
    }
  }

  public void init (Element element, ServletContext context)
    throws ConfigurationException
  {
    context_ = context;

    Element dataSources = XmlConfigurationHelper.getChildElementByTagName(
      element, "datasources"
    );

    if (dataSources == null)
    {
      throw new ConfigurationException(
        "Section root must be <datasources>", element
      );
    }

    String jndiRoot;

    // Without jndiRoot the standard component environment "java:comp/env" is used.
    if (dataSources.hasAttribute("jndiRoot"))
    {
      jndiRoot = dataSources.getAttribute("jndiRoot");
    } else
    {
      jndiRoot = "java:comp/env";
    }

    try
    {
      Context ctx = new InitialContext();

      environment_ = (Context)ctx.lookup(jndiRoot);

      logger_.info("DataSourceManager initialized, context is " + jndiRoot);
    } catch (NamingException e)
    {
      throw new ConfigurationException(
        "Unable to initialize DataSourceManager", e, null, dataSources
      );
    }

    // getElementsByTagName also matches nested alias elements, not only direct children.
    NodeList aliases = dataSources.getElementsByTagName("alias");

    // Type defaults are reset so a repeated init picks them from the new configuration only;
    // defaultDS_ is not reset here and keeps any earlier value unless a new alias is marked
    // default.
    defaultHibernateDS_ = null;
    defaultJDBCDS_ = null;

    for (int i = 0; i < aliases.getLength(); i++)
    {
      Element alias = (Element)aliases.item(i);

      if (!alias.hasAttribute("name"))
      {
        throw new ConfigurationException(
          "name attribute missing in datasource alias configuration", dataSources
        );
      }

      String name = alias.getAttribute("name");
      // Only the exact lowercase string "true" counts; "TRUE" or "yes" leave the alias
      // non-default.
      boolean isDefault = (alias.hasAttribute("default") &&
                           alias.getAttribute("default").equals("true"));
      Object dataSource;

      // If both jndiName and hibernateConfigFile are present, jndiName wins and the alias is JDBC.
      if (alias.hasAttribute("jndiName"))
      {
        dataSource = initJDBCDataSource(alias);

        if (isDefault || defaultJDBCDS_ == null)
        {
          defaultJDBCDS_ = name;
        }
      } else if (alias.hasAttribute("hibernateConfigFile"))
      {
        dataSource = initHibernateDataSource(alias);

        if (isDefault || defaultHibernateDS_ == null)
        {
          defaultHibernateDS_ = name;
        }
      } else
      {
        throw new ConfigurationException(
          "Neither 'jndiName' nor 'hibernateConfigFile' attribute found in " +
          "datasource alias configuration", alias
        );
      }

      if (isDefault)
      {
        defaultDS_ = name;
      }

      // A repeated name overwrites the earlier object while defaults keep pointing at the name.
      aliases_.put(name, dataSource);
    }

    initialized_ = true;
  }

  private DataSource initJDBCDataSource (Element dataSource)
    throws ConfigurationException
  {
    String jndiName = dataSource.getAttribute("jndiName");

    try
    {
      return (DataSource)environment_.lookup(jndiName);
    } catch (NamingException e)
    {
      throw new ConfigurationException("unable to create datasource alias", e);
    }
  }
  
  /**
   * Uses AnnotationConfiguration, loaded by name, only when useAnnotations reads as "true"; a
   * missing attribute gives the DOM empty string, which counts as false.
   */
  private SessionFactory initHibernateDataSource (Element dataSource)
    throws ConfigurationException
  {
    String hibernateConfigurationFile = dataSource.getAttribute(
      "hibernateConfigFile"
    );
    String useAnnotations = dataSource.getAttribute("useAnnotations");
    Configuration configuration;

    try
    {
      Class configurationClass;

      if (useAnnotations != null && new Boolean(useAnnotations))
      {
        configurationClass =
          Class.forName("org.hibernate.cfg.AnnotationConfiguration");
      } else
      {
        configurationClass = Configuration.class;
      }

      configuration = (Configuration)configurationClass.newInstance();
    } catch (Exception e)
    {
      throw new ConfigurationException(
        "Unable to instantiate Hibernate Configuration", e
      );
    }

    configuration.setEntityResolver(XmlCatalog.getEntityResolver());

    // The file is tried as a path on disk first, then prefixed with /WEB-INF inside the web app,
    // and last it is handed to configure(String) as a classpath resource. Example:
    // "/hibernate.cfg.xml" is checked at /hibernate.cfg.xml, then at WEB-INF/hibernate.cfg.xml
    // under the app root.
    File configFile = new File(hibernateConfigurationFile);
    SessionFactory sessionFactory;

    if (configFile.exists())
    {
      sessionFactory = configuration.configure(configFile).buildSessionFactory();
    } else
    {
      // getRealPath returns null when the web app has no real file system path, which sends the
      // lookup to the classpath form.
      String realPath = context_.getRealPath("/WEB-INF" + hibernateConfigurationFile);
      configFile = (realPath == null) ? null : new File(realPath);

      if (configFile != null && configFile.exists())
      {
        sessionFactory = configuration.configure(configFile).buildSessionFactory();
      } else
      {
        sessionFactory = configuration.configure(hibernateConfigurationFile).
          buildSessionFactory();
      }
    }

    return sessionFactory;
  }

  /**
   * A null argument fails no instanceof test and reaches the last branch, where getClass throws
   * NullPointerException.
   */
  public void closeConnection (Object connection) throws Exception
  {
    if (connection instanceof Connection)
    {
      ((Connection)connection).close();
    } else if (connection instanceof Session)
    {
      ((Session)connection).close();
    } else
    {
      throw new Exception("Unknown connection type: " + connection.getClass());
    }
  }

  /**
   * A null connection counts as invalid rather than as an error.
   */
  public boolean isConnectionValid (Object connection) throws Exception
  {
    if (connection == null)
    {
      return false;
    }

    if (connection instanceof Connection)
    {
      return !((Connection)connection).isClosed();
    } else if (connection instanceof Session)
    {
      return ((Session)connection).isOpen();
    } else
    {
      throw new Exception("Unknown connection type: " + connection.getClass());
    }
  }

  /**
   * Per-thread cache of at most one open resource per data source name; its HashMap has no locking
   * and is only meant for the thread that got it from getLocalInstance.
   */
  public static class LocalInstance
  {
    private Map<String, Object> usedResources_;

    private DataSourcesManager manager_ = DataSourcesManager.getInstance();

    public LocalInstance()
    {
      usedResources_ = new HashMap<String, Object>();
    }

    /**
     * Does nothing when nothing is cached under the name; if close throws, the entry stays cached.
     */
    public void closeConnection (String dataSourceName) throws Exception
    {
      Object connection = usedResources_.get(dataSourceName);

      if (connection != null)
      {
        manager_.closeConnection(connection);
        usedResources_.remove(dataSourceName);
      }
    }

    /**
     * A Session cached under the same name, for example through getConnectionObject, makes this
     * throw. A cached connection is returned even if already closed, so callers can check it with
     * isConnectionValid.
     */
    public Connection getConnection (String dataSourceName)
      throws SQLException, NamingException
    {
      Object connection = usedResources_.get(dataSourceName);

      if (connection != null && !(connection instanceof Connection))
      {
        throw new NamingException(
          "Datasource " + dataSourceName + " is not a JDBC DataSource"
        );
      }

      if (connection == null)
      {
        connection = manager_.getConnection(dataSourceName);

        usedResources_.put(dataSourceName, connection);
      }

      return (Connection)connection;
    }

    /**
     * A null name is kept as a HashMap null key and resolves to the manager's overall default.
     */
    public Object getConnectionObject (String dataSourceName) throws Exception
    {
      Object connection = usedResources_.get(dataSourceName);

      if (connection == null)
      {
        connection = manager_.getConnectionObject(dataSourceName);

        usedResources_.put(dataSourceName, connection);
      }

      return connection;
    }

    public Connection getConnection() throws SQLException, NamingException
    {
      return getConnection(manager_.getDefaultJDBCDatasourceName());
    }

    /**
     * The result is cached before its type is checked, so a failing type keeps failing on later
     * calls for that name.
     */
    public Session getHibernateSession (String dataSourceName)
        throws NamingException
    {
      Object session = usedResources_.get(dataSourceName);

      if (session == null)
      {
        session = manager_.getHibernateSession(dataSourceName);

        usedResources_.put(dataSourceName, session);
      }

      if (!(session instanceof Session))
      {
        throw new NamingException(
            "Datasource " + dataSourceName + " is not a Hibernate DataSource"
        );
      }

      return (Session)session;
    }

    public Session getHibernateSession() throws NamingException
    {
      return getHibernateSession(manager_.getDefaultHibernateDatasourceName());
    }

    public boolean isConnectionValid (Object connection) throws Exception
    {
      return manager_.isConnectionValid(connection);
    }

    /**
     * A close that fails is logged and the loop goes on, and the map is cleared anyway, so failed
     * resources are dropped from the cache.
     */
    public void closeAll ()
    {
      for (Object resource : usedResources_.values())
      {
        try
        {
          manager_.closeConnection(resource);
        } catch (Exception e)
        {
          logger_.error("Error closing connection", e);
        }
      }

      usedResources_.clear();
    }
  }

  /**
   * Only SessionFactories are closed; JDBC DataSources come from JNDI and are just removed from
   * the map.
   */
  public void terminate(ServletContext context) throws Exception
  {
    for (
      Iterator entries = aliases_.entrySet().iterator();
      entries.hasNext();
    )
    {
      Map.Entry entry = (Map.Entry)entries.next();
      Object datasource = entry.getValue();

      if (datasource instanceof SessionFactory)
      {
        SessionFactory sessionFactory = (SessionFactory)datasource;

        logger_.debug("Closing " + entry.getKey() + " session factory");

        sessionFactory.close();
      }
    }

    aliases_.clear();
  }
}
