/*
 * Copies a model by writing it to a JSON string with Jackson and reading it back as the model's
 * runtime class, so only state that survives a JSON round trip is kept. Failures become a
 * model-cloning LiveViewException.
 */
package com.melnodor.liveview.server.persistence.model.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.server.persistence.model.BaseModel;

import java.io.IOException;

public class JsonCloner implements ModelCloner {

	@Override
	public <T extends BaseModel> T clone(T metadata) throws LiveViewException {
		try{
			ObjectMapper mapper = new ObjectMapper();
			String json = mapper.writeValueAsString(metadata);
			return (T) mapper.readValue(json, metadata.getClass());
		}catch (IOException e) {
			throw LiveViewExceptionType.MODEL_CLONING_EXCEPTION.error(e, new Object[] { metadata, e.getMessage() });
		}
	}

}
