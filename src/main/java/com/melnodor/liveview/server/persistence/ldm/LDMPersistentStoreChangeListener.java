package com.melnodor.liveview.server.persistence.ldm;

import com.melnodor.liveview.server.persistence.PersistentStoreChangeListener;
import com.melnodor.liveview.server.persistence.model.BaseModel;

/**
 * CRUD listener for metadata persisted in this store.
 * All callbacks are no-ops.
 */

public class LDMPersistentStoreChangeListener implements PersistentStoreChangeListener{

	/**
	 * Each callback returns at once, so a store may notify this listener on any change with no
	 * effect.
	 */
	@Override
	public void added(BaseModel data) {
		//ignored as LV does not need anything here
		
	}

	@Override
	public void modified(BaseModel initialData, BaseModel modifiedData) {
		//ignored as LV does not need anything here
		
	}

	@Override
	public void deleted(BaseModel data) {
		//ignored as LV does not need anything here
		
	}

	@Override
	public void reseted() {
		//ignored as LV does not need anything here
		
	}

}
