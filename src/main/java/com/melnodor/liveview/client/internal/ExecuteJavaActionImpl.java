/*
 * Wraps a protocol exec-java action and exposes its parameters as a map that is built again on
 * each call.
 */
package com.melnodor.liveview.client.internal;

import java.util.LinkedHashMap;
import java.util.Map;

import com.melnodor.liveview.client.alert.ExecuteJavaAction;
import com.melnodor.liveview.internal.protocol.jaxb.AlertRule;

/**
 * The protocol's exec-java action seen through the client interface.
 */
public class ExecuteJavaActionImpl implements ExecuteJavaAction {
    private final AlertRule.Actions.Action action;

    public ExecuteJavaActionImpl(AlertRule.Actions.Action action) {
        this.action = action;
    }

    @Override
    public Map<String, String> getParameters() {
        // A LinkedHashMap keeps the rule's order; a repeated key keeps its first position but
        // takes the last value.
        Map<String, String> parameters = new LinkedHashMap<>();
        // No parameters element gives an empty map, not null.
        if (action.getExecJava().getParameters() != null) {
            for (AlertRule.Actions.Action.ExecJava.Parameters.Parameter p : action.getExecJava().getParameters().getParameter()) {
                parameters.put(p.getKey(), p.getValue());
            }
        }
        return parameters;
    }
}
