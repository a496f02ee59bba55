/*
 * Builds the stream-statement text that fills a module template, one fragment per template
 * placeholder. setConfiguration must run first: it copies the imports, streams, I/O mappings and
 * properties out of a configuration tuple, groups the table schema rows by table name and loads
 * the template. build then clears the mapping and pairs each placeholder key with a fragment made
 * by one of the private generators. Those generators share one naming scheme: a stream with
 * several connections becomes numbered copies (Name, Name_1, ...) joined through a Name_Temp
 * stream, and an assignor with several assignees becomes Assignor_0, Assignor_1, ...
 */
package com.melnodor.liveview.engine.globalProcessor;

import com.melnodor.liveview.engine.modulebuilder.BaseModule;
import com.melnodor.liveview.engine.modulebuilder.Resource;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GlobalProcessor extends BaseModule {
	/**
	 * Placeholder keys. build pairs each one with generated text, and the key tags set in the
	 * resource constructor delimit them.
	 */
	private static String IMPORTS                 = "IMPORTS";
	private static String MODULE_NAME             = "MODULE_NAME";
	private static String PARAMETERS              = "PARAMETERS";
	private static String PUBLIC_INTERFACE        = "PUBLIC_INTERFACE";

	private static String IO_MAPPING              = "IO_MAPPING";
	private static String CONNECT_INPUT           = "CONNECT_INPUT";
	private static String CONNECT_OUTPUT          = "CONNECT_OUTPUT";
	private static String DATA_SPLIT              = "DATA_SPLIT";
	private static String INPUT_DATA_UNION        = "INPUT_DATA_UNION";
	private static String TEMP_STREAM             = "TEMP_STREAM";
	private static String FILL_DATA_FIELDS        = "FILL_DATA_FIELDS";
	protected String template = null;
	protected String name = null;
	protected String moduleName = null;
	protected String moduleFolder = null;
	protected String builder = null;
	protected String templateName = null;

	/**
	 * Table name to its schema rows (each holding Fieldname and Fieldtype), in input order;
	 * getDataSplit uses it to shape rows sent to a "<module>.DataIn" target.
	 */
	protected Map<String, List<Tuple>> tableSchemas = null;
	protected List<String> imports = null;
	protected List<Tuple> streams = null;
	protected List<Tuple> ioMappings = null;
	protected List<Tuple> properties = null;
	protected Tuple configuration = null;
	
	protected Map<String, List<Tuple>> targetTableDataSchemaList = null;
	public String getName() {
		return name;
	}

	public String getModuleName() {
		return moduleName;
	}

	public String getModuleFolder() {
		return moduleFolder;
	}

	public GlobalProcessor() {

	}

	/**
	 * Sets '%' as both the left and right key tag for the placeholders filled by build.
	 */
	public GlobalProcessor(Resource resource) {
		super(resource);
		super.setLeftKeyTag("%");
		super.setRightKeyTag("%");
	}

	/**
	 * Clearing first drops the mappings of an earlier build, so calling build again after a new
	 * setConfiguration does not mix old and new fragments.
	 */
	public void build() throws NullValueException, TupleException {
		super.clearMapping();

		super.addMapping(IMPORTS, getImports());
		super.addMapping(MODULE_NAME, moduleName);
		super.addMapping(PARAMETERS, getParameters());

		super.addMapping(PUBLIC_INTERFACE, getPublicInterface());

		super.addMapping(IO_MAPPING, getIOMapping());
		super.addMapping(CONNECT_INPUT, getConnectInput());
		super.addMapping(CONNECT_OUTPUT, getConnectOutput());

		super.addMapping(INPUT_DATA_UNION, getInputDataUnion());
		super.addMapping(DATA_SPLIT, getDataSplit());
		super.addMapping(TEMP_STREAM, getTempStream());

		super.addMapping(FILL_DATA_FIELDS, getFillDataFields());
	}

	/**
	 * Each import becomes IMPORT * FROM "<path>"; with no separator between them, e.g. [a, b]
	 * gives IMPORT * FROM "a";IMPORT * FROM "b"; and a null list gives the empty string.
	 */
	private String getImports() {
		StringBuffer sb = new StringBuffer();
		if (null != imports) {
			for(String anImport : imports) {
				sb.append("IMPORT * FROM \"").append(anImport).append("\";");
			}
			sb.append("");
		}
		return sb.toString();
	}

	/**
	 * Properties name=x, value=1 and name=y, value=2 give "( x='1',y='2' ) "; a null or empty list
	 * gives the empty string, so the placeholder is filled with nothing.
	 */
	private String getParameters() throws NullValueException, TupleException {

		StringBuffer sb = new StringBuffer();
		if (null != properties && 0 < properties.size()) {
			int psize = properties.size();
			sb.append("( ");
			for(int j = 0; j < psize; j++) {
				sb.append(properties.get(j).getString("name")).append("='").append(properties.get(j).getString("value")).append("'");
				if (j != psize - 1) {
					sb.append(",");
				}
			}
			sb.append(" ) ");
		}
		return sb.toString();
	}

	/**
	 * Writes one declaration block per named stream, with a blank line after each, and skips
	 * streams whose StreamName is null. Example: input stream Q with IOMappings [m1, m2] gives
	 * "CREATE  STREAM Q_Temp;", then Q with connection m1 and Q_1 with connection m2, each
	 * followed by its field list.
	 */
	private String getPublicInterface() throws NullValueException, TupleException {
		StringBuffer sb = new StringBuffer();

		if (null != streams) {
			for(Tuple stream : streams) {
				if (stream.isNull("StreamName")) {
					continue;
				}

				String streamName = stream.getString("StreamName");
				String streamType = stream.getString("StreamType");

				List<String> mappings = null;
				if (!stream.isNull("IOMappings")) {
					mappings = stream.getList("IOMappings");
				}

				// With no mappings one unsuffixed declaration is still written, so numberOfStream
				// is never below 1.
				int numberOfStream = 1;
				int mappingCount = 0;
				if (null != mappings && 0 < mappings.size()) {
					mappingCount = mappings.size();
					numberOfStream = mappingCount;
				}
				
				// The _Temp stream is declared whenever there is at least one mapping, while the
				// union and connect steps use it for inputs only when there are two or more.
				if(0 < mappingCount) {
					sb.append("CREATE ").append(" STREAM ").append(streamName).append("_Temp;\n");
				}
				for(int i = 0; i < numberOfStream; i++) {
					sb.append("CREATE ").append(streamType.toUpperCase()).append(" STREAM ").append(streamName);
					if(0 < i) {
						sb.append("_").append(i);
					}
					// Only input streams carry a schema. An inline Fields list wins over
					// SchemaName, and if both are null a TupleException aborts build.
					if ("input".equalsIgnoreCase(streamType)) {
						Tuple schema = stream.getTuple("Schema");

						List<Tuple> fields = null;
						if (!schema.isNull("Fields")) {
							sb.append(" (");
							fields = schema.getList("Fields");
							int count = 0;
							for(Tuple field : fields) {
								if (0 != count) {
									sb.append(", ");
								}
								sb.append(field.getString("Name")).append(" ").append(field.getString("Type"));
								count++;
							}
							sb.append(")");
						} else {
							String schemaName = null;
							if (!schema.isNull("SchemaName")) {
								schemaName = schema.getString("SchemaName") ;
								sb.append(" ").append(schemaName);
							} else {
								throw new TupleException("Unable to build schema for Inputstream.");
							}
						}
					}
					// Copy i gets the i-th mapping as its connection, so copy order follows list
					// order.
					if(0 != mappingCount) {
						sb.append(" WITH PARAMETERS (");
						sb.append("connection = \"'").append(mappings.get(i)).append("'\")");
					}
					sb.append(";\n");
				}
				sb.append("\n");
			}
		}
		return sb.toString();
	}

	/**
	 * Assignee "a" on assignor X gives one OUTPUT STREAM X connected to a. Assignee "a|b" gives a
	 * plain stream X plus OUTPUT STREAMs X_0 (connected to a) and X_1 (connected to b), which
	 * getDataSplit then feeds from X.
	 */
	private String getIOMapping() throws NullValueException, TupleException {
		StringBuffer sb = new StringBuffer();

		if (null != ioMappings) {
			for(Tuple mapping : ioMappings) {
				String assignor = mapping.getString("Assignor");
				// The regex matches a literal pipe. String.split drops trailing empty parts, so
				// "a|" counts as a single assignee.
				String[] assignees = mapping.getString("Assignee").split("[|]");
				if(1 == assignees.length) {
					sb.append("CREATE OUTPUT STREAM ").append(assignor).append(" WITH PARAMETERS (\n");
					sb.append("   connection = \"'").append(assignees[0]).append("'\"\n");
					sb.append(");\n");

				} else {
					sb.append("CREATE STREAM ").append(assignor).append(";\n");

					for(int i = 0; i < assignees.length; i++) {
						sb.append("CREATE OUTPUT STREAM ").append(assignor).append("_").append(i).append(" WITH PARAMETERS (\n");
						sb.append("   connection = \"'").append(assignees[i]).append("'\"\n");
						sb.append(");\n");
					}
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Only input streams with two or more mappings get a union, because only those were split into
	 * numbered copies.
	 */
	private String getInputDataUnion() throws NullValueException, TupleException {
		StringBuffer sb = new StringBuffer();

		if (null != streams) {
			for(Tuple stream : streams) {
				if (stream.isNull("StreamName")) {
					continue;
				}

				String streamName = stream.getString("StreamName");
				String streamNameT = streamName;

				List<String> mappings = null;
				if (!stream.isNull("IOMappings")) {
					mappings = stream.getList("IOMappings");
				}
				int mappingCount = 0;
				if (null != mappings && 0 < mappings.size()) {
					mappingCount = mappings.size();
				}

				// Handle internally created streams
				if(1 < mappingCount) {
					streamNameT = streamNameT + "_Temp";
				}
				
				// For input Q with three mappings this writes SELECT * FROM Q, UNION SELECT * FROM
				// Q_1 and UNION SELECT * FROM Q_2 on separate lines, then INTO Q_Temp;, merging
				// every connection back into one stream.
				if (1 < mappingCount && "input".equalsIgnoreCase(stream.getString("StreamType"))) {
					for(int i = 0; i < mappingCount; i++) {
						if (0 == i) {
							sb.append("SELECT * FROM ").append(streamName);
						} else {
							sb.append("UNION SELECT * FROM ").append(streamName).append("_").append(i);
						}
						sb.append("\n");
					}

					sb.append("INTO ").append(streamNameT).append(";\n");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * First copies each multi-assignee assignor into its numbered outputs. Then, for each output
	 * stream, copies Name_Temp into Name, Name_1, ... with one statement per mapping target.
	 */
	private String getDataSplit() throws NullValueException, TupleException {
		StringBuffer sb = new StringBuffer();

		// Handle split from input to multiple outputs
		if (null != ioMappings) {
			for(Tuple mapping : ioMappings) {
				String assignor = mapping.getString("Assignor");
				String[] assignees = mapping.getString("Assignee").split("[|]");

				// Assignor X with assignees a|b gives SELECT * FROM X INTO X_0; and SELECT * FROM
				// X INTO X_1;, matching the streams declared by getIOMapping.
				if(1 < assignees.length) {
					for(int i = 0; i < assignees.length; i++) {
						sb.append("SELECT * FROM ").append(assignor).append(" INTO ").append(assignor).append("_").append(i).append(";\n");
					}
				}
			}
		}
		if (null != streams) {
			for(Tuple stream : streams) {
				if (stream.isNull("StreamName")) {
					continue;
				}

				String streamName = stream.getString("StreamName");
				String streamNameT = streamName;

				List<String> mappings = null;
				if (!stream.isNull("IOMappings")) {
					mappings = stream.getList("IOMappings");
				}
				// An output stream with no IOMappings gets a count of zero, so no statement is
				// written for it here.
				int mappingCount = (null == mappings) ? 0 : mappings.size();
				
				// Handle internally created streams
				streamNameT = streamNameT + "_Temp";

				if ("output".equalsIgnoreCase(stream.getString("StreamType"))) {
					for(int i = 0; i < mappingCount; i++) {
						sb.append("SELECT ");

						final String target = mappings.get(i);
						int dotPos = -1;
						String targetModule = null;
						String targetStream = null;
						// The target is split at the first dot only: "M.DataIn" gives module M and
						// stream DataIn, while "M.X.DataIn" gives stream "X.DataIn" and falls back
						// to SELECT *.
						if (-1 != (dotPos = target.indexOf('.'))) {
							targetModule = target.substring(0, dotPos);
							targetStream = target.substring(dotPos + 1);
						}
						// For a "<module>.DataIn" target the select list is spelled out so each
						// row fits that module's table schema. The five CQS prefix fields come
						// first, then every tableSchemas row for the module in stored order.
						// Fields missing locally become typed empty values, such as "string() AS
						// PublisherID". Fields whose local type differs are cast to the remote
						// type.
						// Without stored schema rows for the target module the select list cannot be
						// spelled out, so the rows pass unchanged (SELECT *), as for any other target.
						List<Tuple> remoteSchemaList = (null == targetModule) ? null : tableSchemas.get(targetModule);
						if(null != targetModule && null != targetStream && "DataIn".equals(targetStream) && null != remoteSchemaList) {
							// Local field name to local type, taken from the stream's inline
							// Fields; a stream given only a SchemaName leaves this empty, so every
							// remote field becomes a typed empty value.
							HashMap<String, String> localFields = new HashMap<String, String>();											
							List<Tuple> fieldList = null;
							if (!stream.isNull("Schema") && !stream.getTuple("Schema").isNull("Fields")) {
								fieldList = stream.getTuple("Schema").getList("Fields");
								for (Tuple field : fieldList) {
									localFields.put(field.getString("Name"), field.getString("Type"));
								}
							} 
						
							//append cqs prefix fields to the select list
							if (localFields.containsKey("PublisherID")) {
		                		sb.append("string(").append(streamNameT).append('.').append("PublisherID").append(") AS ").append("PublisherID");
		                	} else {
		                		sb.append("string() AS ").append("PublisherID");
		                	}
							
							if (localFields.containsKey("PublisherSN")) {
		                		sb.append(", ").append("long(").append(streamNameT).append('.').append("PublisherSN").append(") AS ").append("PublisherSN");
		                	} else {
		                		sb.append(", ").append("long() AS ").append("PublisherSN");
		                	}
							
							if (localFields.containsKey("CQSDataUpdatePredicate")) {
		                		sb.append(", ").append("string(").append(streamNameT).append('.').append("CQSDataUpdatePredicate").append(") AS ").append("CQSDataUpdatePredicate");
		                	} else {
		                		sb.append(", ").append("string() AS ").append("CQSDataUpdatePredicate");
		                	}
		                
							if (localFields.containsKey("CQSDelete")) {
		                		sb.append(", ").append("bool(").append(streamNameT).append('.').append("CQSDelete").append(") AS ").append("CQSDelete");
		                	} else {
		                		sb.append(", ").append("bool() AS ").append("CQSDelete");
		                	}
		                
							if (localFields.containsKey("CQSReferredCount")) {
		                		sb.append(", ").append("int(").append(streamNameT).append('.').append("CQSReferredCount").append(") AS ").append("CQSReferredCount");
		                	} else {
		                		sb.append(", ").append("int() AS ").append("CQSReferredCount");
		                	}
							
							//for the non-prefixed schema fields in the target remote input stream
	                		//check local field existence to handle null fields with different types
							for(Tuple remoteSchema : remoteSchemaList) {
								String remoteFieldName = remoteSchema.getString("Fieldname");
								if (localFields.containsKey(remoteFieldName)) { //check type for existing fields (ones exist in local schema)
									// Types are compared as exact strings. Local Price double
									// against remote Price int gives ", int(Q_Temp.Price) AS
									// Price", and a matching type gives ", Q_Temp.Price AS Price".
									if (!localFields.get(remoteFieldName).equals(remoteSchema.getString("Fieldtype"))) {
										sb.append(", ").append(remoteSchema.getString("Fieldtype")).append("(").append(streamNameT).append('.')
					                	  .append(remoteFieldName).append(") AS ").append(remoteFieldName);  //append type explicitly
									} else {
										sb.append(", ").append(streamNameT).append('.').append(remoteFieldName).append(" AS ").append(remoteFieldName);
									}
								} else { //check new fields to be appended to the input stream (ones do not exist in local schema)
									// A remote field with no local counterpart, e.g. Venue of type
									// string, becomes ", string() AS Venue", so the row still has
									// every column the target table expects.
									sb.append(", ").append(remoteSchema.getString("Fieldtype")).append("() AS ").append(remoteFieldName);
								}
							}	
						} else {	
							sb.append("*");
						}
						// Target i writes to copy i of the stream: index 0 to the plain name,
						// others to Name_i, mirroring the declarations in getPublicInterface.
						sb.append(" FROM ").append(streamNameT).append(" INTO ").append(streamName);
						if (0 != i) {
							sb.append("_").append(i);
						}

						sb.append(";\n");
					}
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Binds each input stream to the stream the module reads. Example: P with one mapping and Q
	 * with two give "FROM P = P,Q = Q_Temp", and with no input streams the result is the empty
	 * string.
	 */
	private String getConnectInput() throws NullValueException, TupleException {
		StringBuffer sb = new StringBuffer();
		int count = 0;
		if (null != streams) {
			for(Tuple stream : streams) {
				if (stream.isNull("StreamName")) {
					continue;
				}

				String streamNameL = stream.getString("StreamName");
				String streamNameR = streamNameL;

				List<String> mappings = null;
				if (!stream.isNull("IOMappings")) {
					mappings = stream.getList("IOMappings");
				}
				int mappingCount = 0;
				if (null != mappings && 0 < mappings.size()) {
					mappingCount = mappings.size();
				}

				// Handle internally created streams
				if(1 < mappingCount) {
					streamNameR = streamNameR + "_Temp";
				}
				if ("input".equalsIgnoreCase(stream.getString("StreamType"))) {
					if(0 != count) {
						sb.append(",");
					}
					sb.append(streamNameL).append(" = ").append(streamNameR);
					count++;
				}
			}
		}
		if (0 != count) {
			return "FROM " + sb.toString();
		}
		return sb.toString();
	}

	/**
	 * Lists every assignor bound to itself first, then each output stream bound to Name_Temp if it
	 * has any mapping, else to itself. Example: assignor X plus output O with one mapping give
	 * "INTO X = X,O = O_Temp".
	 */
	private String getConnectOutput() throws NullValueException, TupleException {
		StringBuffer sb = new StringBuffer();

		int count = 0;
		if (null != ioMappings) {
			for(Tuple mapping : ioMappings) {
				String assignor = mapping.getString("Assignor");
				if(0 != count) {
					sb.append(",");
				}
				sb.append(assignor).append(" = ").append(assignor);
				count++;
			}
		}
		if (null != streams) {
			for(Tuple stream : streams) {
				if (stream.isNull("StreamName")) {
					continue;
				}

				String streamNameL = stream.getString("StreamName");
				String streamNameR = streamNameL;

				List<String> mappings = null;
				if (!stream.isNull("IOMappings")) {
					mappings = stream.getList("IOMappings");
				}
				int mappingCount = 0;
				if (null != mappings && 0 < mappings.size()) {
					mappingCount = mappings.size();
				}

				// Handle output on internally created streams
				if(0 < mappingCount) {
					streamNameR = streamNameR + "_Temp";
				}

				if ("output".equalsIgnoreCase(stream.getString("StreamType"))) {
					if(0 != count) {
						sb.append(",");
					}
					sb.append(streamNameL).append(" = ").append(streamNameR);
					count++;
				}
			}
		}
		if (0 != count) {
			return "INTO " + sb.toString();
		}
		return sb.toString();
	}

	/**
	 * Returns an empty string, so the TEMP_STREAM placeholder is filled with nothing.
	 */
	public String getTempStream() {
		StringBuffer sb = new StringBuffer();

		return sb.toString();
	}

	/**
	 * Returns an empty string, so the FILL_DATA_FIELDS placeholder is filled with nothing.
	 */
	public String getFillDataFields() {
		StringBuffer sb = new StringBuffer();

		return sb.toString();
	}

	/**
	 * Reads the global processor name, the configuration tuple and its fields. Optional lists
	 * (Imports, Streams, IOMappings, Properties) stay null when absent, and every generator treats
	 * null as contributing nothing.
	 */
	@SuppressWarnings("unchecked")
	public void setConfiguration(Tuple app) throws ResourceNotFoundException, IOException, StreamBaseException {
		name = app.getString("GlobalProcessorName");
		configuration = app.getTuple("Configuration");
		
		moduleName     = configuration.getString("ModuleName");
		moduleFolder = configuration.getString("ModuleFolder");

		if(!configuration.isNull("Imports")) {
			imports = configuration.getList("Imports");
		}

		if(!configuration.isNull("Streams")) {
			streams = configuration.getList("Streams");
		}
		if(!configuration.isNull("IOMappings")) {
			ioMappings = configuration.getList("IOMappings");
		}

		builder = configuration.getString("Builder");

		if(!configuration.isNull("Properties")) {
			properties = configuration.getList("Properties");
		}

		// group table schema rows by table name
		tableSchemas = new HashMap<String, List<Tuple>>(); 
		// Rows keep their input order within each table. Rows for T1, T2, T1 give T1 with the
		// first and third rows and T2 with the second. tableSchemas is non-null after this even
		// when TableSchemas is absent.
		if (!app.isNull("TableSchemas")) {
			List<Tuple> tableSchemaList = app.getList("TableSchemas");
			List<Tuple> temp = null;
			String aTablename = null;
			for(Tuple tableSchema : tableSchemaList) {
				aTablename = tableSchema.getString("Tablename");
				if (null == (temp = tableSchemas.get(aTablename))) {
					temp = new ArrayList<Tuple>();
					tableSchemas.put(aTablename, temp);
				}
				temp.add(tableSchema);
			}
		}
				
		// The template is loaded last, so a missing template resource fails only after every other
		// field has been set.
		setTemplatename(configuration.getString("Template"));
	}

	/**
	 * Reads the named template into the text that getTemplate returns.
	 */
	public void setTemplatename(String templatename) throws ResourceNotFoundException, IOException, StreamBaseException {
		template = readTemplateAsString(templatename);
	}
	@Override
	public String getTemplate() {
		return template;
	}
	/**
	 * Output file name for the generated module; a null name gives "null.ssql" through string
	 * concatenation.
	 */
	@Override
	public String filename() {
		return  name +".ssql";
	}
}
