/*
 * Builds the command tuples that start and stop a query on a table's query input stream.
 * buildStart copies the query model's settings (limit, predicate, ordering, delay, aggregation,
 * time window) into named fields of a tuple created from the given schema. buildStop fills only
 * the query id, connection id and command. Each tuple carries the query id and connection id, and
 * the command code comes from the query type.
 */
package com.melnodor.liveview.server.table.sbcp;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.client.OrderDefinition;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.Arrays;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class used to create control tuples.
 *
 */
final class ControlTuple {
	private static final Logger LOG = LoggerFactory.getLogger(ControlTuple.class);
	
	/**
	 * Default bounds for a time window, used when one side of the window is not given or is
	 * written as "begin" or "end".
	 */
	private static final String TIME_WINDOW_BEGIN = "timestamp(\"1000-01-01 01:00:00.000-0500\")";
	private static final String TIME_WINDOW_END = "timestamp(\"9999-12-31 23:59:59.999-0500\")";
	
	/**
	 * Field names in the query input schema; each setter below writes one of them, so the schema
	 * passed in must contain every field that gets set.
	 */
	private static final String QUERY_COMMAND_NAME = "_Command";
	private static final String QUERY_PREDICATE_EXPR_NAME = "_PredicateExpr";
	private static final String QUERY_MAX_RECORD_LIMIT_NAME = "_MaxRecordsLimit";	
	private static final String QUERY_DELAYEDMILLISECONDS_NAME = "_DelayedMilliSeconds";
	private static final String QUERY_AGGEXPR_NAME = "_AggExpr";
	private static final String QUERY_GROUPBY_NAME = "_GroupBy";
	private static final String QUERY_ORDERBY_NAME = "_OrderBy";
	private static final String QUERY_DIRECTION_NAME = "_Direction";
	private static final String QUERY_WINDOWSTARTTIMEEXPR_NAME = "_WindowStartTimeExpr";
	private static final String QUERY_WINDOWENDTIMEEXPR_NAME = "_WindowEndTimeExpr";
	private static final String QUERY_TIMESTAMPFIELD_NAME = "_TimestampField";
	private static final String QUERY_DELTA_REQUEST = "_DeltaFields";
	
	
	/**
	 * Only fields relevant to this query are set, so order-by, delay, aggregation and window
	 * fields stay unset when the query does not use them.
	 */
	public static Tuple buildStart(UUID qid, StreamBaseConnection sbconn, QueryModel query, LiveViewQueryType type, Schema queryIn) throws TupleException, NullValueException, LiveViewException, StreamBaseException {
		Tuple startQuery = queryIn.createTuple();
		// The delta request field is set to false only for calculated-column queries; for other
		// queries it is left unset.
		if(query.isCalcColumnQuery()){
			startQuery.setBoolean(QUERY_DELTA_REQUEST, false);
			LOG.debug("Calculated projection: CID: {} QID: {} Projection: {}", sbconn.getCQSConnectionID(), qid, query.getProjection());
		}
		
		 startQuery.setString("CQSQueryID", qid.toString());
		 startQuery.setString("CQSConnectionID", sbconn.getCQSConnectionID());
		 startQuery.setInt(QUERY_COMMAND_NAME, getQSCommand(type));
		 // A query without a limit sends Integer.MAX_VALUE as the record limit.
		 startQuery.setInt(QUERY_MAX_RECORD_LIMIT_NAME, query.hasLimit() ? query.getLimit() : Integer.MAX_VALUE);
		 startQuery.setString(QUERY_PREDICATE_EXPR_NAME, query.getPredicate());
		 
		 if (query.hasOrderBy()){
			 OrderDefinition def = query.getOrderDefinition();
			 startQuery.setString(QUERY_ORDERBY_NAME, def.getFieldsString());
			 // Each direction is trimmed and mapped to "a" for ASC, ignoring case, and to "d" for
			 // anything else, so "ASC, desc" becomes "a,d".
			 String sb = Arrays.stream(def.getDirectionsString().split(",")).map(String::trim).map((x)-> x.equalsIgnoreCase("ASC") ? "a" : "d").collect(Collectors.joining(",")); 
			 startQuery.setString(QUERY_DIRECTION_NAME, sb );
		 }
		 
		 if(query.hasTemporalPredicate()){
			 startQuery.setLong(QUERY_DELAYEDMILLISECONDS_NAME, query.getTemporalPredicateComponent());
		 }

		 if(query.isAggQuery()) {
			 startQuery.setList(QUERY_GROUPBY_NAME, query.getGroupBy());
			 startQuery.setString(QUERY_AGGEXPR_NAME, query.getProjection());
		 }
		 
		//Timer properties
		 if(null != query.getTimestampField()) {
			 String windowStartExpr = query.getWindowStartExpr();
			 String windowEndExpr = query.getWindowEndExpr();
			 // Window fields are sent only when a timestamp field exists and at least one bound is
			 // given; the missing bound is filled with its default, so start "BEGIN" with end null
			 // sends both default constants.
			 if(null != windowStartExpr || null != windowEndExpr) {
				 startQuery.setString(QUERY_TIMESTAMPFIELD_NAME, query.getTimestampField());
				 startQuery.setString(QUERY_WINDOWSTARTTIMEEXPR_NAME, normalizeTimeWindowExpr(windowStartExpr, TIME_WINDOW_BEGIN));
				 startQuery.setString(QUERY_WINDOWENDTIMEEXPR_NAME, normalizeTimeWindowExpr(windowEndExpr, TIME_WINDOW_END));
			 }
		 }
		return startQuery;
	}
	
	/**
	 * Stop tuples use command 0 and set no other query fields.
	 */
	public static Tuple buildStop(UUID qid, StreamBaseConnection sbconn, Schema queryIn) throws NullValueException, TupleException {
		Tuple stopResults = queryIn.createTuple(); 
		stopResults.setString("CQSQueryID", qid.toString());
		stopResults.setString("CQSConnectionID", sbconn.getCQSConnectionID());
		stopResults.setInt(QUERY_COMMAND_NAME, 0);
		
		return stopResults;
	}

	/**
	 * Maps the query type to its command code; any type not listed here throws instead of
	 * returning a code.
	 */
	private static int getQSCommand(LiveViewQueryType lvt) throws LiveViewException {
		switch(lvt) {
		case SNAPSHOT: return 1;
		case CONTINUOUS: return 3;
		case SNAPSHOT_AND_CONTINUOUS: return 4;
		case DELETE: return 5;
		default: 
		  throw LiveViewExceptionType.TABLE_DOES_NOT_SUPPORT_QUERY.error("Unknow query type",lvt);
		}
	}
	
	/**
	 * A null expression gets the caller's default, while "begin" and "end" in any case become the
	 * fixed bounds, whichever side they appear on; other text passes through unchanged.
	 */
	private static String normalizeTimeWindowExpr(String expr, String defaultExpr) {
		if (null == expr)  { return defaultExpr; }
		if (expr.equalsIgnoreCase("begin")) { return TIME_WINDOW_BEGIN; }
		if (expr.equalsIgnoreCase("end")) { return TIME_WINDOW_END; }
		
		return expr;
	}
}
