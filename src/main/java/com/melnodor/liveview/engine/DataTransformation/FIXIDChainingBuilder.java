/*
 * Builds FIX ID chaining modules. build picks a template from the ServerKey property and
 * persistIDLookup, and maps each property's name and type to its value. The name given to
 * setTemplatename is kept only as a base and is read inside build, so properties, persistIDLookup,
 * persistentFolder and tablename must be set first.
 */
package com.melnodor.liveview.engine.DataTransformation;

import com.melnodor.liveview.engine.modulebuilder.Resource;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.IOException;

public class FIXIDChainingBuilder extends DataTransformer {

	public static final String INTERNAL_ID = "CQSInternalID";
	public static final String INTERNAL_ID_TYPE = "long";
	public static final String SERVER_KEY = "ServerKey";
	public static final String _DBFilename = "_DBFilename";

	private String templatename = null;
	
	public FIXIDChainingBuilder() {
		super();
	}

	public FIXIDChainingBuilder(Resource resource) {
		super(resource);
	}

	public void setTemplatename(String templatename)
			throws ResourceNotFoundException, IOException, StreamBaseException {
		this.templatename = templatename;
	}

	public String filename() {
		return null;
	}
	
	protected void doBuild() {
		return;
	}
	
	public void build()
	{
		super.clearMapping();// clear the default table module mapping.
		
		try 
		{
			
			int keySize = 0;
			if (persistIDLookup) {
				
				// _DBFilename becomes persistentFolder/tablename; for example, F and T give F/T.
				super.addMapping(_DBFilename, new StringBuffer(persistentFolder).append("/").append(tablename).toString() );
				
			}
			// At least two properties are required. One or none throws TupleException, which is
			// rethrown as IllegalStateException.
			keySize = properties.size();
			if(1 >= keySize) {
				throw new TupleException("Invalid number of id mapping keys : "+keySize+", should greater than 1");
			}
			
			Tuple property = null;
			
			for (int j = 0; j < keySize; ++j) {
				property = properties.get(j);
				// If the template has not already been set 
				if (null == template && SERVER_KEY.equals(property.getString("name"))) {
					// With base name B and persistIDLookup true, a ServerKey value of K1 reads
					// BWithPersistence.template, while the value "null" reads
					// BNoServerKeyWithPersistence.template.
					if (! "null".equalsIgnoreCase(property.getString("value")) ) {
						if (persistIDLookup) {
							templatename = templatename + "WithPersistence.template";
						}
						else {
							templatename = templatename + "WithoutPersistence.template";
						}
					}
					else {
						if (persistIDLookup) {
							templatename = templatename + "NoServerKeyWithPersistence.template";
						}
						else {
							templatename = templatename + "NoServerKeyWithoutPersistence.template";
						}						
					}
					super.template = readTemplateAsString(templatename);
				}
				// a "null" value is not mapped, so the template default stays in use.
				if (! "null".equalsIgnoreCase(property.getString("value")) ) {
					// For example, name ServerKey, value K1 and type string add ServerKey=K1 and
					// ServerKey_type=string.
					super.addMapping(property.getString("name"),property.getString("value"));
					super.addMapping(property.getString("name")+"_type", property.getString("type"));
				}
			}
			
		}
		catch(NullValueException ex)
		{
			// These exceptions are rethrown unchecked, so the caller does not save what was
			// partially built.
			throw new IllegalStateException(ex);
		}
		catch(com.melnodor.sb.TupleException ex)
		{
			throw new IllegalStateException(ex);
		}
		catch(ResourceNotFoundException ex) {
			throw new IllegalStateException(ex);
		}
		catch(IOException ex) {
			throw new IllegalStateException(ex);
		}
		catch (StreamBaseException ex) {
			throw new IllegalStateException(ex);
		}
		
	}
	
}
