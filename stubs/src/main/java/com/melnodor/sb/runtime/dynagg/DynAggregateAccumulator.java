/*
 * Stand-in for the engine's accumulator of a dynamic aggregate query: the groups of rows (by the
 * group-by values), per group the state of each aggregate call of the projection (count, countif,
 * sum, avg, min, max; an argument's null values are skipped, so "if c then x else null" counts
 * only the rows meeting c), the groups changed since the flags were cleared (dirty) and those
 * that were asked to remove a row they do not hold (underflowing). Groups merge from one
 * accumulator into another with the same projection; a group's state travels as a tuple of
 * BLOB_SERIALISATION_SCHEMA. The caller holds lock() around every use.
 */
package com.melnodor.sb.runtime.dynagg;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CCall;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.qt.runtime.UnderflowException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

public class DynAggregateAccumulator {
    /**
     * One group's state: its id (from its key), its number of rows, whether it was not sent before
     * (or last sent empty), its key and its aggregates' state (both in Tuple.serialize form).
     */
    public static final Schema BLOB_SERIALISATION_SCHEMA = new Schema("AggregateState",
            new Schema.Field("_id", CompleteDataType.forLong()),
            new Schema.Field("_refCount", CompleteDataType.forInt()),
            new Schema.Field("_isNewGroup", CompleteDataType.forBool()),
            new Schema.Field("_key", CompleteDataType.forBlob()),
            new Schema.Field("_state", CompleteDataType.forBlob()));

    /** A group's key (its group-by values in Tuple.serialize form). */
    public static final Schema KEY_BLOB_SERIALISATION_SCHEMA = new Schema("AggregateKey",
            new Schema.Field("_key", CompleteDataType.forBlob()));

    private static final TupleHandle EVAL = new TupleHandle("group");

    /** An aggregate call: its function (lower case), its argument (null for count()) and type. */
    private static final class Agg {
        final String function;
        final CExpr arg;
        final CType type;
        final boolean longSum;

        Agg(String function, CExpr arg, CType type) {
            this.function = function.toLowerCase(Locale.ROOT);
            this.arg = arg;
            this.type = type;
            this.longSum = arg != null && (arg.getType() == CType.INT || arg.getType() == CType.LONG);
        }

        boolean extreme() { return function.equals("min") || function.equals("max"); }

        boolean summed() { return function.equals("sum") || function.equals("avg"); }
    }

    /** Per aggregate: the values counted, their sum, and (min, max) each value with its number. */
    private final class Group {
        int rows;
        final long[] counts = new long[aggs.size()];
        final Object[] sums = new Object[aggs.size()];
        final List<TreeMap<Object, Integer>> values = new ArrayList<>();

        Group() {
            for (int i = 0; i < aggs.size(); i++) {
                values.add(new TreeMap<>());
            }
        }

        void apply(Object[] row, int sign) {
            rows += sign;
            for (int i = 0; i < row.length; i++) {
                if (row[i] != null) {
                    counts[i] += sign;
                    if (aggs.get(i).summed()) {
                        sums[i] = plus(i, sums[i], row[i], sign);
                    } else if (aggs.get(i).extreme()) {
                        values.get(i).merge(row[i], sign, (a, b) -> a + b == 0 ? null : a + b);
                    }
                }
            }
        }
    }

    private final String name;
    private final Schema keySchema;
    private final CExpr[] keyExprs;
    private final boolean[] keyCaseInsensitive;
    private final List<Agg> aggs = new ArrayList<>();
    private final Schema valueSchema;
    private final CExpr[] valueExprs;
    private final Schema evalSchema;
    private final Schema stateSchema;
    private final DataClassTupleBase noKey;
    private final ReentrantLock lock = new ReentrantLock();
    private final Map<DataClassBase, Group> groups = new LinkedHashMap<>();
    private final Set<DataClassBase> dirty = new LinkedHashSet<>();
    private final Set<DataClassBase> underflowing = new LinkedHashSet<>();
    /** Groups sent (serialised) with rows; kept through reset, as the receiver keeps them. */
    private final Set<DataClassBase> sent = new HashSet<>();

