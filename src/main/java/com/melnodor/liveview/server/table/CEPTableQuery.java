package com.melnodor.liveview.server.table;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.server.event.query.BeginSnapshotEvent;
import com.melnodor.liveview.server.event.query.EndSnapshotEvent;
import com.melnodor.liveview.server.event.query.QueryExceptionEvent;
import com.melnodor.liveview.server.event.query.listener.QueryEventListener;
import com.melnodor.liveview.server.event.tuple.AbstractTupleEvent;
import com.melnodor.liveview.server.event.tuple.TupleAddedEvent;
import com.melnodor.liveview.server.event.tuple.TupleRemovedEvent;
import com.melnodor.liveview.server.event.tuple.TupleUpdatedEvent;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCopier;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.DeMUXStreamBaseClient;
import com.melnodor.sb.client.DequeueResult;
import com.melnodor.sb.qt.runtime.SECFactory;
import com.melnodor.sb.qt.runtime.SimpleExprsCalculator;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives dequeued batches from a remote table subscription and turns each tuple into LiveView
 * events. The control code comes from TransferControlField, the row from ContainedData.
 */
public class CEPTableQuery implements DeMUXStreamBaseClient.DequeueListener {
	private Logger logger = LoggerFactory.getLogger(CEPTableQuery.class);

    private QueryEventListener listener;
    private Schema schema = null;
    private int controlFieldIndex;
    private int containedDataFieldIndex;
    /**
     * Continuous queries skip the initial snapshot until its first EndSnapshot, which is not
     * forwarded.
     */
    private boolean waitingForSnapshotEnd = false;
    private List<Integer> allChanged;
    private final String logicalName;
	private String tableName;
    private final QueryModel queryModel;
    /**
     * Remaining rows before the limit is reported. Once it passes zero it goes negative and no
     * further limit checks run.
     */
    private int limit;
    private LiveViewQueryType type;

    //used for calculated columns
    private SimpleExprsCalculator sec = null;
    private TupleCopier tupleCopier = null;
    private Schema tableSchema;
    private Tuple tableTuple;
    private final String blackListedFunctionForCalculatedColumn = Util.getSystemProperty(
            "liveview.calccolumn.blacklist",
            "getNodeName,getTableSize,getParallelRoot,getPath,getContainer,calljava,sleep");
    
	public CEPTableQuery(String name,String tableName, QueryEventListener listener, LiveViewQueryType type, QueryModel queryModel) {
        this.logicalName = name;
		this.tableName=tableName;
        this.listener = listener;
        this.queryModel = queryModel;
        this.limit= queryModel.getLimit();
        this.type = type;
        if (type == LiveViewQueryType.CONTINUOUS) {
            waitingForSnapshotEnd = true;
        }
        
        // The calculator schema puts a "_DeltaMask" blob at index 0 and shifts the table fields up
        // by one, so a 3-field table gives 4 fields.
        if(queryModel.isCalcColumnQuery()){
        	// prepare the sec
        	int nField=queryModel.getCatalogedTable().getSchema(false).getFieldCount()+1;
        	Schema.Field[] finalFields = new Schema.Field[nField];
        	finalFields[0]=new Schema.Field("_DeltaMask", CompleteDataType.forBlob());
        	int i=1;
        	
        	for(Schema.Field f : queryModel.getCatalogedTable().getSchema(false).getFields() ){
        		finalFields[i++]=f;
        	}
        	
        	tableSchema = new Schema(null,finalFields);
        	sec = SECFactory.createCacheCalculator(queryModel.getProjection(), tableSchema, tableSchema.getFieldCount(), blackListedFunctionForCalculatedColumn);
        	tableTuple = tableSchema.createTuple();
        	
        }

        // Updates always report every query column as changed.
        buildAllChanged(queryModel.getSchema().getFieldCount());
    }

