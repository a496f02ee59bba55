/*
 * Describes the alert-rule status table: its table name, the names of its columns, and a getSchema
 * method that builds the Schema through SystemTable's helpers.
 */
package com.melnodor.liveview.server.systemtables;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;

public class AlertsTable extends SystemTable {

    public static final String TBL_LV_ALERT_RULES_STATUS = "LVAlertRulesStatus";
    
    public static final String FID_ALERT_RULE_GUID  = "AlertRuleGUID";
    public static final String FID_NAME = "Name";
    public static final String FID_LAST_FIRED = "LastFired";
    public static final String FID_ALERTS_PER_MIN = "AlertsPerMinute";
    public static final String FID_ENABLED = "Enabled";
    public static final String FID_STATUS = "Status";
    /**
     * The constant's name differs from its value: rows use the column name ServerRole.
     */
    public static final String FID_SERVER_STATUS = "ServerRole";
    public static final String FID_ALERT_GROUP = "AlertGroup";
    
    public static Schema getSchema() {
        // Fields given without a type default to string, and SystemTable inserts a long
        // CQSInternalID column first, which gives nine columns with AlertRuleGUID at index 1 and
        // AlertGroup at index 8.
        return getSchema(TBL_LV_ALERT_RULES_STATUS,                        
                f(FID_ALERT_RULE_GUID, "The Alert Rule GUID that fired"),
                f(FID_NAME, "The name of the Alert that fired"),
                f(FID_LAST_FIRED, CompleteDataType.forTimestamp(),"The last time this alert fired"),
                f(FID_ALERTS_PER_MIN, CompleteDataType.forInt(),"The number of alerts that occurred in the last minute"),
                f(FID_ENABLED, CompleteDataType.forBoolean(), "Is this alert enabled or disabled"),
                f(FID_STATUS, "The current status of this alert"),
                f(FID_SERVER_STATUS, "The local server status of this alert"),
                f(FID_ALERT_GROUP, "The group this alert is part of"));
                
    }
}
