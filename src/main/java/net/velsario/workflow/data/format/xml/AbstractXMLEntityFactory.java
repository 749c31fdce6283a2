/*
 * Holds one DOM parser, created with the platform default DocumentBuilderFactory settings when the
 * factory is constructed. It reuses that parser for every parseDocument call, and a
 * ParserConfigurationException aborts construction.
 */
package net.velsario.workflow.data.format.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

@Deprecated
public abstract class AbstractXMLEntityFactory {	
	
	protected DocumentBuilderFactory factory;
	protected DocumentBuilder parser;

	public AbstractXMLEntityFactory() throws ParserConfigurationException	{
		factory = DocumentBuilderFactory.newInstance();
		parser = factory.newDocumentBuilder();
	}

	protected DocumentBuilder getDocumentBuilder() {
		return parser;
	}
	
	/**
	 * Goes through getDocumentBuilder, so a subclass can supply another parser. Malformed XML
	 * surfaces as SAXException and read failures as IOException.
	 */
	protected Document parseDocument(InputStream inputStream) throws IOException, SAXException {
		return getDocumentBuilder().parse(inputStream);
	}

}
