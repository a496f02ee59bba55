/*
 * Reads and writes a BaseMetaData model's ogElemId and ogElemModifiedDate fields by name, and
 * hands every other name to the named-model accessor it extends. A lookup therefore falls through
 * from these two names to name, tags and desc, then to the base fields, and finally to bean
 * introspection.
 */
package com.melnodor.liveview.server.core.dashboard.storage;

import com.melnodor.liveview.server.core.dashboard.model.BaseMetaData;
import com.melnodor.liveview.server.core.dashboard.model.BaseModel;

public class BaseMetaDataPropertyAccessor extends BaseNamedModelPropertyAccessor {
	@Override
	public Object get(BaseModel data, String fieldName) throws ReflectiveOperationException {
		// The cast happens before the name is checked, so a model that is not a BaseMetaData fails
		// with ClassCastException even for inherited field names.
		final BaseMetaData castedData = (BaseMetaData) data;
		if (fieldName.equals("ogElemId")) {
			return castedData.getOgElemId();
		} else if (fieldName.equals("ogElemModifiedDate")) {
			return castedData.getOgElemModifiedDate();
		}
		return super.get(data, fieldName);
	}

	@Override
	public void set(BaseModel data, String fieldName, Object value) throws ReflectiveOperationException {
		final BaseMetaData castedData = (BaseMetaData) data;
		if (fieldName.equals("ogElemId")) {
			// Both fields take a Long or null; a value of any other type throws
			// ClassCastException.
			castedData.setOgElemId((Long) value);
		} else if (fieldName.equals("ogElemModifiedDate")) {
			castedData.setOgElemModifiedDate((Long) value);
		} else {
			super.set(data, fieldName, value);
		}
	}

}
