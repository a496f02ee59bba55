/*
 * Serializes last-good-record requests for one table. A request on input port 0 is tagged with a
 * generated query ID and forwarded on output port 0. Per-shard replies on input port 1 are
 * gathered into per-publisher sequence-number ranges until every shard plus one extra reply has
 * signalled Done. Then one tuple per publisher, followed by a punctuation tuple carrying only the
 * caller's connection ID, goes out on output port 1, and the next queued request is sent.
 * activeQuery and pendingQueries hold the shared state: one request is outstanding at a time,
 * later ones wait in arrival order, and input port 2 drops them all.
 */
package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;

public class LastGoodRecordController extends Operator implements Parameterizable{
	
	private static final String DISPLAY_NAME = "Last Good Record Controller";
	/**
	 * Read once when the class loads and defaults to true, which turns on the uplift in
	 * getlowestPersistedSN.
	 */
	private static final boolean PUBLISHERSN_INC_BY_ONE = Util.getBooleanSystemProperty("liveview.recovery.publishersn.incbyone", true);
	/**
	 * Quotes are stripped by setTableName; requests whose Tablename field is set to a different
	 * value are ignored.
	 */
	private String tableName;
	/**
	 * Number of shards that answer each request; a query completes after shards + 1 Done replies.
	 */
	private int shards;
	
	private static final int INPUT_PORT_COUNT = 3;
	private static final int OUTPUT_PORT_COUNT = 2;
	
	private static final int QUERY_THE_LAST_GOOD_RECORD_INPUT_PORT_NUM = 0;
	private static final int THE_LAST_GOOD_RECORD_IN_INPUT_PORT_NUM = 1;
	private static final int RESET_INPUT_PORT_NUM = 2;
	
	private static final int REQUEST_LAST_GOOD_RECORD_OUTPUT_PORT_NUM = 0;
	private static final int THE_LAST_GOOD_RECORD_OUT_OUTPUT_PORT_NUM = 1;
	
	private static final String CQS_CONNECTION_ID_FIELD_NAME = "CQSConnectionID";
	private static final String PUBLISHER_ID_FIELD_NAME = "PublisherID";
	private static final String TABLE_NAME_FIELD_NAME = "Tablename";
	
	private static final String PUBLISHER_SEQ_NUM_FIELD_NAME = "PublisherSN";
	private static final String LOWEST_PUBLISHED_SEQ_NUM_FIELD_NAME = "LowestPublishedSN";
	private static final String LOWEST_PERSISTED_SEQ_NUM_FIELD_NAME = "LowestPersistedSN";
	private static final String HIGHEST_PUBLISHED_SEQ_NUM_FIELD_NAME = "HighestPublishedSN";
	private static final String HIGHEST_PERSISTED_SEQ_NUM_FIELD_NAME = "HighestPersistedSN";
	private static final String RECOVERED_FROM_FILE_FIELD_NAME = "RecoveredFromFile";
	private static final String DONE_FIELD_NAME = "Done";
	
	// Class to contain the data we care about for each query
	private static class LastGoodRecordQuery {
		/**
		 * Generated by getQueryID and written into the forwarded request's CQSConnectionID field;
		 * replies must carry it back in that field to be counted.
		 */
		private String queryID;
		private Tuple tuple;
		/**
		 * The caller's connection ID, read before processQuery overwrites that field, so results
		 * and punctuation go back under the caller's ID rather than the internal query ID.
		 */
		private String cqsConnectionID;
		/**
		 * Counts down on each Done reply; results are sent when it reaches zero.
		 */
		private int responsesRemaining;
		/**
		 * Keyed by publisher ID; every key yields one result tuple, even when no sequence number
		 * was recorded for it.
		 */
		private Map<String, SequenceNumbers> sequenceNumbers;
		
