/*
 * Runs a query on a table for each input tuple, through a cache of prepared queries. typecheck
 * resolves the table accessor and works out the parameter and output schemas. init turns them into
 * the two copiers and the cache. processTuple prepares or reuses the query for the predicate text,
 * fills its arguments from the input and collects every matching row, then either sorts and sends
 * the rows or hands them to sendStates for aggregation. The cache is private, or it is shared
 * through the shared object manager by every operator naming the same sharedCachePartner.
 */
package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.CompiledTuple;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCopier;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PreparedQuery;
import com.melnodor.sb.operator.TableAccessor;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.runtime.TableAccessorImpl;
import com.melnodor.sb.runtime.dynagg.DynAggregateAccumulator;
import com.melnodor.sb.runtime.dynagg.DynAggregateAccumulatorFactory;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.LRUMap;
import org.slf4j.Logger;

/**
 * Runs a query on a table for each input tuple. The rows meeting the input's predicate
 * (_TaPredicateExpr, all rows when null; the input's QueryParameter fields, and NOW with
 * handleTimeWindow, are its parameters) go out one tuple each, ordered by sortKey when the sort hint
 * is ALWAYS (FREE sorts only when no cost, and this table keeps no ordered index). With doAggExprs
 * the rows are aggregated instead (_AggExpr grouped by _TaGroupBy) and each group's serialised state
 * goes out, as AggAccMerge sends them (doShadowTables adds the groups' highest shard sequence number,
 * as AggAccSnap does). copyInput puts the input's fields in every output tuple.
 */
public class AccessorQuery extends Operator implements Parameterizable
{
	private static final long serialVersionUID = 1347312245214L;

	private Logger logger = getLogger();

	private static final String PREDICATE_NAME = "_TaPredicateExpr";
	private static final String AGGEXPRS_NAME = "_AggExpr";
	private static final String GROUPBY_NAME = "_TaGroupBy";
	private static final String NOW_NAME = "NOW";

	/**
	 * Read from a system property, 1000 when unset; it is also the default of cacheSize.
	 */
	private static final int MAX_QUERY_CACHE_SIZE = Util.getIntSystemProperty("liveview.accessorquery.max.cache.size", 1000);

	private String tableName = "";
	private String sortOrder = "ASCEND";
	private String orderforce = "FREE";
	private String sortKey;
	/**
	 * With a shared cache, only the size given by the operator that registers it first takes
	 * effect.
	 */
	private int cacheSize = MAX_QUERY_CACHE_SIZE;
	private String sharedCachePartner;
	private boolean copyInput;
	private boolean handleTimeWindow;
	private boolean doAggExprs;
	private boolean doShadowTables;
	/**
	 * Only the names of these fields count; typecheck takes each parameter's type from the
	 * same-named input field.
	 */
	private Schema QueryParameter;

	private TableAccessor ta;
	private Schema parameterSchema;
	private Schema outputSchema;
	private TupleCopier inputCopier;
	private TupleCopier rowCopier;
	private Map<String, PreparedQuery> qCache;

	public AccessorQuery()
	{
		setPortHints(1, 1);
		setDisplayName("Table Accessor Query");
		setShortDisplayName(getClass().getSimpleName());
	}

