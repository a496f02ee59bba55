/*
 * Turns each tuple arriving from a table query into a Dispatch that wraps a supplier of the
 * matching query event, or of a QueryExceptionEvent. handle classifies the tuple by message type.
 * Data tuples are projected onto the query schema with the copier and passed to HavingState as an
 * add, remove or update keyed by CQSInternalID. Until the snapshot ends, non-snapshot data tuples
 * are buffered, then replayed through handle when the end marker arrives. Errors are returned as
 * dispatches and are not thrown.
 */
package com.melnodor.liveview.server.table.sbcp;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.server.event.query.AbstractQueryEvent;
import com.melnodor.liveview.server.event.query.BeginDeleteEvent;
import com.melnodor.liveview.server.event.query.BeginSnapshotEvent;
import com.melnodor.liveview.server.event.query.EndAggGenerationEvent;
import com.melnodor.liveview.server.event.query.EndDeleteEvent;
import com.melnodor.liveview.server.event.query.EndSnapshotEvent;
import com.melnodor.liveview.server.event.query.QueryExceptionEvent;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.liveview.server.table.LiveViewDataCopier;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * This class handles Server Events. Consolidates the having filtering handling to
 * produce results for the underlying query After dynamic columns and having processing is performed, these events are
 * directed to form event specific Listener formatters
 * 
 */
class QueryHandler {
    /**
     * Values of CQSScopeTransition; enter and snapshot rows are both handled as additions.
     */
    private static final int SCOPE_ENTER = 0;
    private static final int SCOPE_UPDATE = 2;
    private static final int SCOPE_EXIT = 1;
    private static final int SCOPE_SNAPSHOT = 4;

    private final LiveViewDataCopier copier;
    private final Schema projection;
    /**
     * For aggregate queries, every projection index, e.g. [0, 1, 2] for three fields; null
     * otherwise, so that each update computes its own list.
     */
    private final List<Integer> allChanged;
    private final Set<String> primaryKeyForTable;

    /**
     * Gates buffering, while snapshotTaint marks the end of the snapshot for a single
     * snapshotJustEnded call.
     */
    private boolean snapshotEnded;
    private boolean snapshotTaint = false;
    /**
     * Filled only while snapshotEnded is false, and set to null once the buffered tuples are
     * replayed.
     */
    private List<Tuple> updates = new ArrayList<>();

    /** Handles having. */
    private final HavingState havings;

    public QueryHandler(QueryModel query, LiveViewDataCopier copier) {
        this.copier = copier;
        this.projection = query.getSchema();
        this.primaryKeyForTable = query.getCatalogedTable().getPrimaryKeySet();

        // A CONTINUOUS query starts as if its snapshot had ended, so none of its tuples are
        // buffered.
        this.snapshotEnded = query.getQueryType() == LiveViewQueryType.CONTINUOUS;

        if (query.isAggQuery()) {
            this.allChanged = IntStream.range(0, projection.getFieldCount()).boxed().collect(Collectors.toList());
            this.havings = HavingState.init(this, query, projection);
        } else {
            this.allChanged = null;
            this.havings = HavingState.empty(this, query);
        }
    }

    public Dispatch handle(Tuple tuple) {
        try {
            switch (StreamBaseTableMessageType.forTuple(tuple)) {
            case DATA:
                return handleData(tuple);
            case BEGIN:
                return make(() -> new BeginSnapshotEvent(this));
            case END:
                return dispatchEndSnapshot();

            case DELETE_BEGIN:
                return make(() -> new BeginDeleteEvent(this));
            case DELETE_END:
                return make(() -> new EndDeleteEvent(this));

            case AGG_END_MARK:
                // Read before the lambda, so the event holds the generation value rather than the
                // tuple.
                long gen = tuple.getLong("CQSLVAggregateGeneration");
                return make(() -> new EndAggGenerationEvent(this, gen));

            case SNAPSHOT_OVER_LIMIT:
                return err(LiveViewExceptionType.SNAPSHOT_OVER_LIMIT);
            case UPDATE_OVER_LIMIT:
                return err(LiveViewExceptionType.UPDATE_OVER_LIMIT);
            case DELETE_REACH_LIMIT:
                return err(LiveViewExceptionType.DELETE_REACH_LIMIT);
            case SYNTAX_ERROR:
                return err(LiveViewExceptionType.QUERY_SYNTAX);
            default:
                // Types that begin with the syntax-error value carry the expression error text,
                // which is kept as the message.
                String type = tuple.getString("CQSMessageType");
                if (type.startsWith(StreamBaseTableMessageType.SYNTAX_ERROR.getFieldValue())) {
                    return err(LiveViewExceptionType.EXPRESSION_ERROR.error(type));
                }
                return err(LiveViewExceptionType.UNKNOWN_STREAMBASE_TABLE_MESSAGE_TYPE.error(type));
            }
        } catch (Throwable t) {
            // LiveViewExceptions keep their own type; any other failure is wrapped as UNEXPECTED.
            if (t instanceof LiveViewException) {
                return err((LiveViewException) t);
            }
            return err(LiveViewExceptionType.UNEXPECTED.error(t, t.getMessage()));
        }
    }

