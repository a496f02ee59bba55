/*
 * Names the per-session query statistics table and its columns, then builds its Schema. The
 * columns cover the session and user, the queried table, projection and predicate, snapshot
 * progress, and running tuple counts.
 */
package com.melnodor.liveview.server.systemtables;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;

public class SessionQueriesTable extends SystemTable {
		
	public static final String TBL_LV_SESSION_QUERIES = "LVSessionQueries";
	/**
	 * SID is a string column, while QID below is an int.
	 */
	public static final String FID_SID = "SID";
    public static final String FID_USER = "User";
	public static final String FID_CLIENT_INFO = "ClientInfo";
	public static final String FID_QID = "QID";
	public static final String FID_TYPE = "Type";	
	public static final String FID_TABLE_NAME = "TableName";
	public static final String FID_PROJECTION = "Projection";
	public static final String FID_PREDICATE_EXPRESSOIN = "PredicateExpression";
	public static final String FID_END_OF_SNAPSHOT = "EndOfSnapshot";
	/**
	 * This is a long that holds the snapshot's duration in milliseconds, as its description says,
	 * not a timestamp.
	 */
	public static final String FID_SNAPSHOT_TIME = "SnapshotTime";
	public static final String FID_EXCEPTION = "Exception";
	/**
	 * This counter and the ones after it up to Pending are 32-bit int columns, so a value above
	 * 2147483647 cannot be stored in them.
	 */
	public static final String FID_SNAPSHOT_ADDS = "SnapshotAdds";
	public static final String FID_ADDED = "Added";
	public static final String FID_UPDATED = "Updated";
	public static final String FID_REMOVED = "Removed";
	public static final String FID_SENT = "Sent";
	public static final String FID_PENDING = "Pending";
	/**
	 * RemoteServer and SharedID pass forString explicitly, which is the same type the two-argument
	 * helper gives by default.
	 */
	public static final String FID_REMOTE_SERVER = "RemoteServer";
	/**
	 * The constant named FID_SERVER_QUID holds the column name SharedID.
	 */
	public static final String FID_SERVER_QUID = "SharedID";
    
    public static Schema getSchema() {
    	// These nineteen fields follow the CQSInternalID column in argument order, twenty columns
    	// in all, with SID at index 1 and SharedID at index 19.
    	return getSchema( TBL_LV_SESSION_QUERIES,            		
    		f(FID_SID, "Session ID"),
            f(FID_USER, "User name for this session"),
    		f(FID_CLIENT_INFO, "Client-supplied identifying text"), 
    		f(FID_QID,CompleteDataType.forInt(), "Query ID"), 
    		f(FID_TYPE, "Type of Query"), 
    		f(FID_TABLE_NAME, "The table specified in the query"), 
    		f(FID_PROJECTION, "The projection of the query"), 
    		f(FID_PREDICATE_EXPRESSOIN, "The predicate of the query"), 
    		f(FID_END_OF_SNAPSHOT, CompleteDataType.forBoolean(),"Boolean indicating if the snapshot is complete"),
    		f(FID_SNAPSHOT_TIME,CompleteDataType.forLong(), "Number of milliseconds the snapshot took"), 
    		f(FID_EXCEPTION, "Last exception text, if any"), 
    		f(FID_SNAPSHOT_ADDS,CompleteDataType.forInt(), "Number of tuples added during snapshot"), 
    		f(FID_ADDED,CompleteDataType.forInt(), "Total number of tuples added"), 
    		f(FID_UPDATED,CompleteDataType.forInt(), "Number of tuples updated"), 
    		f(FID_REMOVED,CompleteDataType.forInt(), "Total number of tuple removed"),
    		f(FID_SENT,CompleteDataType.forInt(), "Total tuples sent"),	
    		f(FID_PENDING,CompleteDataType.forInt(), "Total tuples waiting to be sent"),
    		f(FID_REMOTE_SERVER,CompleteDataType.forString(), "The remote server this query was sent to, if applicable"),
    		f(FID_SERVER_QUID,CompleteDataType.forString(), "The shared Query ID"));
                        
    }
}
