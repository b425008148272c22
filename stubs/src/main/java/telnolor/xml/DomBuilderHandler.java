// Stand-in for the XMPP server's API: builds elements from parser events; xmlns stays an attribute.
package telnolor.xml;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Queue;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class DomBuilderHandler extends DefaultHandler {

	private final Queue<Element> parsed = new LinkedList<>();
	private final Deque<Element> open = new ArrayDeque<>();
	private final Deque<StringBuilder> texts = new ArrayDeque<>();

	public Queue<Element> getParsedElements() {
		return parsed;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		Element element = new Element(qName);
		for (int i = 0; i < attributes.getLength(); i++) {
			element.setAttribute(attributes.getQName(i), attributes.getValue(i));
		}
		if (!open.isEmpty()) {
			open.peek().addChild(element);
		}
		open.push(element);
		texts.push(new StringBuilder());
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		texts.peek().append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		Element element = open.pop();
		String text = texts.pop().toString();
		if (!text.isBlank()) {
			element.setCData(text);
		}
		if (open.isEmpty()) {
			parsed.offer(element);
		}
	}
}
