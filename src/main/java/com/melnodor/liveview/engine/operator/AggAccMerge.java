/*
 * Merges the per-shard aggregate accumulators of one query into a top-level accumulator, then
 * emits the serialised state of every group that changed. The accumulators live in the runtime's
 * shared object manager under keys built by AggAccUtil from a shard index, a connection ID and a
 * query ID. Shards use indices 0 to NumShards-1 and the top-level accumulator uses NumShards+1.
 * typecheck validates the input and fixes a five-field output schema, and init fetches the runtime
 * schema and the manager, so init must run before processTuple. AggAccRemove deletes the same
 * keys.
 */
package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.dynagg.DynAggregateAccumulator;
import com.melnodor.sb.runtime.dynagg.DynAggregateAccumulatorFactory;
import com.melnodor.sb.util.Msg;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;

/**
 * An operator used by an aggregate query to merge the aggregate accumulators of all shards
 * and emit the serialised state of each changed group
 * 
 */
public class AggAccMerge extends Operator implements Parameterizable
{
    public static final long serialVersionUID = 1407438830970L;
	private Logger logger;

	@SuppressWarnings("unused")
	private int NumShards;
	
	@SuppressWarnings("unused")
	private String liveviewName;
	
	@SuppressWarnings("unused")
	private Schema tableSchema;

	@SuppressWarnings("unused")
	private boolean shadowing;

	@SuppressWarnings("unused")
	private Schema caseInsensitiveSchema;
	
	private String displayName = "Aggregate Accumulator Result";

	private static final String QUERY_ID_NAME       = "CQSQueryID";
	private static final String CONNECTION_ID_NAME = "CQSConnectionID";
	private static final String INTERNAL_ID_NAME    = "CQSInternalID";
	private static final String CQSREFERENCE_COUNT_NAME    = "CQSReferredCount";
	/**
	 * These name fields inside each serialised state tuple; they are read to fill the reference
	 * count and internal ID output fields.
	 */
	private static final String CEP_REF_COUNT_NAME = "_refCount";
	private static final String CEP_ID_NAME = "_id";

	/**
	 * _AggExpr holds the aggregate expression text and _GroupBy the group-by expressions on input;
	 * _States is the output field that carries one serialised group.
	 */
	private static final String AGGEXPRS_NAME = "_AggExpr";
	private static final String GROUPBY_NAME = "_GroupBy";
	private static final String STATES_NAME = "_States";
	private Schema inputSchema;
	private Schema outputSchema;
	
	/**
	 * Assigned in init; every accumulator lookup and registration goes through it.
	 */
	private Operator.SharedObjectManager sharedMgr;
	

    public AggAccMerge()
    {
    	logger = getLogger();
        setPortHints(1, 1);

        
        setDisplayName(displayName);
        setShortDisplayName(this.getClass().getSimpleName());
        // Defaults to zero shards until the NumShards parameter is set; with zero the merge loop
        // in processTuple does nothing.
        setNumShards(0);
        
    }

