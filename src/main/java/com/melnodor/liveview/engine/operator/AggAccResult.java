/*
 * Turns serialised aggregate group states into result rows. typecheck parses the projection and
 * group-by text, builds a DynAggregateAccumulator, and derives the output schema from its value
 * schema plus a CQSDelete flag. init needs that accumulator to build a tuple copier, so typecheck
 * must run first. processTuple loads each incoming state blob into the accumulator and emits one
 * row per dirty group, setting CQSDelete when the group is empty.
 */
package com.melnodor.liveview.engine.operator;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCopier;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.dynagg.DynAggregateAccumulator;
import com.melnodor.sb.runtime.dynagg.DynAggregateAccumulatorFactory;
import com.melnodor.sb.util.Msg;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

/**
 * An operator used by an aggregate query to turn serialised aggregate states into
 * result tuples, flagging groups that became empty for deletion
 * 
 */
public class AggAccResult extends Operator implements Parameterizable
{
    public static final long serialVersionUID = 1407438830970L;
	private Logger logger;

	@SuppressWarnings("unused")
	private Schema baseTableSchema;

	@SuppressWarnings("unused")
	private Schema caseInsensitiveSchema;
	
	@SuppressWarnings("unused")
	private String aggTableName;
	
	@SuppressWarnings("unused")
	private String groupby;
	
	@SuppressWarnings("unused")
	private String projection;
	
	private String displayName = "Aggregate Accumulator Result";
	
	/**
	 * Created in typecheck and kept for the operator's life; it is reloaded from every input blob
	 * and guarded by its own lock.
	 */
	private DynAggregateAccumulator aggAcc;

	private final String CQSDELETE_NAME    = "CQSDelete";
	/**
	 * dataField stays -1 if the input lacks _States. Typecheck reports that case as an error, so
	 * processTuple never runs with it.
	 */
	int dataField = -1;
	int sourceInternalIdField = -1;
	int destInternalIdField = -1;

	private Schema outputSchema;
	/**
	 * Reused for every emitted row: the copier overwrites the value fields, and CQSDelete is set
	 * each time.
	 */
	private Tuple outputTuple;
	private TupleCopier tupleCopier = null;
	private TupleCopier deleteTupleCopier = null;

    private Schema stateSchema = DynAggregateAccumulator.BLOB_SERIALISATION_SCHEMA;
	
	

    public AggAccResult()
    {
    	logger = getLogger();
        setPortHints(1, 1);
        
        setDisplayName(displayName);
        setShortDisplayName(this.getClass().getSimpleName());
        // The group-by defaults to an empty string rather than null.
        setGroupBy("");
        
    }

	public void typecheck() throws TypecheckException {
		requireInputPortCount(1);

		
		try {
			dataField = findSourceField(getInputSchema(0), "_States");
		} catch (LiveViewException e) {
			logger.warn(getAggTableName(),e);
			throw new TypecheckException(e);
		}
		
		// The hidden max is always appended here. For example, projection "sum(qty) as total"
		// becomes "sum(qty) as total, max(CQSShardSequenceNumber) as _MaxCQSShardSequenceNumber".
		String aggExprs = Msg.format("{0}, max(CQSShardSequenceNumber) as {1}",projection, "_MaxCQSShardSequenceNumber");
    			
		try {
			List<SBExpr> parsedGroupBy = ExprUtil.parseExprList(groupby);
			List<SBExpr> parsedProjection = ExprUtil.parseExprList(aggExprs);
            // Case-insensitive field names go to the factory when that schema is set and has
            // fields; otherwise an empty list is passed.
            if ( caseInsensitiveSchema != null && caseInsensitiveSchema
                    .getFieldCount() > 0 ) {
                List<String> cii = Arrays.asList(caseInsensitiveSchema
                        .getFieldNames());
            	aggAcc = DynAggregateAccumulatorFactory.create(aggTableName,
            			parsedProjection, parsedGroupBy, getBaseTableSchema(), null,
            			cii);
            }
            else {
            	aggAcc = DynAggregateAccumulatorFactory.create(aggTableName,
            			parsedProjection, parsedGroupBy, getBaseTableSchema(),null,Collections.EMPTY_LIST);
            }
		} catch (Exception e) {
			// Parse or compile errors in either expression list are logged and turned into a
			// TypecheckException.
			logger.warn("Failed to create/compile AggregateAccumulator",e);
			throw new TypecheckException(e);
		}

		Schema resultSchema = aggAcc.getValueSchema();
		// One extra slot holds CQSDelete, placed after all value fields. For example, a
		// three-field value schema gives a four-field output with CQSDelete at index 3.
		Schema.Field [] fields = new Schema.Field[resultSchema.getFieldCount()+1];
		int i=0;
		
		for(Schema.Field f : resultSchema) {
			fields[i++] = f;
		}
		
		fields[i++] = new Schema.Field(CQSDELETE_NAME, CompleteDataType.forBool());
		
		 
		outputSchema = new Schema(null,fields);
        setOutputSchema(0, outputSchema);
    }

	
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
    	
