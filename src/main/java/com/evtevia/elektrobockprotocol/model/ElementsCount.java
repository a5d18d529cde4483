package com.evtevia.elektrobockprotocol.model;

/**
 * Number of elements of one type, read from the ElementCounts command
 */
public class ElementsCount {
    public Element.Type type;
    public int count;

    public ElementsCount(Element.Type type, int count) {
        this.type = type;
        this.count = count;
    }

    @Override
    public String toString() {
        return "{ type: " + type + ", count: " + count + " }";
    }
}
