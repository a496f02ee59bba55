package com.melnodor.liveview.config;

import com.melnodor.sb.util.Version;

public class VersionCheck {
	/**
	 * Returns the LiveView version string.
	 */
	public String getLVVersionString() {
		// A ".0" component is appended, so a version "X.Y" is reported as "X.Y.0".
		return Version.VERSION+".0";
	}

}
