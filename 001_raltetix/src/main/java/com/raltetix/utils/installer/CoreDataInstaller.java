/*
 * Seeds a fresh schema with the core records: one user type, two users, the system modules and
 * their functions, group types and groups, a small menu tree and three resource collections.
 * createData runs the steps in a fixed order because later steps read entities that earlier ones
 * keep in fields. createUsers fills admin_ and developer_, and createGroups then adds groups to
 * them and reads back the functions saved by createModules. createMenus and
 * createResourceCollections attach the group fields. All work goes through the single session
 * passed in, so the caller's transaction commits or rolls back everything together.
 */
package com.raltetix.utils.installer;

import com.raltetix.xweb.auth.ResourceCollection;
import com.raltetix.xweb.hibernateentities.groups.GroupType;
import com.raltetix.xweb.hibernateentities.groups.SystemGroup;
import com.raltetix.xweb.hibernateentities.groups.UserGroup;
import com.raltetix.xweb.modules.hibernateentities.Function;
import com.raltetix.xweb.modules.hibernateentities.FunctionKey;
import com.raltetix.xweb.modules.hibernateentities.Module;
import com.raltetix.xweb.modules.hibernateentities.ModuleType;
import com.raltetix.xweb.users.hibernateentities.XWebUser;
import com.raltetix.xweb.users.hibernateentities.XWebUserType;
import com.raltetix.xweb.xmenu.entities.AdministrationMenuItem;
import com.raltetix.xweb.xmenu.entities.SimpleMenuItem;
import com.raltetix.xweb.xmenu.exception.InvalidMenuItemException;

import java.util.List;
import java.util.Locale;

import org.hibernate.Session;

/**
 * this is a class used by installers in database to quick install core data (administration, etc).
 **/
public class CoreDataInstaller implements DbDataInstaller {

    /**
     * Meant for a fresh instance and an open session; the group fields stay null until
     * createGroups runs, so createMenus and createResourceCollections must come after it.
     */
    @Override
    public void createData(Session session) throws Exception {
        // The user type records XWebUser's canonical class name under the name XWEB_USER and is
        // saved ahead of the users.
        createUserType(session);
        // Must precede createGroups, which calls addGroup on admin_ and developer_.
        createUsers(session);
        // Must precede createGroups, which looks up TUNING/MONITOR and queries every saved
        // Function.
        createModules(session);
        createGroups(session);
        createMenus(session);
        createResourceCollections(session);
    }

    /**
     * create some basic resource collection for administration,fpm and homepage
     * 
     * @param session
     *            the working session
     */
    private void createResourceCollections(Session session) {
        // create a resource collection for xweb-res (xwebadmin+)
        ResourceCollection administration = new ResourceCollection("administration", "administration panel",
                "/xweb-res", true);
        session.save(administration);
        // create a resource collection for fpm
        ResourceCollection application = new ResourceCollection("fpm", "application", "/fpm", true);
        session.save(application);

        // create a resource collection for homepage
        ResourceCollection homepage = new ResourceCollection("homepage", "homepage", "/homepage", true);
        session.save(homepage);

        // The groups are added after each collection was saved; the collections are already
        // persistent in the session, so Hibernate writes these group links when the session
        // flushes. XWEB_ADMIN gets /xweb-res, and LOGGED_USERS gets /fpm and /homepage.
        administration.getGroups().add(adminGroup_);
        application.getGroups().add(loggedUsers_);
        homepage.getGroups().add(loggedUsers_);
    }

    /**
     * create some item for menu.
     * 
     * @param session
     *            the working session
     * @throws InvalidMenuItemException
     */
    private void createMenus(Session session) throws InvalidMenuItemException {
        // The root has no link (null third argument), and it is the only item saved explicitly;
        // the others are attached beneath it through addChild.
        SimpleMenuItem rootItem = new SimpleMenuItem("/", "Root", null);
        session.save(rootItem);

        // /fpm/index.xwb lies under the /fpm resource collection, which is likewise granted to
        // LOGGED_USERS.
        SimpleMenuItem itemFPM = new SimpleMenuItem("/fpm", "FPM", "/fpm/index.xwb");
        rootItem.addChild(itemFPM);

        SimpleMenuItem admin = new SimpleMenuItem("/admin", "Administration", null);
        rootItem.addChild(admin);

        // The actual administration entry sits under the link-less /admin folder and points at
        // /xweb-res/main.xwb, the same page both users get as homepage.
        AdministrationMenuItem itemAdmin = new AdministrationMenuItem("/admin/administration", "Administration",
                "/xweb-res/main.xwb");
        admin.addChild(itemAdmin);

        // The root is granted to EVERYONE and FPM to LOGGED_USERS, both with the flag false;
        // /admin is granted to XWEB_ADMIN and DEBUG with the flag true. No permission is set on
        // itemAdmin itself.
        rootItem.addPermission(everyone_, false);
        itemFPM.addPermission(loggedUsers_, false);
        admin.addPermission(adminGroup_, true);
        admin.addPermission(debug_, true);
    }

