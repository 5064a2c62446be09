package com.raltetix.utils;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegExpFileFilter implements FileFilter {

    private Pattern match_;
    private Pattern exclude_;
    private String relativeTo_;
    /**
     * Costruttore con match- e exclude pattern
     * @param matchPattern la RegExp da abbinare al path del file
     * @param excludePattern la RegExp da usare per escludere files o path
     */
    public RegExpFileFilter(String matchPattern, String excludePattern){
	if (matchPattern != null){
	    match_ = Pattern.compile(matchPattern);
	}
	if (excludePattern != null){
	    exclude_ = Pattern.compile(excludePattern);
	}
	relativeTo_ = "";
    }
    
    /**
     * Costruttore con match- e exclude pattern, piu' una stringa di path relativo <br/>
     * (se matchPattern e' nulla, non viene fatto match per il filename) <br/>
     * (se excludePattern e' nulla, non viene fatto match per il path)
     * @param matchPattern la RegExp da abbinare al path del file
     * @param excludePattern la RegExp da usare per escludere files o path 
     * @param relativeTo il path relativo da togliere all'inizio per la ricerca del match
     */
    public RegExpFileFilter(String matchPattern, String excludePattern, String relativeTo){
	if (matchPattern != null){
	    match_ = Pattern.compile(matchPattern);
	}
	if (excludePattern != null){
	    exclude_ = Pattern.compile(excludePattern);
	}

	if (relativeTo != null){
	    relativeTo_ = relativeTo;
	}
	else{
	    relativeTo_ = "";
	}
    }
    
    public boolean accept(File pathname) {
	String path = pathname.getAbsolutePath().substring(relativeTo_.length());
	
	// in caso di path Windows, la converte in quelli luik
	path = path.replace('\\', '/');
	
	if (match_ != null){
	    Matcher m = match_.matcher(path);
	    boolean b = m.matches();

	    if ( !b )
		return false;
	}

	if (exclude_ != null){
	    Matcher m = exclude_.matcher(path);
	    boolean b = m.matches();

	    if ( b )
		return false;
	}
	return true;
    }

}
