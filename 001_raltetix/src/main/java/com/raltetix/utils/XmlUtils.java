package com.raltetix.utils;

import com.raltetix.utils.jdbc.ClobReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.dom4j.io.DocumentResult;
import org.dom4j.io.DocumentSource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Utilities for xml (dom) manipulations. 
 */
public class XmlUtils {

	public static final String OPEN_START = "<";
	public static final String OPEN_END = "</";
	public static final String CLOSE = ">";
	public static final String NEW_LINE = "\n";
	public static final String SPACE = "    ";
	public static final String SPACE_1 = SPACE + SPACE;
	public static final String SPACE_2 = SPACE_1 + SPACE;
	
	public static final String TAG_RS = "resultset";
	public static final String TAG_ROW = "row";
	
	public static final String ROWCOUNT   = "rowcount";
	public static final String MOREPARAMETER   = "moreparameter";
	/**
	 *  Log for this class
	 */
	private static final Logger logger_ = Logger.getLogger(XmlUtils.class.getName());
	
	
	
	
	/**
	 * Serializes without an XML declaration and indents by 4. The indent-amount key is an Apache
	 * serializer property, and other transformers may ignore it. Because the declaration is
	 * omitted and output goes to a StringWriter, the ISO-8859-1 encoding only affects characters
	 * the serializer cannot represent in that charset.
	 */
	public static String Node2String(Node node) throws TransformerException {
		DOMSource domSource = new DOMSource(node);
		StringWriter res = new StringWriter();
		StreamResult streamResult = new StreamResult(res);
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer;
		transformer = tf.newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
		transformer.transform(domSource, streamResult);
		return res.toString();
	}


	public static String applyStyleSheet(String xml, String xslPath, Properties params) throws Exception {
		// The string is taken as a system ID (a URI or path that the transformer resolves), not as
		// stylesheet text.
		Source xslWithPath = new StreamSource(xslPath);
		return xmlToHtml(xml, xslWithPath, params);
	}

	public static String applyStyleSheet(String xml, InputStream xsl, Properties params) throws Exception {
		Source xslIs = new StreamSource(xsl);
		return xmlToHtml(xml, xslIs, params);
	}
	
	public static String applyStyleSheet(Document xml, InputStream xsl, Properties params) throws Exception {
		Source xslIs = new StreamSource(xsl);
		return xmlToHtml(xml, xslIs, params);
	}
	
	
	public static org.dom4j.Document applyStyleSheet(org.dom4j.Document xml, InputStream xsl, Properties params) throws Exception {
		Source xslIs = new StreamSource(xsl);
		return xmlToHtml(xml, xslIs, params);
	}

	

	
	private static String xmlToHtml(String xml, Source xsl, Properties params) throws Exception {
		// The text is turned into bytes with the platform default charset. The parser then reads
		// it correctly only if that charset matches the encoding the document declares or the
		// parser assumes.
		byte[] buff = xml.getBytes();
		ByteArrayInputStream is = new ByteArrayInputStream(buff);
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities of the parsed xml
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder docBuilder = dbFactory.newDocumentBuilder();
		Document xmlDoc = docBuilder.parse(is);
		return xmlToHtml(xmlDoc, xsl, params);
	}
	
