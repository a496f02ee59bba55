/*
 * Tags each input tuple with the current size of a table named by the TableName property.
 * typecheck looks up the table's accessor and builds an output schema with a long size field
 * first, followed by every input field in order. processTuple reads the size from that accessor
 * for each tuple and copies the input fields in after it.
 */
package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TableAccessor;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Msg;

import org.slf4j.Logger;

public class GetTableSize extends Operator implements Parameterizable {
	public static final long serialVersionUID = 1333378682519L;

	private Logger logger;
	private String displayName = "GetTableSize";
	private String TableName;
	
	private String sizeFieldName;
	
	TableAccessor table;

	private Schema outputSchema;

	public GetTableSize() {
		logger = getLogger();

		setPortHints(1, 1);
		setDisplayName(displayName);
		setShortDisplayName(getClass().getSimpleName());
		// Defaults: no table name, and a size field called "size".
		setTableName("");
		setSizeFieldName ("size");
	}

	public void typecheck() throws TypecheckException {
		requireInputPortCount(1);
		
		String tableName = getTableName();
		try {
			// A name that resolves to no accessor fails typecheck against the TableName property,
			// so processTuple is never reached with a null table.
			table = getTableAccessor(tableName);
			if (table == null) {
				throw new PropertyTypecheckException(this,
						"TableName",
						Msg.format("Unknown table: {0}", tableName));
			}
		}
		catch (StreamBaseException e) {
			throw new TypecheckException(e);
		}
	
		Schema inputSchema = getInputSchema(0);
		
		Field [] fields = new Field [inputSchema.getFieldCount() + 1];
		int i = 0;
		// The size field always takes index 0, which is why processTuple writes it with setLong(0,
		// ...).
		fields [i++] = new Field(getSizeFieldName(), CompleteDataType.forLong());
		for (Field f: inputSchema.getFields()) {
			fields[i++] = f;
		}
		outputSchema = new Schema (
				null, fields);
		setOutputSchema(0, outputSchema);
	}

	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		long s = table.size(true);
		Tuple out = outputSchema.createTuple();
		
		out.setLong(0, s);
		// Input field i-1 goes to output field i, so input (a, b) becomes (size, a, b).
		for (int i=1; i<tuple.getSchema().getFieldCount()+1; i++) {
			out.setField(i, tuple.getField(i-1));
		}
		sendOutput(0, out);
	}
	
	public void init () throws StreamBaseException
	{
		super.init();
		outputSchema = getOutputSchema(0);
	}

	/**
	 * @param TableName The TableName to set.
	 */
	public void setTableName(String TableName) {
		this.TableName = TableName;
	}

	/**
	 * @return Returns the TableName.
	 */
	public String getTableName() {
		return TableName;
	}

	/**
	 * The TableName property is always enabled for editing.
	 */
	public boolean shouldEnableTableName() {
		return true;
	}

	/**
	 * @param sizeFieldName The sizeFieldName to set.
	 */
	public void setSizeFieldName(String sizeFieldName) {
		this.sizeFieldName = sizeFieldName;
	}

	/**
	 * @return Returns the sizeFieldName.
	 */
	public String getSizeFieldName() {
		return sizeFieldName;
	}

}
