package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.openhft.hashing.LongHashFunction;

import org.slf4j.Logger;

/**
 * The purpose of this operator is to consume the control stream and generate a
 * shard id for each data tuple, based on the sharding key.
 * 
 * Output Schema: same as the schema of input port 1
 */
public class GenerateHashKey extends Operator implements Parameterizable {

	public static final long serialVersionUID = 1380729380169L;

	// Field names
	public static final String CQS_ERROR_CODE = "CQSErrorCode";
	public static final String CQS_INTERNAL_ID = "CQSInternalID";
	public static final String CQS_DATA_UPDATE_PREDICATE = "CQSDataUpdatePredicate";
	public static final String SHARD_ID = "_ShardID";
	public static final String CQS_DELETE = "CQSDelete";
	public static final String DEFAULT_HASH_ALGO = Util.getSystemProperty("liveview.hash.algo.default", "native");
	
	/**
	 * Until a control tuple arrives, data is sharded by CQSInternalID into a single shard, so
	 * every shard id is 0.
	 */
	private boolean isShardedByNaturalKey = false;
	private int indexOfShardID = 0;
	private int indexOfCQSInternalID = 0;
	/**
	 * These defaults hold only if the data schema lacks the named field, because init overwrites
	 * them by field name.
	 */
	private int indexOfCQSDataUpdatePredicate = 3;
	private int indexOfCQSDelete = 5;
	private long currentSN = 0;
	public static final String NUMBER_OF_SHARD = "NumberOfShards";
	private int numberOfShard = 1;

	private Logger logger;
	private String displayName = "GenerateHashKey";
	private int inputPorts = 2;
	private int outputPorts = 1;
	private int numberOfKeyElements = 0;
	private Integer[] indexOfKeyElements = null;
	private Integer[] indexOfDeleteKeyElements = null;
	private Schema keySchema = null;
	/**
	 * The property liveview.hash.algo.<container name in lower case> wins, then
	 * liveview.hash.algo.default, then "native"; only "xxhash", in any case, selects XXHash.
	 */
	private final boolean USE_XXHASH;

	/**
	 * Instantiates the new generate hash key.
	 */
	public GenerateHashKey() {
		logger = getLogger();
		setPortHints(inputPorts, outputPorts);
		setDisplayName(displayName);
		setShortDisplayName(getClass().getSimpleName());
		USE_XXHASH = Util.getSystemProperty(String.format("liveview.hash.algo.%s",
				getContainerName().toLowerCase()), DEFAULT_HASH_ALGO).equalsIgnoreCase("xxhash");
	}

