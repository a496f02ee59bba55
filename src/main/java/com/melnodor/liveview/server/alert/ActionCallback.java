/*
 * Logs a warning whenever an alert action reports a status other than OK. The warning names the
 * rule's id and name, the action's description and the reported message. OK statuses produce no
 * output.
 */
package com.melnodor.liveview.server.alert;

import com.melnodor.liveview.internal.protocol.jaxb.AlertRule;
import com.melnodor.sb.util.Msg;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActionCallback implements IActionCallback {
    private Logger logger = LoggerFactory.getLogger(ActionCallback.class);

    @Override
    public void status(AlertRule alertRule, AlertRule.Actions.Action action, IAlertService.ActionStatus status, String msg) {
        if (status != IAlertService.ActionStatus.OK) {
            logger.warn(Msg.format("AlertService: Alert rule id {0} - name {1}, action description {2}, reported a problem: {3}",
                    alertRule.getGuid(), alertRule.getName(), action.getDescription(), msg));
        }
    }
}
