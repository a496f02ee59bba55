/*
 * Declares a two-way text conversion: objects to a string or a writer, and a string or a reader
 * back into an instance of a given class.
 */
package com.melnodor.liveview.server.persistence.model.util;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

public interface DataConverter {
	
	public String convert(Object data) throws IOException;
	public Writer convertToStream(Object data) throws IOException;
	
	public Object parse(String data, Class<?> clazz) throws IOException;
	public Object parse(Reader data, Class<?> clazz) throws IOException;
	
}
