/*
 * Converts rows between ActiveSpaces tuples and schema-based Tuples in both directions, renaming
 * each field between its schema name and its space name. The constructor walks the input schema
 * once. For each field it looks up the space name in the name map and the space field type in the
 * space definition, then builds one field copier chosen by that type. Each copy call creates an
 * empty target tuple and lets every copier move its one field, in schema order. Copiers are built
 * once and reused for every row, and the input schema is also the schema of tuples made from space
 * tuples.
 */
package com.melnodor.liveview.server.table.plugin.activespaces;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.tibco.as.space.DateTime;
import com.tibco.as.space.FieldDef;
import com.tibco.as.space.SpaceDef;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Copies an AS Tuple to an SBTuple or vice versa. As the tuple is copied, any name changes will be
 * applied.
 *
 */
public class ASTupleCopier {

	/**
	 * One copier per input-schema field, in the schema's field order, fixed once the constructor
	 * finishes.
	 */
	private List<ASTupleFieldCopier> fieldCopiers;
	private Schema resultSchema;

	/**
	 * fieldNameMap maps schema field names to space field names. CHAR and SHORT space fields are
	 * held as int on the schema side, and FLOAT as double. A space type outside the ten cases
	 * handled below throws UNKNOWN_FIELD_TYPE, so no copier is made at all.
	 */
	public ASTupleCopier(Schema inputSchema, SpaceDef spaceDef, Map<String,String> fieldNameMap) throws LiveViewException  {
		this.resultSchema = inputSchema;
		List<ASTupleFieldCopier> copiers = new ArrayList<>();
		for(Field field: inputSchema) {
			String asFieldName = fieldNameMap.get(field.getName());
			// The space type, not the schema field type, picks the copier, so the schema field
			// must already hold the type that copier writes (for example int for a space SHORT).
			FieldDef fieldDef = spaceDef.getFieldDef(asFieldName);
			ASTupleFieldCopier copier;
		    switch (fieldDef.getType()) {
		    case BLOB:
		    	copier = new ASTFC_Blob(field,asFieldName);
		        break;
		    case BOOLEAN:
		    	copier = new ASTFC_Boolean(field,asFieldName);
		        break;
		    case CHAR:
		    	copier = new ASTFC_Char2Int(field,asFieldName);
		        break;
		    case DATETIME:
		    	copier = new ASTFC_Datetime(field,asFieldName);
		        break;
		    case DOUBLE:
		    	copier = new ASTFC_Double(field,asFieldName);
		        break;
		    case FLOAT:
		    	copier = new ASTFC_Float2Double(field,asFieldName);
		        break;
		    case INTEGER:
		    	copier = new ASTFC_Int(field,asFieldName);
		        break;
		    case LONG:
		    	copier = new ASTFC_Long(field,asFieldName);
		        break;
		    case SHORT:
		    	copier = new ASTFC_Short2Int(field,asFieldName);
		        break;
		    case STRING:
		    	copier = new ASTFC_String(field,asFieldName);
		        break;
		    default:
		        throw LiveViewExceptionType.UNKNOWN_FIELD_TYPE.error(fieldDef.getType().toString());
		    }
		    copiers.add(copier);
		}
		this.fieldCopiers = copiers;
	}
	
	public Schema getSchema() {
		return this.resultSchema;
	}
	
	/**
	 * Builds a new schema tuple from a space tuple. Space fields that come back null are set null,
	 * and space fields with no schema counterpart are never read.
	 */
	public Tuple copy(com.tibco.as.space.Tuple tuple) throws TupleException {
		Tuple result = this.resultSchema.createTuple();
		for(ASTupleFieldCopier fieldCopier:this.fieldCopiers) {
			fieldCopier.copy(tuple,result);
		}
		return result;
	}	

	/**
	 * Reverse direction: a null schema field is left out of the space tuple rather than put there
	 * as null.
	 */
	public com.tibco.as.space.Tuple copy(Tuple tuple) throws TupleException {
		com.tibco.as.space.Tuple result = com.tibco.as.space.Tuple.create();
		for(ASTupleFieldCopier fieldCopier:this.fieldCopiers) {
			fieldCopier.copy(tuple,result);
		}
		return result;
	}
	
