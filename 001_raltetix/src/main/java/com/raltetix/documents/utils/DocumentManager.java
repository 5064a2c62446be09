/*
 * Static helpers that store and remove document files on disk. saveFile copies an uploaded file
 * into a per-category folder under a base path. deleteFile removes a stored file and then the
 * folder that held it, if that folder is left empty. Every method is synchronized on the class, so
 * these file operations run one at a time across threads.
 */
package com.raltetix.documents.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class DocumentManager {

    public synchronized static String saveFile(File fileIn, String pathSistema, String fileName, String categoryId, String docId, String versionNumber) throws IOException{


        /*
        * Copies the file to pathSistema/categoryId/D<docId>.V<versionNumber>.<fileName>,
        * creating the category folder if needed, and returns the path relative to pathSistema.
        * A failed copy is thrown to the caller.
        */

        String fileName_ = "D"+docId+".V"+versionNumber+"."+fileName;
        // Example: base "/store", category 3, doc 7, version 2 and "a.pdf" give
        // /store/3/D7.V2.a.pdf and return "3/D7.V2.a.pdf".
        String dirFolder_ = pathSistema + "/" + categoryId;
        String fullFilePath_= pathSistema + "/" + categoryId +  "/" + fileName_;
        createFolder(dirFolder_);
         try (FileChannel in = new FileInputStream(fileIn).getChannel();
              FileChannel out = new FileOutputStream(fullFilePath_).getChannel()) {
            in.transferTo(0, in.size(), out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        return categoryId + "/" + fileName_;

    }


    public synchronized static void deleteFile(String fileFullDir) throws Exception{
        File fileToDelete = new File(fileFullDir);
        if(fileToDelete.exists() && !fileToDelete.isDirectory())
            fileToDelete.delete();
        // With the file gone, deleteFolder takes its non-directory branch and removes the parent
        // folder if it has no entries left.
        deleteFolder(fileFullDir);
    }

    public synchronized static void createFolder(String newFolderDir){
        if(newFolderDir != null && !newFolderDir.equals("")){
            File folder = new File(newFolderDir);
            // mkdir creates only the last level, so the base path must already exist.
            if(!folder.exists() || (folder.exists() && !folder.isDirectory()))
                folder.mkdir();
        }
    }

    public synchronized static void deleteFolder(String fileDir) throws Exception{
        File f = new File(fileDir);
        // A directory path is removed only when it is empty; otherwise an Exception naming it is
        // thrown.
        if(f.isDirectory()){
            if(f.listFiles().length != 0)
                throw new Exception("Cancellazione della directory " + fileDir + " fallita! Directory non \u00e9 vuota");
            else
                f.delete();
        }
        else{
            f = f.getParentFile();
            if(f.listFiles().length == 0)
                f.delete();
        }
    }
}