    /**
     * Saves three group types and five groups, then grants functions: DEBUG gets the single
     * TUNING/MONITOR function, and XWEB_ADMIN gets every Function the query returns. Finally both
     * users join XWEB_ADMIN and the developer also joins DEBUG. The order matters because the
     * functions and users must already exist in the session.
     */
    private void createGroups(Session session) {
        GroupType grouptype = new GroupType();
        // Each GroupType gets an explicit id (0, 1, 3) and an admin page under /xweb-res/groups;
        // the grouptype variable is reused after each save.
        grouptype.setId(0);
        grouptype.setDescription("SYSTEM");
        grouptype.setAdminPageUrl("/xweb-res/groups/systemgroups/grouplist.xwb");
        session.save(grouptype);

        grouptype = new GroupType();
        grouptype.setId(1);
        grouptype.setDescription("USER");
        grouptype.setAdminPageUrl("/xweb-res/groups/usergroups/grouplist.xwb");
        session.save(grouptype);

        grouptype = new GroupType();
        grouptype.setId(3);
        grouptype.setDescription("DYNAMIC");
        grouptype.setAdminPageUrl("/xweb-res/groups/dynamicgroups/grouplist.xwb");
        session.save(grouptype);

        // Group ids are fixed strings; addGroup further down takes these ids rather than the group
        // objects.
        adminGroup_ = new UserGroup();
        adminGroup_.setId("XWEB_ADMIN");
        adminGroup_.setDescription("Gruppo di amministratori di XWeb");
        session.save(adminGroup_);

        everyone_ = new SystemGroup();
        everyone_.setId("EVERYONE");
        everyone_.setDescription("Qualunque utente, autenticato o non autenticato");
        session.save(everyone_);

        anonymous_ = new SystemGroup();
        anonymous_.setId("ANONYMOUS");
        anonymous_.setDescription("Utenti non autenticati");
        session.save(anonymous_);

        loggedUsers_ = new SystemGroup();
        loggedUsers_.setId("LOGGED_USERS");
        loggedUsers_.setDescription("Utenti autenticati");
        session.save(loggedUsers_);

        debug_ = new SystemGroup();
        debug_.setId("DEBUG");
        debug_.setDescription("Gruppo per sviluppatori");
        session.save(debug_);

        // The key is built from the TUNING module id and the MONITOR code. createModules saved
        // that function earlier in this same session, so get finds it in the session's cache.
        Function function = (Function) session.get(Function.class, new FunctionKey("TUNING", "MONITOR"));

        debug_.getFunctions().add(function);

        // With Hibernate's default auto flush, this query also returns the functions saved earlier
        // in this session. The cast to List<Function> is unchecked.
        List<Function> functions = session.createCriteria(Function.class).list();
        adminGroup_.getFunctions().addAll(functions);
        // admin_ and developer_ are already persistent from createUsers, so these memberships
        // reach the database when the session flushes.
        admin_.addGroup(adminGroup_.getId());
        developer_.addGroup(adminGroup_.getId());
        developer_.addGroup(debug_.getId());
    }

