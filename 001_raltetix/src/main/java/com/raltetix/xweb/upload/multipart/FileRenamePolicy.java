/*
 * Declares a single operation that takes a File and returns a File, for implementations to supply.
 */
package com.raltetix.xweb.upload.multipart;

import java.io.File;

public interface FileRenamePolicy {
        public File rename(File f);
    }
