/*
 * Names the table that lists the columns of tables and builds its Schema, in which every column is
 * a string.
 */
package com.melnodor.liveview.server.systemtables;

import com.melnodor.sb.Schema;

public class TableColumnsTable extends SystemTable {
		
	public static final String TBL_LV_TABLE_COLUMNS = "LVTableColumns";	
	public static final String FID_COLUMN_NAME = "ColumnName";	
	public static final String FID_TABLE_NAME = "TableName";
    public static final String FID_TYPE = "Type";
	public static final String FID_SHORT_NAME = "ShortName";    
    public static final String FID_DESCRIPTION = "Description";
    
	
    public static Schema getSchema() {
    	// The argument order puts TableName before ColumnName, unlike the constants, so the six
    	// columns are CQSInternalID, TableName, ColumnName, Type, ShortName and Description.
    	return getSchema( TBL_LV_TABLE_COLUMNS,            		
    		f(FID_TABLE_NAME, "The id of the table"),
            f(FID_COLUMN_NAME, "The name of the column"),
    		f(FID_TYPE, "The data type of the column"),
    		f(FID_SHORT_NAME, "The short name of the column"),
            f(FID_DESCRIPTION, "The description of the column"));            
    }
}
