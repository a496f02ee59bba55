package com.melnodor.liveview.server.core.dashboard.model;

import com.melnodor.liveview.server.core.dashboard.Content;
import com.melnodor.liveview.server.core.dashboard.Storage;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A query kept for reuse by the dashboard. The server does not read its definition: every property
 * beyond the named model's own is kept as given and written back unchanged.
 *
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@Storage(name = "dbqueries")
@Content(enabled = true)
public class Query extends BaseMetaData {

	private Map<String, Object> definition = new LinkedHashMap<String, Object>();

	@JsonAnyGetter
	public Map<String, Object> getDefinition() {
		return definition;
	}

	@JsonAnySetter
	public void setDefinition(String name, Object value) {
		definition.put(name, value);
	}
}
