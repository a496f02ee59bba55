/*
 * Turns each incoming tuple that carries a serialised aggregate state in its "_States" field into
 * one output row. The constructor finds that field, builds a data-layer schema of the internal
 * fields followed by the table's non-internal fields, and creates an aggregate accumulator from
 * the query's projection and group-by, adding a max shard sequence aggregate for aggregate
 * queries. copyTuple loads the state into the accumulator under its lock, takes the dirty result,
 * and copies it into the destination with a TupleCopier built on the first call and reused
 * afterwards. When the destination has an internal id field, the source's id is copied over too.
 */
package com.melnodor.liveview.server.table;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.internal.LiveViewConstants;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.liveview.server.query.QueryModelImpl;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCopier;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.runtime.dynagg.DynAggregateAccumulator;
import com.melnodor.sb.runtime.dynagg.DynAggregateAccumulatorFactory;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * For Aggregate queries. 
 * The serialised aggregate state is read from "_States".
 */
public class LiveViewAggregateNewTupleCopier implements LiveViewDataCopier {
    /**
     * Appended to aggregate projections so each result also carries the highest shard sequence
     * number seen, as _MaxCQSShardSequenceNumber.
     */
    public static final String MAX_SEQ_AGG = "max(CQSShardSequenceNumber) as _MaxCQSShardSequenceNumber";

    public static final SBExpr MAX_SEQ_AGG_EXPR;
    static {
        SBExpr expr = null;
        try {
            // Parsed once when the class loads; a parse failure is rethrown unchecked, so the
            // class fails to initialise.
            expr = ExprUtil.parseUnbound(LocatedString.wrap(MAX_SEQ_AGG));
        } catch (ExprException e) {
            throw new RuntimeException("error parsing expr", e);
        }
        MAX_SEQ_AGG_EXPR = expr;
    }

    /**
     * Index of "_States" in the source schema, set by the constructor and read by every copyTuple
     * call.
     */
    int dataField = -1;
    int sourceInternalIdField = -1;
    int destInternalIdField = -1;
    private Logger logger = LoggerFactory.getLogger(LiveViewAggregateNewTupleCopier.class);
    private DynAggregateAccumulator aggAcc;
    /**
     * Created on the first copyTuple call from that call's result and destination schemas, so
     * later tuples are expected to share both schemas.
     */
    private TupleCopier tupleCopier = null;
    private QueryModel query;
    private boolean includesCQSInternalID = false;

    public LiveViewAggregateNewTupleCopier(Schema sourceSchema, QueryModel query) throws StreamBaseException,
            ClassNotFoundException {
        // A source schema without "_States" fails construction with AGGREGATE_STREAM_ERROR.
        dataField = findSourceField(sourceSchema, "_States");
        this.query = query;
        Schema tableSchema = query.getCatalogedTable().getSchema(false);
        // Internal fields come first, then the table's fields; e.g. with 3 internal fields and 5
        // table fields the array has 8 slots, table fields at slots 3 to 7.
        Schema.Field[] fields = new Schema.Field[LiveViewConstants.DATALAYER_INTERNAL_FIELDS.length + tableSchema.getFieldCount()];
        for (int j = 0; j < LiveViewConstants.DATALAYER_INTERNAL_FIELDS.length; j++) {
            fields[j] = LiveViewConstants.DATALAYER_INTERNAL_FIELDS[j];
        }
        for (int j = LiveViewConstants.DATALAYER_INTERNAL_FIELDS.length; j < LiveViewConstants.DATALAYER_INTERNAL_FIELDS.length
                + tableSchema.getFieldCount(); j++) {
            fields[j] = tableSchema.getField(j - LiveViewConstants.DATALAYER_INTERNAL_FIELDS.length);
        }
        Schema dataLayerSchema = new Schema(null, fields);
        try {
            if (query instanceof QueryModelImpl) {
                QueryModelImpl impl = (QueryModelImpl) query;
                // Copied so appending the max expression does not change the query model's own
                // list.
                List<SBExpr> projExprs = new ArrayList<SBExpr>(impl.getProjectionExprs());
                if (query.isAggQuery()) {
                    projExprs.add(LiveViewAggregateNewTupleCopier.MAX_SEQ_AGG_EXPR);
                }

                aggAcc = DynAggregateAccumulatorFactory.create(query.getCatalogedTable().getId(), projExprs, impl.getGroupByExprs(),
                        dataLayerSchema, null, Collections.<SBExpr> emptyList());
            } else {
                String projection = query.getProjection();
                if (query.isAggQuery()) {
                    // String form of the same addition, e.g. "sum(x) as s" becomes "sum(x) as s,
                    // max(CQSShardSequenceNumber) as _MaxCQSShardSequenceNumber".
                    projection += ", " + LiveViewAggregateNewTupleCopier.MAX_SEQ_AGG;
                }
                List<String> exprs = query.getGroupBy();
                String[] groupBy = exprs.toArray(new String[exprs.size()]);
                aggAcc = DynAggregateAccumulatorFactory.create(query.getCatalogedTable().getId(), projection, groupBy, dataLayerSchema);
            }
        } catch (StreamBaseException e) {
            logger.warn("Failed to create/compile AggregateAccumulator", e);
            throw e;
        } catch (Exception e) {
            // Other exceptions are logged and wrapped so callers only see StreamBaseException.
            logger.warn("Failed to create/compile AggregateAccumulator", e);
            throw new StreamBaseException(e);
        }
    }