		/**
		 * Accumulates one publisher's range: min and max of live replies, and for replies
		 * recovered from file every value plus the max.
		 */
		private static class SequenceNumbers {
			// There may be multiple sets of the most recently known publisher sequence numbers
			private List<Long> lowestpersistedSNList = new ArrayList<Long>();
			private Long highestPersistedSN = null;
			/**
			 * Min and max of PublisherSN over replies with RecoveredFromFile false; null until
			 * such a reply arrives.
			 */
			private Long lowestSN = null;
			private Long highestSN = null;
			/**
			 * Caps the uplift added in getlowestPersistedSN.
			 */
			private int totalShards;
			
			// method to add new persisted SN
			public void addLowestPersistedSN(Long sn) {
				lowestpersistedSNList.add(sn);
			}
			
			// constructor to provide the shard count
			public SequenceNumbers(int shards) {
				totalShards = shards;
			}
			
			// Method to return the lowestpersistedSN based on totalShards
			public Long getlowestPersistedSN() {
				
				// Sort the list
				Collections.sort(lowestpersistedSNList);
				
				Long lowest = null;
				
				// List can be empty
				if (lowestpersistedSNList.isEmpty()) {
					// just return null
					return lowest;
				}
				
				// Get the first element of the list
				lowest = lowestpersistedSNList.get(0);
				
				// Were we asked to account for inc-by-one or not
				if (!PUBLISHERSN_INC_BY_ONE) {
					// Nope, just return it
					return lowest;
				}
				
				// Bump the lowest in the list up by the lesser of shards-1 and list size-1
				int uplift = Math.min(totalShards -1, lowestpersistedSNList.size() - 1);
				// With shards 3 and recovered values 12, 10, 11 the list sorts to 10, 11, 12 and
				// the result is 10 + min(2, 2) = 12; with five values it is still 10 + 2, and a
				// single value gets no uplift.
				return lowest + uplift;
			}
		}
		
		/**
		 * Captures the request before it is forwarded; a non-null publisherID pre-creates an entry
		 * so that publisher is reported even if no reply names it.
		 */
		public LastGoodRecordQuery(String queryID, Tuple tuple, String cqsConnectionID, String publisherID, 
				int shards) {
			this.queryID = queryID;
			this.tuple = tuple;
			this.cqsConnectionID = cqsConnectionID;
			responsesRemaining = shards + 1; // expect one extra response for punctuation
			
			sequenceNumbers = new HashMap<String, SequenceNumbers>();
			if (publisherID != null) {
				sequenceNumbers.put(publisherID, new SequenceNumbers(shards));
			}
		}
	};
	/**
	 * Requests that arrived while another was active, served first in, first out as each one
	 * completes.
	 */
	private final ConcurrentLinkedQueue<LastGoodRecordQuery> pendingQueries = new ConcurrentLinkedQueue<LastGoodRecordQuery>();
	/**
	 * The request whose replies are being gathered; null when idle, which lets the next request on
	 * port 0 be sent at once.
	 */
	private LastGoodRecordQuery activeQuery = null;
	
	private Logger logger; 
	
	public LastGoodRecordController(){
		
		logger = getLogger();
		
		setPortHints(INPUT_PORT_COUNT, OUTPUT_PORT_COUNT);
		setDisplayName(DISPLAY_NAME);
		setShortDisplayName(getClass().getSimpleName());
	}
	
	
	// Total of 3 input ports:
	// 		1: Query last good record
	// 		2: Last good record response
	//		3: Reset
	public PortCounts getPortCounts() {
		return new PortCounts(INPUT_PORT_COUNT, OUTPUT_PORT_COUNT);
	}


	public void typecheck() throws TypecheckException {

		requireInputPortCount(INPUT_PORT_COUNT);
		
		// The request is forwarded with only its CQSConnectionID field rewritten, so output port 0
		// keeps the request schema.
		setOutputSchema(REQUEST_LAST_GOOD_RECORD_OUTPUT_PORT_NUM,   getInputSchema(QUERY_THE_LAST_GOOD_RECORD_INPUT_PORT_NUM));
		setOutputSchema(THE_LAST_GOOD_RECORD_OUT_OUTPUT_PORT_NUM, createTheLastRecordOutSchema());
		
	}