	public void typecheck() throws TypecheckException {
		requireInputPortCount(1);

		// Each of the three required fields must be present with the exact type. Any exception in
		// this block, including the TypecheckExceptions thrown here, is rethrown wrapped in a new
		// TypecheckException.
		try {
			inputSchema = this.getInputSchema(0);
			
	        if ( !inputSchema.hasField(CONNECTION_ID_NAME) || 
	        		inputSchema.getField(CONNECTION_ID_NAME).getCompleteDataType() != CompleteDataType.forString()) {
	        	throw new TypecheckException(Msg.format("Input must have {0} as string field", CONNECTION_ID_NAME));
	        }
	        
	        if ( !inputSchema.hasField(QUERY_ID_NAME) || inputSchema.getField(QUERY_ID_NAME).getCompleteDataType() != CompleteDataType.forString()) {
	        	throw new TypecheckException(Msg.format("Input must have {0} as string field", QUERY_ID_NAME));
	        }
	
	        if( !inputSchema.hasField(GROUPBY_NAME) || !inputSchema.getField(GROUPBY_NAME).getCompleteDataType().equals(CompleteDataType.forList(CompleteDataType.forString())) ){
	        	throw new TypecheckException(Msg.format("Input must have {0} as List<string> field", GROUPBY_NAME));
	        }
			
		} catch (Exception e) {
			throw new TypecheckException(e);
		}

		
        // Output layout: connection ID, query ID, reference count, internal ID, and one serialised
        // group state whose tuple schema is DynAggregateAccumulator.BLOB_SERIALISATION_SCHEMA.
        Schema.Field [] outputFields = new Schema.Field [5];
        int i=0;
        outputFields[i++] = new Schema.Field(CONNECTION_ID_NAME, CompleteDataType.forString());
        outputFields[i++] = new Schema.Field(QUERY_ID_NAME, CompleteDataType.forString());
        outputFields[i++] = new Schema.Field(CQSREFERENCE_COUNT_NAME, CompleteDataType.forLong());
        outputFields[i++] = new Schema.Field(INTERNAL_ID_NAME, CompleteDataType.forLong());
        outputFields[i++] = new Schema.Field(STATES_NAME, CompleteDataType.forTuple(DynAggregateAccumulator.BLOB_SERIALISATION_SCHEMA));
        
        outputSchema = new Schema(null, outputFields);
        setOutputSchema(0, outputSchema);
    }

    
    /**
     * Logs any failure, Errors included, under the operator name and rethrows it as a
     * StreamBaseException.
     */
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        try {
        	processTupleImp(inputPort, tuple);
        } catch (Throwable e) {
        	logger.warn(getName(),e);
			throw new StreamBaseException(e);
        }
	}
	
    public void processTupleImp(int inputPort, Tuple tuple) throws StreamBaseException
	{
    	String connectionID = tuple.getString(CONNECTION_ID_NAME);
    	String queryID = tuple.getString(QUERY_ID_NAME);

		String aggExprs = tuple.getString(AGGEXPRS_NAME);
		
		String[] groupby;
		// A null list, an empty list, or a list whose first entry is null each mean no grouping
		// and give an empty array. For example, ["sym", "side"] gives a two-element array, while
		// [null] gives none.
		if (!tuple.isNull(GROUPBY_NAME) && tuple.getList(GROUPBY_NAME).size() > 0 && tuple.getList(GROUPBY_NAME).get(0) != null){
        	groupby = new String[ tuple.getList(GROUPBY_NAME).size()];
        	tuple.getList(GROUPBY_NAME).toArray(groupby);
        } else {
            groupby = new String[0];
        }
		
		DynAggregateAccumulator aggAcc;

		//Does the top-level accumulator exist?
		String topSaKey = AggAccUtil.getSharedAccumulatorKey(getNumShards()+1, connectionID, queryID);
		// Index NumShards+1 keeps the top-level entry apart from shard keys 0..NumShards-1; with 4
		// shards it uses index 5.
		SharedAccumulator sharedAcc = (SharedAccumulator) sharedMgr.getSharedObject(topSaKey);
		
		//If it does not exist then create one
		if (sharedAcc == null) {
			//Check the projection to make sure the max(CQSShardSequenceNumber) is present
			//If not add a hidden max() expression over the shard sequence number
			if (!aggExprs.contains("max(CQSShardSequenceNumber)"))
				aggExprs = Msg.format("{0}, max(CQSShardSequenceNumber) as {1}",aggExprs, "_MaxCQSShardSequenceNumber");
			
			try {
                // Case-insensitive field names are passed to the factory only when that schema has
                // fields.
                if (caseInsensitiveSchema.getFieldCount() > 0 ) {
                    List<String> cii = Arrays.asList(caseInsensitiveSchema.getFieldNames());
    				aggAcc = DynAggregateAccumulatorFactory.create(liveviewName, aggExprs, groupby, tableSchema, null, cii);
                }
                else {
    				aggAcc = DynAggregateAccumulatorFactory.create(liveviewName, aggExprs, groupby, tableSchema);
                }
			} catch (StreamBaseException e) {
				logger.debug(getName(),e);
				throw e;
			} catch (Exception e) {
				logger.debug(getName(),e);
				throw new StreamBaseException(e);
			}
			
			// Built the same way as topSaKey, so later tuples for this connection and query find
			// this accumulator.
			String saKey = AggAccUtil.getSharedAccumulatorKey(getNumShards()+1, connectionID, queryID);
			sharedMgr.registerSharedObject(saKey, new SharedAccumulator(aggAcc) );
		} else {
			// An existing accumulator is reused with a warning; this tuple's _AggExpr and _GroupBy
			// are then not applied.
			logger.warn(Msg.format("{0} AggAccMerge misused - found an AggregateAccumulator when not expected", getName()));
			aggAcc = sharedAcc.getValue();
		}
		
		//For each shard merge all the states
		for (int i=0;i<getNumShards();i++) {
	    	String key = AggAccUtil.getSharedAccumulatorKey(i, connectionID, queryID);
	    	SharedAccumulator shardAcc =  (SharedAccumulator) sharedMgr.getSharedObject(key);
	    	
	    	try {
	    		// The top-level accumulator is locked first and the shard second, and the finally
	    		// releases them in reverse order. Clearing the shard's dirty flags after the merge
	    		// marks its changes as consumed.
	    		aggAcc.lock();
	    		shardAcc.getValue().lock();
	    		aggAcc.merge(shardAcc.getValue());
	    		shardAcc.getValue().clearAllDirtyFlags();
	    		
			} finally {
				shardAcc.getValue().unlock();
				aggAcc.unlock();
			}
		}
		// One output tuple is reused for every group, so the IDs set here carry over to each
		// emitted tuple.
		Tuple outputTuple = outputSchema.createTuple();
		outputTuple.setString(CONNECTION_ID_NAME,connectionID);
		outputTuple.setString(QUERY_ID_NAME, queryID);
		
		//For each changed group emit a tuple
		Iterable<Tuple> states;
		try {
			aggAcc.lock();
			// Only groups flagged dirty are serialised, one blob tuple per group, while the
			// accumulator lock is held.
			states = aggAcc.serialiseAllDirtyValuesToBlobTuples();
		} finally {
			aggAcc.unlock();
		}
		for (Tuple t : states) {
			outputTuple.setTuple(STATES_NAME, t);
			// _refCount is read as an int and widened to long for CQSReferredCount.
			outputTuple.setLong(CQSREFERENCE_COUNT_NAME, (long)t.getInt(CEP_REF_COUNT_NAME));
			outputTuple.setLong(INTERNAL_ID_NAME, t.getLong(CEP_ID_NAME));
			sendOutput(0, outputTuple);
		}
	
	}

    @Override
    public void init() throws StreamBaseException
    {
        super.init();
        // Tuples are created from the runtime output schema rather than the one built in
        // typecheck.
        outputSchema = getRuntimeOutputSchema(0);
        sharedMgr = getRuntimeEnvironment().getSharedObjectManager();
        
    }


    public void shutdown() {
    	
    }


	public void setNumShards(int NumShards) {
	    this.NumShards = NumShards;
	}
	public int getNumShards() { return NumShards; }
	
	public void setLiveviewName(String tableName) {
	    this.liveviewName = tableName;
	}
	public String getLiveviewName() { return liveviewName; }
	
	public void setTableSchema(Schema TableSchema) {
	    this.tableSchema = TableSchema;
	}
	public Schema getTableSchema() { return tableSchema; }

	public void setDoShadowTables(boolean b) {
		this.shadowing = b;
	}
	
	public boolean getDoShadowTables() {
		return this.shadowing;
	}

	public void setCaseInsensitive(Schema QueryParameter) {
	    this.caseInsensitiveSchema = QueryParameter;
	}
	public Schema getCaseInsensitive() { return caseInsensitiveSchema; }

}
