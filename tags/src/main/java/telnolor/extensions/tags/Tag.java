/*
 * Immutable tag value read from the repository and rendered as a tag XML element. Equality and
 * hashing cover all seven fields.
 */
package telnolor.extensions.tags;

import java.util.Objects;

import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;

public class Tag {

	private String id;

	private String name;

	private TagScope scope;

	private BareJID owner;

	private String description;

	private String color;

	private String icon;

	public Tag(String id, TagScope scope, BareJID owner, String name, String description, String color, String icon) {
		this.id = id;
		this.scope = scope;
		this.owner = owner;
		this.name = name;
		this.description = description;
		this.color = color;
		this.icon = icon;
	}

	public String getId() {
		return id;
	}

	public TagScope getScope() {
		return scope;
	}

	public String getName() {
		return name;
	}

	public BareJID getOwner() {
		return owner;
	}

	public String getDescription() {
		return description;
	}

	public String getColor() {
		return color;
	}

	public String getIcon() {
		return icon;
	}

	/**
	 * id, name and the lowercased scope are always set as attributes. color becomes an attribute
	 * while description and icon become child elements, each added only when non-null.
	 */
	public Element toElement() {
		Element element = new Element("tag");
		element.setAttribute("id", id);
		element.setAttribute("name", name);
		element.setAttribute("scope", scope.name().toLowerCase());
		if (description != null) {
			element.addChild(new Element("description", description));
		}
		if (color != null) {
			element.setAttribute("color", color);
		}
		if (icon != null) {
			element.addChild(new Element("icon", icon));
		}
		return element;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Tag))
			return false;
		Tag tag = (Tag) o;
		return Objects.equals(id, tag.id) &&
				Objects.equals(name, tag.name) &&
				scope == tag.scope &&
				Objects.equals(owner, tag.owner) &&
				Objects.equals(description, tag.description) &&
				Objects.equals(color, tag.color) &&
				Objects.equals(icon, tag.icon);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, name, scope, owner, description, color, icon);
	}
}
