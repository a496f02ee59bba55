package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;

import org.slf4j.Logger;

/**
 * Emits one tuple per input, shaped by schema0, with a _DeltaMask blob marking which data fields
 * changed against the input's nested "Old" tuple.
 */
public class DeltaField extends Operator implements Parameterizable 
{
	public static final long serialVersionUID = 1436447304902L;
	private Logger logger;
	private String displayName = "Delta Fields";

	private int inputPorts = 1;
	private int outputPorts = 1;	
    private Schema outputSchema;	
    private Schema inputSchema;
    private Tuple outputTuple;
    
    private Schema oldSchema;
    private Tuple oldTuple;
    
	private Schema schema0;
	
    private byte[] deltaBitMask;

    private int SCOPE_TRANSITION_ENTER=0;

	public DeltaField() 
	{
		logger = getLogger();
		setPortHints(inputPorts, outputPorts);
		setDisplayName(displayName);
		setShortDisplayName(this.getClass().getSimpleName());
	}

	public void typecheck() throws TypecheckException 
	{
		requireInputPortCount(inputPorts);

		// Captured here for use in processTupleImp; the output schema is taken from the schema0
		// parameter unchanged.
		inputSchema = getInputSchema(0);

        setOutputSchema(0, schema0);
	}

	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException 
	{
		try
		{
			processTupleImp(inputPort, tuple);
		}
		catch (Throwable t)
		{
			// Any failure, including runtime errors, is only logged and the input produces no
			// output; nothing reaches the caller.
			logger.warn(getName(),  t);
		}
    }

	
	public void processTupleImp(int inputPort, Tuple tuple) throws StreamBaseException 
	{
        // outputTuple is reused on every call, so clearing it keeps an earlier row's values, such
        // as _DeltaMask, from carrying into this one.
        outputTuple.clear();
        
        // fill this tuple
        Tuple oldInputTuple = null;
        if (! tuple.isNull("Old"))
        {
        	oldInputTuple = tuple.getTuple("Old");
        }

        boolean addEvent = false;
        int bitOffset = 0;
        
        // A scope transition of 0 is treated as a new row, and no _DeltaMask is set on its output.
        if (tuple.getInt("CQSScopeTransition") == SCOPE_TRANSITION_ENTER)
        {
        	// new row
        	// _DeltaMask will be null
        	addEvent = true;
        }
        else
        {   // we always have to provide a mask, even if all zero
            // can't assume the caller cleared it
        	for (int i = 0; i < deltaBitMask.length; ++i)
            {
                // deltaBitMask is shared across calls, so stale bits from the previous tuple must
                // be cleared.
                deltaBitMask[i] = 0; // clear each time
            }
        }
        
        for (Schema.Field f : schema0.getFields())
        {
        	// incrementing bitOffset will be skipped for internal fields
        	if (f.getName().equals("CQSInternalID"))
        	{
        		// The CQS bookkeeping fields below copy through and take no mask bit.
        		outputTuple.setLong("CQSInternalID", getNonNulllong("CQSInternalID", tuple));
        	}
        	else if (f.getName().equals("CQSSequenceNumber"))
        	{
        		outputTuple.setLong("CQSSequenceNumber",getNonNulllong("CQSSequenceNumber", tuple));
        	}
        	else if (f.getName().equals("CQSErrorCode"))
        	{
        		outputTuple.setInt("CQSErrorCode", getNonNullint("CQSErrorCode", tuple));
        	}
        	else if (f.getName().equals("CQSScopeTransition"))
        	{
        		outputTuple.setInt("CQSScopeTransition", getNonNullint("CQSScopeTransition", tuple));
        	}
        	else if (f.getName().equals("CQSShardSequenceNumber"))
        	{
        		outputTuple.setLong("CQSShardSequenceNumber", getNonNulllong("CQSShardSequenceNumber", tuple));
        	}
        	else if (f.getName().equals("CQSMessageType"))
        	{
        		// Always set to this constant, whatever the input carries.
        		outputTuple.setString("CQSMessageType", "QueryResult");
        	}
        	else if (f.getName().equals("_Old"))
        	{
        		if (oldInputTuple != null)
        		{
        			// oldTuple is reused, so it is cleared before copying; null nested values are
        			// left unset.
        			oldTuple.clear();
    	        	for (Schema.Field nestedField : f.getNestedFields()) {
    	        		String name = nestedField.getName();
    	        		
    	        		// strip off the _Old. coming from the incoming schema
    	        		name = name.substring(name.indexOf('.')+1);
						if (! oldInputTuple.isNull(name))
							oldTuple.setField(name, oldInputTuple.getField(name));
    	        	}
        			outputTuple.setTuple("_Old", oldTuple);
        		}

        	}
        	else
        	{
        		// get Old from the input's "Old"
        		Object value, OldValue = null;
        		
        		/*
        		 * A data field that occurs both before and after the union
        		 * is renamed to query_<name> during compilation.  Here, if the
        		 * current field name is not found in the input schema, we try
        		 * that decorated name.
        		 * TODO: Don't assume that a missing field is the renamed
        		 * case, and might actually be the schemaless case!
        		 */

        		if (oldSchema.hasField(f.getName()) && oldInputTuple != null)
        		{
        			if (! oldInputTuple.isNull(f.getName()))
        				OldValue = oldInputTuple.getField(f.getName());
        		}
        		
        		if (inputSchema.hasField(f.getName()))
        		{
                	if (! tuple.isNull(f.getName()))
                	{
                  		value = tuple.getField(f.getName());
                		outputTuple.setField(f.getName(), value);
 
                		// A bit is set when the value differs from the old value, including when
                		// the old value was null or the value became null. Bit n lives in byte n/8
                		// at position n%8; bit 10 is byte 1, mask 0x04.
                		if (!value.equals(OldValue))
                		{
                			// value changed
                            deltaBitMask[bitOffset/8] = (byte) (
                            		deltaBitMask[bitOffset/8] 
                            				| (1 << (bitOffset % 8)));
                		}   // changed
              		}       // value non-null                        		
                	else
                	{   // value is null, fields can be null
                		if (OldValue != null)
                		{
                			// value changed from non-null to null
                            deltaBitMask[bitOffset/8] = (byte) (
                            		deltaBitMask[bitOffset/8] 
                            				| (1 << (bitOffset % 8)));
                		}    // Old non-null
                	}        // set deltaBits 
                	// Only fields found under their own name in the input advance the offset.
                	// Fields matched via the query_ prefix below get no bit.
                	bitOffset = incrOffset(f, bitOffset);
           		} // if in input schema
        		else
        		{ // field may have been renamed with the query_ prefix
            		String decoratedName = "query_" + f.getName();
            		if (tuple.getSchema().hasField(decoratedName))
            		{
            			if (! tuple.isNull(decoratedName))
            			{
                      		outputTuple.setField(f.getName(), tuple.getField(decoratedName));
            			}
            			// should we do anything if it's null?  assume it was null previously (since not
            			// in the delta mask)
        			}
        		}
        	}
        }

        if (!addEvent)
        {
            // The length covers every bit used: 8 bits give 8/8+1 = 2 bytes, the last one zero.
            ByteArrayView bav = ByteArrayView.makeCopiedView(deltaBitMask, 0, (bitOffset/8)+1);
            outputTuple.setBlobBuffer("_DeltaMask", bav);
        }

        sendOutput(0, outputTuple);
    }
	