    DynAggregateAccumulator(String name, Schema schema, AggregateExpr[] groupBy, AggregateExpr[] projection,
            List<?> caseInsensitive) throws StreamBaseException {
        this.name = name;
        keySchema = ExprUtil.createSchema(groupBy);
        keyExprs = new CExpr[groupBy.length];
        keyCaseInsensitive = new boolean[groupBy.length];
        String[] keyText = new String[groupBy.length];
        for (int k = 0; k < groupBy.length; k++) {
            keyExprs[k] = (CExpr) groupBy[k];
            keyText[k] = groupBy[k].getOnlyChild().getStringRep();
            for (Object ci : caseInsensitive == null ? List.of() : caseInsensitive) {
                keyCaseInsensitive[k] |= keySchema.getField(k).getName().equalsIgnoreCase(String.valueOf(ci));
            }
        }
        noKey = new DataClassTupleBase(keySchema.createTuple());
        valueSchema = ExprUtil.createSchema(projection);
        // each item is computed from its group: aggregate calls and group-by expressions become
        // fields of an evaluation row (__agg<i>, __key<k>) beside the table's fields (left null)
        valueExprs = new CExpr[projection.length];
        for (int j = 0; j < projection.length; j++) {
            valueExprs[j] = (CExpr) projection[j].replaceSubExprs(e -> {
                if (e instanceof CCall && AggregateContext.hasAnyAggregateExpr(e)
                        && e.getChildren().stream().noneMatch(AggregateContext::hasAnyAggregateExpr)) {
                    List<AggregateExpr> args = e.getChildren();
                    aggs.add(new Agg(((CCall) e).getFunctionName(), args.isEmpty() ? null : (CExpr) args.get(0), e.getType()));
                    return new TupleFieldRef(e.getType(), EVAL, "__agg" + (aggs.size() - 1));
                }
                for (int k = 0; k < keyText.length; k++) {
                    if (keyText[k].equals(e.getStringRep())) {
                        return new TupleFieldRef(e.getType(), EVAL, "__key" + k);
                    }
                }
                return null;
            });
        }
        List<Schema.Field> eval = new ArrayList<>();
        List<Schema.Field> state = new ArrayList<>();
        for (int k = 0; k < keyExprs.length; k++) {
            eval.add(new Schema.Field("__key" + k, keySchema.getField(k).getCompleteDataType()));
        }
        for (int i = 0; i < aggs.size(); i++) {
            Agg a = aggs.get(i);
            eval.add(new Schema.Field("__agg" + i, a.type.createCompleteDataType()));
            state.add(new Schema.Field("n" + i, CompleteDataType.forLong()));
            state.add(new Schema.Field("v" + i, a.summed() ? (a.longSum ? CompleteDataType.forLong() : CompleteDataType.forDouble())
                    : a.extreme() ? a.type.createCompleteDataType() : CompleteDataType.forLong()));
        }
        for (Schema.Field f : schema) {
            eval.add(new Schema.Field(f.getName(), f.getCompleteDataType()));
        }
        evalSchema = new Schema(null, eval);
        stateSchema = new Schema(null, state);
    }

    // ---- locking

    public void lock() { lock.lock(); }

    public void unlock() { lock.unlock(); }

    public boolean isLocked() { return lock.isLocked(); }

    // ---- rows

    /** Adds the row to its group; the group becomes dirty. */
    public void add(Tuple row) throws StreamBaseException {
        DataClassBase key = key(row);
        groups.computeIfAbsent(key, k -> new Group()).apply(contributions(row), 1);
        dirty.add(key);
    }

    /**
     * Removes the row from its group; the group becomes dirty. When the group does not hold the
     * row, nothing is removed, the group is marked underflowing and UnderflowException is thrown.
     */
    public void remove(Tuple row) throws StreamBaseException {
        DataClassBase key = key(row);
        Object[] values = contributions(row);
        Group g = groups.get(key);
        boolean held = g != null && g.rows > 0;
        for (int i = 0; held && i < values.length; i++) {
            held = values[i] == null || g.counts[i] > 0 && (!aggs.get(i).extreme() || g.values.get(i).containsKey(values[i]));
        }
        dirty.add(key);
        if (!held) {
            underflowing.add(key);
            throw new UnderflowException("Aggregate " + name + ": group " + getKeyTuple(key) + " does not hold the removed row",
                    hasGroupBy() ? keyBlobTuple(key) : null);
        }
        g.apply(values, -1);
    }

    private DataClassBase key(Tuple row) throws StreamBaseException {
        if (keyExprs.length == 0) {
            return noKey;
        }
        Tuple key = keySchema.createTuple();
        for (int k = 0; k < keyExprs.length; k++) {
            Object v = keyExprs[k].evaluate(row);
            key.setField(k, keyCaseInsensitive[k] && v instanceof String ? ((String) v).toLowerCase(Locale.ROOT) : v);
        }
        return new DataClassTupleBase(key);
    }

    /** Per aggregate, what the row gives it (null when it counts nothing). */
    private Object[] contributions(Tuple row) throws StreamBaseException {
        Object[] values = new Object[aggs.size()];
        for (int i = 0; i < values.length; i++) {
            Agg a = aggs.get(i);
            Object v = a.arg == null ? Boolean.TRUE : a.arg.evaluate(row);
            values[i] = a.function.equals("countif") && !Boolean.TRUE.equals(v) ? null : v;
        }
        return values;
    }

