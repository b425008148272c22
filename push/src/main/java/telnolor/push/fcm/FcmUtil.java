/*
 * Fetches a value from a string-keyed map and rejects it unless it is present and of the expected
 * type. The typed checks run the untyped one first, so a missing or null value raises
 * NullPointerException before any type test.
 */
package telnolor.push.fcm;

import java.security.InvalidParameterException;
import java.util.Map;

public class FcmUtil {
	public static String validateString(Map<String, Object> map, String key) {
		return validateObject(map, key, String.class);
	}

	public static Number validateNumber(Map<String, Object> map, String key) {
		return validateObject(map, key, Number.class);
	}

	public static <X> X validateObject(Map<String, Object> map, String key, Class<X> cls) {
		Object value = validateObject(map, key);
		// isInstance accepts subclasses, so an Integer passes the Number check.
		if (cls.isInstance(value)) {
			return (X) value;
		} else {
			throw new InvalidParameterException("Incorrect type for " + key + ", expected " + cls.getName() +
												" got " + value.getClass().getName());
		}
	}

	public static Object validateObject(Map<String, Object> map, String key) {
		Object value = map.get(key);
		if (value == null) {
			throw new NullPointerException("Missing value for key " + key);
		}
		return value;
	}
}
