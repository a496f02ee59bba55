/*
 * Runs a table query for each input tuple and folds the matching rows into an aggregate
 * accumulator that is shared through the runtime's shared-object manager and keyed by shard
 * number, connection ID and query ID. `typecheck` must run first: it resolves the table accessor,
 * checks the input fields, fixes the output schema and builds a local prepared-query cache. `init`
 * then picks either that local cache or a cache shared under the partner key. When an accumulator
 * already exists, the query is treated as an underflow: the accumulator is reset and refilled, and
 * its dirty flags are restored. When shadowing is on, each tuple that created a fresh accumulator
 * sends one output tuple per dirty group, carrying the group's maximum shard sequence number.
 */
package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.CompiledTuple;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PreparedQuery;
import com.melnodor.sb.operator.RowConsumer;
import com.melnodor.sb.operator.TableAccessor;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.runtime.TableAccessorImpl;
import com.melnodor.sb.runtime.dynagg.DynAggregateAccumulator;
import com.melnodor.sb.runtime.dynagg.DynAggregateAccumulatorFactory;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.LRUMap;
import org.slf4j.Logger;

public class AggAccSnap extends Operator implements Parameterizable
{
	private static final long serialVersionUID = 1347312245215L;

	private Logger logger;

	private String tableName;
	private String liveviewName;
	private String displayName = "Table Accessor Aggregate Accumulator";

	private final static String PREDICATE_NAME = "_TaPredicateExpr"; 
	private final static String AGGEXPRS_NAME =  "_AggExpr";
	private final static String GROUPBY_NAME = "_TaGroupBy";


	
	private final static String SHARD_NUMBER_NAME = "_ShardNumber";
	private final static String QUERY_ID_NAME = "CQSQueryID";
	private final static String CONNECTION_ID_NAME = "CQSConnectionID";
	
	/**
	 * When true, `processTupleImp` emits output tuples for newly created accumulators.
	 */
	private boolean shadowing;

	private TableAccessor ta;

	/**
	 * Every field of this schema is copied by name from the input tuple into the query's argument
	 * tuple, so `typecheck` requires each one to exist in the input.
	 */
	private Schema QueryParameter;

	private Schema caseInsensitiveSchema;
	private Schema tableSchema;

	private int cacheSize;

	/**
	 * When not empty, prepared queries come from a `ShardedAccessorCache` registered under this
	 * key instead of the local `qCache`.
	 */
	private String partnerKey;

	private Schema inputSchema;

	private Schema outputSchema;

	/**
	 * Created once in `init` and overwritten for every emission.
	 */
	private Tuple outputTuple;

	private SharedObjectManager sharedMgr;

	/**
	 * Reset to false for each tuple; `getAccumulator` sets it to true when it finds an existing
	 * shared accumulator, which it returns already locked.
	 */
	private boolean dynamicUnderflow;

	
	/**
	 * Defaults to 1000 entries; this is the initial value of `cacheSize`.
	 */
	private static final int MAX_QUERY_CACHE_SIZE = Util
	.getIntSystemProperty(
			"liveview.accessorquery.max.cache.size", 1000);
	
	/**
	 * Selects the `consume` branch that logs add failures and keeps going, instead of logging
	 * schemas and rethrowing.
	 */
	private static final boolean INC_POOR_PERFORMANCE = Util
		.getBooleanSystemProperty(
			"liveview.agg.inc.poor", false);
	
	private Map<String, PreparedQuery> qCache;

	private ShardedAccessorCache sharedAccessorCache = null;

	private final boolean forceUnderflow;

