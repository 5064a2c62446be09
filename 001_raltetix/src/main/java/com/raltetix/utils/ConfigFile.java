/*
 * Reads an INI-style text of [section] headers and key=value lines into a map from section name to
 * a Properties object, then answers lookups by section, by key and by dotted key prefix. The
 * constructors that take a stream or a file name hand it to load, which walks the characters once
 * as a small state machine and stores each finished section. The query methods only read that
 * shared map. A section is stored only if it holds at least one pair, and pairs that come before
 * the first header go under the section whose name is empty.
 */
package com.raltetix.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;

public class ConfigFile 
{
    /**
     * Values are java.util.Properties objects built by load; getProperties, getProperty and keys
     * cast them back, so anything else stored here would break those casts.
     */
    private Hashtable sections = new Hashtable();   // sect_name -> hashtable
                                                    // of key=value

    public ConfigFile(java.io.InputStream in) throws java.io.IOException
    {
    	// The whole stream is copied into memory byte by byte before parsing, so load reads from a
    	// byte array and the caller's stream is fully drained and then closed here.
    	java.io.ByteArrayOutputStream out=new ByteArrayOutputStream();
    	for (int b = in.read();b!=-1;b=in.read())
    		out.write(b);

        ByteArrayInputStream loadStream;
   		loadStream = new java.io.ByteArrayInputStream(out.toByteArray());    	
    	this.load(loadStream);
    	loadStream.close();
    	in.close();
    }
    
    /**
     * Leaves the map empty; sections appear only after load is called.
     */
    public ConfigFile()
    {
    }
    
