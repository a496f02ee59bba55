/*
 * Deep-copies an object by writing it through Java serialization into a byte buffer and reading it
 * back, so every object reachable from it must be Serializable. Any I/O or class-resolution
 * failure becomes a model-cloning LiveViewException carrying the object and the failure message.
 */
package com.melnodor.liveview.server.persistence.model.util;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.server.persistence.model.BaseModel;
import org.apache.commons.io.output.ByteArrayOutputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class JavaSerializationCloner implements ModelCloner {

	@Override
	public <T extends BaseModel> T clone(T metadata) throws LiveViewException {
		return cloneSerialObject(metadata);
	}
	
	/**
	 * Accepts any type, not just models, so non-model serializable objects can be copied the same
	 * way.
	 */
	public <T> T cloneSerialObject(T metadata) throws LiveViewException{
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bos);
			out.writeObject(metadata);
			
			ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
			ObjectInputStream in = new ObjectInputStream(bis);
			return (T) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw LiveViewExceptionType.MODEL_CLONING_EXCEPTION.error(e, new Object[] { metadata, e.getMessage() });
		}
	}

}