    private Object plus(int i, Object sum, Object v, int sign) {
        if (aggs.get(i).longSum) {
            return (sum == null ? 0L : (Long) sum) + sign * ((Number) v).longValue();
        }
        return (sum == null ? 0.0 : (Double) sum) + sign * ((Number) v).doubleValue();
    }

    // ---- merging

    /** Merges every group of the other accumulator (of the same projection) into this one. */
    public void merge(DynAggregateAccumulator other) throws StreamBaseException {
        for (DataClassBase key : other.groups.keySet()) {
            merge(key, other);
        }
    }

    /** Merges the other accumulator's group into this one's; the group becomes dirty. */
    public void merge(DataClassBase key, DynAggregateAccumulator other) throws StreamBaseException {
        if (other.aggs.size() != aggs.size()) {
            throw new StreamBaseException("Aggregate " + other.name + " does not merge into " + name);
        }
        Group from = other.groups.get(key);
        if (from != null) {
            Group g = groups.computeIfAbsent(key, k -> new Group());
            g.rows += from.rows;
            for (int i = 0; i < aggs.size(); i++) {
                g.counts[i] += from.counts[i];
                g.sums[i] = from.sums[i] == null ? g.sums[i] : plus(i, g.sums[i], from.sums[i], 1);
                TreeMap<Object, Integer> into = g.values.get(i);
                from.values.get(i).forEach((v, n) -> into.merge(v, n, Integer::sum));
            }
        }
        dirty.add(key);
    }

    // ---- groups and flags

    /** Empties the accumulator: its groups and their flags. */
    public void reset() {
        groups.clear();
        dirty.clear();
        underflowing.clear();
    }

    public boolean hasGroupBy() { return keySchema.getFieldCount() > 0; }

    /** The number of rows the groups hold. */
    public int getSize() {
        return groups.values().stream().mapToInt(g -> g.rows).sum();
    }

    /** Drops the group's rows and state; its flags stay. */
    public void clearGroup(DataClassBase key) {
        groups.remove(key);
    }

    /** Forgets the group: its state and flags. */
    public void removeGroup(DataClassBase key) {
        groups.remove(key);
        dirty.remove(key);
        underflowing.remove(key);
        sent.remove(key);
    }

    public boolean isEmpty(DataClassBase key) {
        Group g = groups.get(key);
        return g == null || g.rows == 0;
    }

    public boolean isDirty() { return !dirty.isEmpty(); }

    /** Marks every group dirty (the one group, without group-by). */
    public void markDirty() {
        if (hasGroupBy()) {
            dirty.addAll(groups.keySet());
        } else {
            dirty.add(noKey);
        }
    }

    public void markDirty(DataClassBase key) { dirty.add(key); }

    /** Marks the group whose key the tuple (of KEY_BLOB_SERIALISATION_SCHEMA) holds. */
    public void markDirty(Tuple keyBlob) throws StreamBaseException {
        dirty.add(readKey(keyBlob.getBlobBuffer("_key")));
    }

    public void resetDirty(DataClassBase key) { dirty.remove(key); }

    public void clearAllDirtyFlags() { dirty.clear(); }

    public Collection<DataClassBase> getDirtyKeys() { return new ArrayList<>(dirty); }

    /** The underflowing groups' keys; none without group-by (the one group has no key). */
    public Collection<DataClassBase> getUnderflowingKeys() {
        return hasGroupBy() ? new ArrayList<>(underflowing) : new ArrayList<>();
    }

    public boolean isUnderflowing(DataClassBase key) { return underflowing.contains(key); }

    // ---- values

    /** The schema of a group's value: the projection's fields. */
    public Schema getValueSchema() { return valueSchema; }

    public Tuple getKeyTuple(DataClassBase key) { return ((DataClassTupleBase) key).getTuple(); }

    /** The group's value, null when there is no such group. */
    public Tuple getValue(DataClassBase key) throws StreamBaseException {
        Group g = groups.get(key);
        return g == null ? null : getValueAsTuple(key);
    }

    /** The projection computed for the group (from its key alone when it holds nothing). */
    public Tuple getValueAsTuple(DataClassBase key) throws StreamBaseException {
        Group g = groups.get(key);
        Tuple eval = evalSchema.createTuple();
        for (int k = 0; k < keyExprs.length; k++) {
            eval.setField(k, getKeyTuple(key).getField(k));
        }
        for (int i = 0; i < aggs.size(); i++) {
            eval.setField(keyExprs.length + i, result(i, g));
        }
        Tuple value = valueSchema.createTuple();
        for (int j = 0; j < valueExprs.length; j++) {
            value.setField(j, valueExprs[j].evaluate(eval));
        }
        return value;
    }

