/*
 * Identifies an element by its type and numeric id. Ordering is by type first and then by id, so
 * instances can serve as sorted keys. equals and hashCode are built from the same two fields, so
 * ordering, equality and hashing agree.
 */
package com.evtevia.elektrobockprotocol.model;

import android.support.annotation.NonNull;

import com.evtevia.utils.apache.commons.builder.EqualsBuilder;

import java.io.Serializable;

public class ElementId implements Serializable, Comparable<ElementId> {
    private static final long serialVersionUID = 0L;

    public Element.Type type;
    public int id;

    /**
     * A default id is UNKNOWN with id 0.
     */
    public ElementId() {
        type = Element.Type.UNKNOWN;
        id = 0;
    }

    public ElementId(Element.Type type, int id) {
        this.type = type;
        this.id = id;
    }

    @Override
    public int compareTo(@NonNull ElementId another) {
        // Enum comparison follows the declaration order of Element.Type, so reordering that enum
        // changes how ids sort.
        int result = type.compareTo(another.type);
        if (result == 0) {
            result = Integer.valueOf(id).compareTo(another.id);
        }
        return result;
    }

    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (object instanceof ElementId) {
            if (object == this) {
                result = true;
            } else {
                ElementId another = (ElementId) object;
                result = new EqualsBuilder()
                    .append(type, another.type)
                    .append(id, another.id)
                    .isEquals();
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        // The hash mixes exactly the fields that equals compares. A null type makes both this and
        // compareTo throw NullPointerException.
        hash = hash * 31 + type.hashCode();
        hash = hash * 31 + id;
        return hash;
    }

    @Override
    public String toString() {
        return "{ type: " + type + ", id: " + id + " }";
    }
}
