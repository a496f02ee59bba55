/*
 * Names the LVSessions table and its columns and builds its Schema. Most columns are strings, plus
 * an int query count, two timestamps and a long timeout.
 */
package com.melnodor.liveview.server.systemtables;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;

public class SessionsTable extends SystemTable {
		
	public static final String TBL_LV_SESSIONS = "LVSessions";
	public static final String FID_SID = "SID";
    public static final String FID_USER = "User";
    /**
     * Host is a string column, so an IP address is stored as text.
     */
    public static final String FID_HOST = "Host";
    public static final String FID_QUERY_COUNT = "QueryCount";
    public static final String FID_LAST_REQUEST_TIME = "LastRequestTime";
    public static final String FID_LAST_REQUEST = "LastRequest";
    public static final String FID_CLIENT_INFO = "ClientInfo";
    public static final String FID_CREATED = "Created";
    public static final String FID_TYPE = "Type";
    /**
     * This is a long column whose description calls it the quiet period before the session is
     * closed; the schema records no unit for it.
     */
    public static final String FID_SESSION_TIMEOUT = "SessionTimeout";
    
    public static Schema getSchema() {
    	// Ten fields after CQSInternalID give eleven columns, with SID at index 1 and
    	// SessionTimeout at index 10.
    	return getSchema( TBL_LV_SESSIONS,            		
    		f(FID_SID, "Session ID"),
            f(FID_USER, "User name for this session"),
    		f(FID_HOST, "The Host IP for this session"), 
    		f(FID_QUERY_COUNT,CompleteDataType.forInt(), "The total number of queries from this session"), 
    		f(FID_LAST_REQUEST_TIME, CompleteDataType.forTimestamp(), "The last time the session communicated with the server"), 
    		f(FID_LAST_REQUEST, "The last request made from this session"), 
    		f(FID_CLIENT_INFO, "Client-supplied identifying text"), 
    		f(FID_CREATED,CompleteDataType.forTimestamp(), "The time this session was created"), 
    		f(FID_TYPE, "The protocol type for this session"),
    		f(FID_SESSION_TIMEOUT,CompleteDataType.forLong(), "The quiescent period before this session will be closed")); 
                        
    }
}
