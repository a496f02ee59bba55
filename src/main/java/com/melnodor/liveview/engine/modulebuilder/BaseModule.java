/*
 * Base for generators that fill a text template with values. A subclass supplies template text
 * through getTemplate and fills a key-to-value map with addMapping. toString then hands the
 * template to a KeywordMapper that was given this object as its map, so keys are looked up through
 * mapping. Placeholders are enclosed in #%$ and $%# unless setLeftKeyTag or setRightKeyTag change
 * them. readTemplateAsString loads template text, and the table setters and XML escaping helper
 * serve subclasses.
 */
package com.melnodor.liveview.engine.modulebuilder;

import com.melnodor.sb.NullValueException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.util.Msg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseModule implements IKeywordMap {

	public static int TABLE_TYPE_DATA = 0;

	public static int TABLE_TYPE_AGGREGATE = 1;

	 
	protected String tablename = null;

	protected HashMap<String,List<Tuple>> tableSchemas = null;

	protected List<Tuple> dataSchemaList = null;
	
	 
	/**
	 * Field name to field type, rebuilt by setDataSchema from each tuple's "Fieldname" and
	 * "Fieldtype".
	 */
	protected Map<String, String> localFieldType = null;

	private HashMap<String, String> map = null; 

	protected Resource resource = null;

	private Logger logger = null;
	
	private KeywordMapper mapper = null;
 
	public BaseModule() {
		this.map = new HashMap<String, String>();
		
		this.mapper = new KeywordMapper();		
		// Registering this object as the mapper's map is what links replace to the entries added
		// with addMapping.
		this.mapper.setMap(this);		
		this.mapper.setLeftTag("#%$");
		this.mapper.setRightTag("$%#");
		 
		this.logger = LoggerFactory.getLogger(this.getClass());
	}
	
	public BaseModule(Resource resource){
		this();
		this.setResource(resource);
	}
	

	public void setTablename(String tablename) {
		this.tablename = tablename;
	}

	public void setTableSchemas(HashMap<String,List<Tuple>> tableSchemas) {
		this.tableSchemas = tableSchemas;
	}

	/**
	 * Each call replaces localFieldType with a new map, and duplicate field names keep the type of
	 * the last tuple. A null list throws a RuntimeException, but only after dataSchemaList has
	 * already been set to null.
	 */
	public void setDataSchema(List<Tuple> dataSchemaList) 
			throws NullValueException, TupleException {
 
		this.dataSchemaList = dataSchemaList;
		if (null != this.dataSchemaList) {
			this.localFieldType = new HashMap<String, String>();
			for (Tuple dataSchema : dataSchemaList) {
				this.localFieldType.put(dataSchema.getString("Fieldname"),
						dataSchema.getString("Fieldtype"));
			}
		} else
			throw new RuntimeException(
					"Unable to find target table schema defination.");
	}

	 
	public abstract String filename();
	
	 
	protected abstract String getTemplate() 
			throws TupleException, ResourceNotFoundException, IOException, StreamBaseException;

	public void setResource(Resource resource) {
		this.resource = resource;
	}

	protected Logger getLogger() {
		return this.logger;
	}

	public void setLeftKeyTag(String slt) {
		mapper.setLeftTag(slt);
	}

	public void setRightKeyTag(String rlt) {
		mapper.setRightTag(rlt);
	}

	public void clearMapping() {
		this.map.clear();
	}

	public void addMapping(String key, String value) {
		this.map.put(key, value);
	}

	public String mapping(String key) {
		return this.map.get(key);
	}

	 
	public String readTemplateAsString(String templatename) 
			throws IOException, ResourceNotFoundException, StreamBaseException {
		InputStream in = null;
		// Any exception from the resource lookup switches to the module resolver's file search,
		// and that path requires resource to also be an Operator or the cast throws.
		try {
			in = this.resource.getResourceContents(templatename);
		} catch (Exception e) {
			StreamBaseServer sbs = (StreamBaseServer) ((Operator) resource)
					.getRuntimeEnvironment().xxgetInternalServerInstance();

			ModuleResolver moduleResolver = sbs.getNode().getEnv()
					.getModuleResolver();
			File f = moduleResolver.findModuleFile(templatename);
			if (!f.exists()) {
				throw new StreamBaseException(
						Msg.format("Could not find resource {0}",
								templatename));
			} else {
				in = new FileInputStream(f);
			}
		}

		BufferedReader br = null;
		// Every line, the last included, gets the system line separator appended, so line endings
		// follow the local platform and an empty template yields an empty string.
		StringBuffer file = new StringBuffer();
		InputStreamReader isr = new InputStreamReader(in);
		br = new BufferedReader(isr);
		String temp = null;
		try {
			while ((temp = br.readLine()) != null) {
				file.append(temp).append(
						System.getProperty("line.separator", "\n"));
			}
		} finally {
			// Closing the BufferedReader also closes the underlying stream, and the finally block
			// does this even when a read fails.
			br.close();
		}

		return file.toString();

	}

	/**
	 * Rendering happens here: any failure from getTemplate or the mapper is wrapped in a
	 * RuntimeException, so simply printing a module can throw.
	 */
	public String toString() {
		try {
			return this.mapper.replace(getTemplate());
		}
		catch (Exception e) {

			throw new RuntimeException(e);

		}
	}

	/**
	 * Escapes the five XML special characters; null is returned as null and an empty string is
	 * returned unchanged.
	 */
	public static String getNormalizedXMLString(String s) {
		String sNormalized;

		if (s == null)
			return null;
		else {
			int ilength = s.length();
			if (ilength == 0)
				return s;
			else {
				String sapos = "&apos;";

				String slt = "&lt;";

				String sgt = "&gt;";

				String samp = "&amp;";

				String squot = "&quot;";

				StringBuffer sbuff = new StringBuffer(s);

				// Walks backwards so a replacement that lengthens the buffer never shifts
				// characters not yet visited. An inserted '&' is therefore never escaped twice.
				// Example: a<b&c becomes a&lt;b&amp;c.
				for (int i = ilength - 1; i >= 0; i--)
					switch (sbuff.charAt(i)) {
					case 39: // '\''
						sbuff.replace(i, i + 1, sapos);
						break;

					case 60: // '<'
						sbuff.replace(i, i + 1, slt);
						break;

					case 62: // '>'
						sbuff.replace(i, i + 1, sgt);
						break;

					case 38: // '&'
						sbuff.replace(i, i + 1, samp);
						break;

					case 34: // '"'
						sbuff.replace(i, i + 1, squot);
						break;

					}
				sNormalized = new String(sbuff);
			}
		}

		return sNormalized;

	}
}
