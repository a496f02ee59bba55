package com.melnodor.liveview.server.core.resource;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;

import org.atmosphere.cpr.Serializer;

public class AtmosphereJacksonSerializer implements Serializer {
	private static ObjectMapper mapper = new ObjectMapper();

	public AtmosphereJacksonSerializer() {}
	public void write(OutputStream os, Object o) throws IOException {
		// Strings are written raw in the platform charset, not JSON-quoted, while everything else
		// goes through Jackson. Each write is flushed.
		if (o instanceof String) {
			os.write(o.toString().getBytes());
		} else {
			byte[] b = mapper.writeValueAsBytes(o);
			os.write(b);
		}
		os.flush();
	}
}