    /**
     * Saves the SYSTEM and CUSTOM module types, then a series of modules, all of type SYSTEM, each
     * followed by its functions. Every module gets an id, dotted title and description strings, an
     * admin page under /xweb-res and an icon path before it is saved. Each Function takes a code,
     * a link or action (empty or "#" for some), a label and its owning module. Codes such as
     * CREATE, DELETE and UPDATE repeat across modules, so a function is identified only together
     * with its module, as the FunctionKey lookup in createGroups shows.
     */
    private void createModules(Session session) {
        ModuleType mType = new ModuleType(1);
        mType.setDescription("SYSTEM");
        session.save(mType);

        ModuleType customType = new ModuleType(4);
        customType.setDescription("CUSTOM");
        session.save(customType);

        // module and function are reused for every entry, and each instance is saved before the
        // variable is reassigned.
        Module module = new Module();
        module.setType(mType);
        // Every admin URI here lies under /xweb-res, the path of the administration resource
        // collection granted to XWEB_ADMIN.
        module.setAdminUri("/xweb-res/filemanager/file_browser.xwb");
        module.setTitle("filemanager.module.title");
        module.setId("FILEMANAGER");
        module.setDescription("filemanager.module.description");
        module.setIcon1("/images/icons/docs_folders_and_files/folder_open_oblique/folder_open_oblique_32_h_g.gif");
        session.save(module);

        // Functions are saved after their module, so each one refers to an already persistent
        // module.
        Function function = new Function("BROWSE", "", "Naviga", module);
        session.save(function);

        module = new Module();
        module.setType(mType);
        module.setAdminUri("/xweb-res/groups/grouptypeslist.xwb");
        module.setTitle("groups.module.title");
        module.setId("GROUPS");
        module.setDescription("groups.module.description");
        module.setIcon1("/images/icons/users/user_group_1/user_group_1_32_h_g.gif");
        session.save(module);

        function = new Function("CREATE", "/xweb-res/groups/newgroup.xwb", "Nuovo Gruppo", module);
        session.save(function);

        function = new Function("DELETE", "deleteGroup.do", "Elimina Gruppo", module);
        session.save(function);

        function = new Function("CLONE", "/xweb-res/users/clonegroup.xwb", "Copia gruppo", module);
        session.save(function);

        function = new Function("UPDATE", "updateGroups.do", "Modifica Gruppo", module);
        session.save(function);

        function = new Function("ADD_USER", "addUserToGroup.do", "Aggiungi Utente al Gruppo", module);
        session.save(function);

        function = new Function("REMOVE_FUNCTION", "removeFunctionFromGroup.do", "Rimuovi Funzioni", module);
        session.save(function);

        function = new Function("FILTER", "grouptypeslist.xwb", "Trova", module);
        session.save(function);

        function = new Function("REMOVE_GROUP", "removeUserFromGroup.do", "Romuovi Utente dai Gruppi", module);
        session.save(function);

        function = new Function("ADD_FUNCTION", "addFunctionToGroup.do", "Aggiungi Funzioni", module);
        session.save(function);

        // menus
        module = new Module();
        module.setType(mType);
        module.setAdminUri("/xweb-res/menus/menulist.xwb");
        module.setTitle("menu.module.title");
        module.setId("MENU");
        module.setDescription("menu.module.description");
        module.setIcon1("/images/icons/docs_folders_and_files/list/list_32_h_g.gif");
        session.save(module);

        function = new Function("CREATE", "/xweb-res/menus/newmenu.xwb", "Nuovo Menu", module);
        session.save(function);

        function = new Function("DELETE", "deleteMenu.do", "Elimina Menu", module);
        session.save(function);

        function = new Function("UPDATE", "/xweb-res/menus/editmenu.xwb", "Modifica Menu", module);
        session.save(function);

        function = new Function("UPDATE_MENUITEM", "/xweb-res/menus/editmenuitem.xwb", "Modifica MenuItem", module);
        session.save(function);

        function = new Function("ADD_GROUP", "addMenuItemToGroup.do", "Associa gruppi", module);
        session.save(function);

        function = new Function("REMOVE_GROUP", "removeMenuItemFromGroup.do", "Rimuovi gruppi", module);
        session.save(function);

        function = new Function("DELETE_MENUITEM", "deleteMenuItem.do", "Elimina MenuItem", module);
        session.save(function);

        function = new Function("CREATE_MENUITEM", "/xweb-res/menus/newmenuitem.xwb", "Nuovo MenuItem", module);
        session.save(function);

        function = new Function("CLONE_MENU", "cloneMenu.do", "Copia Menu", module);
        session.save(function);

        function = new Function("CLONE_MENU_ITEM", "cloneMenuItem.do", "Copia Menu Item", module);
        session.save(function);

        module = new Module();
        module.setType(mType);
        module.setAdminUri("/xweb-res/users/userlist.xwb");
        module.setTitle("user.module.title");
        module.setId("USER");
        module.setDescription("user.module.description");
        module.setIcon1("/images/icons/users/user_3/user_3_32_h_g.gif");
        session.save(module);

        function = new Function("CREATE", "/xweb-res/users/newuser.xwb", "Nuovo Utente", module);
        session.save(function);

        function = new Function("DELETE", "deleteUser.do", "Elimina Utente", module);
        session.save(function);

        function = new Function("FILTER", "filterUser.do", "Trova", module);
        session.save(function);

        function = new Function("CHANGE_PWD", "", "Cambia Password", module);
        session.save(function);

        function = new Function("ADD_GROUP", "addUserToGroup.do", "Associa Utente ai Gruppi", module);
        session.save(function);

        function = new Function("REMOVE_GROUP", "removeUserFromGroup.do", "Rimuovi Utente dai Gruppi", module);
        session.save(function);

        function = new Function("UPDATE", "/xweb-res/users/edituser.xwb", "Modifica Utente", module);
        session.save(function);

        function = new Function("CLONE", "/xweb-res/users/cloneuser.xwb", "Copia utente", module);
        session.save(function);

        // moduli
        module = new Module();
        module.setType(mType);
        module.setAdminUri("/xweb-res/modules/modulelist.xwb");
        module.setTitle("modules.module.title");
        module.setId("MODULES");
        module.setDescription("modules.module.description");
        module.setIcon1("/images/icons/windows_and_views/cascade_windows/cascade_windows_32_h_g.gif");
        session.save(module);

        function = new Function("CREATE", "/xweb-res/modules/newmodule.xwb", "Nuovo Modulo", module);
        session.save(function);

        function = new Function("UPDATE", "/xweb-res/modules/editmodule.xwb", "Modifica Modulo", module);
        session.save(function);

        function = new Function("FILTER", "filterModules.do", "Trova", module);
        session.save(function);

        function = new Function("REMOVE_FUNCTION", "deleteFunctions.do", "Elimina Funzione", module);
        session.save(function);

        function = new Function("ADD_FUNCTION", "addFunctionToModules.do", "Aggiungi Funzione", module);
        session.save(function);

        function = new Function("DELETE", "deleteModules.do", "Elimina Modulo", module);
        session.save(function);

        module = new Module();
        module.setType(mType);
        module.setAdminUri("/xweb-res/statistics/statisticslist.xwb");
        module.setTitle("statistics.module.title");
        module.setId("STATISTICS");
        module.setDescription("statistics.module.description");
        module.setIcon1("/images/icons/charts_and_reports/charts_and_graphs/charts_and_graphs_32_h_g.gif");
        session.save(module);

        function = new Function("VIEW_STATISTICS", "/xweb-res/statistics/index.xwb", "Visualizza Statistiche", module);
        session.save(function);

        module = new Module();
        module.setType(mType);
        module.setAdminUri("/xweb-res/cache/cachemanagement.xwb");
        module.setTitle("cache.module.title");
        module.setId("CACHE");
        module.setDescription("cache.module.description");
        module.setIcon1("/images/icons/databases/database_check_in/database_check_in_32_h_g.gif");
        session.save(module);

        function = new Function("DELETE", "deleteCache.do", "Cancella cache", module);
        session.save(function);

        function = new Function("DELETE_CACHED_OBJECT", "deleteCachedObject.do", "Cancella oggetto", module);
        session.save(function);

        function = new Function("UPDATE", "updateCache.do", "Salva", module);
        session.save(function);

        module = new Module();
        module.setType(mType);
        module.setAdminUri("/xweb-res/tracking/tracking_report.xwb");
        module.setTitle("tracking.module.title");
        module.setId("TRACKING");
        module.setDescription("tracking.module.description");
        module.setIcon1("/images/icons/users/view_user_3/view_user_3_32_h_g.gif");
        session.save(module);

        function = new Function("DUMP_INFO", "/xweb-res/tracking/dump_infos.do", "Salva", module);
        session.save(function);

        function = new Function("report", "/xweb-res/tracking/tracking_report.xwb", "Report", module);
        session.save(function);

        // tuning
        module = new Module();
        module.setType(mType);
        module.setAdminUri("/xweb-res/develop/develop_functions.xwb");
        module.setTitle("tuning.module.title");
        module.setId("TUNING");
        module.setDescription("tuning.module.description");
        module.setIcon1("/images/icons/common_toolbar/options_3/options_3_32_h_g.gif");
        session.save(module);

        function = new Function("PROFILER_REPORT", "/xweb-res/develop/profiler_report.xwb", "Profiler Report", module);
        session.save(function);

        // createGroups grants this function, TUNING/MONITOR, to the DEBUG group by looking it up
        // by these two codes; renaming either one breaks that lookup.
        function = new Function("MONITOR", "#", "Developer Tools", module);
        session.save(function);

        function = new Function("prova", "", "prova", module);
        session.save(function);

        function = new Function("RESTART", "#", "Restart XWeb", module);
        session.save(function);

        // i18n
        module = new Module();
        module.setType(mType);
        module.setAdminUri("/xweb-res/i18n/i18n_config.xwb");
        module.setTitle("i18n.module.title");
        module.setId("I18N");
        module.setDescription("i18n.module.description");
        module.setIcon1("/images/icons/common_toolbar/world_wide_web/world_wide_web_32_n_g.gif");
        session.save(module);

        function = new Function("CONFIG", "", "#i18n.administration.function", module);
        session.save(function);

        // auth
        module = new Module();
        module.setType(mType);
        module.setAdminUri("/xweb-res/authorization/resource_collections.xwb");
        module.setTitle("auth.module.title");
        module.setId("AUTH");
        module.setDescription("auth.module.description");
        module.setIcon1("/images/icons/security/locked/locked_32_h_g.gif");
        session.save(module);

        function = new Function("VISUALIZZA", "", "Visualizza", module);
        session.save(function);

        function = new Function("CREATE", "", "Crea", module);
        session.save(function);

        function = new Function("DELETE", "", "Elimina", module);
        session.save(function);

        function = new Function("UPDATE", "", "Modifica", module);
        session.save(function);

        // icons
        module = new Module();
        module.setType(mType);
        module.setAdminUri("/xweb-res/icons/iconlist.xwb");
        module.setTitle("icons.module.title");
        module.setId("ICONS");
        module.setDescription("icons.module.description");
        module.setIcon1("/images/icons/miscellaneous/smiley/smiley_32_n_g.gif");
        session.save(module);

        function = new Function("SHOW", "", "Icons", module);
        session.save(function);

        // deployer
        module = new Module();
        module.setType(mType);
        module.setAdminUri("/xweb-res/deployer/package_builder.xwb");
        module.setTitle("deployer.module.title");
        module.setId("DEPLOYER");
        module.setDescription("deployer.module.description");
        module.setIcon1("/images/icons/search_and_find/filter_down/filter_down_32_h_g.gif");
        session.save(module);
        function = new Function("DEPLOY", "", "Deploy", module);
        session.save(function);
    }