	public AggAccSnap()
	{
		logger = getLogger();

		setDisplayName(displayName);
		setShortDisplayName(getClass().getSimpleName());
		setTableName("");
		setCacheSize(MAX_QUERY_CACHE_SIZE);
		setDoShadowTables(false);
		setPortHints(1, 1);

		/*
		 * Whether aggregate queries are forced to underflow. The default comes
		 * from liveview.dynamic.agg.force.underflow.default (false if unset) and
		 * can be overridden per container with
		 * liveview.dynamic.agg.force.underflow.<containerName>.
		 */
		boolean forceUnderFlowDefault = Util
			.getBooleanSystemProperty(
				"liveview.dynamic.agg.force.underflow.default", false);
		// The property name uses the lowercased container name, so a container named Orders reads
		// liveview.dynamic.agg.force.underflow.orders. Here the flag only suppresses the
		// missing-underflow-key warning and triggers a log line in `init`.
		forceUnderflow = Util
			.getBooleanSystemProperty(
				String.format("liveview.dynamic.agg.force.underflow.%s",getContainerName().toLowerCase()), 
				forceUnderFlowDefault);
	}


	/**
	 * `QueryParameter` must be set before this runs, because its fields are read here.
	 */
	@Override
	public void typecheck() throws TypecheckException
	{
		requireInputPortCount(1);

		String table = getTableName();
		try
		{
			ta = getTableAccessor(table);
		}
		catch (StreamBaseException e)
		{
			throw new PropertyTypecheckException(this, "tableName",
					MessageFormat.format(
							"Table name \"{0}\" cannot be found", table), e);
		}

		inputSchema = getInputSchema(0);
		try
		{
			if (!inputSchema.hasField(PREDICATE_NAME))
				throw new TypecheckException("Missing input field: " + PREDICATE_NAME);
			inputSchema.getField(PREDICATE_NAME).checkType(CompleteDataType.forString());


	        if (!inputSchema.hasField(GROUPBY_NAME))
	        	throw new TypecheckException("Missing input field: " + GROUPBY_NAME);
	        inputSchema.getField(GROUPBY_NAME).checkType(CompleteDataType.forList(CompleteDataType.forString()));
		}
		catch (TupleException e)
		{
			throw new TypecheckException(e);
		}
		
		// A parameter field that is missing from the input fails the typecheck with the message
		// from the field lookup.
		Schema.Field[] fields = QueryParameter.getFields();
		for (int i = 0; i < fields.length; i++)
		{
			String parameterName = fields[i].getName();
			try
			{
				inputSchema.getField(parameterName);
			}
			catch (TupleException e)
			{
				throw new PropertyTypecheckException(this, e.getMessage(), e);
			}
		}
		
		
		// The connection and query IDs together act as the output key, and the maximum sequence
		// number is the only value.
		Schema.Field[] feilds =
		{
			new Schema.Field(CONNECTION_ID_NAME, CompleteDataType.forString()),
			new Schema.Field(QUERY_ID_NAME, CompleteDataType.forString()),
			new Schema.Field("_MaxCQSShardSequenceNumber", 
					CompleteDataType.forLong()),
		};
		outputSchema = new Schema(null, feilds);
		setOutputSchema(0, outputSchema);
		
		// Once `cacheSize` entries exist, the least recently used entry is evicted.
		qCache = new LRUMap(cacheSize);

	}

	/**
	 * Any Throwable, Errors included, is logged under the operator name and rethrown as a
	 * `StreamBaseException`.
	 */
	@Override
	public void processTuple(int inputPort, Tuple tuple)
		throws StreamBaseException
	{
		try
		{
			processTupleImp(inputPort, tuple);
		}
		catch (Throwable t)
		{
			logger.warn(getName(),t);
			throw new StreamBaseException(t);
		}
	}
	
