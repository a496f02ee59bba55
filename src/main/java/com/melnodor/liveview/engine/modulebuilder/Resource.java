/*
 * Contract through which module builders load template text by name and write generated module
 * text into a folder named after its table.
 */
package com.melnodor.liveview.engine.modulebuilder;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.IOException;
import java.io.InputStream;

public interface Resource {
	public InputStream getResourceContents(String resourcename) throws ResourceNotFoundException, StreamBaseException;

	public void saveToFile(String tablename, String filename, String filestring) throws IOException;
}
