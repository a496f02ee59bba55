/*
 * Checked exception that carries, besides its message, a model instance given by the thrower,
 * which callers read back through getLatest.
 */
package com.melnodor.liveview.server.core.dashboard.service;

import com.melnodor.liveview.server.core.dashboard.model.BaseModel;

public class StaleElementException extends Exception {
	private static final long serialVersionUID = -4175690190528255631L;

	private BaseModel latest;

	public StaleElementException(String msg, BaseModel latest) {
		super(msg);
		this.latest = latest;
	}

	public BaseModel getLatest() {
		return latest;
	}

}
