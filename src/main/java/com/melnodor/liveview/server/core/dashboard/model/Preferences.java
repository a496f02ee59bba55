package com.melnodor.liveview.server.core.dashboard.model;

import com.melnodor.liveview.server.core.dashboard.Content;
import com.melnodor.liveview.server.core.dashboard.Storage;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Named settings of the dashboard. A setting that is not editable may only be changed by a
 * principal allowed to update the preferences.
 *
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@Storage(name = "dbpreferences")
@Content(enabled = true)
public class Preferences extends BaseMetaData {

	private Map<String, Setting> settings = new LinkedHashMap<String, Setting>();

	public Map<String, Setting> getSettings() {
		return settings;
	}

	public void setSettings(Map<String, Setting> settings) {
		this.settings = settings == null ? new LinkedHashMap<String, Setting>() : new LinkedHashMap<String, Setting>(settings);
	}

	public void addSetting(String name, Object value, boolean editable) {
		Setting setting = new Setting();
		setting.setValue(value);
		setting.setEditable(editable);
		settings.put(name, setting);
	}

	public void removeSetting(String name) {
		settings.remove(name);
	}

	/**
	 * One setting: its value and whether principals without update permission may change it.
	 */
	public static class Setting {

		private Object value;

		private boolean editable;

		public Object getValue() {
			return value;
		}

		public void setValue(Object value) {
			this.value = value;
		}

		public boolean isEditable() {
			return editable;
		}

		public void setEditable(boolean editable) {
			this.editable = editable;
		}
	}
}
