/*
 * Declares producing an independent copy of a model, returned as the same static type.
 */
package com.melnodor.liveview.server.persistence.model.util;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.server.persistence.model.BaseModel;

public interface ModelCloner {

	public  <T extends BaseModel> T clone(T metadata) throws LiveViewException;

}
