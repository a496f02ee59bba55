/*
 * Defines one kind of alert action. validateAction checks a rule's settings, doAction runs the
 * action for an event and reports success, and cleanUp releases any resources it holds.
 */
package com.melnodor.liveview.server.alert;

import com.melnodor.liveview.client.AbstractTupleEvent;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.internal.protocol.jaxb.AlertRule;

public interface IAction {

	public boolean doAction(AlertRule alertRule,
			AlertRule.Actions.Action action, AbstractTupleEvent event)
			throws LiveViewException;

	public void cleanUp();

	void validateAction(AlertRule.Actions.Action action)
			throws LiveViewException;

}
