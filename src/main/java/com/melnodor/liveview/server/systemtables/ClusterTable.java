/*
 * Names the LVNodeInfo table and its columns and builds its Schema, which has string columns plus
 * one timestamp.
 */
package com.melnodor.liveview.server.systemtables;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;

public class ClusterTable extends SystemTable {
		
	public static final String TBL_LV_NODE = "LVNodeInfo";
	
	public static final String FID_CATEGORY       = "Category";
    public static final String FID_NAME           = "Name";
	/**
	 * FID_INSTANCE maps to the column Detail, not to a column named Instance.
	 */
	public static final String FID_INSTANCE       = "Detail";
	public static final String FID_VALUE 	      = "Value";
	public static final String FID_INFORMATION	  = "Information";
	public static final String FID_EVENTTIME      = "UpdateTime";
    
    public static Schema getSchema() {
    	// With the CQSInternalID long column added first, the schema has seven columns, and
    	// UpdateTime is last at index 6.
    	return getSchema( TBL_LV_NODE,            		
    		f(FID_CATEGORY, "The category of the property"),
            f(FID_NAME, "The name of the property"),
    		f(FID_INSTANCE, "The specific instance or detail of this property"),
    		f(FID_VALUE, "The value of this property instance"),
    		f(FID_INFORMATION, "Additional information about this property instance"),
    		f(FID_EVENTTIME,CompleteDataType.forTimestamp(), "The last time an update/insert happened"));
    }
}
