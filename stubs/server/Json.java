// Part of the replacement backend (stubs/server): a stand-in for the marketplace's server, which can't be had here.
// It answers the calls of shared docs/API.md on loopback from in-memory state; see ReplacementServer.
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Small JSON helpers of the replacement server (Jackson tree model).
 */
final class Json {

    static final ObjectMapper MAPPER = new ObjectMapper();
    private static final JsonNodeFactory F = JsonNodeFactory.instance;

    private Json() {
    }

    static ObjectNode obj() {
        return F.objectNode();
    }

    static ArrayNode arr() {
        return F.arrayNode();
    }

    static ArrayNode arr(Collection<String> values) {
        ArrayNode a = F.arrayNode();
        if (values != null) {
            for (String v : values) {
                a.add(v);
            }
        }
        return a;
    }

    static JsonNode parse(String text) {
        try {
            return MAPPER.readTree(text);
        } catch (Exception e) {
            return null;
        }
    }

    /** A text value, or null when the key is absent, null or an empty string. */
    static String str(JsonNode node, String key) {
        if (node == null) {
            return null;
        }
        JsonNode v = node.get(key);
        if (v == null || v.isNull() || v.isContainerNode()) {
            return null;
        }
        String s = v.asText();
        return s.isEmpty() ? null : s;
    }

    static boolean bool(JsonNode node, String key, boolean def) {
        JsonNode v = node == null ? null : node.get(key);
        if (v == null || v.isNull()) {
            return def;
        }
        return v.isBoolean() ? v.booleanValue() : Boolean.parseBoolean(v.asText());
    }

    static int integer(JsonNode node, String key, int def) {
        JsonNode v = node == null ? null : node.get(key);
        if (v == null || v.isNull()) {
            return def;
        }
        try {
            return v.isNumber() ? v.intValue() : Integer.parseInt(v.asText().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static BigDecimal decimal(JsonNode node, String key) {
        JsonNode v = node == null ? null : node.get(key);
        if (v == null || v.isNull() || v.isContainerNode()) {
            return null;
        }
        try {
            return v.isNumber() ? v.decimalValue() : new BigDecimal(v.asText().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static List<String> strings(JsonNode node, String key) {
        List<String> list = new ArrayList<>();
        JsonNode v = node == null ? null : node.get(key);
        if (v != null && v.isArray()) {
            for (JsonNode e : v) {
                if (!e.isNull() && !e.asText().isEmpty()) {
                    list.add(e.asText());
                }
            }
        } else if (v != null && v.isValueNode() && !v.isNull() && !v.asText().isEmpty()) {
            list.add(v.asText());
        }
        return list;
    }

    /** A Price object {currency, amount} with a positive or zero amount, or null. */
    static ObjectNode price(JsonNode node) {
        if (node == null || !node.isObject()) {
            return null;
        }
        BigDecimal amount = decimal(node, "amount");
        String currency = str(node, "currency");
        if (amount == null || currency == null || amount.signum() < 0) {
            return null;
        }
        return price(currency, amount);
    }

    static ObjectNode price(String currency, BigDecimal amount) {
        ObjectNode p = obj();
        p.put("currency", currency);
        p.put("amount", amount.setScale(2, RoundingMode.HALF_UP));
        return p;
    }

    static BigDecimal amount(JsonNode price) {
        BigDecimal a = decimal(price, "amount");
        return a == null ? BigDecimal.ZERO : a;
    }
}