	@Override
	public void typecheck() throws TypecheckException
	{
		requireInputPortCount(1);
		try
		{
			// ta is set here and used by init and processTuple, so typecheck must run before them.
			ta = getTableAccessor(tableName);
		}
		catch (StreamBaseException e)
		{
			throw new PropertyTypecheckException(this, "tableName", e.getMessage(), e);
		}
		if (ta == null)
		{
			throw new PropertyTypecheckException(this, "tableName", Msg.format("Table name \"{0}\" cannot be found", tableName));
		}
		Schema inputSchema = getInputSchema(0);
		List<Schema.Field> params = new ArrayList<Schema.Field>();
		List<Schema.Field> out = new ArrayList<Schema.Field>();
		try
		{
			// getField throws TupleException when the field is absent, and that becomes a
			// TypecheckException below; the predicate field is required in every mode.
			inputSchema.getField(PREDICATE_NAME).checkType(CompleteDataType.forString());
			if (doAggExprs)
			{
				inputSchema.getField(AGGEXPRS_NAME).checkType(CompleteDataType.forString());
				inputSchema.getField(GROUPBY_NAME).checkType(CompleteDataType.forList(CompleteDataType.forString()));
			}
			else if (isSorted())
			{
				// Fails typecheck when the table has no field named sortKey.
				ta.getSchema().getField(sortKey);
			}
			for (Schema.Field f : QueryParameter == null ? Schema.EMPTY_SCHEMA : QueryParameter)
			{
				params.add(new Schema.Field(f.getName(), inputSchema.getField(f.getName()).getCompleteDataType()));
			}
		}
		catch (TupleException e)
		{
			throw new TypecheckException(e);
		}
		if (handleTimeWindow)
		{
			// NOW follows the query parameters and is typed as a timestamp.
			params.add(new Schema.Field(NOW_NAME, CompleteDataType.forTimestamp()));
		}
		parameterSchema = new Schema(null, params);
		if (copyInput)
		{
			out.addAll(inputSchema.fields());
		}
		if (doAggExprs)
		{
			out.add(new Schema.Field("CQSReferredCount", CompleteDataType.forLong()));
			out.add(new Schema.Field("CQSInternalID", CompleteDataType.forLong()));
			out.add(new Schema.Field("_States", CompleteDataType.forTuple(DynAggregateAccumulator.BLOB_SERIALISATION_SCHEMA)));
		}
		else
		{
			for (Schema.Field f : ta.getSchema())
			{
				// With copyInput, a table field whose name is already among the input fields is
				// not added a second time.
				if (!copyInput || !inputSchema.hasField(f.getName()))
				{
					out.add(f);
				}
			}
		}
		List<Schema.Field> copies = new ArrayList<Schema.Field>();
		for (Schema.Field f : out)
		{
			copies.add(new Schema.Field(f.getName(), f.getCompleteDataType()));
		}
		outputSchema = setOutputSchema(0, new Schema(null, copies));
	}

	/** The partner cache, shared by the operators naming the same key, holds prepared queries. */
	static class SharedQueryCache implements SharedObject
	{
		final Map<String, PreparedQuery> cache;

		@SuppressWarnings("unchecked")
		SharedQueryCache(int size)
		{
			// Synchronised because several operators may reach the shared map; the LRUMap drops
			// the least recently used query beyond size entries.
			cache = java.util.Collections.synchronizedMap(new LRUMap(size));
		}

		public void startObject() {}
		public void resumeObject() {}
		public void suspendObject() {}
		public void shutdownObject() {}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void init() throws StreamBaseException
	{
		super.init();
		outputSchema = getRuntimeOutputSchema(0);
		inputCopier = new TupleCopier(getInputSchema(0), outputSchema, false);
		rowCopier = new TupleCopier(ta.getSchema(), outputSchema, false);
		if (!Util.isEmpty(sharedCachePartner))
		{
			SharedObjectManager sharedMgr = getRuntimeEnvironment().getSharedObjectManager();
			// Locking on the class keeps two operators that start together from registering two
			// separate caches under the same key.
			synchronized (SharedQueryCache.class)
			{
				SharedQueryCache shared = (SharedQueryCache) sharedMgr.getSharedObject(sharedCachePartner);
				if (shared == null)
				{
					shared = new SharedQueryCache(cacheSize);
					sharedMgr.registerSharedObject(sharedCachePartner, shared);
				}
				qCache = shared.cache;
			}
		}
		else
		{
			qCache = new LRUMap(cacheSize);
		}
	}

	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException
	{
		// A null predicate means all rows; the predicate text is the cache key, so each distinct
		// text is prepared once.
		String predicate = tuple.isNull(PREDICATE_NAME) ? "true" : tuple.getString(PREDICATE_NAME);
		PreparedQuery pq = qCache.get(predicate);
		if (pq == null)
		{
			pq = ((TableAccessorImpl) ta).prepare(predicate, parameterSchema);
			qCache.put(predicate, pq);
		}
		CompiledTuple args = pq.createArgumentTuple();
		for (Schema.Field f : parameterSchema)
		{
			// NOW always gets the current time, and every other parameter is copied by name from
			// the input.
			args.setField(f.getName(), f.getName().equals(NOW_NAME) && handleTimeWindow ? Timestamp.now() : tuple.getField(f.getName()));
		}
		List<Tuple> rows = new ArrayList<Tuple>();
		// All matching rows are buffered before anything is sent, because sorting and aggregation
		// both need the full set.
		pq.execute(args, rows::add);

		// One output tuple is reused: the input fields are copied once, and each row overwrites
		// the row fields before it is sent.
		Tuple out = outputSchema.createTuple();
		if (copyInput)
		{
			inputCopier.copyTuple(tuple, out);
		}
		if (doAggExprs)
		{
			sendStates(tuple, rows, out);
			return;
		}
		if (isSorted())
		{
			Comparator<Tuple> bySortKey = this::compareBySortKey;
			// A sortOrder starting with DESCEND in any case reverses the order; any other value
			// sorts ascending.
			rows.sort(sortOrder.toUpperCase().startsWith("DESCEND") ? bySortKey.reversed() : bySortKey);
		}
		for (Tuple row : rows)
		{
			rowCopier.copyTuple(row, out);
			sendOutput(0, out);
		}
	}