	public void processTupleImp(int inputPort, Tuple tuple)
		throws StreamBaseException
	{			
		String predicate;

		if (!tuple.isNull(PREDICATE_NAME))
		{
			predicate = tuple.getString(PREDICATE_NAME); 
		}
		else
		{
			// A null predicate becomes "true", so every row in the table matches.
			predicate = "true";
		}
		String aggExprs = tuple.getString(AGGEXPRS_NAME);


		// The shadow output reads `_MaxCQSShardSequenceNumber`, so the aggregate is appended
		// unless the text already contains it. For example, "sum(q) as s" becomes "sum(q) as s,
		// max(CQSShardSequenceNumber) as _MaxCQSShardSequenceNumber". The check is a plain
		// substring test.
		if (!aggExprs.contains("max(CQSShardSequenceNumber"))
		{
			aggExprs = Msg.format("{0}, max(CQSShardSequenceNumber) as {1}", aggExprs,
					"_MaxCQSShardSequenceNumber");
		}

		String groupby[];
		// Grouping applies only when the list is non-null and non-empty and its first element is
		// non-null; otherwise an empty array means a single group.
		if (!tuple.isNull(GROUPBY_NAME) && tuple.getList(GROUPBY_NAME).size() > 0
				&& tuple.getList(GROUPBY_NAME).get(0) != null)
		{
			groupby = new String[tuple.getList(GROUPBY_NAME).size()];
			tuple.getList(GROUPBY_NAME).toArray(groupby);
		}
		else
		{
			groupby = new String[0];
		}

		// Tuples that differ in predicate, aggregate text or group-by list get separate cache
		// entries.
		String pqKey = Msg.format("{0}-{1}-{2}", predicate,
				aggExprs, Util.toString(groupby));

		PreparedQuery pq;
		// A null `qCache` means `init` chose the partner-shared cache; otherwise a miss on the
		// local LRU prepares the query and stores it.
		if (qCache == null )
		{
			pq = sharedAccessorCache.getPQ(pqKey, tuple, predicate);
		}
		else {
			pq = qCache.get(pqKey);
			if (pq == null)
			{
				pq = makeAggPreparedQuery(tuple, predicate);
				qCache.put(pqKey, pq);
			}
		}

		dynamicUnderflow = false;
		AcessoryQueryRowConsumer rc;

		// get a shared acc here
		try
		{
			// Building the consumer looks up or creates the shared accumulator, and it may set
			// `dynamicUnderflow` and take the accumulator's lock along the way.
			rc = 
				new AggregateAccumulatorRowConsumer(
					tuple.getInt(SHARD_NUMBER_NAME),
					tuple.getString(CONNECTION_ID_NAME),
					tuple.getString(QUERY_ID_NAME),
					aggExprs,
					groupby);
		}
		catch (StreamBaseException e)
		{
			logger.debug(getName(),e);
			throw e;
		}
		catch (Exception e)
		{
			logger.debug(getName(),e);
			throw new StreamBaseException(e);
		}

		

		Collection<DataClassBase> dirtyKeys = null;
		
		// For an existing accumulator, the dirty keys and underflowing keys are saved before
		// `reset` wipes its state, and the query below then refills it from every matching row.
		if (dynamicUnderflow)
		{
			assert (rc.getAggAcc().isLocked());
			try
			{
				if (groupby.length != 0)
				{
					// This is a copied set, taken because `reset` follows; its add semantics are
					// what de-duplicate the underflow keys below.
					dirtyKeys = new HashSet<DataClassBase>(rc.getAggAcc().getDirtyKeys());
				}

				/*
				 * The underflowing keys might be the same as one of the dirty keyes (from the
				 * add operations above), so we need to distinct. If it is not distinct
				 * then the underflowing key will get toggled off in the finally block
				 */
				Collection<DataClassBase> uks = rc.getAggAcc().getUnderflowingKeys();
				if ( !forceUnderflow && uks == null )
				{
					logger.warn(
							String.format("Was an underflow, but no underflow keys found: %s", 
								getTableName()));
				}
				
				if ( uks != null && dirtyKeys != null )
				{
					for (DataClassBase uk : uks)
					{
						if ( ! dirtyKeys.add(uk) )
						{
							logger.debug(Msg.format("Dirty list already had underflow key: {0}",
									rc.getAggAcc().getKeyTuple(uk)));
						}
					}
				}
				// The lock taken in `getAccumulator` stays held through the query and is released
				// in the finally block.
				rc.getAggAcc().reset();
			}
			catch (Throwable t)
			{
				// the accumulator was not reset, so release its lock
				rc.getAggAcc().unlock();
				throw new StreamBaseException(t);
			}
		}


		// get a tuple to pass as the parameter list to the pq
		CompiledTuple ct = pq.createArgumentTuple();
		// The values come from the current input tuple, so the same prepared query can serve
		// different parameter values.
		Schema.Field[] fields = QueryParameter.getFields();
		for (int i = 0; i < fields.length; i++)
		{
			String parameterName = fields[i].getName();
			ct.setField(parameterName, tuple.getField(parameterName));
		}

		try
		{
			// A freshly created accumulator is returned unlocked, so it is locked here; on both
			// paths the finally block unlocks it.
			if (!dynamicUnderflow)
			{
				rc.getAggAcc().lock();
			}
			// `execute` calls `rc.consume` for each row that matches the predicate.
			pq.execute(ct, rc);		// add my lines into the accumulator
		}
		catch (Throwable t)
		{
			throw new StreamBaseException(t);
		}
		finally
		{
			// Refilling marks every group dirty, so the flags are cleared and only the saved
			// groups are marked again. Without grouping, the single group is marked instead.
			if (dynamicUnderflow)
			{
				rc.getAggAcc().clearAllDirtyFlags();
				if (dirtyKeys != null)
				{
					for (DataClassBase dcb : dirtyKeys)
					{
						rc.getAggAcc().markDirty(dcb);
					}
				}
				else if ( groupby.length == 0 )
				{
					// when there is no groupby, all rows have same groupby key
					assert ( ! rc.getAggAcc().hasGroupBy() ) : this; //sanity check
					rc.getAggAcc().markDirty();
				}
				else 
				{
					logger.warn(Msg.format("Expected a zero groupby list, but got: {0} for {1} {2} {3}",
						groupby.length, 
						tuple.getInt(SHARD_NUMBER_NAME), 
						tuple.getString(CONNECTION_ID_NAME), 
						tuple.getString(QUERY_ID_NAME)));					
				}
			}
			rc.getAggAcc().unlock();
		}

		if (shadowing)
		{
			// On the underflow path nothing is emitted for this tuple.
			if (dynamicUnderflow)	// only send when not an underflow
				return; 
			
			
			Iterable<Tuple> results;
			try
			{
				// The dirty values are fetched under the lock, but they are iterated after it has
				// been released.
				rc.getAggAcc().lock();

				// here the results come ot us encoded in a tuple.
				results = rc.getAggAcc().getDirtyValues();		
			}
			finally
			{
				rc.getAggAcc().unlock();
			}
			
			// The shared `outputTuple` is refilled and sent once per dirty value; the IDs come
			// from the input tuple and the sequence number from the value.
			for (Tuple t : results)
			{
				
				// These next 2 fields are the key.
				outputTuple.setString(CONNECTION_ID_NAME,
						tuple.getString(CONNECTION_ID_NAME));
				outputTuple.setString(QUERY_ID_NAME,
						tuple.getString(QUERY_ID_NAME));

				long maxCQSShardSequenceNumber = t
						.getLong("_MaxCQSShardSequenceNumber");
				outputTuple.setLong(
						"_MaxCQSShardSequenceNumber",
						maxCQSShardSequenceNumber);

				sendOutput(0, outputTuple);
			}
		}
	}

