/*
 * Servlet that streams a stored document file back to the client. It looks up the Document by the
 * CONTENT_ID parameter in the "hibernateXWeb" Hibernate session. It builds the file path from the
 * DOCUMENTS_PATH init parameter, categoryId, the content id and the document's file name, and
 * checks that the result lies under the documents directory. It then copies the file to the
 * response in 1024-byte chunks. POST is handled the same way as GET.
 */
package com.raltetix.documents.servlets;

import com.raltetix.documents.xweb.entities.Document;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.naming.NamingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hibernate.Session;

public class DownloadServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private final static int BUFFER_SIZE = 1024;

    public final static String DOCUMENTS_PATH = "DOCUMENTS_PATH";

    private String documentsPath_;

    public DownloadServlet() {
        super();
    }

    public void init(ServletConfig conf) throws ServletException {
        // Used as a raw prefix in string concatenation, so it must end with a path separator for
        // files to resolve inside that directory.
        documentsPath_ = conf.getInitParameter(DOCUMENTS_PATH);
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {


        // reset clears any buffered output and headers, so error codes and file headers start from
        // an empty response.
        response.reset();
        String categoryId = request.getParameter("categoryId");

        String contentId = request.getParameter("CONTENT_ID");
        try {
            Session session = DataSourcesManager.getInstance().getHibernateSession("hibernateXWeb");

            try {
                Document document = null;
                try {
                    // A missing or non-numeric CONTENT_ID makes new Integer throw
                    // NumberFormatException, which is answered like an unknown id, with 404.
                    document = (Document) session.get(Document.class, new Integer(contentId));
                } catch (NumberFormatException e) {
                    document = null;
                }
                if (document == null) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }

                String fileName = document.getFileName();

                byte[] buffer = new byte[BUFFER_SIZE];

                // Example: path "/docs/", category 3, content 7 and file "a.pdf" give
                // /docs/3.7.a.pdf.
                File file = new File(documentsPath_ + categoryId + "." + contentId + "." + fileName);
                if (!isInsideDocumentsPath(file)) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }

                InputStream in = new FileInputStream(file);
                response.setContentType("application/octet-stream");
                response.setHeader("Content-Disposition", " filename=" + (fileName));
                response.addHeader("Content-Length", String.valueOf(in.available()));
                OutputStream out = response.getOutputStream();
                try {
                    int b;
                    // The loop ends when read returns -1 at end of stream, and also on a 0 return.
                    while ((b = in.read(buffer)) > 0) {
                        out.write(buffer, 0, b);
                    }
                } finally {
                    in.close();
                }
            } finally {
                session.close();
            }
        } catch (NamingException e) {
            e.printStackTrace();
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }

    private boolean isInsideDocumentsPath(File file) throws IOException {
        // Appending "x" and taking the parent turns the configured prefix into its directory:
        // "/docs/" yields /docs, and "/docs/pre" also yields /docs. Canonical paths resolve ".."
        // segments, so a file name such as "../../etc/x" fails the prefix test.
        File baseDir = new File(documentsPath_ + "x").getCanonicalFile().getParentFile();
        String basePath = baseDir.getPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        // The trailing separator keeps a sibling such as /docs2 from matching the base /docs.
        return file.getCanonicalPath().startsWith(basePath);
    }

}
