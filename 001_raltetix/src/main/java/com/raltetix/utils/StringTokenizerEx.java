/*
 * Splits a string on a multi-character delimiter by consuming it from the front; adjacent
 * delimiters yield empty tokens, so "a,,b" split on "," gives "a", "", "b".
 */
package com.raltetix.utils;

public class StringTokenizerEx {

    private String str_;
    private String delim_;
    private int delimLen_;

    public StringTokenizerEx(String str, String delim){
	str_ = str;
	delim_ = delim;
	delimLen_ = delim_.length();
    }
    
    public StringTokenizerEx(String str){
	this(str, " ");
    }

    public boolean hasMoreTokens(){
	if ( str_ == null || str_.length() == 0 )
	    return false;
	
	int pos = str_.indexOf(delim_);
	if ( pos <= 0 && str_.length() <= 0){
	    return false;
	}
	return true;
	
    }
    
    public String nextToken(){
	int pos = 0;
	String ret = "";
	pos = str_.indexOf(delim_);
	if  ( pos == -1 ){
	    ret = str_;
	    // Clearing str_ makes hasMoreTokens return false once the last token has been handed out.
	    str_ = null;
	}
	else{
	    ret = str_.substring(0, pos);
	    str_ = str_.substring(pos + delimLen_);
	}
	return ret;
    }
    
    
}
