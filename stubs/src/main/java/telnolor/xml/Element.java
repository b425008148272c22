// Stand-in for the XMPP server's API: an XML element with interned names.
package telnolor.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

public class Element {

	private final String name;
	private final Map<String, String> attributes = new LinkedHashMap<>();
	private final List<Element> children = new ArrayList<>();
	private String cdata;

	public Element(String name) {
		this.name = name.intern();
	}

	public Element(String name, String cdata) {
		this(name);
		this.cdata = cdata;
	}

	public Element(String name, String[] attNames, String[] attValues) {
		this(name);
		for (int i = 0; i < attNames.length; i++) {
			setAttribute(attNames[i], attValues[i]);
		}
	}

	public String getName() {
		return name;
	}

	public String getXMLNS() {
		return attributes.get("xmlns");
	}

	public void setXMLNS(String xmlns) {
		setAttribute("xmlns", xmlns);
	}

	public void setAttribute(String key, String value) {
		if (value == null) {
			attributes.remove(key);
		} else {
			attributes.put(key.intern(), value);
		}
	}

	public String getAttributeStaticStr(String key) {
		return attributes.get(key);
	}

	public String getCData() {
		return cdata;
	}

	public void setCData(String cdata) {
		this.cdata = cdata;
	}

	public Element addChild(Element child) {
		children.add(child);
		return this;
	}

	public List<Element> getChildren() {
		return children;
	}

	public Element getChild(String name, String xmlns) {
		return children.stream()
				.filter(c -> c.name.equals(name) && (xmlns == null || xmlns.equals(c.getXMLNS())))
				.findFirst()
				.orElse(null);
	}

	/** The path starts with this element's own name. */
	public Element findChild(String[] path) {
		if (!name.equals(path[0])) {
			return null;
		}
		Element current = this;
		for (int i = 1; i < path.length && current != null; i++) {
			current = current.getChild(path[i], null);
		}
		return current;
	}

	public String getCDataStaticStr(String[] path) {
		Element child = findChild(path);
		return child == null ? null : child.cdata;
	}

	/** Results that are null are left out of the list. */
	public <R> List<R> mapChildren(Predicate<Element> filter, Function<Element, R> mapper) {
		List<R> result = new ArrayList<>();
		for (Element child : children) {
			if (filter.test(child)) {
				R value = mapper.apply(child);
				if (value != null) {
					result.add(value);
				}
			}
		}
		return result;
	}

	public Element clone() {
		Element copy = new Element(name, cdata);
		copy.attributes.putAll(attributes);
		children.forEach(child -> copy.addChild(child.clone()));
		return copy;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Element && toString().equals(o.toString());
	}

	@Override
	public int hashCode() {
		return Objects.hash(toString());
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("<").append(name);
		attributes.forEach((k, v) -> sb.append(' ').append(k).append("=\"").append(XMLUtils.escape(v)).append('"'));
		if (cdata == null && children.isEmpty()) {
			return sb.append("/>").toString();
		}
		sb.append('>');
		if (cdata != null) {
			sb.append(XMLUtils.escape(cdata));
		}
		children.forEach(sb::append);
		return sb.append("</").append(name).append('>').toString();
	}
}