	/**
	 * Prepares the predicate against the table accessor, with `QueryParameter` as its parameter
	 * schema; it needs `ta` to be a `TableAccessorImpl`, and non-StreamBase exceptions are
	 * wrapped.
	 */
	private PreparedQuery makeAggPreparedQuery(Tuple tuple, String predicate)
			throws StreamBaseException
	{
		try
		{
			PreparedQuery pq =
				((TableAccessorImpl)ta)
					.prepare(predicate, QueryParameter);
			return pq;
		}
		catch (StreamBaseException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new StreamBaseException(e);
		}
	}
	
	/**
	 * A row consumer that also exposes the accumulator it fills and the number of rows it has
	 * consumed.
	 */
	interface AcessoryQueryRowConsumer extends RowConsumer
	{
		int getReturnedCount();
		DynAggregateAccumulator getAggAcc();
	}
	/**
	 * this consumer makes no assumptions about the locking of the associated aggregate. 
	 */
	class AggregateAccumulatorRowConsumer implements AcessoryQueryRowConsumer 
	{
		/**
		 * Obtained once in the constructor; on the underflow path it is already locked.
		 */
		final DynAggregateAccumulator aggAcc;

		private int rowCount;

		@Override
		public DynAggregateAccumulator getAggAcc() { return aggAcc; }

