// Stand-in for the XMPP server's API: a data form field.
package telnolor.form;

import telnolor.server.DataForm;
import telnolor.xml.Element;

public class Field {

	private final Element element;

	private Field(Element element) {
		this.element = element;
	}

	public Element getElement() {
		return element;
	}

	public static Field fieldFixed(String value) {
		return new Field(DataForm.createField(DataForm.FieldType.Fixed, null, null, new String[]{value}));
	}

	public static Field fieldTextSingle(String var, String value, String label) {
		return new Field(DataForm.createField(DataForm.FieldType.TextSingle, var, label, new String[]{value}));
	}

	public static Field fieldTextMulti(String var, String value, String label) {
		return new Field(DataForm.createField(DataForm.FieldType.TextMulti, var, label, value.split("\n")));
	}

	public static Field fieldListSingle(String var, String value, String label, String[] labels, String[] options) {
		Element field = DataForm.createField(DataForm.FieldType.ListSingle, var, label, new String[]{value});
		DataForm.addOptions(field, options, labels);
		return new Field(field);
	}
}
