/*
 * Declares reading and writing a model's property by its name, so callers can handle fields
 * without knowing the model's concrete class.
 */
package com.melnodor.liveview.server.persistence.model.util;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.server.persistence.model.BaseModel;

public interface ModelPropertyAccessor {

	public Object get(BaseModel data, String fieldName) throws LiveViewException;

	public void set(BaseModel data, String fieldName, Object value) throws LiveViewException;

}
