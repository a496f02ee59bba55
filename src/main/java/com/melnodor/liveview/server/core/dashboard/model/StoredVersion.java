package com.melnodor.liveview.server.core.dashboard.model;

import com.melnodor.liveview.server.core.dashboard.Storage;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The version of the dashboard that last wrote the storage; a single record with id 1.
 *
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@Storage(name = "dbversion")
public class StoredVersion extends BaseModel {

	private String version;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public String toString() {
		return "StoredVersion [version=" + version + "]";
	}
}
