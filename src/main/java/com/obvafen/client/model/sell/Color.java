package com.obvafen.client.model.sell;

/**
 * An item color: the name stored with the item and the "#rrggbb" value it is drawn with
 * ("multicolor" for the multicolor entry).
 */
public class Color {

    private final String name;
    private final String color;

    public Color(String name, String color) {
        this.name = name;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }
}
