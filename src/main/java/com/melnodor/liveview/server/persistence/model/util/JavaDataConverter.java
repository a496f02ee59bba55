/*
 * Turns any serializable object into one line of text and back. convert writes the object with an
 * ObjectOutputStream and Base64-encodes the bytes. Both parse methods decode the text, deserialize
 * it and cast the result to the requested class. The Writer and Reader variants only wrap these
 * string forms.
 */
package com.melnodor.liveview.server.persistence.model.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Base64;

import org.apache.commons.io.IOUtils;

/**
 * Converts objects to text with Java serialization: the serialized bytes in Base64. Parsing reads
 * them back and checks that the result is of the given class.
 */
public class JavaDataConverter implements DataConverter {

	@Override
	public String convert(Object data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The object stream buffers its data, so it must be closed before the byte array is read;
		// the try block closes it first.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(data);
		}
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	@Override
	public Writer convertToStream(Object data) throws IOException {
		StringWriter writer = new StringWriter();
		writer.write(convert(data));
		return writer;
	}

	@Override
	public Object parse(String data, Class<?> clazz) throws IOException {
		// Surrounding whitespace is trimmed first because the basic Base64 decoder rejects it,
		// including a trailing newline.
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(data.trim())))) {
			return clazz.cast(in.readObject());
		} catch (ClassNotFoundException | ClassCastException | IllegalArgumentException e) {
			// Bad Base64 (IllegalArgumentException), an unknown class and a result of the wrong
			// type are all reported as IOException naming the expected class, so callers handle a
			// single checked exception.
			throw new IOException(String.format("cannot read a %s: %s", clazz.getName(), e.getMessage()), e);
		}
	}

	@Override
	public Object parse(Reader data, Class<?> clazz) throws IOException {
		return parse(IOUtils.toString(data), clazz);
	}
}
