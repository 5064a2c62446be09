/*
 * Seeds the database with CMS reference data through the Hibernate session it is given. It first
 * saves the workflow status dictionary, then one CMS module type and six modules, each with its
 * set of functions. Finally it loads every Function row and adds them all to the XWEB_ADMIN group.
 * The order matters because each module is saved before the functions that point at it, and the
 * function query runs only after those saves. No transaction is begun or committed here; that is
 * left to whoever supplies the session.
 */
package com.raltetix.utils.installer;

import com.raltetix.xweb.hibernateentities.groups.Group;
import com.raltetix.xweb.hibernateentities.messages.WFStatus;
import com.raltetix.xweb.modules.hibernateentities.Function;
import com.raltetix.xweb.modules.hibernateentities.Module;
import com.raltetix.xweb.modules.hibernateentities.ModuleType;

import java.util.List;

import org.hibernate.Session;

/**
 * Holds no fields, so one instance can be reused, but each run inserts the same fixed keys again,
 * so it is meant to run once against an empty schema.
 */
public class CMSDataInstaller implements DbDataInstaller
{

  /**
   * Any exception thrown by a save or by the query propagates unchanged to the caller, which then
   * decides what happens to the partly written session.
   */
  public void createData(Session hibernate) throws Exception
  {
    // Dizionario Stati del Ciclo di Vita
    createContentStatusDictionary(hibernate);

    // Moduli
    createModules(hibernate);

    // The XWEB_ADMIN group must already exist, because Session.get returns null for a missing key
    // and the next line would then throw a NullPointerException.
    Group xwebAdminGroup = (Group) hibernate.get(Group.class, "XWEB_ADMIN");
    // The criteria has no restriction, so the list holds every Function in the table, including
    // any saved before this installer ran, not only the ones created below.
    List allFunctions = hibernate.createCriteria(Function.class).list();
    // The group was loaded by get and is therefore persistent, so growing its collection is
    // enough; Hibernate writes the new links at flush without a save call.
    xwebAdminGroup.getFunctions().addAll(allFunctions);
  }

