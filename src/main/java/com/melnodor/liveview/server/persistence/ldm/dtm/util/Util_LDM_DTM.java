/*
 * Turns a stored transactional entity back into its model, attaching the zipped workspace bytes
 * when the entity is a workspace.
 */
package com.melnodor.liveview.server.persistence.ldm.dtm.util;

import com.melnodor.liveview.server.persistence.ldm.LDMResources;
import com.melnodor.liveview.server.persistence.model.BaseModel;
import com.melnodor.liveview.server.persistence.model.StorageTransactionalModel;
import com.melnodor.liveview.server.persistence.model.ldm.WorkSpace;
import com.melnodor.liveview.server.persistence.model.ldm.WorkspaceSTM;

import java.io.ByteArrayInputStream;

public class Util_LDM_DTM {
	
	private static WorkSpace getBaseModel(WorkspaceSTM workSpaceSTM){
		// No new model is built: the model object held by the entity is cast, given a fresh stream
		// over the entity's stored bytes, and returned.
		WorkSpace workspace=(WorkSpace)workSpaceSTM.baseModel;
		workspace.setZippedWorkSpace(new ByteArrayInputStream(workSpaceSTM.bytes));
		return workspace;
	}
	
	public static BaseModel getBaseModel(StorageTransactionalModel stm){
		if(stm.baseModel.getType()==LDMResources.WORKSPACE){
			return Util_LDM_DTM.getBaseModel((WorkspaceSTM)stm);
		}
		return stm.baseModel;
	}
}