		public AggregateAccumulatorRowConsumer(int shardNumber,
				String connectionID, String queryID, String aggExprs,
				String[] groupByExprs) throws Exception
		{
			aggAcc = getAccumulator(shardNumber, connectionID, queryID, aggExprs, groupByExprs);
            rowCount = 0;
		}

		/**
		 * Each row is added to the accumulator, and `rowCount` rises even when the lenient branch
		 * swallowed an add failure.
		 */
		public void consume(Tuple row) throws StreamBaseException
		{
			if ( INC_POOR_PERFORMANCE )
			{
				try
				{
					aggAcc.add(row);
				}
				catch (Exception e)
				{
					logger.warn(getName(), e);
				}
			}
			else
			{
				
				DataClassTupleBase dcTuple = null;
				try
				{
					aggAcc.add(row);
				}
				catch ( Throwable t )
				{
					logger.warn(getName(), t);
	                String humanString = "Unknown.";
	                if ( dcTuple == null )
	                {
	                	humanString = "Unknown.  Cast falied -- DataClassTupleBase from " + row.getClass().getName();
	                }
	                else 
	                {
	                	humanString = dcTuple.getSchema().toHumanString();
	                }
					// The placeholders are out of order: {2} is the row count, {0} the row schema,
					// {3} the schema text and {1} the table schema.
					logger.warn(Msg.format("Row {2} consumer: row Schema: {0}, DBC schema" + 
	                		                 "{3}, table schema {1}", 
	                				row.getSchema().toHumanString(),
	                				ta.getSchema().toHumanString(),
	                				rowCount,
	                				humanString
	                				));
	                throw new StreamBaseException(t);
				}

			}

			rowCount++;
		}
		
		public int getReturnedCount() { return rowCount; }

	};

	/**
	 * Looks up the accumulator under the "SA-shard-connection-query" key. On a miss it builds one
	 * with the factory and registers it; on a hit it sets `dynamicUnderflow` and locks it before
	 * returning.
	 */
	private DynAggregateAccumulator getAccumulator(
			int shardNumber,
			String connectionID, 
			String queryID, 
			String aggExprs, 
			String[] groupByExprs )
		throws ClassNotFoundException, StreamBaseException
	{
		// SharedAccumulator is the shared wrapped for the DynAggregateAccumulator
		// saKey is the name within the shared memory directory
		String saKey = AggAccUtil.getSharedAccumulatorKey(
				shardNumber,
				connectionID,
				queryID);

		SharedAccumulator sharedAcc = (SharedAccumulator) sharedMgr.getSharedObject(saKey);

		DynAggregateAccumulator aggAcc;

		if (sharedAcc == null)
		{
			try
			{
				// `caseInsensitiveSchema` must be non-null, and its field names are passed to the
				// factory only when it has fields.
				if (caseInsensitiveSchema.getFieldCount() > 0)
				{
					List<String> cii = Arrays.asList(caseInsensitiveSchema.getFieldNames());
					aggAcc = DynAggregateAccumulatorFactory.create(liveviewName, aggExprs,
							groupByExprs, tableSchema,
							((TableAccessorImpl)ta).getPhysicalSchema(), cii);
				}
				else
				{
					aggAcc = DynAggregateAccumulatorFactory.create(liveviewName, aggExprs,
							groupByExprs, tableSchema,
							((TableAccessorImpl)ta).getPhysicalSchema());
				}
				sharedMgr.registerSharedObject(saKey, new SharedAccumulator(aggAcc));
			}
			catch (StreamBaseException e)
			{
				logger.debug(getName(),e);
				throw e;
			}
			catch (Exception e)
			{
				logger.debug(getName(),e);
				throw new StreamBaseException(e);
			}
		}
		else 
		{
			dynamicUnderflow = true;
			aggAcc = sharedAcc.getValue();
			aggAcc.lock();
		}
		return aggAcc;
	}

