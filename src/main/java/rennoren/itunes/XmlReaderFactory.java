/*
 * Creates a SAX XMLReader from one shared parser factory. External general and parameter entities
 * are turned off, and a DtdEntityResolver handles entity lookups.
 */
package rennoren.itunes;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import rennoren.DtdEntityResolver;

public final class XmlReaderFactory {

	private static SAXParserFactory PARSER_FACTORY = SAXParserFactory.newInstance();

	public static XMLReader createXmlReader() throws SAXException,
			ParserConfigurationException {

		// Each call returns a new reader, so each importer pass parses with its own.
		SAXParser saxParser = PARSER_FACTORY.newSAXParser();
		XMLReader parser = saxParser.getXMLReader();
		// Do not expand external entities from the parsed file
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parser.setEntityResolver(new DtdEntityResolver());
		return parser;
	}

}
