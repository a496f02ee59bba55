package com.melnodor.liveview.server.core.dashboard.model;

import java.io.IOException;

import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Utility to clone individual models.
 *
 */
public class ModelCloner {

	/**
	 * Creates a clone of passed in model and returns it.
	 *
	 * @param model Model which is to be cloned.
	 * @return clone of the model.
	 */
	public static <T extends BaseModel> T clone(T model)
			throws ModelCloningException {
		try {
			// Copies by a JSON round trip into the runtime class. Only properties Jackson writes
			// survive, and a field left out as null keeps its constructor default.
			ObjectMapper mapper = new ObjectMapper();
			String json = mapper.writeValueAsString(model);
			@SuppressWarnings("unchecked")
			T clone = (T) mapper.readValue(json, model.getClass());
			return clone;
		} catch (JsonProcessingException e) {
			// JsonProcessingException extends IOException, so it must be caught first.
			throw new ModelCloningException(String.format(
					"could not clone %s", model.toString()), e);
		} catch (IOException e) {
			throw new ModelCloningException(String.format(
					"could not clone %s", model.toString()), e);
		}
	}
}
