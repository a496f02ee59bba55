/*
 * Names the table that tracks each session's table publishers and their progress, then builds its
 * Schema. It uses long ids and counts, timestamps for creation and last publish, and a double
 * rate.
 */
package com.melnodor.liveview.server.systemtables;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;

public class SessionTablePublisherTable extends SystemTable {
		
	public static final String TBL_LV_SESSION_PUBLISHERS = "LVSessionPublishers";

	/**
	 * PID is a long, unlike the string SID that identifies the session.
	 */
	public static final String FID_PID = "PID";
	public static final String FID_SID = "SID";
    public static final String FID_USER = "User";
	public static final String FID_CLIENT_INFO = "ClientInfo";
	public static final String FID_TABLE_NAME = "TableName";
	public static final String FID_PUBLISHER = "Publisher";
	/**
	 * The constant names end in ID, but the column names end in SN; LastPublishedSN and
	 * LastPersistedSN are both long.
	 */
	public static final String FID_LAST_PUBLISHED_ID = "LastPublishedSN";
	public static final String FID_LAST_PERSISTED_ID = "LastPersistedSN";
	public static final String FID_TOTAL_PUBLISHED = "TotalPublished";
	public static final String FID_CREATED = "Created";
	public static final String FID_LAST_PUBLISH = "LastPublish";
	/**
	 * This is the only double column, and it holds a rate rather than a count.
	 */
	public static final String FID_PUBLISHED_PER_SECOND = "PublishedPerSecond";

    
    public static Schema getSchema() {
    	// Twelve fields follow the CQSInternalID column, thirteen in all, so PID sits at index 1
    	// and PublishedPerSecond at index 12.
    	return getSchema( TBL_LV_SESSION_PUBLISHERS, 
    		f(FID_PID,CompleteDataType.forLong(), "The publishers ID"),
    		f(FID_SID, "Session ID"),
            f(FID_USER, "User name for this session"),
    		f(FID_CLIENT_INFO, "Client-supplied identifying text"),
    		f(FID_TABLE_NAME, "The table being published to"),
    		f(FID_PUBLISHER, "Table publisher-supplied identifying text"),
    		f(FID_LAST_PUBLISHED_ID,CompleteDataType.forLong(), "Table publisher supplied ID"),
    		f(FID_LAST_PERSISTED_ID,CompleteDataType.forLong(), "Table publisher persisted ID"),
    		f(FID_TOTAL_PUBLISHED,CompleteDataType.forLong(), "Total number of published tuples"), 
    		f(FID_CREATED,CompleteDataType.forTimestamp(), "The time the publisher was created"),
    		f(FID_LAST_PUBLISH,CompleteDataType.forTimestamp(), "The last time the publisher sent a tuple"),
    		f(FID_PUBLISHED_PER_SECOND,CompleteDataType.forDouble(), "The rate at which tuples are being published")); 
                        
    }
}
