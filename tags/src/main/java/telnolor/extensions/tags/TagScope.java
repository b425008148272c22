/*
 * Tag visibility scopes, each with a short storage code, plus converters between constants,
 * lowercase option strings and codes. Lookups by string return null on null or unknown input,
 * while lookup by code fails on unknown codes.
 */
package telnolor.extensions.tags;

import java.util.EnumSet;
import java.util.Set;

public enum TagScope {

	/**
	 * The codes are not in declaration order: Automatic 1, Template 2, Public 3, Private 4.
	 */
	Public((short) 3),
	Private((short) 4),
	Template((short) 2),
	Automatic((short) 1);

	private short value;

	TagScope(short value) {
		this.value = value;
	}

	public short getValue() {
		return value;
	}

	public static String[] getOptionValues() {
		return EnumSet.allOf(TagScope.class)
				.stream()
				.map(scope -> scope.name().toLowerCase())
				.toArray(String[]::new);
	}

	/**
	 * Keeps the iteration order of the given set; an EnumSet yields declaration order.
	 */
	public static String[] getOptionValues(Set<TagScope> scopes) {
		return scopes.stream()
				.map(scope -> scope.name().toLowerCase())
				.toArray(String[]::new);
	}

	public static String[] getOptionNames() {
		return EnumSet.allOf(TagScope.class)
				.stream()
				.map(scope -> scope.name())
				.toArray(String[]::new);
	}

	public static String[] getOptionNames(Set<TagScope> scopes) {
		return scopes.stream()
				.map(scope -> scope.name())
				.toArray(String[]::new);
	}

	public static TagScope valueof(String value) {
		if (value == null) {
			return null;
		}
		return EnumSet.allOf(TagScope.class)
				.stream()
				.filter(scope -> scope.name().toLowerCase().equals(value))
				.findFirst()
				.orElse(null);
	}

	/**
	 * Optional.get throws NoSuchElementException for a code with no matching scope, e.g. 5 or 0.
	 */
	public static TagScope valueof(short value) {
		return EnumSet.allOf(TagScope.class)
				.stream()
				.filter(scope -> scope.value == value)
				.findFirst()
				.get();
	}

}
