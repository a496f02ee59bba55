/*
 * Declares the client view of one alert rule action, with the enum of kinds an action can be.
 */
package com.melnodor.liveview.client.alert;

/**
 * One action of an alert rule.
 */
public interface AlertRuleAction {

    enum ActionType {
        EXECUTE_JAVA,
        EXECUTE_OS_COMMAND,
        INVOKE_HTTP,
        ISSUE_DELETE_QUERY,
        LV_PUBLISH_ALERT,
        PUBLISH_ALERT,
        SEND_EMAIL,
        SEND_TUPLE
    }
}
