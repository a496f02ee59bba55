/*
 * Storage record for workspaces that reads the model's zipped stream fully into a byte array at
 * construction; the model must be a WorkSpace, or the cast fails.
 */
package com.melnodor.liveview.server.persistence.model.ldm;

import com.melnodor.liveview.server.persistence.model.BaseModel;
import com.melnodor.liveview.server.persistence.model.StorageTransactionalModel;
import org.apache.commons.io.IOUtils;

import java.io.IOException;

public class WorkspaceSTM extends StorageTransactionalModel {

    public byte[] bytes;

    public WorkspaceSTM(BaseModel baseModel) throws IOException {
        super(baseModel);

        this.bytes = IOUtils
                .toByteArray(((WorkSpace) baseModel).getZippedWorkSpace());
    }
}