	@Override
	public void typecheck() throws TypecheckException {
		requireInputPortCount(inputPorts);
		// The output schema is the data schema, because the shard id is written into the incoming
		// data tuple itself.
		setOutputSchema(0, getInputSchema(1));
	}

	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		// In case of data tuple.
		if (1 == inputPort) {
			// Calculate the shard id only when there is no data update
			// predicate
			if (tuple.isNull(indexOfCQSDataUpdatePredicate)) {
				if (isShardedByNaturalKey) {
					if (1 == numberOfShard) {
						tuple.setInt(indexOfShardID, 0);
					} else {
						// The hash may be negative, so the remainder lies in (-n, n) and abs maps
						// it into [0, n). For example, -7 % 3 = -1 becomes shard 1.
						tuple.setInt(indexOfShardID,
								(int) Math.abs((USE_XXHASH ? xxHashCode(tuple) : hashCode(tuple))
										% numberOfShard));
					}
				} else {
					// Use CQSInternalID for table sharded by CQS id.
					long cqsid = tuple.getLong(indexOfCQSInternalID);
					// For example, with native hashing, CQSInternalID 10 over 4 shards gives shard
					// 2.
					tuple.setInt(indexOfShardID, (int) Math.abs((USE_XXHASH ? 
							LongHashFunction.xx().hashLong(cqsid) : cqsid) % numberOfShard));
				}
			}
			// Send the tuple to next operator.
			sendOutput(0, tuple);
		} else {
			// Extract the primary key information.
			isShardedByNaturalKey = extractPrimaryKeyInformation(tuple);
			// Must be at least 1, because a value of zero makes the remainder above throw
			// ArithmeticException.
			numberOfShard = tuple.getInt(NUMBER_OF_SHARD);
		}
	}

	@Override
	public void init() throws StreamBaseException {
		super.init();
		Schema mySchema = getInputSchema(1);
		Field[] fields = mySchema.getFields();
		int fieldSize = fields.length;

		for (int i = 0; i < fieldSize; i++) {
			if (SHARD_ID.equals(fields[i].getName())) {
				indexOfShardID = i;
			}
			if (CQS_INTERNAL_ID.equals(fields[i].getName())) {
				indexOfCQSInternalID = i;
			}
			if (CQS_DATA_UPDATE_PREDICATE.equals(fields[i].getName())) {
				indexOfCQSDataUpdatePredicate = i;
			}
			if (CQS_DELETE.equals(fields[i].getName())) {
				indexOfCQSDelete = i;
			}
		}
	}

	@Override
	public void shutdown() {
	}

	private boolean extractPrimaryKeyInformation(Tuple tuple) throws NullValueException,
			TupleException {
		HashMap<String, Integer> indexOfKeyInTuple = new HashMap<String, Integer>();
		Schema inputSchema = getInputSchema(1);

		List<Field> fields = inputSchema.fields();

		for (int i = 0; i < fields.size(); i++) {
			// Map each field name of the data schema to its index.
			indexOfKeyInTuple.put(fields.get(i).getName(), i);
		}

		List<Field> keySchemaFields = new ArrayList<Schema.Field>();
		ArrayList<Integer> primaryKeyIndexList = new ArrayList<Integer>();
		ArrayList<Integer> primaryDeleteKeyIndexList = new ArrayList<Integer>();
		List<Tuple> schemaList = null;
		String key = null;
		boolean hasAutoIncr = false;
		// With no schema list, no key elements are found, so the table falls back to sharding by
		// CQSInternalID.
		if (!tuple.isNull("SchemaDefinationList")) {
			schemaList = tuple.getList("SchemaDefinationList");
			for (Tuple schema : schemaList) {
				key = schema.getString("name");
				if (schema.getBoolean("IsPrimaryKey")) {
					// Every key name must be a field of the data schema, otherwise unboxing the
					// null lookup throws NullPointerException.
					keySchemaFields.add(fields.get(indexOfKeyInTuple.get(key)));
					primaryDeleteKeyIndexList.add(indexOfKeyInTuple.get(key));
					// In case of auto incr, CQSSequenceNumber is used in place
                    // of the key field.
					if (!schema.isNull("IsAutoIncr") && schema.getBoolean("IsAutoIncr")) {
						hasAutoIncr = true;
						primaryKeyIndexList.add(indexOfKeyInTuple.get("CQSSequenceNumber"));
					} else {
						primaryKeyIndexList.add(indexOfKeyInTuple.get(key));
					}
				}
			}
			keySchema = new Schema("keySchema", keySchemaFields);
		}
		numberOfKeyElements = primaryKeyIndexList.size();
		indexOfKeyElements = primaryKeyIndexList.toArray(new Integer[0]);
		if (hasAutoIncr) {
			indexOfDeleteKeyElements = primaryDeleteKeyIndexList.toArray(new Integer[0]);
		}
		// Without a primary key, the table is sharded by CQSInternalID.
		return numberOfKeyElements != 0;
	}

	/**
	 * Hashes the key fields of the tuple with XXHash.
	 */
	private long xxHashCode(final Tuple tuple) throws TupleException {
		// The field order of keySchema follows the order of the key indices, so field i of
		// hashable receives key element i.
		Tuple hashable = keySchema.createTuple();
		Object value = null;
		int i = 0;
		// As in hashCode, a delete on a table with an auto-increment key hashes the key fields.
		Integer[] indexElements = (indexOfDeleteKeyElements != null && !tuple.isNull(indexOfCQSDelete)
				&& tuple.getBoolean(indexOfCQSDelete)) ? indexOfDeleteKeyElements : indexOfKeyElements;
		for (i = 0; i < numberOfKeyElements; i++) {
			value = tuple.getField(indexElements[i]);
			hashable.setField(i, value);
		}
		// The buffer is exactly the serialized length, so equal key values give equal bytes and
		// therefore the same hash.
		byte[] target = new byte[hashable.getTupleLength()];
		hashable.serialize(target, 0);
		return LongHashFunction.xx().hashBytes(target);
	}
	
	/**
	 * Default hash of the key fields of the tuple.
	 */
	private long hashCode(final Tuple tuple) throws TupleException {

		// Combines the same way as List.hashCode: h = 31*h + element hash, with null counting as
		// 0. For example, a single key with hash 5 gives 31*1+5 = 36.
		final int prime = 31;
		Object obj = null;
		int i = 0;
		int hashCode = 1;
		Integer[] indexElements = null;

		// For a delete on a table with an auto-increment key, the key fields themselves are hashed
		// instead of CQSSequenceNumber.
		if (indexOfDeleteKeyElements != null) {
			if (!tuple.isNull(indexOfCQSDelete) && tuple.getBoolean(indexOfCQSDelete)) {
				indexElements = indexOfDeleteKeyElements;
			} else {
				indexElements = indexOfKeyElements;
			}
		} else {
			indexElements = indexOfKeyElements;
		}

		for (i = 0; i < numberOfKeyElements; i++) {
			obj = tuple.getField(indexElements[i]);
			hashCode = prime * hashCode + ((null == obj) ? 0 : obj.hashCode());
		}

		return hashCode;
	}
}
