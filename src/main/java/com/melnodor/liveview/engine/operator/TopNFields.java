package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Msg;

import org.slf4j.Logger;

/**
 * This class outputs additional Fields used for creating the payload's for the future Queries.
 */
public class TopNFields extends Operator implements Parameterizable {

	public static final long serialVersionUID = 1359116874352L;
	
	private Logger logger;
	
	private String direction;
	private String orderby;
	
	/**
	 * Every name here must exist in the input schema, because the cache tuple uses the input
	 * schema. Typecheck checks only the direction and order-by fields.
	 */
	private static final String COPY_FIELDS[] = {
		"CQSInternalID", "CQSServerID", "CQSQueryID", "CQSConnectionID",
		"CQSMessageType", "CQSMatchNumber", "CQSScopeTransition",
		"CQSSequenceNumber", "CQSErrorCode", 
		
		"_DelayedMilliSeconds", "_MaxRecordsLimit", "_SnapshotType", "_OrderBy",
		"_Direction"
	};
	
	private static final String REVERSEDIRECTION_NAME = "_ReverseDirection";
	private static final String CACHETUPLE_NAME = "_Cache";
	private static final String OLDFIELD_NAME = "_Old";
	
	private boolean hasOldField = false;

	private int inputPorts = 1;
	private int outputPorts = 1;
	
	private Schema outputSchema;
	private Schema inputSchema;
	private Schema cacheSchema;
	
	public TopNFields() {
		this.logger = getLogger();
		setPortHints(inputPorts, outputPorts);
		setDisplayName(this.getClass().getSimpleName());
		setShortDisplayName(this.getClass().getSimpleName());

		setDirection("");
		setOrderby("");

	}

	@Override
	public void typecheck() throws TypecheckException {
		requireInputPortCount(inputPorts);
		
		inputSchema = getInputSchema(0);
		// The _Old field is optional. When present, it supplies values for order-by fields that
		// are null in the current tuple.
		hasOldField = inputSchema.hasField(OLDFIELD_NAME);
		
		Schema.Field inputFields[] = inputSchema.getFields();
		// The output keeps every input field at the same index, then appends _ReverseDirection and
		// _Cache. processTuple relies on this order when copying by index.
		Schema.Field outputFields[] = new Schema.Field[inputFields.length+2];
		int i = 0;
		for (i=0; i<inputFields.length; i++){
			outputFields[i]=inputFields[i];
		}
		
		outputFields[i++] = new Schema.Field(REVERSEDIRECTION_NAME, CompleteDataType.forString());
		
		cacheSchema = inputSchema;
		outputFields[i++] = new Schema.Field(CACHETUPLE_NAME, CompleteDataType.forTuple(inputSchema));
		
		setOutputSchema(0, new Schema(null, outputFields));
		outputSchema = getOutputSchema(0);
		
		// Check direction
		if ( !inputSchema.hasField( getDirection() ) ) {
			String msg = Msg.format( "The direction field {0} is not in the input", getDirection());
			throw new PropertyTypecheckException(this, "Direction", msg);
		}
		
		// check OrderBy
		if ( !inputSchema.hasField( getOrderby() ) ) {
			String msg = Msg.format( "The OrderBy field {0} is not in the input", getOrderby());
			throw new PropertyTypecheckException(this, "OrderBy", msg);
		}
	}

	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
	
		Tuple out = outputSchema.createTuple();
		
		// Copy over input fields.
		for ( int i = 0; i < inputSchema.getFieldCount(); i++){
			// Copying by index works only because the input fields occupy the first positions of
			// the output schema.
			out.setField(i, tuple.getField(i));
		}
		
		// Create cache tuple.
		Tuple cacheTuple = cacheSchema.createTuple();
		
		// Copy over some fields.
		for ( String f : COPY_FIELDS){
			cacheTuple.setField(f, tuple.getField(f));
		}
		
		// Copy OrderBy Fields.
		// orderby field based on the comma separated list.
		String OrderByFields[] = tuple.getString(getOrderby()).split(",");
		for (String f : OrderByFields){
			f=f.trim();
			// A null order-by field is filled from _Old when that field exists and is not null;
			// otherwise it stays unset in the cache tuple.
			if (tuple.isNull(f)){
				if (hasOldField && !tuple.isNull(OLDFIELD_NAME)){
					Tuple old = (Tuple)tuple.getField(OLDFIELD_NAME);
					cacheTuple.setField(f, old.getField(f));
				}
			}else{
				cacheTuple.setField(f, tuple.getField(f));
			}
		}
		
		// Assign Cache
		out.setField( CACHETUPLE_NAME, cacheTuple);
		
		
		// Reverse Direction
		// Reverse the ASC and DESC order based on the comma separated list.
		String dirFields[] = tuple.getString(getDirection()).split(",");
		
		StringBuilder sb = new StringBuilder();
		// A "d" (any case) becomes "a"; every other entry becomes "d". For example, "a,D, d" gives "d,a,a".
		for (int i=0; i<dirFields.length; i++){
			if (i!=0)
				sb.append(",");
			if (dirFields[i].trim().equalsIgnoreCase("d"))
				sb.append("a");
			else
				sb.append("d");
		}
		
		// Assign Reverse Direction
		out.setString(REVERSEDIRECTION_NAME, sb.toString());
		
		
		sendOutput(0, out);
	}

	@Override
	public void init() throws StreamBaseException {
		super.init();
		
		// The schema captured during typecheck is replaced with the runtime output schema before
		// any tuple is processed.
		outputSchema = getRuntimeOutputSchema(0);
	}

	@Override
	public void shutdown() {
	}
	
	public void setDirection(String direction) {
		this.direction = direction;
	}
	
	public String getDirection() {
		return direction;
	}
	
	public void setOrderby(String orderby) {
		this.orderby = orderby;
	}
	
	public String getOrderby() {
		return orderby;
	}
	
	/**
	 * Both properties are always enabled for editing.
	 */
	public boolean shouldEnableDirection() {
		return true;
	}
	
	public boolean shouldEnableOrderby() {
		return true;
	}
	

}