    private Dispatch handleData(Tuple tuple) throws TupleException, NullValueException, StreamBaseException {
        Long tid = tuple.getLong("CQSInternalID");
        int scope = tuple.getInt("CQSScopeTransition");

        if (!snapshotEnded && scope != SCOPE_SNAPSHOT) {
            // updates arriving before the snapshot ends are buffered and replayed afterwards
            updates.add(tuple);
            return new Dispatch.Null();
        }

        Tuple projectedTuple = projection.createTuple();
        copier.copyTuple(tuple, projectedTuple);
        switch (scope) {
        case SCOPE_ENTER:
        case SCOPE_SNAPSHOT:
            return make(havings.add(tid, projectedTuple));
        case SCOPE_EXIT:
            return make(havings.remove(tid, projectedTuple));
        case SCOPE_UPDATE:
            List<Integer> changed = allChanged;
            // Without allChanged, the changed fields are the non-null fields outside the primary
            // key: with projection (id as key, price, qty) and an update setting only price, the
            // list is [1].
            if (changed == null) {
                changed = new ArrayList<>();
                for (Schema.Field f : projectedTuple.getSchema().getFields()) {
                    if (!projectedTuple.isNull(f)) {
                        if (!primaryKeyForTable.contains(f.getName()))
                            changed.add(f.getIndex());
                    }
                }
            }
            return make(havings.update(tid, projectedTuple, changed));
        }
        // Any other scope value becomes an error dispatch.
        return err(LiveViewExceptionType.UNKNOWN_CQS_SCOPE_TRANSITION);
    }

    /**
     * Creates and returns the appropriate Dispatch for the associated Event supplier.
     */
    private Dispatch make(Supplier<AbstractQueryEvent> evt) {
        // A null supplier from the having handling yields a Dispatch.Null.
        if (evt != null) {
            return new Dispatch(evt);
        }
        return new Dispatch.Null();
    }

    /**
     * Creates an end-of-snapshot message, followed by the updates buffered during the snapshot.
     * 
     */
    private Dispatch dispatchEndSnapshot() {
        // The flag is set before the replay so that buffered tuples pass the snapshot check in
        // handleData instead of being buffered again.
        this.snapshotEnded = true;
        this.snapshotTaint = true;

        List<Tuple> updates = this.updates;
        this.updates = null;

        // The end-of-snapshot event comes first, then one dispatch per buffered tuple in arrival
        // order.
        return new Dispatch.Multi(this::endSnapshotSupplier,
                updates.stream().map(this::handle).collect(Collectors.toList()));
    }

    /**
     * Supplies the end-of-snapshot event.
     * 
     * @return the end-of-snapshot event
     */
    public AbstractQueryEvent endSnapshotSupplier() {
        return new EndSnapshotEvent(this);
    }

    /**
     * Is the snapshot done?
     */
    public boolean snapshotEnded() {
        return snapshotEnded;
    }

    /**
     * Have we just finished the snapshot?
     */
    public boolean snapshotJustEnded() {
        // Returns true only on the first call after the snapshot ended, and false after that.
        boolean result = snapshotTaint;
        if (result) {
            snapshotTaint = false;
        }
        return result;
    }

    private Dispatch err(LiveViewExceptionType lvxt) {
        return this.err(lvxt.error());
    }

    private Dispatch err(LiveViewException lvxt) {
        return err(this, lvxt);
    }

    /**
     * The error event is keyed by idkey; the instance overloads pass this handler.
     */
    public static Dispatch err(Object idkey, LiveViewException lvxt) {
        return new Dispatch(() -> new QueryExceptionEvent(idkey, lvxt));
    }
}
