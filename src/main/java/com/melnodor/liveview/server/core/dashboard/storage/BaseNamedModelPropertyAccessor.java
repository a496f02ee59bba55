/*
 * Adds the name, tags and desc fields of a BaseNamedModel to the base accessor, reading and
 * writing them directly. Any other field name is passed up to the base accessor, which handles the
 * shared fields and falls back to bean introspection.
 */
package com.melnodor.liveview.server.core.dashboard.storage;

import com.melnodor.liveview.server.core.dashboard.model.BaseModel;
import com.melnodor.liveview.server.core.dashboard.model.BaseNamedModel;

public class BaseNamedModelPropertyAccessor extends BaseModelPropertyAccessor {

	@Override
	public Object get(BaseModel data, String fieldName) throws ReflectiveOperationException {
		// The model is cast before its name is checked, so a model that is not a BaseNamedModel
		// throws ClassCastException for every field name.
		final BaseNamedModel castedData = (BaseNamedModel) data;
		if (fieldName.equals("name")) {
			return castedData.getName();
		} else if (fieldName.equals("tags")) {
			return castedData.getTags();
		} else if (fieldName.equals("desc")) {
			return castedData.getDesc();
		} else {
			return super.get(data, fieldName);
		}
	}

	@Override
	public void set(BaseModel data, String fieldName, Object value) throws ReflectiveOperationException {
		final BaseNamedModel castedData = (BaseNamedModel) data;
		if (fieldName.equals("name")) {
			castedData.setName((String) value);
		} else if (fieldName.equals("tags")) {
			// Tags are stored as a single String, so a value of any other type fails the cast.
			castedData.setTags((String) value);
		} else if (fieldName.equals("desc")) {
			castedData.setDesc((String) value);
		} else {
			super.set(data, fieldName, value);
		}
	}

}
