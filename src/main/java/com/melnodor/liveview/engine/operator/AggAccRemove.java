/*
 * Deletes the shared aggregate accumulators of one query, using the same keys as AggAccMerge: the
 * top-level one and one per shard. It then forwards the input tuple unchanged. init must run
 * first, because it obtains the shared object manager that processTuple uses.
 */
package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;

import org.slf4j.Logger;

/**
 * 
 * An operator used by an Aggregate query. It removes the state of aggregation accumulator from memory.
 * 
 */

public class AggAccRemove extends Operator implements Parameterizable
{
    public static final long serialVersionUID = 1407438830970L;
	private Logger logger;

	private int NumShards;
	
	private String displayName = "Remove Aggregate Accumulator state";
	
	private static final String QUERY_ID_NAME = "CQSQueryID";
	private static final String CONNECTION_ID_NAME = "CQSConnectionID";

	private Schema outputSchema;
	
	private Operator.SharedObjectManager sharedMgr;
	

    public AggAccRemove()
    {
    	logger = getLogger();
        setPortHints(1, 1);
        
        setDisplayName(displayName);
        setShortDisplayName(this.getClass().getSimpleName());
        setNumShards(0);

        
    }

	/**
	 * The output schema is the input schema, since tuples pass through unchanged.
	 */
	public void typecheck() throws TypecheckException {
		requireInputPortCount(1);
		//Nothing to check- doesn't matter what is coming in
		setOutputSchema(0, this.getInputSchema(0));
    }

    
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
    	String connectionID = tuple.getString(CONNECTION_ID_NAME);
    	String queryID = tuple.getString(QUERY_ID_NAME);
		
    	// Index NumShards+1 is the top-level accumulator and shards use 0..NumShards-1. The shard
    	// count must equal the one given to AggAccMerge, or some entries stay registered.
    	String topSaKey = AggAccUtil.getSharedAccumulatorKey(getNumShards()+1, connectionID, queryID);
		sharedMgr.removeSharedObject(topSaKey);
		
		for (int i=0;i<getNumShards();i++) {
	    	String key = AggAccUtil.getSharedAccumulatorKey(i, connectionID, queryID);
	    	
	    	sharedMgr.removeSharedObject(key);
		}
		// The tuple is forwarded only after every removal has run.
		sendOutput(0, tuple);
	}

    @Override
    public void init() throws StreamBaseException
    {
        super.init();
        outputSchema = getRuntimeOutputSchema(0);
        sharedMgr = getRuntimeEnvironment().getSharedObjectManager();
        
    }


    public void shutdown() {
    	
    }


	public void setNumShards(int NumShards) {
	    this.NumShards = NumShards;
	}
	public int getNumShards() { return NumShards; }

}