	private static String xmlToHtml(Document xmlDoc, Source xsl, Properties params) throws Exception {
		// The transformed bytes go back to a String through the platform default charset, so the
		// stylesheet's output encoding should match it.
		ByteArrayOutputStream html = new ByteArrayOutputStream();
		TransformerFactory tFactory = TransformerFactory.newInstance();
		Transformer transformer = tFactory.newTransformer(xsl);
		//add the style parameters if present
		if (params != null) {
			// keys() lists only entries held directly, not defaults. A non-String key makes the
			// cast throw ClassCastException.
			Enumeration keys = params.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				transformer.setParameter(key, params.getProperty(key));
			}
		}
		transformer.transform(new DOMSource(xmlDoc), new StreamResult(html));
		return html.toString();
	}


	/**
	 * Returns a dom4j tree, not HTML text, so the stylesheet output must be well-formed XML for
	 * DocumentResult to build it.
	 */
	private static org.dom4j.Document xmlToHtml(org.dom4j.Document xmlDoc, Source xsl, Properties params) throws Exception {
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer(xsl);
			// add the style parameters if present
			if (params != null) {
				Enumeration keys = params.keys();
				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					transformer.setParameter(key, params.getProperty(key));
				}
			}
			DocumentSource source = new DocumentSource(xmlDoc);
			DocumentResult result = new DocumentResult();
			transformer.transform(source, result);
			return result.getDocument();
	}

	
	
	
	/**
	 * Substitute the XML special character with equivalent XML entities:
	 *     & is substitue with &amp; 
	 *     " is substitue with &quot; 
	 *     < is substitue with &lt; 
	 *     > is substitue with &gt; 
	 *     @param start the string to be processed.
	 *     @return the string with all substitution done.
	 * 
	 */             			
	public static String encodeXMLSpecialCharacter(String start) {
		if (start != null) {
			// & must be replaced first; otherwise the entities added below would be escaped again.
			// For example, "a<b" becomes "a&lt;b", not "a&amp;lt;b". Apostrophes are left as they
			// are, and null is returned unchanged.
			start = StringUtils.sobstitute(start, "&", "&amp;");
			start = StringUtils.sobstitute(start, ">", "&gt;");
			start = StringUtils.sobstitute(start, "<", "&lt;");
			start = StringUtils.sobstitute(start, "\"", "&quot;");
		}
		return start;
	}
	/**
	 * If the string contains at least one of the following character: < & 
	 * it wrap string in a CDATA (add a <![CDATA[ before and add a ]]> after. 
	 * @param str The string to mark.
	 * @return the marked string.
	 */
	public static String markCDATA(String str) {
		// Only < and & trigger wrapping; > and quotes do not. An empty string is returned as is,
		// and null throws NullPointerException.
		for (int i = 0; i < str.length(); i++) {
			if ("<&".indexOf(str.substring(i, i + 1)) != -1) {
				return "<![CDATA[" + str + "]]>";
			}
		}
		return str;
	}
	/**
	 * Transform the recordset in an XML structure.
	 * <resultset ...>
	 *    <row rowcount='1'>
	 *       <column1> ... </column1>
	 *       <column2> ... </column2>
	 *    </row>
	 * ...
	 * </resultset>
	 * 
	 * @param rs The recordset. 
	 * @param conn The db connection.
	 * @param moreParameter the User parameters.
	 * @param offSet the first row (1-based) to write.
	 * @param length the number of rows to write, negative for all rows.
	 * @param datePattern the pattern used to format timestamps.
	 * @return the resultset in an xml String.
	 * @throws SQLException error on read db data.
	 */
	public static String createXmlContent(ResultSet rs, Connection conn, String moreParameter, 
			int offSet, int length, String datePattern) throws SQLException {
		// A new formatter is built for each call, because SimpleDateFormat instances are not
		// thread-safe. An invalid pattern throws IllegalArgumentException.
		SimpleDateFormat df = new SimpleDateFormat(datePattern);
		StringBuffer xml = new StringBuffer();
		String clName = null;
		String data = null;
		Object o = null;
		String clType;
		ClobReader rsClob = new ClobReader(conn, rs);
		try {
		xml.append(OPEN_START + TAG_RS);
		xml.append(" ");
		xml.append(MOREPARAMETER);
		xml.append("=\"");
		// Written without escaping, so the value must not contain double quotes or XML special
		// characters. Null becomes the text "null".
		xml.append(moreParameter);
		xml.append("\"");
		xml.append(CLOSE);
		//read data from resultset
		ResultSetMetaData rsmtdt = rs.getMetaData();
		int nfields = rsmtdt.getColumnCount();
		int row = 0;
		while(rs.next()) {
			row += 1;
			// Every row is read, but only rows offSet to offSet+length-1 are written. For example,
			// offSet=3 and length=2 write rows 3 and 4. length=0 writes none, and a negative
			// length writes all rows from offSet on.
			if (row >= offSet && (length < 0 || (row < length + offSet && length > 0))) {
				xml.append(NEW_LINE);
				xml.append(SPACE_1);
				xml.append(OPEN_START + TAG_ROW);
				// rowcount is the position in the whole result set, not in the written window.
				xml.append(" " + ROWCOUNT + "='" + row + "'" + CLOSE);
				for (int i = 1; i < nfields + 1; i++) {
					xml.append(NEW_LINE);
					xml.append(SPACE_2);
					clName = rsmtdt.getColumnName(i);
					// The column name becomes the tag name unchanged, so it must be a valid XML
					// name.
					xml.append("<" + clName + ">");
					o = rs.getObject(i);
					clType = rsmtdt.getColumnTypeName(i);
					if (o != null) {
						// Timestamps are checked first so they use datePattern. Only plain values
						// are trimmed.
						if (o instanceof Timestamp) {
							data = df.format((Timestamp) o);
						} else if (o instanceof Clob ||
								clType.equals("CLOB") ||
								clType.equals("BLOB")) {
							data = rsClob.getText(i);
						} else {
							data = o.toString().trim();
						}
					} else {
						// SQL NULL and an empty string both give an empty element.
						data = "";
					}
					//simply data
					xml.append(XmlUtils.encodeXMLSpecialCharacter(data));
					xml.append("</" + clName + ">");
				}
				xml.append(NEW_LINE);
				xml.append(SPACE_1);
				xml.append(OPEN_END + TAG_ROW + CLOSE);
			}
		}
		xml.append(NEW_LINE);
		xml.append(SPACE);
		xml.append(OPEN_END + TAG_RS + CLOSE);
		return xml.toString();
		} finally {
			rsClob.close();
		}
	}


	public static void appendSimpleTextElement(Node appendTo, String nodeName, String text) {
		// appendTo must belong to a document, because a Document node has no owner document. A
		// null text gives an empty element.
		Document doc = appendTo.getOwnerDocument();
		Element el = doc.createElement(nodeName);
		if (text != null) {
			Node textNode = doc.createTextNode(text);
			el.appendChild(textNode);
		}
		appendTo.appendChild(el);
		
	}



}