    /**
     * Set by createGroups and read by createMenus and createResourceCollections; null before
     * createGroups runs.
     */
    private UserGroup adminGroup_;

    private SystemGroup everyone_;

    private SystemGroup anonymous_;

    private SystemGroup loggedUsers_;

    private SystemGroup debug_;

    /**
     * Set and saved by createUsers; createGroups later adds their group memberships.
     */
    private XWebUser admin_;
    private XWebUser developer_;

    /**
     * The two users differ only in id, names and email. Both get the Italian locale and
     * /xweb-res/main.xwb as homepage. The password string is stored as given; this method does no
     * hashing.
     */
    private void createUsers(Session session) {
        admin_ = new XWebUser();
        admin_.setId("xweb.admin");
        admin_.setPassword("ISMvKXpXpadDiUoOSoAfww==");
        admin_.setFirstname("Administrator");
        admin_.setLastname("Administrator");
        admin_.setEmail("xweb.admin@localhost.localdomain");
        admin_.setGender("M");
        admin_.setHomepage("/xweb-res/main.xwb");
        admin_.setLocale(Locale.ITALIAN);
        session.save(admin_);

        developer_ = new XWebUser();
        developer_.setId("xweb.dev");
        developer_.setPassword("ISMvKXpXpadDiUoOSoAfww==");
        developer_.setFirstname("Developer");
        developer_.setLastname("Developer");
        developer_.setEmail("xweb.dev@localhost.localdomain");
        developer_.setGender("M");
        developer_.setHomepage("/xweb-res/main.xwb");
        developer_.setLocale(Locale.ITALIAN);
        session.save(developer_);
    }

    private void createUserType(Session session) {
        XWebUserType xwebUserType = new XWebUserType("XWEB_USER", XWebUser.class.getCanonicalName());
        session.save(xwebUserType);
    }

}
