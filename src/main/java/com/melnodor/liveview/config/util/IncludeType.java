package com.melnodor.liveview.config.util;

/**
 * Internal use only.
 */
public interface IncludeType {
	/**
	 * Internal use only.
	 */
	public String getIncludeRef();
}