	/**
	 * Joins each field copier's text, which is its schema field, as in "[a, b]".
	 */
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append('[');
		String sep = "";
		for(ASTupleFieldCopier fieldCopier:this.fieldCopiers) {
			buf.append(sep);
			buf.append(fieldCopier.toString());
			sep=", ";
		}
		buf.append(']');
		return buf.toString();
	}

	/**
	 * Holds the schema field and its space name. Subclasses convert one value between the two
	 * sides, each in its own type.
	 */
	private static abstract class ASTupleFieldCopier {

		protected Field field;
		protected String asFieldName;

		public ASTupleFieldCopier(Field field,String asFieldName) {
			this.field = field;
			this.asFieldName = asFieldName;
		}

		public abstract void copy(com.tibco.as.space.Tuple from, Tuple to) throws TupleException;
		public abstract void copy(Tuple from, com.tibco.as.space.Tuple to) throws TupleException;

		public String toString() {
			return field.toString();
		}
	}

	private static class ASTFC_Int extends ASTupleFieldCopier {

		public ASTFC_Int(Field field,String asFieldName) {
			super(field,asFieldName);
		}

		/**
		 * A null boxed value from the space side becomes an explicit null in the schema tuple.
		 */
		public void copy(com.tibco.as.space.Tuple from, Tuple to) throws TupleException {
			Integer val = from.getInt(this.asFieldName);
			if (val==null) {
				to.setNull(this.field);
			} else {
				to.setInt(this.field,val.intValue());
			}
		}
		
		public void copy(Tuple from, com.tibco.as.space.Tuple to) throws TupleException {
			if (!from.isNull(this.field)) {
				to.put(this.asFieldName,from.getInt(this.field));
			}
		}
		
	}
	
	private static class ASTFC_String extends ASTupleFieldCopier {

		public ASTFC_String(Field field,String asFieldName) {
			super(field,asFieldName);
		}

		public void copy(com.tibco.as.space.Tuple from, Tuple to) throws TupleException {
			// The string value is passed through as returned, with no separate null branch as the
			// other copiers have.
			to.setString(this.field,from.getString(this.asFieldName));
		}
		
		public void copy(Tuple from, com.tibco.as.space.Tuple to) throws TupleException {
			if (!from.isNull(this.field)) {
				to.put(this.asFieldName,from.getString(this.field));
			}
		}
		
	}
	
	private static class ASTFC_Long extends ASTupleFieldCopier {

		public ASTFC_Long(Field field,String asFieldName) {
			super(field,asFieldName);
		}

		public void copy(com.tibco.as.space.Tuple from, Tuple to) throws TupleException {
			Long val = from.getLong(this.asFieldName);
			if (val==null) {
				to.setNull(this.field);
			} else {
				to.setLong(this.field,val.longValue());
			}
		}
		
		public void copy(Tuple from, com.tibco.as.space.Tuple to) throws TupleException {
			if (!from.isNull(this.field)) {
				to.put(this.asFieldName,from.getLong(this.field));
			}
		}
		
	}
	
	private static class ASTFC_Float2Double extends ASTupleFieldCopier {

		public ASTFC_Float2Double(Field field,String asFieldName) {
			super(field,asFieldName);
		}

		public void copy(com.tibco.as.space.Tuple from, Tuple to) throws TupleException {
			Float val = from.getFloat(this.asFieldName);
			if (val==null) {
				to.setNull(this.field);
			} else {
				// The float is widened to double, which is exact but shows float rounding, e.g.
				// 0.1f becomes 0.10000000149011612.
				to.setDouble(this.field,val.floatValue());
			}
		}
		
		public void copy(Tuple from, com.tibco.as.space.Tuple to) throws TupleException {
			if (!from.isNull(this.field)) {
				// Narrowing to float loses precision, and doubles beyond float range become
				// infinity.
				to.put(this.asFieldName,(float)from.getDouble(this.field));
			}
		}
		
	}

	private static class ASTFC_Double extends ASTupleFieldCopier {

		public ASTFC_Double(Field field,String asFieldName) {
			super(field,asFieldName);
		}

		public void copy(com.tibco.as.space.Tuple from, Tuple to) throws TupleException {
			Double val = from.getDouble(this.asFieldName);
			if (val==null) {
				to.setNull(this.field);
			} else {
				to.setDouble(this.field,val.doubleValue());
			}
		}
		
		public void copy(Tuple from, com.tibco.as.space.Tuple to) throws TupleException {
			if (!from.isNull(this.field)) {
				to.put(this.asFieldName,from.getDouble(this.field));
			}
		}
		
	}
	
	private static class ASTFC_Datetime extends ASTupleFieldCopier {

		public ASTFC_Datetime(Field field,String asFieldName) {
			super(field,asFieldName);
		}

		public void copy(com.tibco.as.space.Tuple from, Tuple to) throws TupleException {
			DateTime dateTime = from.getDateTime(this.asFieldName);
			if (dateTime==null) {
				to.setNull(this.field);
			} else {
				// Only the space value's millisecond count is carried across; the reverse copy
				// reads it back with toMsecs.
				Timestamp value = Timestamp.msecs(0, dateTime.getTimeInMillis());
				to.setTimestamp(this.field, value);				
			}
		}
		
		public void copy(Tuple from, com.tibco.as.space.Tuple to) throws TupleException {
			if (!from.isNull(this.field)) {
				Timestamp timestamp = from.getTimestamp(this.field);
				long timeInMillis = timestamp.toMsecs();
				DateTime dateTime = DateTime.create(timeInMillis);
				to.put(this.asFieldName,dateTime);
			}
		}
		
	}

	private static class ASTFC_Char2Int extends ASTupleFieldCopier {

		public ASTFC_Char2Int(Field field,String asFieldName) {
			super(field,asFieldName);
		}

		public void copy(com.tibco.as.space.Tuple from, Tuple to) throws TupleException {
			Character val = from.getChar(this.asFieldName);
			if (val==null) {
				to.setNull(this.field);
			} else {
				// The char is widened to its int code, e.g. 'A' becomes 65.
				to.setInt(this.field,val.charValue());
			}
		}
		
		public void copy(Tuple from, com.tibco.as.space.Tuple to) throws TupleException {
			if (!from.isNull(this.field)) {
				// The int is cast to char, keeping only its low 16 bits, e.g. 65601 (65536 + 65)
				// becomes 'A'.
				to.put(this.asFieldName,(char)from.getInt(this.field));
			}
		}
		
	}

	private static class ASTFC_Short2Int extends ASTupleFieldCopier {

		public ASTFC_Short2Int(Field field,String asFieldName) {
			super(field,asFieldName);
		}

		public void copy(com.tibco.as.space.Tuple from, Tuple to) throws TupleException {
			Short val = from.getShort(this.asFieldName);
			if (val==null) {
				to.setNull(this.field);
			} else {
				// The short is widened to int with its sign kept, e.g. -5 stays -5.
				to.setInt(this.field,val.shortValue());
			}
		}
		
		public void copy(Tuple from, com.tibco.as.space.Tuple to) throws TupleException {
			if (!from.isNull(this.field)) {
				// The cast keeps only the low 16 bits, so 32768 becomes -32768.
				to.put(this.asFieldName,(short)from.getInt(this.field));
			}
		}
		
	}

	private static class ASTFC_Boolean extends ASTupleFieldCopier {

		public ASTFC_Boolean(Field field,String asFieldName) {
			super(field,asFieldName);
		}

		public void copy(com.tibco.as.space.Tuple from, Tuple to) throws TupleException {
			Boolean val = from.getBoolean(this.asFieldName);
			if (val==null) {
				to.setNull(this.field);
			} else {
				to.setBoolean(this.field,val.booleanValue());
			}
		}
		
		public void copy(Tuple from, com.tibco.as.space.Tuple to) throws TupleException {
			if (!from.isNull(this.field)) {
				to.put(this.asFieldName,from.getBoolean(this.field));
			}
		}
		
	}

	private static class ASTFC_Blob extends ASTupleFieldCopier {

		public ASTFC_Blob(Field field,String asFieldName) {
			super(field,asFieldName);
		}

		public void copy(com.tibco.as.space.Tuple from, Tuple to) throws TupleException {
			byte[] val = from.getBlob(this.asFieldName);
			if (val==null) {
				to.setNull(this.field);
			} else {
				// The space byte array goes into the schema tuple through a ByteArrayView made
				// over it.
				ByteArrayView bytes = ByteArrayView.makeView(val);
				to.setBlobBuffer(this.field,bytes);
			}
		}
		
		public void copy(Tuple from, com.tibco.as.space.Tuple to) throws TupleException {
			if (!from.isNull(this.field)) {
				ByteArrayView blobBuffer = from.getBlobBuffer(this.field);
				// copyBytes(0, length()) takes the whole view into a byte array for the space
				// tuple.
				to.putBlob(this.asFieldName,blobBuffer.copyBytes(0, blobBuffer.length()));
			}
		}
		
	}
}