    private Object result(int i, Group g) {
        Agg a = aggs.get(i);
        long n = g == null ? 0 : g.counts[i];
        if (!a.summed() && !a.extreme()) {
            return a.type == CType.LONG ? (Object) n : (Object) (int) n;
        }
        if (n == 0) {
            return null;
        }
        if (a.extreme()) {
            return a.function.equals("min") ? g.values.get(i).firstKey() : g.values.get(i).lastKey();
        }
        Number sum = (Number) g.sums[i];
        if (a.function.equals("avg")) {
            return sum.doubleValue() / n;
        }
        return a.type == CType.INT ? (Object) sum.intValue() : a.type == CType.LONG ? (Object) sum.longValue() : (Object) sum.doubleValue();
    }

    /** The values of the dirty groups; their dirty flags are cleared. */
    public Iterable<Tuple> getDirtyValues() throws StreamBaseException {
        List<Tuple> values = new ArrayList<>();
        for (DataClassBase key : dirty) {
            if (groups.containsKey(key)) {
                values.add(getValueAsTuple(key));
            }
        }
        dirty.clear();
        return values;
    }

    // ---- serialised state

    /** One tuple of BLOB_SERIALISATION_SCHEMA per dirty group (a group gone is sent empty); the flags are cleared. */
    public Iterable<Tuple> serialiseAllDirtyValuesToBlobTuples() throws StreamBaseException {
        List<Tuple> states = new ArrayList<>();
        for (DataClassBase key : dirty) {
            Group g = groups.get(key);
            Tuple state = stateSchema.createTuple();
            for (int i = 0; g != null && i < aggs.size(); i++) {
                Agg a = aggs.get(i);
                state.setField(2 * i, g.counts[i]);
                state.setField(2 * i + 1, a.summed() ? g.sums[i] : a.extreme() ? result(i, g) : null);
            }
            Tuple t = BLOB_SERIALISATION_SCHEMA.createTuple();
            byte[] keyBytes = bytes(getKeyTuple(key));
            t.setLong("_id", id(keyBytes));
            t.setInt("_refCount", g == null ? 0 : g.rows);
            t.setBoolean("_isNewGroup", !sent.contains(key));
            t.setBlobBuffer("_key", ByteArrayView.makeView(keyBytes));
            t.setBlobBuffer("_state", ByteArrayView.makeView(bytes(state)));
            if (g == null || g.rows == 0) {
                sent.remove(key);
            } else {
                sent.add(key);
            }
            states.add(t);
        }
        dirty.clear();
        return states;
    }

    /** Takes the group's state from a tuple of BLOB_SERIALISATION_SCHEMA; the group becomes dirty. */
    public void setValueFromSerialisedBlob(Tuple blob) throws StreamBaseException {
        DataClassBase key = readKey(blob.getBlobBuffer("_key"));
        Tuple state = read(stateSchema, blob.getBlobBuffer("_state"));
        Group g = new Group();
        g.rows = blob.getInt("_refCount");
        for (int i = 0; i < aggs.size(); i++) {
            Object n = state.getField(2 * i);
            Object v = state.getField(2 * i + 1);
            g.counts[i] = n == null ? 0 : (Long) n;
            g.sums[i] = aggs.get(i).summed() ? v : null;
            if (aggs.get(i).extreme() && v != null) {
                g.values.get(i).put(v, 1);
            }
        }
        groups.put(key, g);
        dirty.add(key);
    }

    private Tuple keyBlobTuple(DataClassBase key) throws StreamBaseException {
        Tuple t = KEY_BLOB_SERIALISATION_SCHEMA.createTuple();
        t.setBlobBuffer("_key", ByteArrayView.makeView(bytes(getKeyTuple(key))));
        return t;
    }

    private DataClassBase readKey(ByteArrayView blob) throws StreamBaseException {
        return keyExprs.length == 0 ? noKey : new DataClassTupleBase(read(keySchema, blob));
    }

    private Tuple read(Schema schema, ByteArrayView blob) throws StreamBaseException {
        try {
            return schema.createReadOnlyTuple(blob.copyBytes(), 0);
        } catch (IllegalArgumentException e) {
            throw new StreamBaseException("Aggregate " + name + ": the state holds no tuple of " + schema, e);
        }
    }

    private static byte[] bytes(Tuple t) {
        byte[] b = new byte[t.getTupleLength()];
        t.serialize(b, 0);
        return b;
    }

    /** A group's id: a 64-bit FNV-1a hash of its key, so equal keys get the same id everywhere. */
    private static long id(byte[] key) {
        long h = 0xcbf29ce484222325L;
        for (byte b : key) {
            h = (h ^ (b & 0xff)) * 0x100000001b3L;
        }
        return h & Long.MAX_VALUE;
    }
}
