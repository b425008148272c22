// Stand-in for the XMPP server's API: a data form read from or written to an x element.
package telnolor.form;

import telnolor.server.DataForm;
import telnolor.xml.Element;

public class Form {

	private final Element element;

	public Form(Element element) {
		this.element = element;
	}

	public Form(String type, String title, String instructions) {
		this(new Element("x", new String[]{"xmlns", "type"}, new String[]{DataForm.XMLNS, type}));
		element.addChild(new Element("title", title));
		element.addChild(new Element("instructions", instructions));
	}

	public String getType() {
		return element.getAttributeStaticStr("type");
	}

	public Element getElement() {
		return element;
	}

	public void addField(Field field) {
		element.addChild(field.getElement());
	}

	public String getAsString(String var) {
		return DataForm.getFieldValue(element, var);
	}

	public String[] getAsStrings(String var) {
		return DataForm.getFieldValues(element, var);
	}
}
