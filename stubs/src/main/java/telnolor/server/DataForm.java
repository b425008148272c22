// Stand-in for the XMPP server's API: reads and builds jabber:x:data forms.
package telnolor.server;

import java.util.function.Consumer;

import telnolor.xml.Element;

public class DataForm {

	public static final String XMLNS = "jabber:x:data";

	public enum FieldType {
		Boolean("boolean"), Fixed("fixed"), Hidden("hidden"), JidSingle("jid-single"), ListSingle("list-single"),
		TextMulti("text-multi"), TextPrivate("text-private"), TextSingle("text-single");

		private final String value;

		FieldType(String value) {
			this.value = value;
		}

		public String value() {
			return value;
		}
	}

	/** The field of the form held by the element (or the form itself). */
	public static Element getField(Element element, String var) {
		Element x = "x".equals(element.getName()) ? element : element.getChild("x", XMLNS);
		if (x == null) {
			return null;
		}
		return x.getChildren().stream()
				.filter(f -> "field".equals(f.getName()) && var.equals(f.getAttributeStaticStr("var")))
				.findFirst()
				.orElse(null);
	}

	public static String[] getFieldValues(Element element, String var) {
		Element field = getField(element, var);
		if (field == null) {
			return null;
		}
		return field.mapChildren(c -> "value".equals(c.getName()), c -> c.getCData() == null ? "" : c.getCData())
				.toArray(String[]::new);
	}

	public static String getFieldValue(Element element, String var) {
		String[] values = getFieldValues(element, var);
		return values == null || values.length == 0 ? null : values[0];
	}

	public static boolean getFieldBoolValue(Element element, String var) {
		String value = getFieldValue(element, var);
		return "1".equals(value) || "true".equals(value);
	}

	public static Element createField(FieldType type, String var, String label, String[] values) {
		Element field = new Element("field", new String[]{"type"}, new String[]{type.value()});
		field.setAttribute("var", var);
		field.setAttribute("label", label);
		if (values != null) {
			for (String value : values) {
				field.addChild(new Element("value", value));
			}
		}
		return field;
	}

	public static void addOptions(Element field, String[] values, String[] labels) {
		for (int i = 0; i < values.length; i++) {
			Element option = new Element("option", new String[]{"label"}, new String[]{labels[i]});
			option.addChild(new Element("value", values[i]));
			field.addChild(option);
		}
	}

	public static class Builder {

		private final Element x;

		public Builder(Command.DataType type) {
			x = new Element("x", new String[]{"xmlns", "type"}, new String[]{XMLNS, type.name()});
		}

		public Builder addTitle(String title) {
			x.addChild(new Element("title", title));
			return this;
		}

		public Builder addInstructions(String instructions) {
			x.addChild(new Element("instructions", instructions));
			return this;
		}

		public Builder withField(FieldType type, String var, Consumer<FieldBuilder> consumer) {
			FieldBuilder builder = new FieldBuilder(createField(type, var, null, null));
			consumer.accept(builder);
			x.addChild(builder.field);
			return this;
		}

		public Element build() {
			return x;
		}
	}

	public static class FieldBuilder {

		private final Element field;

		private FieldBuilder(Element field) {
			this.field = field;
		}

		public FieldBuilder setLabel(String label) {
			field.setAttribute("label", label);
			return this;
		}

		public FieldBuilder setRequired(boolean required) {
			if (required) {
				field.addChild(new Element("required"));
			}
			return this;
		}

		public FieldBuilder setValue(String value) {
			if (value != null) {
				field.addChild(new Element("value", value));
			}
			return this;
		}

		public FieldBuilder setValue(boolean value) {
			return setValue(value ? "1" : "0");
		}

		public FieldBuilder setOptions(String[] values, String[] labels) {
			addOptions(field, values, labels);
			return this;
		}
	}
}
