/*
 * Kinds of entity a tag can be linked to, each with a short code for storage and a lowercase form
 * for option lists. The short code and lowercase-name lookups return null for unknown input.
 */
package telnolor.extensions.tags;

import java.util.EnumSet;

public enum EntityType {

	User((short) 1),
	Channel((short) 2);

	private final short value;

	EntityType(short value) {
		this.value = value;
	}

	public short getValue() {
		return value;
	}

	public static String[] getOptionValues() {
		return EnumSet.allOf(EntityType.class)
				.stream()
				.map(type -> type.name().toLowerCase())
				.toArray(String[]::new);
	}

	public static String[] getOptionNames() {
		return EnumSet.allOf(EntityType.class)
				.stream()
				.map(type -> type.name())
				.toArray(String[]::new);
	}

	public static EntityType valueof(String value) {
		return EnumSet.allOf(EntityType.class)
				.stream()
				.filter(type -> type.name().toLowerCase().equals(value))
				.findFirst()
				.orElse(null);
	}

	public static EntityType fromValue(short value) {
		switch (value) {
			case 1 :
				return EntityType.User;
			case 2 :
				return EntityType.Channel;
			default:
				return null;
		}
	}
}