	private static Schema createTheLastRecordOutSchema() {
		// Result schema; every field but the two IDs stays null when no value was gathered for it.
		return new Schema(null, 
				new Schema.Field(CQS_CONNECTION_ID_FIELD_NAME, 	CompleteDataType.forString()),
				new Schema.Field(PUBLISHER_ID_FIELD_NAME, 		CompleteDataType.forString()),
				new Schema.Field(LOWEST_PUBLISHED_SEQ_NUM_FIELD_NAME, 		CompleteDataType.forLong()),
				new Schema.Field(LOWEST_PERSISTED_SEQ_NUM_FIELD_NAME,   CompleteDataType.forLong()),
				new Schema.Field(HIGHEST_PUBLISHED_SEQ_NUM_FIELD_NAME, 		CompleteDataType.forLong()),
				new Schema.Field(HIGHEST_PERSISTED_SEQ_NUM_FIELD_NAME,   CompleteDataType.forLong()));
	}


	public void init() throws StreamBaseException {
		// Drops requests left waiting from an earlier run.
		pendingQueries.clear();
	}
	
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		try {
			if(logger.isDebugEnabled()){
				logger.debug(String.format("Table: %s, processing tuple from input port %d: %s"
						, tableName, inputPort, tuple.toString(true)));
			}
			
			switch(inputPort){
			case QUERY_THE_LAST_GOOD_RECORD_INPUT_PORT_NUM:
				String cqsConnectionID = getStringField(tuple, CQS_CONNECTION_ID_FIELD_NAME);
				String publisherID = getStringField(tuple, PUBLISHER_ID_FIELD_NAME);
				String tableName = getStringField(tuple, TABLE_NAME_FIELD_NAME);
				
				// If this message is for another table, perhaps on a different engine, just ignore it.
				if (tableName != null && !tableName.equals(this.tableName)) {
					return;
				}
				
				if(logger.isDebugEnabled()){
					logger.debug(String.format("Table: %s, processing last good record request: %s"
							, this.tableName, tuple.toString(true)));
				}
				
				// The query ID is generated even for requests that end up queued, so ID numbers
				// follow arrival order.
				LastGoodRecordQuery query = new LastGoodRecordQuery(getQueryID(), tuple, cqsConnectionID, publisherID, shards);
				if (activeQuery == null) {
					processQuery(tuple, query);
				} else {
					pendingQueries.add(query); // query the last good record tuple is queued until previous queries have completed
				}
				break;
			case THE_LAST_GOOD_RECORD_IN_INPUT_PORT_NUM:
				// A reply whose Done field is null counts as a data reply, not as completion.
				boolean done = !tuple.isNull(DONE_FIELD_NAME) && tuple.getBoolean(DONE_FIELD_NAME);
				publisherID = getStringField(tuple, PUBLISHER_ID_FIELD_NAME);

				// Done replies may omit PublisherID; data replies without one cannot be attributed
				// and are dropped.
				if (!done && publisherID == null) {
					logger.warn(String.format("Table: %s, discarding query the last record response tuple received because %s field is null : %s"
							, this.tableName, PUBLISHER_ID_FIELD_NAME, tuple.toString(true)));
					return;
				}

				query = activeQuery;
				if (query == null) {
					logger.warn(String.format("Table: %s, discarding query the last record response tuple received for %s '%s', no active query: %s"
							, this.tableName, PUBLISHER_ID_FIELD_NAME, publisherID, tuple.toString(true)));
					return;
				}
									
				// Replies carry the generated query ID in the CQSConnectionID field, not the
				// caller's connection ID.
				String queryID = getStringField(tuple, CQS_CONNECTION_ID_FIELD_NAME);
				if (queryID == null) {
					logger.warn(String.format("Table: %s, discarding query the last record response tuple received for %s '%s', %s field is null: %s"
							, this.tableName, PUBLISHER_ID_FIELD_NAME, publisherID, CQS_CONNECTION_ID_FIELD_NAME, tuple.toString(true)));
					return;
				}
				
				// Late replies to a finished or reset query are dropped here because their ID no
				// longer matches.
				if (!queryID.equals(query.queryID)) {
					logger.warn(String.format("Table: %s, discarding query the last record response tuple received for %s '%s', %s field of %s doesn't match expected value of %s: %s"
							, this.tableName, PUBLISHER_ID_FIELD_NAME, publisherID, CQS_CONNECTION_ID_FIELD_NAME, queryID, query.queryID, tuple.toString(true)));
					break;
				}
				
				if(logger.isDebugEnabled()){
					logger.debug(String.format("Table: %s, done=%s, responsesRemaining: %d", this.tableName, ""+done, done?query.responsesRemaining-1:query.responsesRemaining));
				}
				
				if (!done) {
					Long publisherSN = tuple.isNull(PUBLISHER_SEQ_NUM_FIELD_NAME) ? null : tuple.getLong(PUBLISHER_SEQ_NUM_FIELD_NAME);
					// RecoveredFromFile decides which range the value joins: recovered values go
					// to the persisted list and max, others to the published min and max.
					boolean recoveredFromFile = tuple.getBoolean(RECOVERED_FROM_FILE_FIELD_NAME);
					LastGoodRecordQuery.SequenceNumbers sequenceNumbers = query.sequenceNumbers.get(publisherID);
					// A publisher first seen in a reply gets its entry here.
					if (sequenceNumbers == null) {
						sequenceNumbers = new LastGoodRecordQuery.SequenceNumbers(shards);
						query.sequenceNumbers.put(publisherID, sequenceNumbers);
					}
					// With a null PublisherSN the entry still exists, so the publisher is reported
					// with empty ranges.
					if (publisherSN!=null) {
						if (recoveredFromFile) {
							sequenceNumbers.addLowestPersistedSN(publisherSN);
							sequenceNumbers.highestPersistedSN = sequenceNumbers.highestPersistedSN==null ? publisherSN : Math.max(sequenceNumbers.highestPersistedSN, publisherSN);
						} else { // add to standard max and min map
							sequenceNumbers.lowestSN = sequenceNumbers.lowestSN==null ? publisherSN : Math.min(sequenceNumbers.lowestSN, publisherSN);
							sequenceNumbers.highestSN = sequenceNumbers.highestSN==null ? publisherSN : Math.max(sequenceNumbers.highestSN, publisherSN);
						}
					}
				} else { 
					// Check that we have all responses ( one for each shard and the extra punctuation)
					if (--query.responsesRemaining <= 0) {
						
						if(logger.isDebugEnabled()){
							logger.debug(String.format("Table: %s, all responses received. Publishers: '%s'"
									, this.tableName, Util.join(", ", query.sequenceNumbers.keySet())));
						}
						
						// With shards 2, responsesRemaining starts at 3, so the third Done reply
						// reaches this point; the query stops being active before its results go
						// out.
						activeQuery = null;
						
						// One tuple is reused for every publisher and for the punctuation; clear()
						// before each fill keeps one publisher's values from leaking into the
						// next.
						Tuple outputTuple1 = getOutputSchema(THE_LAST_GOOD_RECORD_OUT_OUTPUT_PORT_NUM).createTuple();
						
						// generate a tuple for each publisher seen in the replies
						for(String publisherID1 : query.sequenceNumbers.keySet()) {
							outputTuple1.clear();
							LastGoodRecordQuery.SequenceNumbers sequenceNumbers = query.sequenceNumbers.get(publisherID1);
							outputTuple1.setString(CQS_CONNECTION_ID_FIELD_NAME, query.cqsConnectionID);
							outputTuple1.setString(PUBLISHER_ID_FIELD_NAME, publisherID1);	
					
							if (sequenceNumbers.lowestSN != null) {
								outputTuple1.setLong(LOWEST_PUBLISHED_SEQ_NUM_FIELD_NAME, sequenceNumbers.lowestSN);
							}
							
							// Get the lowest persisted SN
							Long lowest = sequenceNumbers.getlowestPersistedSN();
							
							if (lowest != null) {
								outputTuple1.setLong(LOWEST_PERSISTED_SEQ_NUM_FIELD_NAME, lowest);
							}
							
							if (sequenceNumbers.highestSN != null) {
								outputTuple1.setLong(HIGHEST_PUBLISHED_SEQ_NUM_FIELD_NAME, sequenceNumbers.highestSN);
							}
							if (sequenceNumbers.highestPersistedSN != null) {
								outputTuple1.setLong(HIGHEST_PERSISTED_SEQ_NUM_FIELD_NAME, sequenceNumbers.highestPersistedSN);
							}
							
							if(logger.isDebugEnabled()){
								logger.debug(String.format("Table: %s, sending last good record tuple: %s", this.tableName, outputTuple1.toString(true)));
							}
							
							sendOutput(THE_LAST_GOOD_RECORD_OUT_OUTPUT_PORT_NUM, outputTuple1);
						}
						
						// Only CQSConnectionID is set here, which marks the end of this caller's
						// results.
						outputTuple1.clear();
						outputTuple1.setString(CQS_CONNECTION_ID_FIELD_NAME, query.cqsConnectionID);
						
						if(logger.isDebugEnabled()){
							logger.debug(String.format("Table: %s, sending last good record punctuation tuple: %s", this.tableName, outputTuple1.toString(true)));
						}
						
						// send punctuation
						sendOutput(THE_LAST_GOOD_RECORD_OUT_OUTPUT_PORT_NUM, outputTuple1);
						
						// Starts the oldest waiting request, whose stored tuple is forwarded as if
						// it had just arrived.
						query = pendingQueries.poll();
						if (query != null) {
							processQuery(query.tuple, query);
						}
					}
				}
				break;
			case RESET_INPUT_PORT_NUM:
				// Forgets the active and waiting queries; replies still in flight are then dropped
				// as having no active query.
				pendingQueries.clear();
				activeQuery = null;
				break;
			}
		} catch (Throwable e) {
			// Any failure is logged with the offending tuple and rethrown as a
			// StreamBaseException.
			String errMsg = String.format("Error processing tuple '%s': %s", tuple.toString(true), e.getMessage());
			
			logger.error(errMsg, e);
			throw new StreamBaseException(e);
		}
	
	}
	
	private void processQuery(Tuple tuple, LastGoodRecordQuery query) {
		// Marked active before sending so replies are accepted as soon as the request goes out; a
		// failed send clears it again, so the next request on port 0 is sent directly.
		activeQuery = query;
		try {
			// Rewrites the request tuple itself; the caller's ID has already been copied into the
			// query.
			tuple.setString(CQS_CONNECTION_ID_FIELD_NAME, query.queryID);			
			sendOutput(REQUEST_LAST_GOOD_RECORD_OUTPUT_PORT_NUM, tuple);
		} catch (StreamBaseException e) {
			activeQuery = null;
			logger.error(String.format("Error sending QueryTheLastGoodRecord tuple: %s", e.getMessage()), e);
		}
	}

	

	/**
	 * Returns null both for a null field and for a field that cannot be read, logging the latter.
	 */
	private String getStringField(Tuple tuple, String fieldName) {
		
		String ret = null;
		try {
			if(!tuple.isNull(fieldName))
				ret =  tuple.getString(fieldName);
		} catch (StreamBaseException e) {
			logger.error(String.format("Error reading tuple field '%s': %s", fieldName, e.getMessage()), e);
		}
		
		return ret;
	}

	
	private int querySeqNum = 1;
	
	/**
	 * Yields names like <operator name>_Query_1, then _Query_2; the counter is per instance and
	 * init does not reset it.
	 */
	private String getQueryID() {
		return String.format("%s_Query_%d", getFullyQualifiedName(), querySeqNum++);
	}
	
	public void shutdown() {
		
	}

	public String getTableName() {
		return this.tableName;
	}
	
	public void setTableName( String tableName) {
		// Single quotes are removed, so 'orders' and orders match the same Tablename; the value
		// must not be null.
		this.tableName = tableName.replaceAll("'", "");
	}


	public int getShards() {
		return shards;
	}


	public void setShards(int shards) {
		this.shards = shards;
	}
}