    	// dataField is the index of _States found in typecheck.
    	Tuple state = tuple.getTuple(dataField);
		//Load the serialised state into the accumulator and emit each dirty group
		
		aggAcc.lock();
		try {
			// The accumulator is filled from the blob, and then only its dirty keys are emitted.
			aggAcc.setValueFromSerialisedBlob(state);
		
			Iterable<DataClassBase> dcbKeys= aggAcc.getDirtyKeys();
			
			for (DataClassBase dcb : dcbKeys ) {
				tupleCopier.copyTuple(aggAcc.getValueAsTuple(dcb), outputTuple);
				// A group whose accumulator is empty gets CQSDelete true, marking its row for
				// deletion; any other group gets false.
				if (aggAcc.isEmpty(dcb))
					outputTuple.setBoolean(CQSDELETE_NAME, true);
				else
					outputTuple.setBoolean(CQSDELETE_NAME, false);
				
					
	            sendOutput(0, outputTuple);
			}
			
			// Dirty flags are cleared only after every dirty row has been sent.
			aggAcc.clearAllDirtyFlags();
		} catch (Exception e) {
			// Any failure, including one from sendOutput, is logged and rethrown as a
			// StreamBaseException; the finally still releases the lock.
			logger.warn("Failed to merge agg state",e);
			throw new StreamBaseException(e);
		} finally {
			aggAcc.unlock();
		}
        
	}
	
	private int findSourceField(Schema sourceSchema, String fieldName) throws LiveViewException {
		int fieldIndex = sourceSchema.getFieldIndex(fieldName);
		// A missing field raises AGGREGATE_STREAM_ERROR instead of returning -1.
		if (fieldIndex == -1)
			throw LiveViewExceptionType.AGGREGATE_STREAM_ERROR.error();
		return fieldIndex;
	}


    @Override
    public void init() throws StreamBaseException
    {
        super.init();
        outputSchema = getRuntimeOutputSchema(0);
        outputTuple = outputSchema.createTuple();
        // The copier maps the accumulator's value schema onto the runtime output schema and relies
        // on aggAcc having been built in typecheck.
        tupleCopier = new TupleCopier(aggAcc.getValueSchema(), outputSchema, false); 
        
    }


    public void shutdown() {
    	
    }

	public void setBaseTableSchema(Schema baseTableSchema) {
		this.baseTableSchema = baseTableSchema;
	}
	
	public void setCaseInsensitiveFieldsSchema(Schema baseTableSchema) {
		this.caseInsensitiveSchema = baseTableSchema;
	}
	
	public Schema getBaseTableSchema() {
		return this.baseTableSchema;
	}
	
	public Schema getCaseInsensitiveFieldsSchema() {
		return this.caseInsensitiveSchema;
	}
	
	public void setAggTableName(String aggTableName) {
		this.aggTableName = aggTableName;
	}
	public String getAggTableName() {
		return this.aggTableName;
	}

	public void setGroupBy(String groupby) {
		this.groupby = groupby;
	}
	public String getGroupBy() {
		return this.groupby;
	}

	public void setProjection(String projection) {
		this.projection = projection;
	}
	public String getProjection() {
		return this.projection;
	}
}
