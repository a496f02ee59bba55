/*
 * Turns a JSON object into an AlertRule or one of its subclasses, chosen by the "trigger" field.
 * The object is read into a tree once, the class is picked from that tree, and the same tree is
 * then replayed into a second read as the chosen class.
 */
package com.melnodor.liveview.server.core.rest;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnodor.liveview.server.core.rest.models.AlertRule;
import com.melnodor.liveview.server.core.rest.models.AlertRuleCron;
import com.melnodor.liveview.server.core.rest.models.AlertRuleQuery;

import java.io.IOException;

public class AlertRuleDeserializer extends StdDeserializer<AlertRule> {
	protected AlertRuleDeserializer() {
		super(AlertRule.class);
	}

	// picks the concrete rule class from the shape of the "trigger" field
	@Override
	public AlertRule deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
		// A fresh mapper has no modules, so reading AlertRule.class at the end uses Jackson's
		// default bean handling and does not come back into this deserializer.
		ObjectMapper mapper = new ObjectMapper();
		// Copies the caller's unknown-property setting, so the lenient setting JsonProv configures
		// also applies to the second read.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, ctxt.isEnabled(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES));
		ObjectNode root = mapper.readTree(jp);
		JsonNode trigger = root.get("trigger");
		Class<? extends AlertRule> theclass;
		// A missing field gives the base class and a string value gives AlertRuleCron. Anything
		// else, including an explicit JSON null (a NullNode, not Java null), gives AlertRuleQuery.
		if(trigger == null) theclass = AlertRule.class;
		else if(trigger.isTextual()) theclass = AlertRuleCron.class;
		else theclass = AlertRuleQuery.class;
		return mapper.readValue(mapper.treeAsTokens(root), theclass);
	}
}
