package com.melnodor.liveview.client;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The ORDER BY of a query: fields with their directions, in order.
 */
public class OrderDefinition {

    /** No ordering; never added to. */
    public static final OrderDefinition NONE = new OrderDefinition();

    public enum Direction {
        ASCENDING("ASC"),
        DESCENDING("DESC");

        private final String keyword;

        Direction(String keyword) {
            this.keyword = keyword;
        }

        @Override
        public String toString() {
            return keyword;
        }
    }

    public interface OrderDefinitionVisitor {
        void accept(String field, Direction direction);
    }

    private final List<String> fields = new ArrayList<>();
    private final List<Direction> directions = new ArrayList<>();

    public OrderDefinition add(Direction direction, String field) {
        fields.add(field);
        directions.add(direction);
        return this;
    }

    public void traverseOrderDefinition(OrderDefinitionVisitor visitor) {
        for (int i = 0; i < fields.size(); i++) {
            visitor.accept(fields.get(i), directions.get(i));
        }
    }

    /** "a, b" for ORDER BY a ASC, b DESC */
    public String getFieldsString() {
        return String.join(", ", fields);
    }

    /** "ASC, DESC" for ORDER BY a ASC, b DESC */
    public String getDirectionsString() {
        return directions.stream().map(Direction::toString).collect(Collectors.joining(", "));
    }

    /** "a ASC, b DESC" */
    @Override
    public String toString() {
        List<String> parts = new ArrayList<>();
        traverseOrderDefinition((field, direction) -> parts.add(field + " " + direction));
        return String.join(", ", parts);
    }
}
