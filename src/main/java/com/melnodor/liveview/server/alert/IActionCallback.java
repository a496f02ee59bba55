/*
 * Receives an alert action's outcome as an OK, WARN or ERROR status with a log message.
 */
package com.melnodor.liveview.server.alert;

import com.melnodor.liveview.internal.protocol.jaxb.AlertRule;

public interface IActionCallback {
	void status(final AlertRule alertRule, AlertRule.Actions.Action action, IAlertService.ActionStatus status, final String logMessage);
}
