/*
 * Stand-in for the engine's order definition: the fields a query sorts by, each with its direction,
 * in the order written.
 */
package com.melnodor.sb.qt.runtime;

import java.util.Arrays;
import java.util.stream.Collectors;

public class OrderDefinition {
    public static final OrderDefinition NONE = new OrderDefinition(false, new OrderElement[0]);

    private final OrderElement[] elements;

    /** The flag belongs to the engine's sorter, which is not part of this stand-in. */
    public OrderDefinition(boolean flag, OrderElement[] elements) {
        this.elements = elements.clone();
    }

    public OrderElement[] getElements() { return elements.clone(); }

    public boolean isEmpty() { return elements.length == 0; }

    @Override
    public String toString() {
        return Arrays.stream(elements).map(OrderElement::toString).collect(Collectors.joining(", "));
    }

    public static class OrderElement {
        private final String field;
        private final Direction direction;

        public OrderElement(String field, Direction direction) {
            this.field = field;
            this.direction = direction;
        }

        public String getField() { return field; }
        public Direction getDirection() { return direction; }

        @Override
        public String toString() {
            return field + (direction == Direction.DESCENDING ? " desc" : " asc");
        }
    }
}