    private static int findSourceField(Schema sourceSchema, String fieldName) throws LiveViewException {
        int fieldIndex = sourceSchema.getFieldIndex(fieldName);
        if (fieldIndex == -1) {
            throw LiveViewExceptionType.AGGREGATE_STREAM_ERROR.error();
        }
        return fieldIndex;
    }

    @Override
    public void copyTuple(Tuple source, Tuple dest) throws StreamBaseException {
        Tuple state = source.getTuple(dataField);
        Iterable<Tuple> results;
        try {
            // The lock covers loading the state and taking the dirty values; the finally block
            // releases it even when loading fails.
            aggAcc.lock();
            aggAcc.setValueFromSerialisedBlob(state);
            results = aggAcc.getDirtyValues();

        } catch (StreamBaseException e) {
            logger.warn(String.format("Failed to get agg state: %s", e.getMessage()), e);
            throw e;
        } catch (Exception e) {
            logger.warn(String.format("Failed to get agg state: %s", e.getMessage()), e);
            throw new StreamBaseException(e);
        } finally {
            aggAcc.unlock();
        }

        Iterator<Tuple> it = results.iterator();
        // With no result, next() throws NoSuchElementException; with more than one, only the first
        // is copied and a warning is logged.
        Tuple r = it.next();
        if (it.hasNext()) {
            logger.warn(Msg.format("Expected 1 tuple, got more for {0}, {1} {2}",
                    new Object[] { query.getTable(), query.getProjection(), query.getPredicate() }));
        }

        if (tupleCopier == null) {
            boolean strict = true;
            // A destination with an internal id field makes copying non-strict, so fields missing
            // from the result do not fail the copy.
            if (dest.getSchema().hasField("CQSInternalID")) {
                includesCQSInternalID = true;
                // if there are internal fields in dest,
                // we can copy all but the internal fields
                strict = false;
            }
            // if the aggregate query fails to create internal fields
            // then we must be lenient about reporting on missing fields.
            // e.g. select abc, sum(...) from stuff without abc in group by.
            if (query.isAggQuery()) {
                strict = false;
            }
            tupleCopier = new TupleCopier(r.getSchema(), dest.getSchema(), strict);
        }
        tupleCopier.copyTuple(r, dest);

        // carry the source's internal id over as the key
        if (includesCQSInternalID) {
            // The internal id is taken from the source tuple, not from the aggregate result.
            dest.setLong("CQSInternalID", source.getLong("CQSInternalID"));
        }
    }
}
