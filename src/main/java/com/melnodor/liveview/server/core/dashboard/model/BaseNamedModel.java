package com.melnodor.liveview.server.core.dashboard.model;

import com.melnodor.liveview.server.core.dashboard.SystemField;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Base class for resources carrying a name, tags and a description, plus free attributes that
 * travel with the resource (for instance the runtime attributes under "lvweb").
 *
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public abstract class BaseNamedModel extends BaseModel {

	@SystemField
	private String name;

	@SystemField
	private String tags;

	@SystemField
	private String desc;

	private Map<String, Object> attributes;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String, Object> attributes) {
		this.attributes = attributes == null ? null : new HashMap<String, Object>(attributes);
	}

	public Object getAttribute(String name) {
		return attributes == null ? null : attributes.get(name);
	}

	public void addAttribute(String name, Object value) {
		if (attributes == null) {
			attributes = new HashMap<String, Object>();
		}
		attributes.put(name, value);
	}

	/**
	 * The map itself is dropped once its last attribute is removed, so it is not written as an
	 * empty object.
	 */
	public void removeAttribute(String name) {
		if (attributes != null) {
			attributes.remove(name);
			if (attributes.isEmpty()) {
				attributes = null;
			}
		}
	}
}
