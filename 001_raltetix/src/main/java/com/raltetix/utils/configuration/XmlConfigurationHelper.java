package com.raltetix.utils.configuration;

import com.raltetix.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utilities class with static methods that may help the manipulation
 * of configuration xml files.
 * These methods are dom manipulation. 
 */
public class XmlConfigurationHelper {
/**
 * getChildElementByTagName.
 * Retrieve the context child element with a specific name tag.
 * @param context The xml element to search in.
 * @param tagName The name of the child element tag name.  
 * @return The child element found or null if it wasn't found. 
 */
public static Element getChildElementByTagName(Element context, String tagName) {
	// Only direct children are searched, and the first match in document order wins. The
	// comparison is on the node name, including any prefix, and ignores namespaces.
	NodeList list = context.getChildNodes();
	Node node;
	for (int i = 0; i < list.getLength(); i++) {
		node = list.item(i);
		if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(tagName)) {
			return (Element) node;
		}
	}
	return null;
}
/**
 * getFirstChildElement.
 * Retrieve the first child element of the context element.
 * @param context The xml element to search in.
 * @return The first child of contex that is an element or null if
 * not found. 
 */
public static Element getFirstChildElement(Element context) {
	NodeList list = context.getChildNodes();
	Node node;
	for (int i = 0; i < list.getLength(); i++) {
		node = list.item(i);
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			return (Element)node;
		}
	}
	return null;
}
/**
 * Return the inner text of the element (that is initself its text and any child text).
 * @param element The xml element to calculate text of.
 * @return The inner text of the element.
 */
public static String getElementInnerText(Element element) {
	StringBuffer text = new StringBuffer();
	NodeList children = element.getChildNodes();
	Node node;
	for (int i = 0; i < children.getLength(); i++) {
		node = children.item(i);
		// Only TEXT_NODE children count. CDATA sections and entity references add nothing unless
		// the parser turned them into text.
		if (node.getNodeType() == Node.TEXT_NODE) {
			text.append(node.getNodeValue());
		} else if (node.getNodeType() == Node.ELEMENT_NODE) {
			text.append(XmlConfigurationHelper.getElementInnerText((Element)node));
		}
	}
	return text.toString();
}
/**
 * Retrieve the <param></param> elements and set object matching setter method
 * to set the parameter value.
 * @param object The object to set the property of (with the matching setXyz method).
 * @param xmlConfig The xml element containing the list of param elements.
 * @exception ConfigurationException In error cases.  
 */
public static void setObjectParameters(Object object, Element xmlConfig) throws ConfigurationException {
	// getMethod finds only public setters, inherited ones included, whose single parameter is
	// exactly String or String[].
	Class[] stringMethodParam = new Class[] {String.class};
	Class[] stringArrayMethodParam = new Class[] {String[].class};
	NodeList paramList = xmlConfig.getChildNodes();
	Node node;
	Element paramEl;
	for (int i = 0; i < paramList.getLength(); i++) {
		node = paramList.item(i);
		if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().
				equals("param")) {
			paramEl = (Element) node;
			String paramName = paramEl.getAttribute("name");
			String methodName = "set" + StringUtils.firstLetterCaps(paramName);
			// Only the presence of the value attribute decides the form, so value="" is still
			// single-valued. With no value attribute and no value elements, an empty array is
			// passed.
			if (!paramEl.hasAttribute("value")) {
				//multiple valued property
				NodeList valueList = paramEl.getElementsByTagName("value");
				String[] values = new String[valueList.getLength()];
				for (int j = 0; j < values.length; j++) {
					values[j] = getElementInnerText((Element) valueList.item(j));
				}
				Method method;
				try {
					method = object.getClass().getMethod(methodName, stringArrayMethodParam);
				} catch (SecurityException exc) {
					throw new ConfigurationException("Method " + methodName + " is not public in class " +
						object.getClass(), exc);
				} catch (NoSuchMethodException exc) {
					throw new ConfigurationException("Method " + methodName + " not found in class " +
							object.getClass(), exc);
				}
				try {
					// The array is wrapped so that it reaches the setter as its one argument
					// instead of being spread as varargs.
					method.invoke(object, new Object[] {values});
				} catch (Exception exc) {
					throw new ConfigurationException("Method " + methodName + " cannot be invoked on object " +
							object, exc);
				}
			} else {
				//just one value
				String nodeValue = paramEl.getAttribute("value");
				Method method;
				try {
					method = object.getClass().getMethod(methodName, stringMethodParam);
				} catch (SecurityException exc) {
					throw new ConfigurationException("Method " + methodName + " is not public in class " +
						object.getClass(), exc);
				} catch (NoSuchMethodException exc) {
					throw new ConfigurationException("Method " + methodName + " not found in class " +
							object.getClass(), exc);
				}
				try {
					method.invoke(object, nodeValue);
				} catch (Exception exc) {
					// When the setter itself throws, the setter's exception is kept as the cause;
					// for other failures the caught exception itself is kept.
					throw new ConfigurationException("Method " + methodName + " cannot be invoked on object " +
							object, exc.getCause() != null ? exc.getCause() : exc);
				}
			}
		}
	}
}
/**
 * setParameters.
 * Parse the xml configuration tree setting values in the provided Map.
 * The xml configuration tree is a sequence of param tags.
 * The param tag has a name attribute and a value attribute.
 * Alternatively the param tag can be made of one or many value tag and in that case the value attribute can be omitted. 
 * Eg:
 * <configuration>
 *    <param name='aList'>
 *        <value>A</value>
 *        <value>B</value>
 *        <value>C2</value>
 *    </param>
 *    <param name='aParameter' value='Vattela a pesca'/>
 * </configuraton>
 * The first param will be written in the provided Map as the next row:
 *    aList=[A;B;C2]    
 * the second one as
 *    aParameter=Vattela a pesca
 *  
 * @param xmlConfig Parameters configuration (the sequence of param tags).
 * @param map The map where save parameters, with names.
 */
