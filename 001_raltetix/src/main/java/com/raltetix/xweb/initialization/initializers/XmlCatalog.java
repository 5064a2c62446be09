package com.raltetix.xweb.initialization.initializers;

import com.raltetix.utils.configuration.ConfigurationException;
import com.raltetix.xweb.initialization.Initializable;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlCatalog implements Initializable {

	private static final Logger logger_ = Logger.getLogger(XmlCatalog.class);

	/**
	 * Created lazily on the first getInstance call and reused after that.
	 */
	private static XmlCatalog instance_;

	/**
	 * Keys are public ids or namespaces, values are the uri attributes; init, terminate and every
	 * resolver share this map.
	 */
	private Map entries_ = new HashMap();

	public static XmlCatalog getInstance() {
		if (instance_ == null) {
			instance_ = new XmlCatalog();
		}
		return instance_;
	}

	/**
	 * Private constructor
	 */
	private XmlCatalog() {

	}

	public static EntityResolver getEntityResolver() {
		// Creating the inner class on the singleton binds the resolver to that instance's entries_
		// map.
		return getInstance().new CatalogEntityResolver();
	}

	private class CatalogEntityResolver implements EntityResolver {

		public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {

			logger_.debug("publicId: " + publicId);
			logger_.debug("systemId: " + systemId);

			// A mapped public id overrides the system id the parser passed in, so a catalogued DTD
			// is read from the catalog URI, not from its declared location.
			if (entries_.containsKey(publicId)) {
				systemId = (String) entries_.get(publicId);
			}

			if (systemId != null) {
				InputStream in;
				if (systemId.startsWith("classpath://")) {
					systemId = systemId.substring("classpath://".length());
					in = this.getClass().getResourceAsStream(systemId);
					if (in == null) {
						throw new FileNotFoundException("Uri " + systemId + " cannot be located in classpath");
					}
				} else {
					// Any other system id must be an absolute URL; a malformed one throws
					// MalformedURLException, which is an IOException.
					URL url = new URL(systemId);
					in = url.openStream();
				}

				InputSource inputSource = new InputSource(in);
				inputSource.setPublicId(publicId);
				inputSource.setSystemId(systemId);

				return inputSource;
			}
			// Returning null leaves resolution to the parser's default behaviour.
			return null;
		}
	}

	public void init(Element element, ServletContext context) throws ConfigurationException {
		try {
			NodeList children = element.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				// Text and comment nodes between entries are skipped.
				if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
					Element currentElement = (Element) children.item(i);
					String id;
					if (currentElement.getNodeName().equals("dtd")) {
						id = currentElement.getAttribute("public-id");
					} else if (currentElement.getNodeName().equals("schema")) {
						id = currentElement.getAttribute("namespace");
					} else {
						// Thrown inside the try, so it is caught below and wrapped again.
						throw new ConfigurationException("Unrecognized entry in xml catalog", currentElement);
					}
					String uri = currentElement.getAttribute("uri");
					// If an id appears twice, the later entry replaces the earlier one.
					entries_.put(id, uri);
					if (logger_.isDebugEnabled()) {
						logger_.debug("Found catalog entry: id = '" + id + "', uri = '" + uri + "'");
					}

				}
			}
		} catch (Exception e) {
			logger_.error("Unable to parse xml catalog", e);
			// Entries stored before the failing child stay in the map.
			throw new ConfigurationException("Unable to parse xml catalog ", e, null, element);
		}
	}

	public void terminate(ServletContext context) throws Exception {
		entries_.clear();
	}
}
