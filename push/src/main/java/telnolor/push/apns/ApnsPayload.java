/*
 * Builds the JSON payload of an APNs notification from three maps: aps fields, alert fields nested
 * under aps, and custom fields at the top level. The Builder fills the maps, skipping null values,
 * and toPayloadString nests them and serializes them with its own small JSON writer. Only the
 * value types appendValue handles are written as themselves.
 */
package telnolor.push.apns;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApnsPayload {

    public static Builder newBuilder() {
        return new Builder();
    }

    private final Map<String,Object> apsFields;
    private final Map<String,Object> alertFields;
    private final Map<String,Object> customFields;

    /**
     * The maps are taken over from the builder, not copied, so later calls on that builder change
     * this payload too.
     */
    private ApnsPayload(Builder builder) {
        apsFields = builder.apsFields;
        alertFields = builder.alertFields;
        customFields = builder.customFields;
    }

    public Integer badge() {
        return (Integer) apsFields.get("badge");
    }

    public String body() {
        return (String) alertFields.get("body");
    }

    public String title() {
        return (String) alertFields.get("title");
    }

    public Object customField(String key) {
        return customFields.get(key);
    }

    /**
     * Nests alert into aps and aps into the custom fields, writing into the same maps; calling it
     * again puts the same nested entries back, so the output does not change.
     */
    public String toPayloadString() {
        if (!alertFields.isEmpty()) {
            apsFields.put("alert", alertFields);
        }

        if (!apsFields.isEmpty()) {
            customFields.put("aps", apsFields);
        }

        StringBuilder builder = new StringBuilder();
        appendValue(customFields, builder);
        return builder.toString();
    }

    /**
     * Integers and Doubles are written as numbers and Strings, Lists and Maps recursively; any
     * other type, including null, is written as null.
     */
    private static void appendValue(Object value, StringBuilder builder) {
        if (value instanceof Integer) {
            builder.append((int) value);
        } else if (value instanceof Double) {
            builder.append((double) value);
        } else if (value instanceof String) {
            appendString((String) value, builder);
        } else if (value instanceof List) {
            builder.append("[");
            boolean first = true;
            for (Object item : (List) value) {
                if (first) {
                    first = false;
                } else {
                    builder.append(", ");
                }
                appendValue(item, builder);
            }
            builder.append("]");
        } else if (value instanceof Map) {
            builder.append("{");
            boolean first = true;
            // Entries come out in HashMap iteration order, which is unspecified, so key order in
            // the output can vary.
            for (Map.Entry entry : (Set<Map.Entry>) ((Map) value).entrySet()) {
                if (first) {
                    first = false;
                } else {
                    builder.append(", ");
                }
                // Keys are written between quotes as they are, without passing through
                // appendString.
                builder.append("\"").append(entry.getKey()).append("\" : ");
                appendValue(entry.getValue(), builder);
            }
            builder.append("}");
        } else {
            builder.append("null");
        }
    }

    /**
     * Quotes, slashes and backslashes get a backslash before them, and tab, newline, backspace,
     * form feed and carriage return become two-character escapes; for example a"b/c is written as
     * "a\"b\/c".
     */
    private static void appendString(String s, StringBuilder builder) {
        builder.append('"');
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '"':
                // These cases fall through to default, which appends the character after the
                // backslash; default's continue skips the escape branches below.
                case '/':
                case '\\':
                    builder.append("\\");
                default:
                    builder.append(ch);
                    continue;
                case '\b':
                    builder.append("\\b");
                    break;
                case '\t':
                    builder.append("\\t");
                    break;
                case '\n':
                    builder.append("\\n");
                    break;
                case '\f':
                    builder.append("\\f");
                    break;
                case '\r':
                    builder.append("\\r");
                    break;
            }
        }
        builder.append('"');
    }

    public static class Builder {

        private Map<String,Object> apsFields = new HashMap<>();
        private Map<String,Object> alertFields = new HashMap<>();
        private Map<String,Object> customFields = new HashMap<>();

        private Builder() {
        }

        public Builder badge(Integer badge) {
            put(apsFields, "badge", badge);
            return this;
        }

        public Builder sound(String sound) {
            put(apsFields, "sound", sound);
            return this;
        }

        public Builder title(String title) {
            return put(alertFields, "title", title);
        }

        public Builder subtitle(String subtitle) {
            return put(alertFields, "subtitle", subtitle);
        }

        public Builder body(String body) {
            return put(alertFields, "body", body);
        }

        public Builder category(String category) {
            return put(apsFields, "category", category);
        }

        public Builder threadId(String threadId) {
            return put(apsFields, "thread-id", threadId);
        }

        /**
         * Sets content-available to 1, the same as contentAvailable(1).
         */
        public Builder instantDeliveryOrSilentNotification() {
            return contentAvailable(1);
        }

        public Builder contentAvailable(Integer value) {
            return put(apsFields, "content-available", value);
        }

        public Builder mutableContent(Integer value) {
            return put(apsFields, "mutable-content", value);
        }

        public Builder customField(String name, Object value) {
            return put(customFields, name, value);
        }

        public ApnsPayload build() {
            return new ApnsPayload(this);
        }

        /**
         * A null value removes the key, so passing null clears an earlier value, as the static
         * notification setters rely on.
         */
        private Builder put(Map<String,Object> map, String key, Object value) {
            if (value != null) {
                map.put(key, value);
            } else {
                map.remove(key);
            }
            return this;
        }
    }

}
