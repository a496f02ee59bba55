package com.melnodor.liveview.client.alert;

import java.util.Map;

/**
 * An action that runs a Java class, with its parameters after field substitution.
 */
public interface ExecuteJavaAction extends AlertRuleAction {
    /** The parameters by key, in the rule's order. */
    Map<String, String> getParameters();
}
