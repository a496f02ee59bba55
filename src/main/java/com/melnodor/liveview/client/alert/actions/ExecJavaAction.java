package com.melnodor.liveview.client.alert.actions;

/**
 * Marks a class an alert runs by calling its own method
 * {@code boolean action(client.alert.AlertRule, ExecuteJavaAction, AbstractTupleEvent)}.
 */
public interface ExecJavaAction {
}
