/*
 * Decides whether a URL passes a named include/exclude rule and memoises each answer in the shared
 * CacheManager, keyed by the filter name and the URL. A URL passes when it fully matches the
 * include pattern, or none is set, and does not fully match the exclude pattern, or none is set.
 */
package com.raltetix.utils;

import com.raltetix.xweb.cachemgr.CacheManager;
import com.raltetix.xweb.cachemgr.CacheManagerInitializer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlFilter {
    private Pattern includePattern_;
    private Pattern   excludePattern_;
    
    private String name_;
    
    public UrlFilter(String name){
        name_ = name;
    }
    
    public Pattern getExcludePattern() {
        return excludePattern_;
    }
    public void setExcludePattern(Pattern excludePattern) {
        excludePattern_ = excludePattern;
    }
    public Pattern getIncludePattern() {
        return includePattern_;
    }
    public void setIncludePattern(Pattern includePattern) {
        includePattern_ = includePattern;
    }
    
    public String getName() {
        return name_;
    }
    public void setName(String name) {
        name_ = name;
    }
    
    public boolean filter(String url){
        CacheManager cacheManager = CacheManagerInitializer.getCacheManager();
        // A cached Boolean answers repeat lookups without running the patterns; changing the
        // patterns through the setters leaves answers already cached under this name in place.
        Boolean flag = (Boolean) cacheManager.getCachedObject(name_, url);
        if ( flag == null ){
            boolean match = true;
            if (includePattern_ != null){
                Matcher m = includePattern_.matcher(url);
                if (! m.matches()){
                    match = false;
                }
            } // if includePattern
            if (excludePattern_ != null){
                Matcher m = excludePattern_.matcher(url);
                // Exclusion wins: a URL that matches both patterns is rejected.
                if (m.matches()){                    
                    match = false;
                }
            } // if excludePattern_
            if (match){
                cacheManager.addtoCache(name_, url, new Boolean(true));
                return true;
            } 
            else {
                cacheManager.addtoCache(name_, url, new Boolean(false));
                return false;
            }
        } // if flag == null
        else {
            return flag.booleanValue();
        }
    }
}
