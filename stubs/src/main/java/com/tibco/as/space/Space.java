/*
 * Stand-in for a space of the in-process data grid: tuples kept by their key, browsed and taken
 * through filters, with listeners told of puts and takes. A filter is an expression over the
 * space's fields in the engine's expression language (null, "" or "true" for all).
 */
package com.tibco.as.space;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprUtil;
import com.tibco.as.space.browser.Browser;
import com.tibco.as.space.browser.BrowserDef;
import com.tibco.as.space.event.PutEvent;
import com.tibco.as.space.event.TakeEvent;
import com.tibco.as.space.listener.Listener;
import com.tibco.as.space.listener.ListenerDef;
import com.tibco.as.space.listener.PutListener;
import com.tibco.as.space.listener.TakeListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Holds its tuples in this process's memory, keyed by the values of the key fields, unlike the
 * real data grid, which spreads them over the metaspace's seeding members.
 */
public final class Space {
    private final Metaspace metaspace;
    private final SpaceDef def;
    private final Schema schema;
    private final Map<List<Object>, Tuple> tuples = new LinkedHashMap<>();
    private final Map<Listener, Predicate<Tuple>> listeners = new LinkedHashMap<>();

    Space(Metaspace metaspace, SpaceDef def) {
        this.metaspace = metaspace;
        this.def = def;
        List<Schema.Field> fields = new ArrayList<>();
        for (FieldDef f : def.getFieldDefs()) {
            fields.add(new Schema.Field(f.getName(), type(f.getType())));
        }
        this.schema = new Schema(def.getName(), fields);
    }

    public Metaspace getMetaspace() { return metaspace; }
    public String getName() { return def.getName(); }
    SpaceDef getSpaceDef() { return def; }
    /**
     * Always READY in this stub, whereas a real space can also be in other states such as INITIAL
     * or SUSPENDED.
     */
    public SpaceDef.SpaceState getSpaceState() { return SpaceDef.SpaceState.READY; }

    private List<Object> key(Tuple t) {
        List<Object> key = new ArrayList<>();
        for (String f : def.getKeyDef().getFieldNames()) {
            key.add(t.get(f));
        }
        return key;
    }

    /** Puts the tuple, replacing the one of the same key; returns the one replaced, or null. */
    public Tuple put(Tuple tuple) throws ASException {
        for (String f : def.getKeyDef().getFieldNames()) {
            if (tuple.get(f) == null) {
                throw new ASException("Key field " + f + " of space " + getName() + " has no value");
            }
        }
        Tuple copy = tuple.copy();
        List<Listener> told;
        Tuple old;
        synchronized (this) {
            old = tuples.put(key(copy), copy);
            told = matching(copy, PutListener.class);
        }
        told.forEach(l -> ((PutListener) l).onPut(new PutEvent(copy, old)));
        return old;
    }

    private List<Listener> matching(Tuple t, Class<? extends Listener> kind) {
        List<Listener> told = new ArrayList<>();
        listeners.forEach((l, p) -> {
            if (kind.isInstance(l) && p.test(t)) {
                told.add(l);
            }
        });
        return told;
    }

    /** Takes the tuple of the same key out of the space; returns it, or null when there was none. */
    public synchronized Tuple take(Tuple t) {
        Tuple removed = tuples.remove(key(t));
        if (removed != null) {
            matching(removed, TakeListener.class).forEach(l -> ((TakeListener) l).onTake(new TakeEvent(removed)));
        }
        return removed;
    }

    /** The tuples the filter selects, up to the definition's query limit; a TAKE browser takes them. */
    public Browser browse(BrowserDef.BrowserType type, BrowserDef bd, String filter) throws ASException {
        Predicate<Tuple> p = filter(filter);
        List<Tuple> selected = new ArrayList<>();
        synchronized (this) {
            for (Tuple t : tuples.values()) {
                if (p.test(t)) {
                    selected.add(t);
                }
            }
        }
        boolean partial = bd.getQueryLimit() >= 0 && selected.size() > bd.getQueryLimit();
        List<Tuple> result = partial ? selected.subList(0, (int) bd.getQueryLimit()) : selected;
        // The browser only walks a snapshot of what is stored now; the real grid's browsers can
        // also wait for tuples yet to come, as their time scope and timeout say.
        return new Browser(result.iterator(), type == BrowserDef.BrowserType.TAKE ? this::take : t -> { }, partial);
    }

    /** Registers the listener; with TimeScope ALL or SNAPSHOT it is first told of the tuples there. */
    public void listen(Listener listener, ListenerDef ld, String filter) throws ASException {
        Predicate<Tuple> p = filter(filter);
        List<Tuple> existing = new ArrayList<>();
        synchronized (this) {
            if (ld.getTimeScope() != ListenerDef.TimeScope.NEW) {
                tuples.values().stream().filter(p).forEach(existing::add);
            }
            if (ld.getTimeScope() != ListenerDef.TimeScope.SNAPSHOT) {
                listeners.put(listener, p);
            }
        }
        if (listener instanceof PutListener) {
            long limit = ld.getQueryLimit();
            existing.stream().limit(limit < 0 ? Long.MAX_VALUE : limit)
                    .forEach(t -> ((PutListener) listener).onPut(new PutEvent(t, null)));
        }
    }

    public synchronized void stopListener(Listener listener) throws ASException {
        listeners.remove(listener);
    }

    private Predicate<Tuple> filter(String filter) throws ASException {
        if (filter == null || filter.trim().isEmpty() || filter.trim().equalsIgnoreCase("true")) {
            return t -> true;
        }
        try {
            CExpr expr = ExprUtil.prepareContext(schema, false).parse(filter);
            return t -> {
                try {
                    com.melnodor.sb.Tuple row = schema.createTuple();
                    for (Schema.Field f : schema.getFields()) {
                        row.setField(f, value(t.get(f.getName())));
                    }
                    return Boolean.TRUE.equals(expr.evaluate(row));
                } catch (StreamBaseException e) {
                    return false;
                }
            };
        } catch (StreamBaseException e) {
            throw new ASException("Bad filter " + filter + ": " + e.getMessage());
        }
    }

    private static Object value(Object v) {
        if (v instanceof Short) {
            return ((Short) v).intValue();
        } else if (v instanceof Float) {
            return ((Float) v).doubleValue();
        } else if (v instanceof Character) {
            return v.toString();
        } else if (v instanceof DateTime) {
            return com.melnodor.sb.Timestamp.msecs(com.melnodor.sb.Timestamp.TIMESTAMP, ((DateTime) v).getTimeInMillis());
        } else if (v instanceof byte[]) {
            return com.melnodor.sb.ByteArrayView.makeView((byte[]) v);
        }
        return v;
    }

    private static CompleteDataType type(FieldDef.FieldType type) {
        switch (type) {
        case BOOLEAN: return CompleteDataType.forBoolean();
        case SHORT: case INTEGER: return CompleteDataType.forInt();
        case LONG: return CompleteDataType.forLong();
        case FLOAT: case DOUBLE: return CompleteDataType.forDouble();
        case DATETIME: return CompleteDataType.forTimestamp();
        case BLOB: return CompleteDataType.forBlob();
        default: return CompleteDataType.forString();
        }
    }
}
