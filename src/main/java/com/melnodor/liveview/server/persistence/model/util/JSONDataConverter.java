/*
 * Implements the text conversion with Jackson's JSON mapping. Objects are written as JSON strings
 * or into an in-memory writer. JSON text is read back into a given class, or into a generic type
 * reference. Each call builds a fresh ObjectMapper unless the caller passes one to an overload
 * that accepts it, so custom mapper settings apply only there.
 */
package com.melnodor.liveview.server.persistence.model.util;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class JSONDataConverter implements DataConverter {

	@Override
	public String convert(Object data) throws IOException {
		// Delegates with a null mapper, so a default ObjectMapper is built.
		return convertToJsonString(data, null);
	}

	@Override
	public Writer convertToStream(Object data) throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		// The whole JSON document is held in memory; callers read it through the returned
		// StringWriter's toString.
		StringWriter writer = new StringWriter();
		mapper.writeValue(writer, data);
		return writer;
	}

	@Override
	public Object parse(String data, Class<?> clazz) throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		return mapper.readValue(data, clazz);
	}

	@Override
	public Object parse(Reader data, Class<?> clazz) throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		return mapper.readValue(data, clazz);
	}

	/**
	 * A TypeReference keeps generic element types that a plain Class argument would lose, such as
	 * a List of a model class. A null mapper falls back to a default one.
	 */
	public <T> T readValue(ObjectMapper mapper, String content, TypeReference valueTypeRef)
			throws JsonParseException, JsonMappingException, IOException {
		if (mapper == null) {
			mapper = new ObjectMapper();
		}
		T value = (T) mapper.readValue(content, valueTypeRef);
		return value;
	}

	public <T> T readValue(String content, TypeReference valueTypeRef)
			throws JsonParseException, JsonMappingException, IOException {
		ObjectMapper mapper = new ObjectMapper();
		T value = (T) mapper.readValue(content, valueTypeRef);
		return value;
	}

	public String convertToJsonString(Object data, ObjectMapper mapper) throws IOException {
		if (mapper == null) {
			mapper = new ObjectMapper();
		}
		String json = mapper.writeValueAsString(data);
		return json;
	}

	public JsonNode convertToJsonNode(Object data, ObjectMapper mapper) throws IOException {
		if (mapper == null) {
			mapper = new ObjectMapper();
		}
		// convertValue builds the tree directly from the object rather than parsing JSON text.
		JsonNode node = mapper.convertValue(data, JsonNode.class);
		return node;
	}

}
