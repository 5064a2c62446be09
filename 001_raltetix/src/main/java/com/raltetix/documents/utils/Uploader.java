/*
 * Writes an uploaded commons-fileupload FileItem into a target directory under its bare file name,
 * replacing any existing file of that name and reporting write failures as UploadException.
 */
package com.raltetix.documents.utils;

import java.io.File;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;

public class Uploader {

    /**
     * Metodo per il upload del file nel path
     * @param fileItem
     * @param path
     * @throws UploadException
     */
    public static void upload(FileItem fileItem, final String path) throws UploadException {
        // Commons-FileUpload salva file temporanei in questa directory
        String tempFolder = path + "/temp/";

        File tempDir = new File(tempFolder);
        tempDir.mkdirs();

        DiskFileUpload fu = new DiskFileUpload();
        fu.setSizeMax(fileItem.getSize());
        fu.setRepositoryPath(tempFolder);

        File dir = new File(path);
        dir.mkdirs();
        String fileName = fileItem.getName();
        // Cutting after the last backslash and then after the last slash handles both Windows and
        // Unix client paths: "C:\docs\a.pdf" becomes "a.pdf".
        fileName = fileName.substring(fileName.lastIndexOf('\\') + 1);
        fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
        File uploadedFile = new File(path + "/" + fileName);

        if (uploadedFile.exists())
            uploadedFile.delete();

        try {
            // Any failure, including a name that can't be written, surfaces as UploadException
            // with a fixed message.
            fileItem.write(uploadedFile);
        } catch (Exception e) {
            throw new UploadException("Impossibile creare il file, controllare che " +
                    "il nome non contenga caratteri non validi");
        }
    }

}
