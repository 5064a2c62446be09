/*
 * Installs the initial database rows for the document management module, using a Hibernate session
 * supplied by the caller. It registers a Module, saves the Function entries bound to it and grants
 * them to the XWEB_ADMIN group. It then creates a root Category, a ResourceCollection for
 * "/documents" that the same group can reach, and eleven MimeType rows. The ModuleType with id 2
 * and the XWEB_ADMIN group must already exist, since both are loaded rather than created.
 */
package com.raltetix.documents.utils;

import com.raltetix.documents.xweb.entities.Category;
import com.raltetix.documents.xweb.entities.MimeType;
import com.raltetix.utils.installer.DbDataInstaller;
import com.raltetix.xweb.auth.ResourceCollection;
import com.raltetix.xweb.hibernateentities.groups.Group;
import com.raltetix.xweb.modules.hibernateentities.Function;
import com.raltetix.xweb.modules.hibernateentities.Module;
import com.raltetix.xweb.modules.hibernateentities.ModuleType;

import java.util.HashSet;
import java.util.Set;

import org.hibernate.Session;

public class DMSDbInstaller implements DbDataInstaller {
    public DMSDbInstaller() {
        super();
    }

    public void createData(Session session) throws Exception {


        // session.get returns null if no ModuleType has id 2, and the module would then be saved
        // with a null type.
        ModuleType moduleType=(ModuleType)session.get(ModuleType.class, 2);
        Module module=new Module();
        module.setType(moduleType);
        module.setAdminUri("/xweb-res/documents/categorylist.xwb");
        module.setDescription("dms.module.description");
        module.setTitle("dms.module.title");
        // The module key is assigned here rather than generated, and the functions below refer to
        // this module.
        module.setId("DOCUMENTALE");
        module.setIcon1("/images/icons/docs_folders_and_files/select_document/select_document_32_h_g.gif" );
        session.save(module);

        // Kept in a set so the same instances can be saved and then granted with one addAll.
        // HashSet iteration order is unspecified, so the save order may differ from the order
        // listed.
        Set<Function> functions=new HashSet<Function>();
        functions.add(new Function("DEFAULT",       null, "Gestione Documentale ENTRY POINT", module));
        functions.add(new Function("CREATE_CATEGORY", null, "New Category", module));
        functions.add(new Function("REMOVE_CATEGORY", null, "Remove Category", module));
        functions.add(new Function("UPDATE_CATEGORY", null, "Update Category", module));
        functions.add(new Function("CREATE_DOCUMENT", null, "Create Document", module));
        functions.add(new Function("REMOVE_DOCUMENT", null, "Remove document", module));
        functions.add(new Function("UPDATE_DOCUMENT", null, "Update document", module));
        functions.add(new Function("ADD_GROUP",       null, "Grant document permission to group", module));
        functions.add(new Function("COPY_DOCUMENT",       null, "Copy document", module));
        functions.add(new Function("MOVE_DOCUMENT",       null, "Move document", module));
        functions.add(new Function("ADD_DOCUMENT_VERSION",       null, "Add document version", module));
        functions.add(new Function("ENABLE_CATEGORY",       null, "Enable category", module));
        functions.add(new Function("IMPORT",       null, "Import documents", module));
        functions.add(new Function("ADD_ATTACHMENT",       null, "Add attachment", module));
        functions.add(new Function("REMOVE_ATTACHMENT",       null, "Remove attachment", module));
        functions.add(new Function("MOVE_CATEGORY",       null, "Move category", module));
        for (Function function : functions) {
            session.save(function);
        }

        // A missing XWEB_ADMIN group gives null here, and addAll then throws NullPointerException.
        // The group is loaded through this session, so the added functions are written to its
        // association when the session flushes.
        Group adminGroup = (Group) session.get(Group.class, "XWEB_ADMIN");
        adminGroup.getFunctions().addAll(functions);

        // No parent is set, so this becomes the category that a lookup for a null parent returns
        // as the root.
        Category rootCategory = new Category();
        rootCategory.setDescription("rootCategory.description");
        rootCategory.setEnabled(true);
        rootCategory.setName("rootCategory.name");
        session.save(rootCategory);


         ResourceCollection resourceCollection =
                new ResourceCollection("document management", "Document management system administration panel", "/documents", true);
           session.save(resourceCollection);
           // The group is added after save, while the collection is already persistent in this
           // session, so the link is written at flush.
           resourceCollection. getGroups().add(adminGroup);
            // Each MimeType pairs a MIME type string with a display label. The variable is reused,
            // but each new instance is saved on its own.
            MimeType mimeType = new MimeType ("application/pdf","Adobe Acrobat PDF");
        session.save(mimeType);
            mimeType = new MimeType("application/msword","Microsoft Word document");
        session.save(mimeType);
            mimeType = new MimeType("application/vnd.ms-excel","Microsoft Excel document");
        session.save(mimeType);
            mimeType = new MimeType("text/plain","Testo semplice TXT");
        session.save(mimeType);
            mimeType = new MimeType("text/html","Documento HTML");
        session.save(mimeType);
            mimeType = new MimeType("image/gif","Immagine GIF ");
        session.save(mimeType);
            mimeType = new MimeType("image/jpeg","Immagine JPEG");
        session.save(mimeType);
            mimeType = new MimeType("image/tiff","Immagine TIFF");
        session.save(mimeType);
            mimeType = new MimeType("image/bmp","Immagine bitmap");
        session.save(mimeType);
            mimeType = new MimeType("application/zip","Archivio compresso");
        session.save(mimeType);
            mimeType = new MimeType("application/vnd.ms-powerpoint","Microsoft Powerpoint document");
        session.save(mimeType);
    }
}
