/*
 * Publishes the status of alert rules as rows of a system table, one row per AlertStats keyed by
 * its GUID. The map override copies a rule's identity, name, last fire time, recent count, enable
 * state, status, server status and group into consecutive tuple positions starting at offset.
 */
package com.melnodor.liveview.server.table.system;

import com.melnodor.liveview.server.alert.ActionProcessor;
import com.melnodor.liveview.server.table.AbstractObjectTable;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

public final class AlertsTable extends AbstractObjectTable<ActionProcessor.AlertStats> {

	public static final String ALERT_RULE_GUID_NAME = "AlertRuleGUID";

	public AlertsTable() {
		super(com.melnodor.liveview.server.systemtables.AlertsTable.getSchema(), "LVAlertRulesStatus");

		setDescription("Recent alert rules status table");
		setShortDescription("Alert rules status");
	}

	@Override
	protected String getNaturalKey(ActionProcessor.AlertStats value) {
		return value.getGuid();
	}

	@Override
	protected void map(int offset, Tuple tuple, ActionProcessor.AlertStats value) {
		// Each write moves the position on by one, so this order must follow the column order of
		// the schema given to the constructor. A TupleException is rethrown unchecked.
		try {
			tuple.setString(offset++, value.getGuid());
			tuple.setString(offset++, value.getAlertRule().getName());
			tuple.setTimestamp(offset++, Timestamp.msecs(0, value.getLastFired()));
			tuple.setInt(offset++, value.getAlertsLastMinute());
			tuple.setBoolean(offset++, value.getEnableState());
			tuple.setString(offset++, value.getStatus());
            tuple.setString(offset++, value.getServerStatus());
			tuple.setString(offset++, value.getAlertGroup());
		} catch (TupleException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getNaturalKeyField() {
		return ALERT_RULE_GUID_NAME;
	}

}
