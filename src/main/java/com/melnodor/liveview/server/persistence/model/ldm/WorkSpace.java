/*
 * Wraps a workspace's JAXB metadata and its zipped contents as a WORKSPACE resource. The guid,
 * author and modified-date setters write the base model and then mirror into the metadata's guid,
 * creator and last-updated fields when metadata is present. Created dates stay on the base model
 * only. The metadata is marked as a system field, and the zip stream is transient, so Java
 * serialization keeps the metadata but drops the stream.
 */
package com.melnodor.liveview.server.persistence.model.ldm;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.internal.protocol.jaxb.WorkspaceJAXBObject;
import com.melnodor.liveview.server.core.LiveViewServer;
import com.melnodor.liveview.server.persistence.annotations.Content;
import com.melnodor.liveview.server.persistence.annotations.Storage;
import com.melnodor.liveview.server.persistence.annotations.SystemField;
import com.melnodor.liveview.server.persistence.ldm.LDMResources;
import com.melnodor.liveview.server.persistence.ldm.util.Util_LDM;

import java.io.InputStream;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>
 * This is a holder class that encapsulate the current JAXB representation
 * beneath the refactored models.
 * </p>
 * 
 */
@Storage(name = "WorkSpace")
@Content(enabled = true, updatable = false)
public class WorkSpace extends LDMModel {

    private static final long serialVersionUID = 4115252425130005491L;
    @SystemField
    WorkspaceJAXBObject workSpaceMetadata;
    /**
     * Not serialized, so a copy made through Java serialization comes back with this null.
     */
    transient InputStream zippedWorkSpace;

    public WorkSpace(WorkspaceJAXBObject workspaceJAXBObject,
            InputStream zippedWorkSpace) {
        // Runs the no-arg constructor first so the resource type is set before the fields and
        // setters below.
        this();


        // Assigned before the setters so they mirror into this metadata instead of skipping it.
        this.workSpaceMetadata = workspaceJAXBObject;
        this.zippedWorkSpace = zippedWorkSpace;

        // initialize the base model
        setGuid(workspaceJAXBObject.getGuid());
        setAuthor(workspaceJAXBObject.getCreator());
        // The constructor takes no created date from the metadata.
        setModifiedDate(workspaceJAXBObject.getLastUpdated());
    }

    public WorkSpace() {
        super(LDMResources.WORKSPACE);
    }

    public WorkspaceJAXBObject getWorkSpaceMetadata() {
        return workSpaceMetadata;
    }

    public void setWorkSpaceMetadata(WorkspaceJAXBObject workSpaceMetadata) {
        this.workSpaceMetadata = workSpaceMetadata;
    }

    public InputStream getZippedWorkSpace() {
        return zippedWorkSpace;
    }

    public void setZippedWorkSpace(InputStream zippedWorkSpace) {
        this.zippedWorkSpace = zippedWorkSpace;
    }

    public String getSerializedJaxBWorkSpace() throws LiveViewException {
        // Marshals only the metadata; the zipped stream is not part of the result.
        return LiveViewServer.marshallWorkSpace(workSpaceMetadata);
    }

    @Override
    public void setGuid(String guid) {
        super.setGuid(guid);

        if (workSpaceMetadata != null) {
            workSpaceMetadata.setGuid(guid);
        }
    }

    @Override
    public void setAuthor(String author) {
        super.setAuthor(author);

        if (workSpaceMetadata != null) {
            workSpaceMetadata.setCreator(author);
        }
    }

    /**
     * Unlike the other setters, no metadata field is updated for the created date.
     */
    @Override
    public void setCreatedDate(Long createdDate) {
        super.setCreatedDate(createdDate);
    }

    public void setCreatedDate(XMLGregorianCalendar createdDate) {
        super.setCreatedDate(Util_LDM.getMillis(createdDate));
    }


    @Override
    public void setModifiedDate(Long modifiedDate) {
        super.setModifiedDate(modifiedDate);

        if (workSpaceMetadata != null) {
            workSpaceMetadata
                    .setLastUpdated(Util_LDM.getCalendar(modifiedDate));
        }
    }

    public void setModifiedDate(XMLGregorianCalendar modifiedDate) {
        super.setModifiedDate(Util_LDM.getMillis(modifiedDate));

        if (workSpaceMetadata != null) {
            workSpaceMetadata.setLastUpdated(modifiedDate);
        }
    }

    @Override
    public String toString() {
        return super.toString() + " " + workSpaceMetadata;
    }
}
