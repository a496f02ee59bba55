package com.melnodor.liveview.server.alert;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.internal.protocol.jaxb.AlertRule;
import com.melnodor.liveview.server.table.system.AlertsTable;
import com.melnodor.liveview.server.table.system.ClusterTable;

import java.util.Collection;

public interface IAlertService {

	public static enum ActionStatus {
		OK, WARN, ERROR;
	}

	/**
	 * Service initialization.
	 * 
	 * @param alertsTable
	 *            The table holding all the currently active alert rules and
	 *            their status.
	 * @param clusterTable
	 *            The table the identifies the group this server is part of.
	 * @throws LiveViewException
	 */
	void init(AlertsTable alertsTable, ClusterTable clusterTable)
			throws LiveViewException;

	/**
	 * Clean up local data and release threads prior to shutting down this
	 * service.
	 * 
	 * @throws Exception
	 */
	void stop() throws Exception;

	/**
	 * This method invoked when an alert definition is added to the alerts
	 * table.
	 * 
	 * @param alertRule
	 * @param videoEnabled
	 * @return boolean
	 * @throws LiveViewException
	 */
	boolean addAlert(AlertRule alertRule, boolean videoEnabled)
			throws LiveViewException;

	/**
	 * This method invoked when an alert definition is removed from or updated
	 * in the alerts table.
	 * 
	 * @param alertRule
	 * @return boolean
	 * @throws LiveViewException
	 */
	boolean removeAlert(AlertRule alertRule) throws LiveViewException;

	/**
	 * Validates that the given alert can be registered.
	 * 
	 * @param alertRule
	 * @param videoEnabled
	 * @throws LiveViewException
	 */
	void validateAlert(AlertRule alertRule, boolean videoEnabled)
			throws LiveViewException;

	/**
	 * Deletes the status kept for the given alert.
	 * 
	 * @param alertID
	 */
	void deleteAlertStatus(String alertID);

	/**
	 * Disable the alert by updating its status appropriately.
	 * 
	 * @param alertRule
	 * @param logMessage
	 */
	void setDisableAlertStatus(AlertRule alertRule, String logMessage);

	/**
	 * Tells whether the given alert is currently up and running.
	 * 
	 * @param alertID
	 * @return true if alertID is up and running.
	 */
	Boolean isAlertInited(String alertID);

	/**
	 * @return the names of the groups known to this service.
	 */
	Collection<String> getKnownGroups();
}
