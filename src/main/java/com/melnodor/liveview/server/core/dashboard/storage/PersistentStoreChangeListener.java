package com.melnodor.liveview.server.core.dashboard.storage;

import com.melnodor.liveview.server.core.dashboard.model.BaseModel;

/**
 * Callbacks run on the thread that made the change, after it is stored. An exception from one
 * listener skips the listeners after it.
 */
public interface PersistentStoreChangeListener {

	/**
	 * This method is fired when a model gets added to a persistent store. Notice that this listener has to be added to the specific persistent store of the resource wanted to listen to.
	 * @param data the model that was added
	 */
	public void added(BaseModel data);
	
	/**
	 * This method is fired when a model gets modified in a persistent store. Notice that this listener has to be added to the specific persistent store of the resource wanted to listen to.
	 * @param initialData the model before modification
	 * @param modifiedData the model after modification
	 */
	public void modified(BaseModel initialData, BaseModel modifiedData);

	/**
	 * This method is fired when a model gets deleted from a persistent store. Notice that this listener has to be added to the specific persistent store of the resource wanted to listen to.
	 * @param data the model that was deleted
	 */
	public void deleted(BaseModel data);

}
