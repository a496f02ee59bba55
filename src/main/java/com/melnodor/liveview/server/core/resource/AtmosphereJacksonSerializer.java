package com.melnodor.liveview.server.core.resource;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.atmosphere.cpr.Serializer;

public class AtmosphereJacksonSerializer implements Serializer {
	private static ObjectMapper mapper = new ObjectMapper();

	public AtmosphereJacksonSerializer() {}
	public void write(OutputStream os, Object o) throws IOException {
		// Strings are written raw in UTF-8, not JSON-quoted, while everything else
		// goes through Jackson. Each write is flushed.
		if (o instanceof String) {
			os.write(o.toString().getBytes(StandardCharsets.UTF_8));
		} else {
			byte[] b = mapper.writeValueAsBytes(o);
			os.write(b);
		}
		os.flush();
	}
}