public static void setParameters(Element xmlConfig, Map map) {
	// Fixed names: "param" entries, keyed by "name", with "value" as attribute or sub-tag.
	setMap(xmlConfig, map, "param", 
			"name", "value");
}
/**
 * setMap.
 * Map builder basic method.
 * Parse the xml configuration tree setting values in the provided Map.
 * The xml configuration tree is a sequence of elementTagName sub-tags.
 * Each elementTagName tag has a keyAttributeName attribute and a valueAttributeName attribute.
 * Alternatively a multi-value Map entry can be made: in that case the 
 * elementTagName tag contains one or many sub-tags named valueAttributeName 
 * and the valueAttributeName attribute must be omitted. 
 * 
 * @param xmlConfig Parameters configuration (the sequence of entry tags).
 * @param map The map where save parameters, with names.
 * @param elementTagName Name of the sub-tag defining the map correspondence.
 * @param keyAttributeName Name of the attribute in the entry tag to use as map key.
 * @param valueAttributeName
 * Name of the value attribute of the entry tag, and of the sub-tags used 
 * to define multiple values for the same map key. 
 *   
 * Eg:
 * <configuration>
 *    <param name='aList'>
 *        <value>A</value>
 *        <value>B</value>
 *        <value>C</value>
 *    </param>
 *    <param name='aParameter' value='Vattela a pesca'/>
 * </configuraton>
 * The first param will be written in the provided Map as the next row:
 *    aList=[A;B;C]    
 * the second one as
 *    aParameter=Vattela a pesca
 *  
 */
public static void setMap(Element xmlConfig, Map map, String elementTagName, 
		String keyAttributeName, String valueAttributeName) {
	// Each value is either a String or a String[], depending on the form, so readers must check
	// the type. A repeated key replaces the earlier entry.
	NodeList paramList = xmlConfig.getChildNodes();
	Node node;
	Element paramEl;
	for (int i = 0; i < paramList.getLength(); i++) {
		node = paramList.item(i);
		if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(elementTagName)) {
			paramEl = (Element) node;
			String paramName = paramEl.getAttribute(keyAttributeName);
			if (!paramEl.hasAttribute(valueAttributeName)) {
				//multiple valued property
				NodeList valueList = paramEl.getElementsByTagName(valueAttributeName);
				String[] values = new String[valueList.getLength()];
				for (int j = 0; j < values.length; j++) {
					values[j] = getElementInnerText((Element) valueList.item(j));
				}
				// For example, A, B and C value tags give the array {"A", "B", "C"}.
				map.put(paramName, values);
			} else {
				//just one value
				String paramValue = paramEl.getAttribute(valueAttributeName);
				map.put(paramName, paramValue);
			}
		}
	}
}


/**
 * Standalone demo: builds a three-parameter configuration and prints the bean after
 * setObjectParameters fills it.
 */
public static void main(String[] args) {
	try {
		//test parameters on a stub bean
		class StubBean {
			String param1;
			String param2;
			String[] param3;
			public void setParam1(String string) {
				param1 = string;
			}
			public void setParam2(String string) {
				param2 = string;
			}
			public void setParam3(String[] strings) {
				param3 = strings;
			}
		    public String toString() {
		    	String string = "param1: " + param1 + "\n";
			    string += "param2: " + param2;
		    	string += "\nparam3: [";
		    	for (int i = 0; i < param3.length; i++) {
		    		string += "'" + param3[i] + "'";
		    		if (i < param3.length - 1) {
		    			string += ",";
		    		}
		    	}
		    	string += "]";
		    	return string;
		    }
		}
		
		StubBean stub = new StubBean();
		String configuration = "<configuration>";
			configuration += "<param name='param1' value='value of param 1'/>";
			configuration += "<param name='param2' value='value of param 2'/>";
			configuration += "<param name='param3'>";
				configuration += "<value>first value of param 3</value>";
				configuration += "<value>second value of param 3</value>";
				configuration += "<value>third value of param 3</value>";
			configuration += "</param>";
		configuration += "</configuration>";
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		builder = factory.newDocumentBuilder();
		Document doc = builder.parse(new ByteArrayInputStream(configuration.getBytes()));
		setObjectParameters(stub, doc.getDocumentElement());
		System.out.println(stub);
	} catch (Exception exc) {
		exc.printStackTrace();
	}
}

}
