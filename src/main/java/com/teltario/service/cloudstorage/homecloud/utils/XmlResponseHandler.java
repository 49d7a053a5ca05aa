/*
 * A single enum instance parses reply text into a DOM Document and offers tag look-ups on it.
 * Callers check handleResponse's result for null before using the look-ups, which search the whole
 * document.
 */
package com.teltario.service.cloudstorage.homecloud.utils;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Parses the XML replies of the home cloud servers and reads elements by tag name.
 */
public enum XmlResponseHandler {
	INSTANCE;

	/**
	 * Returns null when the text is null or is not well-formed XML.
	 */
	public Document handleResponse(String response) {
		if (response == null) {
			return null;
		}
		try {
			// A fresh factory is made on every call, so concurrent callers share no parser state.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// Documents with a DOCTYPE are rejected; when the parser does not know this
				// feature, entity references are left unexpanded instead.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				factory.setExpandEntityReferences(false);
			}
			return factory.newDocumentBuilder().parse(new InputSource(new StringReader(response)));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Text of the first element with this tag, or null when there is none.
	 */
	public String getStringElement(Document document, String tag) {
		// Matches elements at any depth, in document order.
		NodeList nodes = document.getElementsByTagName(tag);
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
	}

	public NodeList getElementsByTag(Document document, String tag) {
		return document.getElementsByTagName(tag);
	}
}
