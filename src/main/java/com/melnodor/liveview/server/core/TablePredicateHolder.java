package com.melnodor.liveview.server.core;

import java.util.List;
import java.util.Objects;

/**
 * One table and the row-level security predicates a privilege gives on it. Kept in sets, so two
 * holders of the same table and predicates are equal.
 */
final class TablePredicateHolder {
    private final String table;
    private final List<String> predicate;

    TablePredicateHolder(String table, List<String> predicate) {
        this.table = table;
        this.predicate = predicate;
    }

    String getTable() {
        return table;
    }

    List<String> getPredicate() {
        return predicate;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TablePredicateHolder && Objects.equals(((TablePredicateHolder) o).table, table)
                && Objects.equals(((TablePredicateHolder) o).predicate, predicate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(table, predicate);
    }
}