    public ConfigFile(String fileName) throws java.io.IOException
    {
        // The finally block closes the file even when load throws.
        java.io.InputStream in = new java.io.FileInputStream(fileName);
        try
        {
            load(in);
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Yields the section's values through Properties.elements(), not its key names. For an unknown
     * section the map returns null, the call on it throws NullPointerException, and that exception
     * is caught so the caller gets an empty enumeration.
     */
    public Enumeration keys(String section)
    {
        // return the values of a section, or an empty enumeration
        try
        {
            return ((Properties) sections.get(section)).elements();
        }
        catch (Exception e)
        {
        }

        // This enumeration is empty from the start, and nextElement returns null instead of
        // throwing.
        return (
            new Enumeration()
            {
                public boolean hasMoreElements()
                {
                    return false;
                }

                public Object nextElement()
                {
                    return null;
                }
            });
    }

    // Restituisce come Properties il sottoinsieme di una sezione le cui
    // chiavi iniziano con il nome della sottosezione (es. "sub.chiave");
    // nelle chiavi restituite il prefisso e il separatore vengono rimossi.

    public Properties getSubSection(String sectionName, String subSectionName)
    {
        Properties subSec = new Properties();
        // The section must exist, since getProperties returns null for an unknown name.
        Properties sect=getProperties(sectionName);
        String subSectionTemp="";
        for (Enumeration e=sect.propertyNames();e.hasMoreElements();)
        {
            subSectionTemp=(String)e.nextElement();
            // Matching on the prefix plus '.' keeps similar names apart: with subSectionName "db",
            // the key "db.host" is stored as "host", while "dbx.host" is skipped.
            if (subSectionTemp.startsWith(subSectionName + "."))
                subSec.setProperty(subSectionTemp.substring(subSectionName.length()+1,subSectionTemp.length()),
                                   sect.getProperty(subSectionTemp));
        }
        return subSec;
    }

    public int getCountSection()
    {
        return sections.size();
    }
    
    // Conta le sottosezioni distinte (prefisso prima del primo '.') di una sezione
    
    public int getCountSubSection(String sectionName)
    {
        // Copying into a TreeMap sorts the keys so that equal prefixes sit next to each other; the
        // loop then counts each prefix that differs from the one before it. Example: keys b.z,
        // a.x, a.y sort to a.x, a.y, b.z, with prefixes a, a, b, which gives 2.
        SortedMap s = new TreeMap(getProperties(sectionName));
        
        Iterator i = s.keySet().iterator();
        String subSec = "";
        String subSecTemp = "";
        int contaSubSec = 0;
        while (i.hasNext())
        {
            subSec = ((String) i.next());
            // Every key of the section is expected to contain a '.'; the prefix is the text before
            // the first one.
            subSec = subSec.substring(0,subSec.indexOf("."));
            if (!subSec.equalsIgnoreCase(subSecTemp))
                contaSubSec = contaSubSec + 1;
            subSecTemp = subSec;
        }
        return contaSubSec;
    }
    
    // Restituisce il numero di chiavi di una sottosezione
    
    public int getCountKeySubSection(String sectionName, String subSectionName)
    {
		// Counts through getSubSection, so the same rules apply: the section must exist, and only
		// keys that start with subSectionName plus '.' count.
		return getSubSection(sectionName,subSectionName).size();
    }
    
    public Properties getProperties(String section)
    {
    	// Returns the stored Properties object itself, or null for an unknown section, so changes
    	// a caller makes to it show up in this config.
    	return (Properties) sections.get(section);
    }

    public String getProperty(String section, String key)
    {
        return getProperty(section, key, null);
    }

    public String getProperty(String section, String key, String defaultValue)
    {
        Properties p = (Properties) sections.get(section);
        // An unknown section yields null rather than defaultValue; the default applies only when
        // the section exists but lacks the key.
        if (p == null)
            return null;
        return p.getProperty(key, defaultValue);
    }

    /**
     * Each call adds to the existing map, so loading a second stream keeps the earlier sections
     * unless a header name repeats, in which case the later pairs replace the stored ones.
     */
    public synchronized void load(java.io.InputStream is)
        throws java.io.IOException
    {
        // parse [section-name] and key=value
        int ch;

        String sectionName = "";
        StringBuffer sb, key, val;

        Properties sectionKeyValue = new Properties();

        // ch always holds one character of lookahead; each branch leaves ch on the first character
        // it has not consumed, and the switch then dispatches on it.
        ch = is.read();
        while (true)
        {
            switch (ch)
            {
                // At end of input the pending section is stored only if it received a pair, so an
                // empty last section is dropped.
                case -1 :
                    // the end - save the section & pairs
                    if (sectionKeyValue.elements().hasMoreElements())
                        sections.put(sectionName, sectionKeyValue);
                    return;
                case (int) '[' :
                    // new section
                    sb = new StringBuffer();
                    // The name stops at ']' or at line end, and it is trimmed later, so "[ db ]"
                    // names section "db"; the rest of the header line is then discarded.
                    for (ch = is.read();
                          (ch >= 0) &&
                        (ch != (int) ']') &&
                        (ch != (int) '\n') &&
                        (ch != (int) '\r');
                           ch = is.read())
                    {
                        sb.append((char) ch);
                    }

                    // read to EOL
                    do
                    {
                        ch = is.read();
                    }
                    while ((ch >= 0) && (ch != (int) '\n') && (ch != (int) '\r'));

                    // save previous section
                    if (sectionKeyValue.elements().hasMoreElements())
                        sections.put(sectionName, sectionKeyValue);

                    // new section
                    sectionName = sb.toString().trim();
                    // A fresh Properties is needed because the previous one now sits in the map;
                    // reusing it would merge the two sections. The pending section was saved just
                    // above for the same reason, before sectionName changed.
                    sectionKeyValue = new Properties();
                    break;
                // Lines starting with '#' or '!' are skipped up to the line end; the end-of-line
                // character is left in ch for the whitespace case.
                case (int) '#' :
                case (int) '!' :
                    // eat the comments
                    do // read to EOL
                    {
                        ch = is.read();
                    }
                    while ((ch >= 0) && (ch != (int) '\n') && (ch != (int) '\r'));
                    break;
                // Blanks and line breaks between entries are skipped one character at a time.
                case (int) ' ' :
                case (int) '\r' :
                case (int) '\n' :
                case (int) '\t' :
                    // white space
                    ch = is.read();
                    break;
                default :                    
                    // parse key = value
                    key = new StringBuffer();
                    // The key ends at '=', ':', a space, a tab or line end, so "host = a",
                    // "host:a" and "host a" all give the key "host".
                    for (;
                    (ch >= 0) &&
                        (ch != (int) '=') &&
                        (ch != (int) ':') &&
                        (ch != (int) ' ') &&
                        (ch != (int) '\t') &&
                        (ch != (int) '\n') &&
                        (ch != (int) '\r');
                           ch = is.read())
                    {
                        key.append((char) ch);
                    }

                    // white space
                    while ((ch == (int) ' ') || (ch == (int) '\t'))
                    {
                        ch = is.read();
                    }

                    // equals sign - ignore it
                    if ((ch == (int) '=') || (ch == (int) ':'))
                    {
                        // At most one separator is dropped, so "k==v" gives the value "=v".
                        ch = is.read();
                    }

                    // white space
                    while ((ch == (int) ' ') || (ch == (int) '\t'))
                    {
                        ch = is.read();
                    }

                    // read to EOL - the value
                    val = new StringBuffer();
                    while ((ch >= 0) &&
                        (ch != (int) '\n') &&
                        (ch != (int) '\r'))
                    {
                        // next carries the character after ch, because an escape may consume
                        // several input characters before one is appended.
                        int next = 0;

                        /* Handle comments on the line */
                        if ((ch == (int) '#') || (ch == (int) '!'))
                        {
                            // read to EOL, skip rest
                            do
                            {
                                // An unescaped '#' or '!' ends the value and drops the rest of the
                                // line, so "port=80 # web" gives "80" after trimming; writing "\#"
                                // keeps the character.
                                ch = is.read();
                            }
                            while ((ch >= 0) &&
                                (ch != (int) '\n') &&
                                (ch != (int) '\r'));
                            break;
                        }
                        
						// A backslash takes the following character, and only the result of the
						// escape is appended.
						if (ch == (int) '\\')  // Handle slash escapes
                        {
                            ch = is.read();
                            switch (ch)
                            {
								// After a backslash and CR, a character other than LF, space or
								// tab skips the append and is processed as ordinary value text;
								// LF, space or tab falls through to line joining.
								case (int) '\r':
									ch = is.read();                                    
									if (ch != (int) '\n' && ch != (int) ' ' && ch != (int) '\t')
										continue;
									// fall through
                                case (int) '\n':
                                    // line continuation - ignore white space
                                    do
                                    {
                                        // A backslash at line end joins the next line and skips
                                        // its leading spaces and tabs, so "a=x\" followed by "
                                        // y" gives "xy".
                                        ch = is.read();
                                    }
                                    while (
                                        (ch == (int) ' ') ||
                                        (ch == (int) '\t'));
                                    continue;

                                // \n, \r and \t become control characters in the value, but one at
                                // either end is removed by the final trim.
                                case (int) 'n':
                                    ch = (int) '\n'; // EOL
                                    next = is.read();
                                    break;
                                case (int) 'r':
                                    ch = (int) '\r';
                                    next = is.read();
                                    break;
                                case (int) 't':
                                    ch = (int) '\t';
                                    next = is.read();
                                    break;
                                case (int) 'u':
                                    // hex: uHHHH
                                    for (;
                                          (ch == (int) 'u');
                                        ch = is.read())
                                    {
                                        ;
                                    }
                                    int code = 0;
                                    hexLoop:
                                    for (int i = 0; i < 4; i++)
                                    {
                                        next = is.read();
                                        switch (ch)
                                        {
                                            case (int) '0':
                                            case (int) '1':
                                            case (int) '2':
                                            case (int) '3':
                                            case (int) '4':
                                            case (int) '5':
                                            case (int) '6':
                                            case (int) '7':
                                            case (int) '8':
                                            case (int) '9':
                                                code =
                                                    (code << 4) +
                                                    ch -
                                                    (int) '0';
                                                break;
                                            case (int) 'A':
                                            case (int) 'B':
                                            case (int) 'C':
                                            case (int) 'D':
                                            case (int) 'E':
                                            case (int) 'F':
                                                code =
                                                    (code << 4) +
                                                    10 +
                                                    ch -
                                                    (int) 'A';
                                                break;
                                            case (int) 'a':
                                            case (int) 'b':
                                            case (int) 'c':
                                            case (int) 'd':
                                            case (int) 'e':
                                            case (int) 'f':
                                                code =
                                                    (code << 4) +
                                                    10 +
                                                    ch -
                                                    (int) 'a';
                                                break;
                                            default :
                                                // uh-oh - invalid hex chars
                                                break hexLoop;
                                        }
                                        // Moves the lookahead forward so the next pass examines
                                        // the following digit.
                                        ch = next;
                                    }
                                    ch = code;
                                    break;
                                // An unknown escape keeps the escaped character, so "\\" gives a
                                // backslash and "\=" gives "=".
                                default :
                                    // unknown escape: keep the char itself
                                    next = is.read();
                            }
                        }
                        else  // Not a slash
                        {
                            next = is.read();
                        }
                        val.append((char) ch);                            
                        ch = next;
                    }  // End reading loop

                    // Key and value are both trimmed, and a pair with an empty key or value is not
                    // stored, so "k=" adds nothing. A repeated key in one section keeps the later
                    // value.
                    String keyString = key.toString().trim();
                    String valString = val.toString().trim();

                    if (!keyString.equals("") && !valString.equals(""))
                    	sectionKeyValue.put(keyString, valString);
                    break;
            }            
        }
    }

    /**
     * Maps the low four bits of nibble to an uppercase hex digit, e.g. 26 (0x1A) gives 'A'.
     */
    private static char toHex(int nibble)
    {
        return hexDigit[nibble & 0xF];
    }

    private static final char[] hexDigit =
        {
            '0',
            '1',
            '2',
            '3',
            '4',
            '5',
            '6',
            '7',
            '8',
            '9',
            'A',
            'B',
            'C',
            'D',
            'E',
            'F' };

}