	/** Orders rows by their sortKey values, nulls first. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private int compareBySortKey(Tuple a, Tuple b)
	{
		try
		{
			Comparable x = (Comparable) a.getField(sortKey);
			Comparable y = (Comparable) b.getField(sortKey);
			// A null sorts first: x null and y set gives 0 - 1 = -1, x set and y null gives 1, and
			// both null gives 0.
			return x == null || y == null ? (x == null ? 0 : 1) - (y == null ? 0 : 1) : x.compareTo(y);
		}
		catch (TupleException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private void sendStates(Tuple tuple, List<Tuple> rows, Tuple out) throws StreamBaseException
	{
		String aggExprs = tuple.getString(AGGEXPRS_NAME);
		// as AggAccSnap does, so that AggAccResult reads these states
		if (doShadowTables && !aggExprs.contains("max(CQSShardSequenceNumber"))
		{
			// Example: "sum(a) as s" becomes "sum(a) as s, max(CQSShardSequenceNumber) as
			// _MaxCQSShardSequenceNumber"; nothing is appended when such a max is already present.
			aggExprs = Msg.format("{0}, max(CQSShardSequenceNumber) as {1}", aggExprs, "_MaxCQSShardSequenceNumber");
		}
		// A null group-by list means no grouping fields.
		List<?> groupBy = tuple.isNull(GROUPBY_NAME) ? Arrays.asList() : tuple.getList(GROUPBY_NAME);
		DynAggregateAccumulator aggAcc = DynAggregateAccumulatorFactory.create(tableName, aggExprs,
				groupBy.toArray(new String[0]), ta.getSchema());
		for (Tuple row : rows)
		{
			aggAcc.add(row);
		}
		// One output tuple per serialised group state; the int reference count is widened to the
		// long output field.
		for (Tuple state : aggAcc.serialiseAllDirtyValuesToBlobTuples())
		{
			out.setLong("CQSReferredCount", state.getInt("_refCount"));
			out.setLong("CQSInternalID", state.getLong("_id"));
			out.setTuple("_States", state);
			sendOutput(0, out);
		}
		logger.debug(Msg.format("{0}: {1} rows aggregated for {2}", getName(), rows.size(), aggExprs));
	}

	private boolean isSorted()
	{
		// Sorting needs both a non-empty sortKey and orderforce ALWAYS in any case; FREE and every
		// other value leave rows in query order.
		return !Util.isEmpty(sortKey) && "ALWAYS".equalsIgnoreCase(orderforce);
	}

	public void setTableName(String tableName) { this.tableName = tableName; }
	public String getTableName() { return tableName; }

	public void setSortOrder(String sortOrder) { this.sortOrder = sortOrder; }
	public String getSortOrder() { return sortOrder; }

	public void setOrderforce(String orderforce) { this.orderforce = orderforce; }
	public String getOrderforce() { return orderforce; }

	public void setSortKey(String sortKey) { this.sortKey = sortKey; }
	public String getSortKey() { return sortKey; }

	public void setCacheSize(int cacheSize) { this.cacheSize = cacheSize; }
	public int getCacheSize() { return cacheSize; }

	public void setSharedCachePartner(String sharedCachePartner) { this.sharedCachePartner = sharedCachePartner; }
	public String getSharedCachePartner() { return sharedCachePartner; }

	public void setCopyInput(boolean copyInput) { this.copyInput = copyInput; }
	public boolean getCopyInput() { return copyInput; }

	public void setHandleTimeWindow(boolean handleTimeWindow) { this.handleTimeWindow = handleTimeWindow; }
	public boolean getHandleTimeWindow() { return handleTimeWindow; }

	public void setDoAggExprs(boolean doAggExprs) { this.doAggExprs = doAggExprs; }
	public boolean getDoAggExprs() { return doAggExprs; }

	public void setDoShadowTables(boolean doShadowTables) { this.doShadowTables = doShadowTables; }
	public boolean getDoShadowTables() { return doShadowTables; }

	public void setQueryParameter(Schema QueryParameter) { this.QueryParameter = QueryParameter; }
	public Schema getQueryParameter() { return QueryParameter; }
}
