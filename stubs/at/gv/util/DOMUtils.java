/*
 * Stand-in for the outside library's XML helper, written small from its callers in this project.
 */
package at.gv.util;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class DOMUtils {

	/**
	 * Parses the string namespace-aware into a DOM document.
	 * 
	 * @param validating whether to validate against XML Schema
	 * @param schemaLocations pairs of namespace and schema location, separated by blanks
	 * @param noNamespaceSchemaLocation the schema for elements without a namespace, may be null
	 */
	public static Document parseDocument(String xml, boolean validating, String schemaLocations,
			String noNamespaceSchemaLocation) throws SAXException, IOException, ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		if (validating) {
			factory.setValidating(true);
			factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage", XMLConstants.W3C_XML_SCHEMA_NS_URI);
			if (schemaLocations != null)
				factory.setAttribute("http://apache.org/xml/properties/schema/external-schemaLocation", schemaLocations);
			if (noNamespaceSchemaLocation != null)
				factory.setAttribute("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation", noNamespaceSchemaLocation);
		}
		DocumentBuilder builder = factory.newDocumentBuilder();
		// Without this, validation errors are only reported and the document is returned anyway.
		builder.setErrorHandler(new DefaultHandler() {
			@Override
			public void error(SAXParseException e) throws SAXException {
				throw e;
			}
		});
		return builder.parse(new InputSource(new StringReader(xml)));
	}

}