  private void createModules(Session hibernate)
  {
    // The module type gets the fixed key 2, and all six modules below share this one saved
    // instance as their type.
    ModuleType cmsType = new ModuleType(2);
    cmsType.setDescription("CMS");
    hibernate.save(cmsType);

    // These two variables are reused for every module and function, so each new object must be
    // saved before the variable is reassigned.
    Function function;
    Module module;

    // News
    module = new Module();
    module.setType(cmsType);
    module.setAdminUri("/xweb-res/news/newslist.xwb");
    module.setTitle("news.module.title");
    module.setId("NEWS");
    module.setDescription("news.module.description");
    module.setIcon1("/images/icons/common_toolbar/edit/edit_32_h_g.gif");
    // The module is saved before its functions so that each Function is built around an already
    // persistent module.
    hibernate.save(module);

    // The constructor takes a code, a target, a label and the owning module; codes such as REFUSE
    // and DELETE recur in the later modules, so here only the pair of module and code tells them
    // apart.
    function = new Function("REFUSE", "refuseNews.do", "Rifiuta \"News\"", module);
    hibernate.save(function);
    function = new Function("DELETE", "deleteNews.do", "Elimina \"News\"", module);
    hibernate.save(function);
    function = new Function("REMOVE_PICTURE", "removePictureFromNews.do", "Elimina Immagine", module);
    hibernate.save(function);
    function = new Function("ADD_PICTURE", "addImageNews.do", "Aggiungi Immagine", module);
    hibernate.save(function);
    function = new Function("OFFLINE", "offlineNews.do", "Metti Offline", module);
    hibernate.save(function);
    // Unlike the other NEWS functions, FILTER targets the same list page as the module's admin URI
    // rather than a .do action.
    function = new Function("FILTER", "newslist.xwb", "Ricerca", module);
    hibernate.save(function);
    function = new Function("RELEASE", "releaseNews.do", "Rilascia \"News\"", module);
    hibernate.save(function);
    function = new Function("UPDATE", "/xweb-res/news/editnews.xwb", "Modifica \"News\"", module);
    hibernate.save(function);
    function = new Function("APPROVE", "approveNews.do", "Approva \"News\"", module);
    hibernate.save(function);
    function = new Function("PUBLISH", "publishNews.do", "Pubblica \"News\"", module);
    hibernate.save(function);
    function = new Function("CREATE", "/xweb-res/news/addnews.xwb", "Nuova \"News\"", module);
    hibernate.save(function);

    // Diario di Bordo
    module = new Module();
    module.setType(cmsType);
    module.setAdminUri("/xweb-res/diary/diarylist.xwb");
    module.setTitle("diary.module.title");
    module.setId("DIARY");
    module.setDescription("diary.module.description");
    module.setIcon1("/images/icons/calendars_and_clocks/calendar_2_month/calendar_2_month_32_h_g.gif");
    hibernate.save(module);

    function = new Function("RELEASE", "releaseDiary.do", "Rilascia Messaggio", module);
    hibernate.save(function);
    function = new Function("FILTER", "filterDiary.do", "Trova", module);
    hibernate.save(function);
    function = new Function("CREATE", "/xweb-res/diary/newdiary.xwb", "Nuovo Messaggio", module);
    hibernate.save(function);
    function = new Function("OFFLINE", "offlineDiary.do", "Metti Offline", module);
    hibernate.save(function);
    function = new Function("DELETE", "deleteDiary.do", "Elimina Messaggio", module);
    hibernate.save(function);
    function = new Function("UPDATE", "/xweb-res/diary/editdiary.xwb", "Modifica Messaggio", module);
    hibernate.save(function);
    function = new Function("REFUSE", "refuseDiary.do", "Rifiuta Messaggio", module);
    hibernate.save(function);
    function = new Function("PUBLISH", "publishDiary.do", "Pubblica Messaggio", module);
    hibernate.save(function);
    function = new Function("APPROVE", "approveDiary.do", "Approva Messaggio", module);
    hibernate.save(function);

    // Sondaggi
    module = new Module();
    module.setType(cmsType);
    module.setAdminUri("/xweb-res/poll/polllist.xwb");
    module.setTitle("poll.module.title");
    module.setId("POLL");
    module.setDescription("poll.module.description");
    module.setIcon1("/images/icons/common_toolbar/options_1/options_1_32_h_g.gif");
    hibernate.save(module);

    function = new Function("REMOVE_ANSWER", "deletePollAnswer.do", "Elimina Risposte", module);
    hibernate.save(function);
    // ADD_ANSWER gets "#" as its target instead of a .do action or an .xwb page, as does PUBLISH
    // in the BOXLET module.
    function = new Function("ADD_ANSWER", "#", "Aggiungi Risposta", module);
    hibernate.save(function);
    function = new Function("OFFLINE", "offlinePoll.do", "Metti Offline", module);
    hibernate.save(function);
    function = new Function("UPDATE", "/xweb-res/poll/editpoll.xwb", "Modifica Sondaggio", module);
    hibernate.save(function);
    function = new Function("DELETE", "deletePoll.do", "Elimina Sondaggio", module);
    hibernate.save(function);
    function = new Function("PUBLISH", "publishPoll.do", "Pubblica Sondaggio", module);
    hibernate.save(function);
    function = new Function("APPROVE", "approvePoll.do", "Approva Sondaggio", module);
    hibernate.save(function);
    function = new Function("RELEASE", "releasePoll.do", "Rilascia Sondaggio", module);
    hibernate.save(function);
    function = new Function("CREATE", "/xweb-res/poll/newpoll.xwb", "Nuovo Sondaggio", module);
    hibernate.save(function);
    function = new Function("REFUSE", "refusePoll.do", "Rifiuta Sondaggio", module);
    hibernate.save(function);

    // Box Free Text
    module = new Module();
    module.setType(cmsType);
    module.setAdminUri("/xweb-res/boxlet/boxletlist.xwb");
    module.setTitle("boxlet.module.title");
    module.setId("BOXLET");
    module.setDescription("boxlet.module.description");
    module.setIcon1("/images/icons/zoom_pan_and_select/add_selection/add_selection_32_h_g.gif");
    hibernate.save(module);

    // BOXLET gets four functions and no workflow steps such as RELEASE, APPROVE or REFUSE.
    function = new Function("CREATE", "/xweb-res/boxlet/newboxlet.xwb", "Nuova Boxlet", module);
    hibernate.save(function);
    function = new Function("DELETE", "deleteBoxlet.do", "Elimina Boxlet", module);
    hibernate.save(function);
    function = new Function("PUBLISH", "#", "Pubblica", module);
    hibernate.save(function);
    function = new Function("UPDATE", "/xweb-res/boxlet/editboxlet.xwb", "Modifica Boxlet", module);
    hibernate.save(function);

    // Messaggistca Interna
    module = new Module();
    module.setType(cmsType);
    module.setAdminUri("/xweb-res/usermessage/usermessagelist.xwb");
    module.setTitle("usermessage.module.title");
    module.setId("USERMESSAGE");
    module.setDescription("usermessage.module.description");
    module.setIcon1("/images/icons/common_toolbar/send_mail/send_mail_32_h_g.gif");
    hibernate.save(module);

    // All nine USERMESSAGE functions are saved with an empty target string, so only their codes
    // and labels distinguish them.
    function = new Function("RELEASE", "", "Rilascia Messaggio", module);
    hibernate.save(function);
    function = new Function("APPROVE", "", "Approva Messaggio", module);
    hibernate.save(function);
    function = new Function("PUBLISH", "", "Pubblica Messaggio", module);
    hibernate.save(function);
    function = new Function("REFUSE", "", "Rifiuta Messaggio", module);
    hibernate.save(function);
    function = new Function("OFFLINE", "", "Metti Offline", module);
    hibernate.save(function);
    function = new Function("DELETE", "", "Elimina Messaggio", module);
    hibernate.save(function);
    function = new Function("CREATE", "", "Nuovo Messaggio", module);
    hibernate.save(function);
    function = new Function("UPDATE", "", "Modifica Messaggio", module);
    hibernate.save(function);
    function = new Function("FILTER", "", "Trova", module);
    hibernate.save(function);

    // Popups
    module = new Module();
    module.setType(cmsType);
    module.setAdminUri("/xweb-res/popup/popuplist.xwb");
    module.setTitle("popup.module.title");
    module.setId("POPUP");
    module.setDescription("popup.module.description");
    module.setIcon1("/images/icons/docs_folders_and_files/web_document/web_document_32_h_g.gif");
    hibernate.save(module);

    // POPUP gets only three functions, all with empty targets, and it is the last module, so it is
    // the last batch picked up by the query in createData.
    function = new Function("UPDATE", "", "Modifica Pop-Up", module);
    hibernate.save(function);
    function = new Function("CREATE", "", "Nuovo Pop-Up", module);
    hibernate.save(function);
    function = new Function("DELETE", "", "Elimina Pop-Up", module);
    hibernate.save(function);

  }

  /**
   * Saves five workflow status rows, each keyed by a WFStatus constant and described by that
   * constant's name. createData calls it before the modules are created.
   */
  private void createContentStatusDictionary(Session hibernate)
  {
    WFStatus wfs;

    // The key comes from the WFStatus constant, and the description repeats the constant's name as
    // plain text, so the two must be kept in step by hand if a status is renamed.
    wfs = new WFStatus(WFStatus.DRAFT);
    wfs.setDescription("DRAFT");
    hibernate.save(wfs);

    wfs = new WFStatus(WFStatus.RELEASED);
    wfs.setDescription("RELEASED");
    hibernate.save(wfs);

    wfs = new WFStatus(WFStatus.APPROVED);
    wfs.setDescription("APPROVED");
    hibernate.save(wfs);

    wfs = new WFStatus(WFStatus.PUBLISHED);
    wfs.setDescription("PUBLISHED");
    hibernate.save(wfs);

    wfs = new WFStatus(WFStatus.EXPIRED);
    wfs.setDescription("EXPIRED");
    hibernate.save(wfs);

  }

}
