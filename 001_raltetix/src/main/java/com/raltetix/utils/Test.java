/*
 * Exercises the ConfigFile reader on "xweb.config" in the working directory: it prints the number
 * of sections, the number of subsections of Actions and the key count of its action2 subsection,
 * then lists each key of that subsection with its value; any exception is printed and ends the
 * run.
 */
package com.raltetix.utils;

import java.util.Enumeration;
import java.util.Properties;

/**
 * Test per la classe ConfigFile
 */
public class Test {
    public static void main(String args[]){
        try{
            ConfigFile c = new ConfigFile("xweb.config");

            System.out.println("numero di sezioni: " + c.getCountSection() );

            System.out.println("numero di sotto-sezioni di Actions: " + c.getCountSubSection("Actions") );

            System.out.println("numero di key della sotto sezione action2: " + c.getCountKeySubSection("Actions", "action2" ) );

            Properties pt = c.getSubSection("Actions", "action2" );

            Enumeration e = pt.propertyNames();

            String tmp = "";
            while ( e.hasMoreElements() ){
                tmp = e.nextElement() + "";
                System.out.println(tmp + ": " + pt.getProperty(tmp) );
            }
        }
        catch( Exception ex){ ex.printStackTrace(); }
    }
}