	/**
	 * Runs after `typecheck` and reuses the output schema set there to create the single reusable
	 * output tuple.
	 */
	public void init() throws StreamBaseException
	{
		super.init();
		
		inputSchema = getInputSchema(0);

		outputSchema = getOutputSchema(0);
		outputTuple = outputSchema.createTuple();
		
       sharedMgr = getRuntimeEnvironment().getSharedObjectManager();

		if ( ! Util.isEmpty(partnerKey) )
		{
			this.sharedMgr = this.getRuntimeEnvironment().getSharedObjectManager();
			this.sharedAccessorCache = (ShardedAccessorCache) sharedMgr.getSharedObject(partnerKey);

			// The first operator to use a given partner key creates the shared cache and registers
			// it; later operators find it and reuse it.
			if (sharedAccessorCache == null)
			{
				sharedAccessorCache = new ShardedAccessorCache(cacheSize);
				this.sharedMgr.registerSharedObject(partnerKey, sharedAccessorCache);
			}
		}
		else 
		{
			qCache = new LRUMap(cacheSize);
		}

		if ( forceUnderflow )
		{
			logger.info(
					String.format("Table %s is forcing aggregate query underflows", 
							getContainerName()));
		}

	}

	public void shutdown()
	{
	}

	public void setTableName(String tableName)
	{
		this.tableName = tableName;
	}

	public String getTableName()
	{
		return tableName;
	}

	public void setLiveviewName(String liveviewName)
	{
		this.liveviewName = liveviewName;
	}

	public String getLiveviewName()
	{
		return liveviewName;
	}

	public void setDoShadowTables(boolean doShadowTables)
	{
		this.shadowing = doShadowTables;
	}

	public boolean getDoShadowTables()
	{
		return shadowing;
	}

	/**
	 * Read only when an LRU map is created in `typecheck` or `init`, so a later change does not
	 * resize existing caches.
	 */
	public void setCacheSize(int size)
	{
		this.cacheSize = size;
	}

	public int getCacheSize()
	{
		return cacheSize;
	}

	public void setSharedCachePartner(String partnerKey)
	{
		this.partnerKey = partnerKey;
	}

	public String getSharedCachePartner()
	{
		return partnerKey;
	}

	public void setQueryParameter(Schema QueryParameter)
	{
		this.QueryParameter = QueryParameter;
	}

	public Schema getQueryParameter()
	{
		return QueryParameter;
	}

	public void setCaseInsensitive(Schema caseInsensitive)
	{
		this.caseInsensitiveSchema = caseInsensitive;
	}

	public Schema getCaseInsensitive()
	{
		return caseInsensitiveSchema;
	}

	public void setTableSchema(Schema tableSchema)
	{
		this.tableSchema = tableSchema;
	}

	public Schema getTableSchema()
	{
		return tableSchema;
	}
	
 
	
	/**
	 * A shared LRU of prepared queries for operators with the same partner key. As an inner class
	 * it prepares queries through the accessor of the operator that created it, and its lifecycle
	 * callbacks do nothing.
	 */
	public class ShardedAccessorCache implements SharedObject
	{
		private LRUMap sCache;

		public ShardedAccessorCache(int cachSize)
		{
			sCache = new LRUMap(cachSize);
		}

		/**
		 * Synchronized so that the lookup, the prepare and the insert happen as one step for all
		 * operators that share the cache.
		 */
		public synchronized PreparedQuery getPQ(
				String pqKey, 
				Tuple tuple, 
				String predicate) 
			throws StreamBaseException
		{
			PreparedQuery pq = (PreparedQuery)sCache.get(pqKey);
			if ( pq != null )
			{
				return pq;
			}
			pq = makeAggPreparedQuery(tuple, predicate);
			sCache.put(pqKey, pq);
			return pq;
		}
			
		public boolean putPQ(String pqKey, PreparedQuery pq)
		{
			// Returns true only when the key had no earlier entry.
			return sCache.put(pqKey, pq) == null;
		}
		
		
		@Override
		public void resumeObject() throws StreamBaseException
		{
		}

		@Override
		public void shutdownObject() throws StreamBaseException
		{
		}

		@Override
		public void startObject() throws StreamBaseException
		{
		}

		@Override
		public void suspendObject() throws StreamBaseException
		{
		}

	}

	
}