	/**
	 * Underscore-prefixed fields take no bit in the mask.
	 */
	private int incrOffset(Schema.Field f, int bitOffset) 
	{
		if (f.getName().startsWith("_"))
			return bitOffset;
		return bitOffset+1;
	}

	/**
	 * When the top-level value is null, it falls back to the same field in the nested "Old" tuple.
	 */
	private long getNonNulllong(String fieldName, Tuple t) throws NullValueException, TupleException 
	{
		if (t.isNull(fieldName))
			return t.getTuple("Old").getLong(fieldName);
		return t.getLong(fieldName);
	}
	
	/**
	 * Same fallback to the "Old" tuple as getNonNulllong, for int fields.
	 */
	private int getNonNullint(String fieldName, Tuple t) throws NullValueException, TupleException 
	{
		if (t.isNull(fieldName))
			return t.getTuple("Old").getInt(fieldName);
		return t.getInt(fieldName);
	}

	@Override
	public void init() throws StreamBaseException 
	{
		super.init();
		outputSchema = getRuntimeOutputSchema(0);
        outputTuple = outputSchema.createTuple();
		
        // strip off the "_Old." portion of the field names so the oldInput and oldTuple
		// have the schema of the virtual input stream
        Schema.Field[] oldRuntimeFields = outputSchema.getField("_Old").getNestedFields();
        Schema.Field[] oldRuntimeFieldsStripped = new Schema.Field[oldRuntimeFields.length];
        for (int i = 0; i < oldRuntimeFields.length; i++) {
        	String name = oldRuntimeFields[i].getName();

        	// strip off the _Old. coming from the incoming schema
        	name = name.substring(name.indexOf('.')+1);
        	oldRuntimeFieldsStripped[i] = new Schema.Field(name, oldRuntimeFields[i].getCompleteDataType());
        }
        oldSchema = new Schema(null, oldRuntimeFieldsStripped);  
        oldTuple = oldSchema.createTuple();
        
        // size the delta mask, assuming top level fields only - all except _Old
        deltaBitMask = new byte[outputSchema.getFieldCount()/8 + 1];
	}

	public void shutdown() 
	{
	}

	public Schema getSchema0() 
	{
		return schema0;
	}

	public void setSchema0(Schema schema0) 
	{
		this.schema0 = schema0;
	}

}
