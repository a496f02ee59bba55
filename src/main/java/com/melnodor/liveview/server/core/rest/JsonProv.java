/*
 * Supplies JAX-RS with a Jackson JSON provider whose one static mapper ignores unknown properties
 * and decodes AlertRule bodies through AlertRuleDeserializer.
 */
package com.melnodor.liveview.server.core.rest;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.jaxrs.json.JacksonJaxbJsonProvider;
import com.melnodor.liveview.server.core.rest.models.AlertRule;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;

/**
 * JSON Provider customized a bit
 */
@Provider
@Produces(MediaType.APPLICATION_JSON)
public final class JsonProv extends JacksonJaxbJsonProvider {

	/**
	 * Shared by every provider instance. The static block below finishes configuring it before any
	 * constructor can run.
	 */
	static private ObjectMapper mapper = new ObjectMapper();
	static {
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		
		// Register the custom deserializer
		mapper.registerModule(new SimpleModule() {{
			addDeserializer(AlertRule.class, new AlertRuleDeserializer());
		}});
	}
	
	public JsonProv() {
		super();
		// Replaces the provider's default mapper, so request bodies such as the AlertRule in
		// doAddAlerts go through the custom deserializer.
		this.setMapper(mapper);
	}
}
