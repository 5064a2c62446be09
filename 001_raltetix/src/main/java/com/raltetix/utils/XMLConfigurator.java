/*
 * Parses an XML configuration into a DOM, from a file or from a caller's stream, with external
 * entities and external DTD loading switched off, and offers lookups on it. Sections are found by
 * tag name anywhere in the document, and subsections by tag name under the first such section.
 * Counts skip text, comment and CDATA nodes, whose DOM names begin with "#". getSection,
 * getSubSection and getParam answer null or "" for missing nodes rather than throwing.
 */
package com.raltetix.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLConfigurator {
    private static final Logger logger_ = Logger.getLogger( XMLConfigurator.class.getName() );

    private Document dom_;
    
    /** Costruttore vuoto */
    public XMLConfigurator() {
    }
    
    
    public XMLConfigurator(String fileName) throws ParserConfigurationException, IOException, SAXException{
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // no external entities or DTDs
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder docBuilder = dbFactory.newDocumentBuilder();
        FileInputStream fis = new FileInputStream(fileName);
        try {
            dom_ = docBuilder.parse(fis);
        } finally {
            // The file stream is closed even when parsing fails.
            fis.close();
        }
    }
    
    public XMLConfigurator(InputStream is) throws ParserConfigurationException, IOException, SAXException{
    
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // no external entities or DTDs
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder docBuilder = dbFactory.newDocumentBuilder();
        // The caller's stream is left open; closing it is the caller's job.
        dom_ = docBuilder.parse(is);
    }
    
    /**
     * Counts only the direct element children of the root, so <a><b/>text<c/></a> gives 2; it
     * needs a parsed document, because after the empty constructor dom_ is null and this throws.
     */
    public int getCountNodes(){
        Node root = dom_.getDocumentElement();
        Node figlio = null;
        int count = 0;
        
        NodeList childs = root.getChildNodes();
        
        for ( int x = 0; x < childs.getLength(); x++ ){
            figlio = childs.item(x);
            if ( figlio.getNodeName().indexOf("#") < 0 )
                count ++;
        }
        return count;
    }
    
    public int getCountSubSection( String sectionName, String subSectionName ){
        int count = 0;
        Node figlio = null;
        // Counts the elements named subSectionName under the section, at any depth; a missing
        // section gives null here and so a count of 0.
        NodeList childs = getSubSection( sectionName, subSectionName );
        for ( int x = 0; childs != null && x < childs.getLength(); x++ ){
            figlio = childs.item(x);
            if ( figlio.getNodeName().indexOf("#") < 0 )
                count ++;
        }
        
        return count;
    }
    
    public  Vector getKeys( Node section ){
        // Returns the names of child elements in document order, with duplicates kept.
        Vector vect = new Vector( 1, 1 );
        
        NodeList childs = section.getChildNodes();
        
        for ( int x = 0; x < childs.getLength(); x++ ){
            if ( childs.item(x).getNodeName().indexOf("#") < 0 )
                vect.add(  childs.item( x ).getNodeName() );
        }
        return vect;
    }

    public Element getSection( String sectionName ){
        try{
            // item(0) is null when no element has the tag; the catch covers dom_ being null after
            // the empty constructor.
            return (Element) dom_.getElementsByTagName( sectionName ).item(0); 
        }
        catch (NullPointerException e){
            return null;
        }
    }
    
    public NodeList getSubSection( String sectionName, String subSectionName ){
        try{
            Element sect = getSection( sectionName );
            // Only the first section with this name is searched, at any depth below it.
            return sect.getElementsByTagName( subSectionName );
        }
        catch ( NullPointerException e){
            return null;
        }
    }
    
    
    /**
     * Permette di recuperare un parametro dall'XMLTree
     * @param e Elemento Padre
     * @param node [String] Nome del parametro figlio di e
     * @param defaultValue valore restituito se il parametro manca
     * @return [String] valore del parametro
     */
    public static String getParam( Element e, String node, String defaultValue){
        try {
            String value = "";
            Node nodo;
            nodo = e.getElementsByTagName( node ).item(0);
            if (nodo != null){
                // Returns the value of the first child, such as the text of <port>80</port>; an
                // element with no children throws here, and the catch answers "" instead of the
                // default.
                value = nodo.getFirstChild().getNodeValue();
            }
            else {
                value = defaultValue;
            }
            return value;
        }
        catch ( NullPointerException ex ){
            return "";
        }
    }
    
    public static String getParam( Element e, String node ){
        try{
            Node nodo;
            nodo = e.getElementsByTagName( node ).item(0);
            // A missing node, like an empty one, yields "".
            return nodo.getFirstChild().getNodeValue();
        }
        catch ( NullPointerException ex ){
            return "";
        }
    }
    
    public static String getAttribute( Element e, String attribute ){
        try {
            // DOM returns "" for an absent attribute; the catch covers a null element.
            String value = e.getAttribute( attribute );
            return value;
        }
        catch ( NullPointerException ex ){
            return "";
        }
    }
}
