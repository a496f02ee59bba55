/*
 * Contract for reading and writing a model property by field name. The factory in this package
 * finds an implementation for each model class.
 */
package com.melnodor.liveview.server.core.dashboard.storage;

import com.melnodor.liveview.server.core.dashboard.model.BaseModel;

public interface ModelPropertyAccessor {
	
	public Object get(BaseModel data, String fieldName) throws ReflectiveOperationException;

	public void set(BaseModel data, String fieldName, Object value) throws ReflectiveOperationException;
		
}
