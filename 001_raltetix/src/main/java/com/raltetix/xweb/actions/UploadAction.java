package com.raltetix.xweb.actions;

import com.raltetix.utils.UrlHelper;
import com.raltetix.utils.XMLConfigurator;
import com.raltetix.xweb.hibernateentities.messages.NewsMessage;
import com.raltetix.xweb.hibernateentities.messages.NewsPicture;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;
import com.raltetix.xweb.upload.MultipartRequest;
import com.raltetix.xweb.users.LoggedUser;

import java.io.File;
import java.io.IOException;

import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.w3c.dom.Element;

public class UploadAction extends Action
{
    private static final Logger logger_ = Logger.getLogger(UploadAction.class.getName());
    private String uploadDir_ = null;
    private String userDir_ = null;
    private File dirUpload = null;
    private File dirUser = null;

 
    /** page da ritornare in caso di successo */
    private String redirectPage_ = "";
    /**Pagina in caso di errore */
    private String errorPage_ = "";

    private String datasourceName_ = null;
    
    /**
     * Inizializzazione specifica dell'azione: lettura dei parametri dall'XML di
     * configurazione
     * 
     * @param e
     *            elemento xml da cui leggere i parametri di configurazione
     */
    public void init(Element e)
    {
        try
        {
            super.setActionName(XMLConfigurator.getParam(e, "name"));
          
            redirectPage_ = XMLConfigurator.getParam(e, "page","/xweb-res/news/newsdetail.xwb");

            errorPage_ = XMLConfigurator.getParam(e, "errpage", "/xweb-res/news/upload.xwb");
            //Leggo un parametro uploadPath che contiene la parte finale del path.
            uploadDir_ = XMLConfigurator.getParam(e,"uploadPath");
            datasourceName_ = XMLConfigurator.getParam(e,"datasource","hibernateXWeb");
            
            if (uploadDir_==null)
            {
                Exception ex = new Exception ("uploadPath missing in action config");
                logger_.fatal("uploadPath missing in action config");
                throw ex;
            }
            //Appendo il path di partenza con il path di upload.
            dirUpload = new File(super.getServletContext().getRealPath("/") + uploadDir_);
            if (!dirUpload.exists())
            {
                try
                {
                    dirUpload.mkdirs();
                }
                catch(Exception exc)
                {
                    logger_.fatal("unable to create directory");
                }   
            }
        }
        catch (Exception ex)
        {
            logger_.fatal("Error creating the action table.", ex);
        }
      
    }
    
    /**
     * Metodo che esegue l'upload del file tramite il metodo saveFile,
     * associa l'immagine caricata alla news indicata e
     * effettua la redirect alla pagina redirectPage configurata
     * @param request request
     * @param response response
     * 
     */
    public synchronized void perform(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        /**Campi delle tabelle html corrsipondenti al parametro NAME inserito in questi oggetti*/
        /**Tale parametro viene prelevato tramite un request.getParameter()*/
        try
        {
            String newsId = request.getParameter("NEWS_ID");
            String alt = request.getParameter("ALT");
            String pictureName = "";
            String url = "";

            LoggedUser loggedUser = (LoggedUser)request.getSession().getAttribute("LOGGED_USER");

            //In questa directory verranno memorizzati
            //immagini caricate.
            //dirUser è la vera directory dove verrà memorizzata l'immagine.
            //Ricordo che uploadPath contiene la parte finale del path.
            String userId = loggedUser.getId();
            dirUser = new File(dirUpload,userId);
            this.userDir_ = dirUser.getPath();
            if (!dirUser.exists())
            {
                try
                {
                    dirUser.mkdir();
                }
                catch(Exception e)
                {
                    logger_.fatal(e);
                }   
            }
            pictureName = saveFile(request);
                    
            url = request.getContextPath() + "/" + uploadDir_ + "/" + userId +"/" + pictureName;
            url = url.replaceAll("//","/");

            try
            {			
                Session session = DataSourcesManager.getInstance().getHibernateSession(this.datasourceName_);
            
                NewsPicture picture = new NewsPicture();
                picture.setPictureName(pictureName);
                picture.setAlt(alt);
                picture.setUrl(url);
            
                NewsMessage news = (NewsMessage)session.get(NewsMessage.class,new Integer(newsId));
                news.getNewsPictureList().add(picture);
                try
                {
                    session.save(news);
                    session.flush();
                }
                finally
                {
                    session.close();
                }			
            }
            catch (HibernateException exc)
            {
                logger_.error("error saving picture",exc);
                super.redirect(this.errorPage_, request, response);
                return;
            }
            catch(NamingException exc)
            {
                logger_.error("error saving picture",exc);
                super.redirect(this.errorPage_, request, response);
                return;
            }
                		

            UrlHelper urlhelper = new UrlHelper(this.redirectPage_);
            urlhelper.appendParam("success", "true");
            urlhelper.appendParam("NEWS_ID", newsId);
            super.redirect(urlhelper.getUrl(), request, response);
        }
        catch(Exception e)
        {
            UrlHelper urlhelper = new UrlHelper(this.errorPage_);
            urlhelper.appendParam("success", "false");
            super.redirect(urlhelper.getUrl(), request, response); 
        }
    }

    /**
     * Salva il file caricato nella directory dell'utente
     * 
     * @param request
     *            request
     * @return il nome del file salvato
     */
    private synchronized String saveFile(HttpServletRequest request) throws IOException
    {
      //Carico l'immagine nella directory di dirUser
      MultipartRequest multi = new MultipartRequest(request, userDir_);
      File fileUploaded = multi.getFile("filePath");
      
      String fileName = fileUploaded.getName();

      return fileName;
      
    }

    /**
	 * 
	 * Metodo che analizza tutti i file presenti nella directory e
	 * elimina quelli il cui nome inizia con il nome passato seguito da "_"
	 * @param name file da cercare
	 * 
	 */
    private void cleanOldFile(String name)
    {
      //Cotruisce l'oggetto directory.
      File uploadDir = new File(userDir_);
      File files[] = uploadDir.listFiles();

      for (int i = 0; i < files.length; i++)
      {
        if (files[i].getName().startsWith(name + "_"))
        {
          files[i].delete();
        }
      }
    }
}
