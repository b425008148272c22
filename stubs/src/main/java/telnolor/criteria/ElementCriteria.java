// Stand-in for the XMPP server's API: matches an element by name and xmlns, and an added criteria against its children.
package telnolor.criteria;

import telnolor.xml.Element;

public class ElementCriteria implements Criteria {

	private final String name;
	private final String xmlns;
	private Criteria next;

	private ElementCriteria(String name, String xmlns) {
		this.name = name;
		this.xmlns = xmlns;
	}

	public static ElementCriteria name(String name) {
		return new ElementCriteria(name, null);
	}

	public static ElementCriteria name(String name, String xmlns) {
		return new ElementCriteria(name, xmlns);
	}

	@Override
	public Criteria add(Criteria criteria) {
		if (next == null) {
			next = criteria;
		} else {
			next.add(criteria);
		}
		return this;
	}

	@Override
	public boolean match(Element element) {
		if (!name.equals(element.getName()) || (xmlns != null && !xmlns.equals(element.getXMLNS()))) {
			return false;
		}
		return next == null || element.getChildren().stream().anyMatch(next::match);
	}
}
