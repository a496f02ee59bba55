package com.melnodor.liveview.client.alert;

/**
 * Marks a class an alert runs by calling its own method
 * {@code boolean action(protocol AlertRule, protocol AlertRule.Actions.Action, TupleAddedEvent)}.
 */
public interface IExecJavaAction {
}
