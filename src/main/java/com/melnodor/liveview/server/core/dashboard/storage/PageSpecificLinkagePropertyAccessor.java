/*
 * Adds the pageId, sourceCardId and targetCardId fields of a PageSpecificLinkage to the
 * named-model accessor. The three ids are read and written directly, and any other field name goes
 * up the chain to name, tags and desc, then the shared fields and bean introspection.
 */
package com.melnodor.liveview.server.core.dashboard.storage;

import com.melnodor.liveview.server.core.dashboard.model.BaseModel;
import com.melnodor.liveview.server.core.dashboard.model.PageSpecificLinkage;

public class PageSpecificLinkagePropertyAccessor extends BaseNamedModelPropertyAccessor {

	@Override
	public Object get(BaseModel data, String fieldName) throws ReflectiveOperationException {
		// The cast comes before the name check, so a model of any other class throws
		// ClassCastException for every field name.
		final PageSpecificLinkage castedData = (PageSpecificLinkage) data;
		if (fieldName.equals("pageId")) {
			return castedData.getPageId();
		} else if (fieldName.equals("sourceCardId")) {
			return castedData.getSourceCardId();
		} else if (fieldName.equals("targetCardId")) {
			return castedData.getTargetCardId();
		} else {
			return super.get(data, fieldName);
		}
	}

	@Override
	public void set(BaseModel data, String fieldName, Object value) throws ReflectiveOperationException {
		final PageSpecificLinkage castedData = (PageSpecificLinkage) data;
		if (fieldName.equals("pageId")) {
			// Each of the three ids takes a Long or null; a value of another type throws
			// ClassCastException.
			castedData.setPageId((Long) value);
		} else if (fieldName.equals("sourceCardId")) {
			castedData.setSourceCardId((Long) value);
		} else if (fieldName.equals("targetCardId")) {
			castedData.setTargetCardId((Long) value);
		} else {
			super.set(data, fieldName, value);
		}
	}

}
