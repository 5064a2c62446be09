/*
 * Static permission lookups that map a user's group ids to functions, modules and dynamic groups
 * stored through Hibernate, plus string constants, several of which the user actions use as
 * request parameter names. Membership comes from User.getAssociatedGroups or isInGroup. A RootUser
 * is special-cased, so it gets every module and passes hasFunction and hasModule without a query.
 * Methods taking a Session use the caller's session and leave it open; only the one-argument
 * getAssociatedDynamicGroups opens and closes its own.
 */
package com.raltetix.xweb.users;

import com.raltetix.xweb.hibernateentities.groups.DynamicGroup;
import com.raltetix.xweb.hibernateentities.groups.Group;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;
import com.raltetix.xweb.modules.hibernateentities.Function;
import com.raltetix.xweb.modules.hibernateentities.FunctionKey;
import com.raltetix.xweb.modules.hibernateentities.Module;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.naming.NamingException;

import org.hibernate.Criteria;
import org.hibernate.Session;

public class UsersHelper
{
  /**
   * Domain used by the create and clone actions when the request gives no DOMAIN_NAME.
   */
  public static final String XWEB_DOMAIN = "xweb";

  public static final String ROOT_DOMAIN = "root";

  public static final String USER_ID = "USER_ID";

  public static final String PASSWORD = "PASSWORD";

  public static final String FIRSTNAME = "FIRSTNAME";

  public static final String LASTNAME = "LASTNAME";

  public static final String EMAIL = "EMAIL";

  public static final String LANGUAGE = "LANGUAGE";

  public static final String COUNTRY = "COUNTRY";

  public static final String PHONE = "PHONE";

  public static final String ADDRESS = "ADDRESS";

  public static final String CITY = "CITY";

  public static final String PROV = "PROV";

  public static final String ZIPCODE = "ZIPCODE";

  public static final String STATE = "STATE";

  public static final String MOBILE = "MOBILE";

  public static final String FAX = "FAX";

  public static final String BIRTHDATE = "BIRTHDATE";

  public static final String GENDER = "GENDER";

  public static final String USER_TABLE_NAME = "USER_TABLE_NAME";

  public static final String EXPIRATION_DATE = "EXPIRATION_DATE";

  public final static String USER_STATUS = "ID_USER_STATUS";

  public final static String HOMEPAGE = "HOMEPAGE";

  public final static String USER_TYPE = "USER_TYPE";

  public final static int MIN_PWD_LENGTH = 5;

  public final static String DOMAIN_NAME = "DOMAIN_NAME";

  public final static String LOCALE = "LOCALE";

  public UsersHelper()
  {
  }

  /**
   * Restituisce tutte le funzioni associate ai gruppi cui l'utente
   * partecipa.
   *
   * @param user l'utente di cui si vogliono ottenere le funzioni
   * @param hibernateSession sessione hibernate per interrogare il database
   *
   * @return tutte le funzioni alle quali l'utente ha accesso. Se l'utente
   * non ha accesso ad alcuna funzione, ritorna un {@link java.util.HashSet vuoto}.
   */
  public static Set getFunctionsForUser(User user, Session hibernateSession)
  {
    Set result = new HashSet();
    // For a RootUser this set holds every group id, loaded through a separate session.
    Iterator groupIds = user.getAssociatedGroups().iterator();
    while (groupIds.hasNext())
    {
      String groupId = (String) groupIds.next();
      Group group = (Group) hibernateSession.get(Group.class, groupId);

      // Ids with no Group row are skipped; the HashSet merges a function reachable through several
      // groups into one entry.
      if (group != null)
      {
        result.addAll(group.getFunctions());
      }
    }

    return result;
  }

  public static Set getModulesForUser(User user, Session hibernateSession)
  {
    // TreeSet keeps modules in natural order, so Module must be Comparable or addAll throws
    // ClassCastException.
    Set result = new TreeSet();
    if (!(user instanceof RootUser))
    {
      Iterator groupIds = user.getAssociatedGroups().iterator();
      while (groupIds.hasNext())
      {
        String groupId = (String) groupIds.next();
        Group group = (Group) hibernateSession.get(Group.class, groupId);

        if (group != null)
        {
          result.addAll(group.getModules());
        }
      }
    }
    else
    {
      // Root users get every Module row, not only those reachable through groups.
      Criteria criteria = hibernateSession.createCriteria(Module.class);
      result.addAll(criteria.list());
    }

    return result;
  }

  public static Set getAssociatedDynamicGroups(User user, Session hibernateSession)
  {
    Set result = new HashSet();
    // Loads every DynamicGroup on each call and keeps the ids whose expression evaluates true for
    // this user; membership is computed here, not stored.
    List groups = hibernateSession.createQuery("from DynamicGroup").list();

    Iterator iterator = groups.iterator();
    while (iterator.hasNext())
    {
      DynamicGroup group = (DynamicGroup) iterator.next();
      if (group.evaluateExpression(user))
      {
        result.add(group.getId());
      }
    }

    return result;
  }

  public static Set getAssociatedDynamicGroups(User user)
          throws NamingException
  {
    Session session = DataSourcesManager.getInstance().getHibernateSession();
    try
    {
      return getAssociatedDynamicGroups(user, session);
    }
    finally
    {
      // Closed in finally, so the session is released even when the query or an expression
      // evaluation throws.
      session.close();
    }
  }

  public static boolean hasFunction(User user, String moduleName, String functionName, Session session)
  {
    if (user instanceof RootUser)
    {
      return true;
    }

    // Functions are keyed by the pair of module name and function name, so ("m", "f") finds only
    // function f of module m.
    FunctionKey key = new FunctionKey(moduleName, functionName);
    Function function = (Function) session.get(Function.class, key);
    if (function == null)
    {
      // An unknown function grants nothing.
      return false;
    }

    Iterator groups = function.getGroups().iterator();
    while (groups.hasNext())
    {
      Group group = (Group) groups.next();
      // Grants access on the first group of the function that the user belongs to.
      if (user.isInGroup(group.getId()))
      {
        return true;
      }
    }

    return false;
  }

  public static boolean hasModule(User user, String moduleName, Session session)
  {
    if (user instanceof RootUser)
    {
      return true;
    }

    // Same scheme as hasFunction, but the groups come from the module's permissions set.
    Module module = (Module) session.get(Module.class, moduleName);
    if (module == null)
    {
      return false;
    }

    Iterator iterator = module.getPermissions().iterator();
    while (iterator.hasNext())
    {
      Group g = (Group) iterator.next();
      if (user.isInGroup(g.getId()))
      {
        return true;
      }
    }

    return false;
  }
}