    @Override
	/**
	 * Handles the tuples dequeued from the table stream and dispatches them as LiveView events.
	 */
	public void consume(DequeueResult commands) {
		
		
		// The schema comes from whichever arrives first, this batch or the subscribe result.
		if (schema==null)
			setSchema(commands.getSchema());
		
		for (Tuple ctr : commands) {
			try {
				int control = ctr.getInt(this.controlFieldIndex);
				switch (control) {
				case 1: // BeginSnapshot
					if (waitingForSnapshotEnd){
						// do nothing we are waiting for the snapshot end already
						continue;
					}

					// reset the limit
					limit= queryModel.getLimit();
					new BeginSnapshotEvent(this).dispatch(listener);
					break;
				case 2: // EndSnapshot
					if (waitingForSnapshotEnd) { // end of LiveView snapshot
						waitingForSnapshotEnd = false;
					} else { // end of query snapshot
						new EndSnapshotEvent(this).dispatch(listener);
					}
					break;
				case 3: // insert on snapshot
					if (waitingForSnapshotEnd)
						continue;
					
					// With limit 2, rows 1 and 2 pass. Row 3 sends the over-limit exception and is
					// still added, and the limit becomes -1, so nothing more is reported.
					if (limit>=0 && limit--==0){
						new QueryExceptionEvent(this,LiveViewExceptionType.SNAPSHOT_OVER_LIMIT.error()).dispatch(listener);
					}
					
					new TupleAddedEvent(this, 0L, getResultTuple(ctr.getTuple(this.containedDataFieldIndex)),queryModel).dispatch(listener);
					break;
				// No waiting check here, so inserts from updates are forwarded even before the
				// snapshot end.
				case 4:// insert on update
					if (limit>=0&&limit--==0){
						new QueryExceptionEvent(this,LiveViewExceptionType.UPDATE_OVER_LIMIT.error()).dispatch(listener);
					}
					
					new TupleAddedEvent(this, 0L, getResultTuple(ctr.getTuple(this.containedDataFieldIndex)),queryModel).dispatch(listener);
					break;
				case 5: // update
					AbstractTupleEvent evt = new TupleUpdatedEvent(this, 0L,
							getResultTuple(ctr.getTuple(this.containedDataFieldIndex)), this.allChanged,queryModel);
					evt.dispatch(listener);
					break;
				case 6: // delete
					if (ctr.isNull(this.containedDataFieldIndex)) {
					    // Delete with no contained data is treated like an empty snapshot.
					    limit= queryModel.getLimit();
					    if (type != LiveViewQueryType.CONTINUOUS) {
					        new BeginSnapshotEvent(this).dispatch(listener);
					        new EndSnapshotEvent(this).dispatch(listener);
					    }
					    continue;
					}
					// A removed row frees one slot, but only while limit checking is still active.
					if (limit>=0)
						limit++;
					TupleRemovedEvent removeEvent = new TupleRemovedEvent(
							this, 0L, getResultTuple(ctr.getTuple(this.containedDataFieldIndex)), queryModel);
					removeEvent.dispatch(listener);
					break;
				// The exception is caught below, so an unknown code skips only this tuple.
				default: // Table does not send any other control type.
					throw new RuntimeException(
							"Bad data from a Table stream!");
				}
			} catch (Exception e) {
				// A failure, including a failed dispatch, is logged and skips only this tuple; the
				// rest of the batch is still handled.
				logger.warn(e.getMessage(), e);
			}
		}
	}
    
    //applies the calculated columns when the query has them
    private Tuple getResultTuple(Tuple originalTableTuple) throws TupleException, EvalException, CloneNotSupportedException{
    	if(!queryModel.isCalcColumnQuery()){
    		return originalTableTuple;
    	}
    	
    	// The copier is built from the first tuple's schema and reused, and tableTuple is
    	// overwritten on every call.
    	if( tupleCopier==null){
    		tupleCopier = new TupleCopier(originalTableTuple.getSchema(), tableSchema,false);
    	}
    	
    	tupleCopier.copyTuple(originalTableTuple, tableTuple);
    	return sec.calculateWithTuple(tableTuple);
	}

	//when the connection closes we send the appropriate exception to the LiveView query listener
    public void connectionClosed() {
        LiveViewException ex = LiveViewExceptionType.TABLE_IS_SHUTTING_DOWN.error(tableName);
        QueryExceptionEvent excep = new QueryExceptionEvent(this, ex);
        excep.dispatch(listener);
    }
    
   
    //we only want to set the schema once.
    synchronized public void setSchema(Schema schema) {
        if (this.schema == null) {
            this.schema = schema;
            controlFieldIndex = schema.getFieldIndex("TransferControlField");
            containedDataFieldIndex = schema.getFieldIndex("ContainedData");
        }
    }

    //builds a full list of all columns that have been modified.
    public  void buildAllChanged(int nc) {
        this.allChanged = new ArrayList<Integer>();
        for(int i = 0; i < nc; i++) {
            this.allChanged.add(i);
        }
    }
    
    public String getLogicalName(){
    	return logicalName;
    }

}
