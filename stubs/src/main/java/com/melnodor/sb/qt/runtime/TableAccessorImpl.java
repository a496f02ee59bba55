/*
 * Stand-in for the engine's access to a query table: the table's rows kept in memory, and queries
 * prepared on them (a predicate over the row's fields and the query's parameters, found by name).
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.CompiledTuple;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItemFactory;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.operator.PreparedQuery;
import com.melnodor.sb.operator.RowConsumer;
import com.melnodor.sb.operator.TableAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every query scans a snapshot of the rows copied under the list's lock, so rows inserted during a
 * scan are not seen. One reused tuple of the joined schema holds the argument values after the row
 * fields, and each row's fields are copied in before the test. The stored row, not that tuple,
 * reaches the consumer.
 */
public class TableAccessorImpl implements TableAccessor {
    private final Schema schema;
    private final List<Tuple> rows = Collections.synchronizedList(new ArrayList<>());

    public TableAccessorImpl(Schema schema) {
        this.schema = schema;
    }

    public void insert(Tuple row) {
        rows.add(row);
    }

    @Override
    public long size(boolean flag) {
        return rows.size();
    }

    @Override
    public Schema getSchema() {
        return schema;
    }

    /** The layout of the stored rows: here the table's schema. */
    public Schema getPhysicalSchema() {
        return schema;
    }

    /** The predicate (a bool expression) over the rows' fields and the parameters' fields. */
    public PreparedQuery prepare(String predicate, Schema parameters) throws StreamBaseException {
        Schema params = parameters == null ? Schema.EMPTY_SCHEMA : parameters;
        List<Schema.Field> all = new ArrayList<>();
        for (Schema.Field f : schema) {
            all.add(new Schema.Field(f.getName(), f.getCompleteDataType()));
        }
        for (Schema.Field f : params) {
            all.add(new Schema.Field(f.getName(), f.getCompleteDataType()));
        }
        Schema joined = new Schema(null, all);
        ExprContext ctxt = ExprUtil.prepareContext(schema, false);
        ctxt.addFieldReferences(null, TupleItemFactory.create(new TupleHandle("parameters"), params));
        CExpr test = ctxt.parse(predicate);
        if (test.getType() != CType.BOOL) {
            throw new StreamBaseException("The predicate " + predicate + " is not a bool expression");
        }
        return new PreparedQuery() {
            @Override
            public CompiledTuple createArgumentTuple() {
                return new CompiledTuple(params);
            }

            @Override
            public void execute(Tuple arguments, RowConsumer consumer) throws StreamBaseException {
                Tuple row = joined.createTuple();
                int n = schema.getFieldCount();
                for (int i = 0; i < params.getFieldCount(); i++) {
                    row.setField(n + i, arguments.getField(i));
                }
                List<Tuple> snapshot;
                synchronized (rows) {
                    snapshot = new ArrayList<>(rows);
                }
                for (Tuple r : snapshot) {
                    for (int i = 0; i < n; i++) {
                        row.setField(i, r.getField(i));
                    }
                    if (Boolean.TRUE.equals(test.evaluate(row))) {
                        consumer.consume(r);
                    }
                }
            }
        };
    }
}
