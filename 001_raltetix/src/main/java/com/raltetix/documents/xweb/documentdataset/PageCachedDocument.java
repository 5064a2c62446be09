/*
 * Presents a paged document data set together with the category the user is browsing, and renders
 * that category's subtree as an XML menu. Row access is delegated to the superclass, while
 * category data comes from the state bean given to the constructor, fetched once and then cached.
 * getXmlTree builds the tree with dom4j, using the recursive createXml to add children. It then
 * serialises that tree and parses it back into a W3C DOM Document for the caller.
 */
package com.raltetix.documents.xweb.documentdataset;

import com.raltetix.documents.xweb.entities.Category;
import com.raltetix.webcomp.dataset.PageCachedDataSet;
import com.raltetix.xweb.initialization.initializers.CommonProperties;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class PageCachedDocument extends PageCachedDataSet {
	private static final long serialVersionUID = 8794543164456544L;

	private static final Logger logger_ = Logger.getLogger(PageCachedDocument.class);

	/**
	 * Filled on the first getQueryExecutionCategory call and never refreshed, so a different
	 * object returned later by the bean is not seen here.
	 */
	private QueryExecutionCategory categoryResult_;

	/**
	 * The same object is handed to the superclass; it is kept here with its concrete type so the
	 * category query can be asked of it.
	 */
	DocumentDataSetStateBean docDataset_;

	public PageCachedDocument(DocumentDataSetStateBean dataset) {
		super(dataset);
		docDataset_ = dataset;
	}

	public int getAvailableDocuments() {
		return super.getAvailableRows();
	}

	public Object[] getDocuments() {
		return super.getRows();
	}

	public Object getDocument() {
		return super.getRow();
	}

	public int getCurrentDocument() {
		return super.getCurrentRow();
	}

	public QueryExecutionCategory getQueryExecutionCategory() {
		if (categoryResult_ == null) {
			categoryResult_ = docDataset_.getQueryExecutionCategory();
		}
		return categoryResult_;
	}

	public Category getCurrentCategory() {
		return getQueryExecutionCategory().getCurrentCategory();
	}

	public LinkedList<Category> getCategoryPath() {
		return getQueryExecutionCategory().getCategoryPath();
	}

	public List<Category> getSubCategories() {
		// Returns the current category's live child list, so changes to it alter the category tree
		// itself.
		return getQueryExecutionCategory().getCurrentCategory().getChildren();
	}

	public int getAvailableSubCategories() {
		return getQueryExecutionCategory().getCurrentCategory().getChildren().size();
	}

	public Document getXmlTree() throws ParserConfigurationException, SAXException, IOException {
		org.dom4j.Document document = DocumentHelper.createDocument();
		document.setXMLEncoding(CommonProperties.getInstance().getEncoding());
		Element root = document.addElement("root");
		// Any exception, including a missing current category, is logged and swallowed, so the
		// document is still returned with whatever root attributes were added before the failure.
		try	{
			root.addAttribute("id", Integer.toString(getQueryExecutionCategory().getCurrentCategory().getId()));
			root.addAttribute("name", getQueryExecutionCategory().getCurrentCategory().getName() != null ? getQueryExecutionCategory()
					.getCurrentCategory().getName() : "");
			root.addAttribute("description", getQueryExecutionCategory().getCurrentCategory().getDescription());
			// getPosition derives the value from the parent's child list, so a root with no parent
			// gives "1".
			root.addAttribute("position", Integer.toString(getQueryExecutionCategory().getCurrentCategory().getPosition()));
			root.addAttribute("icon1", getQueryExecutionCategory().getCurrentCategory().getIcon1());
			root.addAttribute("icon2", getQueryExecutionCategory().getCurrentCategory().getIcon2());
			createXml(root, getQueryExecutionCategory().getCurrentCategory());
		} catch(Exception e) {
			logger_.error("Error printing xml menu", e);
		}

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		// The bytes are encoded with the same configured encoding declared on the dom4j document,
		// so the parser decodes the text it reads with the encoding the header names.
		Document doc = builder.parse(new ByteArrayInputStream(document.asXML().getBytes(CommonProperties.getInstance().getEncoding())));

		return doc;
	}

	/**
	 * Walks the subtree depth first, adding one item element per child with an id attribute and
	 * name, description, position, icon1 and icon2 elements, with null text written as "". A
	 * child's own items are nested inside its item after icon2. For example, children A (with A1)
	 * and B give item A containing item A1, followed by item B.
	 */
	protected void createXml(Element parentNode, Category parentCategory) throws UnsupportedEncodingException {
		Category child;
		List<Category> children = parentCategory.getChildren();
		for(int i=0;i<children.size();i++)
		{
			child = children.get(i);
			Element item = parentNode.addElement("item");
			item.addAttribute("id", Integer.toString(child.getId()));
			Element name = item.addElement("name");
			name.addText( child.getName() != null ? child.getName() : "");
			Element description = item.addElement("description");
			description.addText( child.getDescription() != null ? child.getDescription() : "");
			Element position = item.addElement("position");
			// getPosition uses indexOf, which matches by id, so the first child gets 1 and the
			// second gets 2.
			position.addText( Integer.toString( child.getPosition()));
			Element icon1 = item.addElement("icon1");
			icon1.addText( child.getIcon1() != null ? child.getIcon1() : "");
			Element icon2 = item.addElement("icon2");
			icon2.addText( child.getIcon2() != null ? child.getIcon2() : "");
			if(child.getChildren().size() >0)
			{
				createXml(item, child);
			}
		}
	}
}
