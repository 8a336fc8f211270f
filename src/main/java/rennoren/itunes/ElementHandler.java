/*
 * Base SAX handler that keeps a stack of open element names and collects each element's text, then
 * calls the subclass hook as the element closes.
 */
package rennoren.itunes;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

abstract class ElementHandler extends DefaultHandler {

	protected Stack<String> elementPath = new Stack<String>();
	protected String text = "";

	@Override
	public void startElement(String namespace, String localname, String qname,
			Attributes atts) throws SAXException {

		elementPath.add(qname);
		// Whitespace between elements may come through characters, so each element starts empty.
		text = "";
	}

	@Override
	public void endElement(String namespace, String localname, String qname)
			throws SAXException {
		// Runs before the pop, so subclasses see the closing element still on top of elementPath.
		handleElementText();
		text = "";
		elementPath.pop();
	}

	@Override
	public void characters(char[] ch, int start, int len) {

		text = text + new String(ch, start, len);
	}

	abstract void handleElementText() throws SAXException;
}
