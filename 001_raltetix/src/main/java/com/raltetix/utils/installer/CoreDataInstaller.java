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
     * Order matters. createGroups reads the users saved by createUsers and the functions saved by
     * createModules. createMenus and createResourceCollections then use the groups that
     * createGroups stores in fields. The user type is saved before any user.
     */
    @Override
    public void createData(Session session) throws Exception {
        createUserType(session);
        createUsers(session);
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
        // Each collection is saved before its groups are added, so those later additions reach the
        // database only when the session flushes changes to saved objects at commit.
        session.save(administration);
        // create a resource collection for fpm
        ResourceCollection application = new ResourceCollection("fpm", "application", "/fpm", true);
        session.save(application);

        // create a resource collection for homepage
        ResourceCollection homepage = new ResourceCollection("homepage", "homepage", "/homepage", true);
        session.save(homepage);

        // adminGroup_ and loggedUsers_ are null until createGroups has run, so this method must
        // come after it.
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
        // Only the root is passed to session.save. The other items are attached through addChild
        // and rely on that relation to be stored.
        SimpleMenuItem rootItem = new SimpleMenuItem("/", "Root", null);
        session.save(rootItem);

        SimpleMenuItem itemFPM = new SimpleMenuItem("/fpm", "FPM", "/fpm/index.xwb");
        rootItem.addChild(itemFPM);

        SimpleMenuItem admin = new SimpleMenuItem("/admin", "Administration", null);
        rootItem.addChild(admin);

        AdministrationMenuItem itemAdmin = new AdministrationMenuItem("/admin/administration", "Administration",
                "/xweb-res/main.xwb");
        admin.addChild(itemAdmin);

        // Permissions use the group fields filled by createGroups. The admin branch is granted to
        // both XWEB_ADMIN and DEBUG.
        rootItem.addPermission(everyone_, false);
        itemFPM.addPermission(loggedUsers_, false);
        admin.addPermission(adminGroup_, true);
        admin.addPermission(debug_, true);
    }

    /**
     * Saves group types and groups, gives functions to groups, and adds users to groups. It needs
     * createModules and createUsers to have run first, and it fills the group fields used later.
     */
    private void createGroups(Session session) {
        GroupType grouptype = new GroupType();
        // Group type ids are assigned here, not generated, so each must be set before save and
        // must be unique within the session.
        grouptype.setId(0);
        grouptype.setDescription("SYSTEM");
        grouptype.setAdminPageUrl("/xweb-res/groups/systemgroups/grouplist.xwb");
        session.save(grouptype);

        // Reassigning the variable does not affect the instance already saved.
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

        adminGroup_ = new UserGroup();
        // Groups are keyed by these string ids, and the users below join them by id rather than by
        // object.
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

        // Looks up the function by module id and function name. session.get returns null when no
        // such row exists, so the TUNING module must already be saved.
        Function function = (Function) session.get(Function.class, new FunctionKey("TUNING", "MONITOR"));

        debug_.getFunctions().add(function);

        // Lists every Function, including those saved by createModules and by any installer run
        // earlier in the same session, because Hibernate flushes pending saves before the query
        // runs.
        List<Function> functions = session.createCriteria(Function.class).list();
        adminGroup_.getFunctions().addAll(functions);
        // admin_ and developer_ come from createUsers. Their memberships are added here, after
        // both users were saved.
        admin_.addGroup(adminGroup_.getId());
        developer_.addGroup(adminGroup_.getId());
        developer_.addGroup(debug_.getId());
    }

    /**
     * Saves the two module types, then each system module followed by its functions. A function
     * refers to its module, so the module is saved first. Function names repeat across modules
     * (CREATE, DELETE, UPDATE), so a function is told apart by module id and name together, as the
     * FunctionKey lookup in createGroups shows.
     */
    private void createModules(Session session) {
        ModuleType mType = new ModuleType(1);
        mType.setDescription("SYSTEM");
        session.save(mType);

        ModuleType customType = new ModuleType(4);
        customType.setDescription("CUSTOM");
        session.save(customType);

        // m2 and function are reused for every entry, and each instance is saved before the
        // variable is reassigned.
        Module m2 = new Module();
        m2.setType(mType);
        m2.setAdminUri("/xweb-res/filemanager/file_browser.xwb");
        m2.setTitle("filemanager.module.title");
        m2.setId("FILEMANAGER");
        m2.setDescription("filemanager.module.description");
        m2.setIcon1("/images/icons/docs_folders_and_files/folder_open_oblique/folder_open_oblique_32_h_g.gif");
        session.save(m2);

        Function function = new Function("BROWSE", "", "Naviga", m2);
        session.save(function);

        m2 = new Module();
        m2.setType(mType);
        m2.setAdminUri("/xweb-res/groups/grouptypeslist.xwb");
        m2.setTitle("groups.module.title");
        m2.setId("GROUPS");
        m2.setDescription("groups.module.description");
        m2.setIcon1("/images/icons/users/user_group_1/user_group_1_32_h_g.gif");
        session.save(m2);

        function = new Function("CREATE", "/xweb-res/groups/newgroup.xwb", "Nuovo Gruppo", m2);
        session.save(function);

        function = new Function("DELETE", "deleteGroup.do", "Elimina Gruppo", m2);
        session.save(function);

        function = new Function("CLONE", "/xweb-res/users/clonegroup.xwb", "Copia gruppo", m2);
        session.save(function);

        function = new Function("UPDATE", "updateGroups.do", "Modifica Gruppo", m2);
        session.save(function);

        function = new Function("ADD_USER", "addUserToGroup.do", "Aggiungi Utente al Gruppo", m2);
        session.save(function);

        function = new Function("REMOVE_FUNCTION", "removeFunctionFromGroup.do", "Rimuovi Funzioni", m2);
        session.save(function);

        function = new Function("FILTER", "grouptypeslist.xwb", "Trova", m2);
        session.save(function);

        function = new Function("REMOVE_GROUP", "removeUserFromGroup.do", "Romuovi Utente dai Gruppi", m2);
        session.save(function);

        function = new Function("ADD_FUNCTION", "addFunctionToGroup.do", "Aggiungi Funzioni", m2);
        session.save(function);

        // menus
        m2 = new Module();
        m2.setType(mType);
        m2.setAdminUri("/xweb-res/menus/menulist.xwb");
        m2.setTitle("menu.module.title");
        m2.setId("MENU");
        m2.setDescription("menu.module.description");
        m2.setIcon1("/images/icons/docs_folders_and_files/list/list_32_h_g.gif");
        session.save(m2);

        function = new Function("CREATE", "/xweb-res/menus/newmenu.xwb", "Nuovo Menu", m2);
        session.save(function);

        function = new Function("DELETE", "deleteMenu.do", "Elimina Menu", m2);
        session.save(function);

        function = new Function("UPDATE", "/xweb-res/menus/editmenu.xwb", "Modifica Menu", m2);
        session.save(function);

        function = new Function("UPDATE_MENUITEM", "/xweb-res/menus/editmenuitem.xwb", "Modifica MenuItem", m2);
        session.save(function);

        function = new Function("ADD_GROUP", "addMenuItemToGroup.do", "Associa gruppi", m2);
        session.save(function);

        function = new Function("REMOVE_GROUP", "removeMenuItemFromGroup.do", "Rimuovi gruppi", m2);
        session.save(function);

        function = new Function("DELETE_MENUITEM", "deleteMenuItem.do", "Elimina MenuItem", m2);
        session.save(function);

        function = new Function("CREATE_MENUITEM", "/xweb-res/menus/newmenuitem.xwb", "Nuovo MenuItem", m2);
        session.save(function);

        function = new Function("CLONE_MENU", "cloneMenu.do", "Copia Menu", m2);
        session.save(function);

        function = new Function("CLONE_MENU_ITEM", "cloneMenuItem.do", "Copia Menu Item", m2);
        session.save(function);

        m2 = new Module();
        m2.setType(mType);
        m2.setAdminUri("/xweb-res/users/userlist.xwb");
        m2.setTitle("user.module.title");
        m2.setId("USER");
        m2.setDescription("user.module.description");
        m2.setIcon1("/images/icons/users/user_3/user_3_32_h_g.gif");
        session.save(m2);

        function = new Function("CREATE", "/xweb-res/users/newuser.xwb", "Nuovo Utente", m2);
        session.save(function);

        function = new Function("DELETE", "deleteUser.do", "Elimina Utente", m2);
        session.save(function);

        function = new Function("FILTER", "filterUser.do", "Trova", m2);
        session.save(function);

        function = new Function("CHANGE_PWD", "", "Cambia Password", m2);
        session.save(function);

        function = new Function("ADD_GROUP", "addUserToGroup.do", "Associa Utente ai Gruppi", m2);
        session.save(function);

        function = new Function("REMOVE_GROUP", "removeUserFromGroup.do", "Rimuovi Utente dai Gruppi", m2);
        session.save(function);

        function = new Function("UPDATE", "/xweb-res/users/edituser.xwb", "Modifica Utente", m2);
        session.save(function);

        function = new Function("CLONE", "/xweb-res/users/cloneuser.xwb", "Copia utente", m2);
        session.save(function);

        // moduli
        m2 = new Module();
        m2.setType(mType);
        m2.setAdminUri("/xweb-res/modules/modulelist.xwb");
        m2.setTitle("modules.module.title");
        m2.setId("MODULES");
        m2.setDescription("modules.module.description");
        m2.setIcon1("/images/icons/windows_and_views/cascade_windows/cascade_windows_32_h_g.gif");
        session.save(m2);

        function = new Function("CREATE", "/xweb-res/modules/newmodule.xwb", "Nuovo Modulo", m2);
        session.save(function);

        function = new Function("UPDATE", "/xweb-res/modules/editmodule.xwb", "Modifica Modulo", m2);
        session.save(function);

        function = new Function("FILTER", "filterModules.do", "Trova", m2);
        session.save(function);

        function = new Function("REMOVE_FUNCTION", "deleteFunctions.do", "Elimina Funzione", m2);
        session.save(function);

        function = new Function("ADD_FUNCTION", "addFunctionToModules.do", "Aggiungi Funzione", m2);
        session.save(function);

        function = new Function("DELETE", "deleteModules.do", "Elimina Modulo", m2);
        session.save(function);

        m2 = new Module();
        m2.setType(mType);
        m2.setAdminUri("/xweb-res/statistics/statisticslist.xwb");
        m2.setTitle("statistics.module.title");
        m2.setId("STATISTICS");
        m2.setDescription("statistics.module.description");
        m2.setIcon1("/images/icons/charts_and_reports/charts_and_graphs/charts_and_graphs_32_h_g.gif");
        session.save(m2);

        function = new Function("VIEW_STATISTICS", "/xweb-res/statistics/index.xwb", "Visualizza Statistiche", m2);
        session.save(function);

        m2 = new Module();
        m2.setType(mType);
        m2.setAdminUri("/xweb-res/cache/cachemanagement.xwb");
        m2.setTitle("cache.module.title");
        m2.setId("CACHE");
        m2.setDescription("cache.module.description");
        m2.setIcon1("/images/icons/databases/database_check_in/database_check_in_32_h_g.gif");
        session.save(m2);

        function = new Function("DELETE", "deleteCache.do", "Cancella cache", m2);
        session.save(function);

        function = new Function("DELETE_CACHED_OBJECT", "deleteCachedObject.do", "Cancella oggetto", m2);
        session.save(function);

        function = new Function("UPDATE", "updateCache.do", "Salva", m2);
        session.save(function);

        m2 = new Module();
        m2.setType(mType);
        m2.setAdminUri("/xweb-res/tracking/tracking_report.xwb");
        m2.setTitle("tracking.module.title");
        m2.setId("TRACKING");
        m2.setDescription("tracking.module.description");
        m2.setIcon1("/images/icons/users/view_user_3/view_user_3_32_h_g.gif");
        session.save(m2);

        function = new Function("DUMP_INFO", "/xweb-res/tracking/dump_infos.do", "Salva", m2);
        session.save(function);

        function = new Function("report", "/xweb-res/tracking/tracking_report.xwb", "Report", m2);
        session.save(function);

        // tuning
        m2 = new Module();
        m2.setType(mType);
        m2.setAdminUri("/xweb-res/develop/develop_functions.xwb");
        m2.setTitle("tuning.module.title");
        m2.setId("TUNING");
        m2.setDescription("tuning.module.description");
        m2.setIcon1("/images/icons/common_toolbar/options_3/options_3_32_h_g.gif");
        session.save(m2);

        function = new Function("PROFILER_REPORT", "/xweb-res/develop/profiler_report.xwb", "Profiler Report", m2);
        session.save(function);

        // createGroups fetches TUNING/MONITOR by key to give it to DEBUG. Renaming this module or
        // this function leaves that lookup without a result.
        function = new Function("MONITOR", "#", "Developer Tools", m2);
        session.save(function);

        function = new Function("prova", "", "prova", m2);
        session.save(function);

        function = new Function("RESTART", "#", "Restart XWeb", m2);
        session.save(function);

        // i18n
        m2 = new Module();
        m2.setType(mType);
        m2.setAdminUri("/xweb-res/i18n/i18n_config.xwb");
        m2.setTitle("i18n.module.title");
        m2.setId("I18N");
        m2.setDescription("i18n.module.description");
        m2.setIcon1("/images/icons/common_toolbar/world_wide_web/world_wide_web_32_n_g.gif");
        session.save(m2);

        function = new Function("CONFIG", "", "#i18n.administration.function", m2);
        session.save(function);

        // auth
        m2 = new Module();
        m2.setType(mType);
        m2.setAdminUri("/xweb-res/authorization/resource_collections.xwb");
        m2.setTitle("auth.module.title");
        m2.setId("AUTH");
        m2.setDescription("auth.module.description");
        m2.setIcon1("/images/icons/security/locked/locked_32_h_g.gif");
        session.save(m2);

        function = new Function("VISUALIZZA", "", "Visualizza", m2);
        session.save(function);

        function = new Function("CREATE", "", "Crea", m2);
        session.save(function);

        function = new Function("DELETE", "", "Elimina", m2);
        session.save(function);

        function = new Function("UPDATE", "", "Modifica", m2);
        session.save(function);

        // icons
        m2 = new Module();
        m2.setType(mType);
        m2.setAdminUri("/xweb-res/icons/iconlist.xwb");
        m2.setTitle("icons.module.title");
        m2.setId("ICONS");
        m2.setDescription("icons.module.description");
        m2.setIcon1("/images/icons/miscellaneous/smiley/smiley_32_n_g.gif");
        session.save(m2);

        function = new Function("SHOW", "", "Icons", m2);
        session.save(function);

        // deployer
        m2 = new Module();
        m2.setType(mType);
        m2.setAdminUri("/xweb-res/deployer/package_builder.xwb");
        m2.setTitle("deployer.module.title");
        m2.setId("DEPLOYER");
        m2.setDescription("deployer.module.description");
        m2.setIcon1("/images/icons/search_and_find/filter_down/filter_down_32_h_g.gif");
        session.save(m2);
        function = new Function("DEPLOY", "", "Deploy", m2);
        session.save(function);
    }

    /**
     * Set by createGroups and read by createMenus and createResourceCollections. They stay null
     * before createGroups runs.
     */
    private UserGroup adminGroup_;

    private SystemGroup everyone_;

    private SystemGroup anonymous_;

    private SystemGroup loggedUsers_;

    private SystemGroup debug_;

    /**
     * Set by createUsers and read by createGroups, which adds both users to groups.
     */
    private XWebUser admin_;
    private XWebUser developer_;

    /**
     * Both users are saved before any group exists. Their group memberships are added later by
     * createGroups and are written when the session flushes.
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

    /**
     * The stored type name comes from XWebUser's canonical class name, so moving or renaming that
     * class changes the value written here.
     */
    private void createUserType(Session session) {
        XWebUserType xwebUserType = new XWebUserType("XWEB_USER", XWebUser.class.getCanonicalName());
        session.save(xwebUserType);
    }

}
