package com.obvafen.client.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An item condition: the key the server uses ("new", "asnew", "used", "withtags") and the string
 * resource naming it. Constants.CONDITION_LIST holds the known ones.
 */
public class Condition {

    private final int name;
    private final String value;

    public Condition(int name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * The string resource id of the localized name.
     */
    public int getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * The keys of Constants.CONDITION_LIST, in that order.
     */
    public static List<String> asList() {
        List<String> values = new ArrayList<>(Constants.CONDITION_LIST.size());
        for (Condition condition : Constants.CONDITION_LIST) {
            values.add(condition.getValue());
        }
        return values;
    }

    /**
     * Equal to another Condition with the same key, and also to the key itself as a String, so a
     * search's condition list can be matched against the constants directly.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof String) return obj.equals(value);
        if (!(obj instanceof Condition)) return false;
        Condition other = (Condition) obj;
        return value == null ? other.value == null : value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }
}
