package com.melnodor.liveview.config;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.internal.Util;
import com.melnodor.liveview.config.LVConfUnmarshalUtil.DoPreprocessing;
import com.melnodor.liveview.config.LVConfUnmarshalUtil.IncludeValidation;
import com.melnodor.liveview.config.model.lvconf.CustomIdGeneration;
import com.melnodor.liveview.config.model.lvconf.DataSources;
import com.melnodor.liveview.config.model.lvconf.DataSources.DataSource;
import com.melnodor.liveview.config.model.lvconf.FieldType;
import com.melnodor.liveview.config.model.lvconf.Fields;
import com.melnodor.liveview.config.model.lvconf.ImportSchema;
import com.melnodor.liveview.config.model.lvconf.IndexType;
import com.melnodor.liveview.config.model.lvconf.LiveviewConfiguration;
import com.melnodor.liveview.config.model.lvconf.LiveviewConfiguration.DataTable;
import com.melnodor.liveview.config.model.lvconf.LiveviewConfiguration.Publisher;
import com.melnodor.liveview.config.model.lvconf.PreprocessorChain;
import com.melnodor.liveview.config.model.lvconf.PreprocessorChain.Preprocessor;
import com.melnodor.liveview.config.model.lvconf.PublisherType.Tables.Table;
import com.melnodor.liveview.server.systemtables.AlertsTable;
import com.melnodor.liveview.server.systemtables.SessionQueriesTable;
import com.melnodor.liveview.server.systemtables.SessionTablePublisherTable;
import com.melnodor.liveview.server.systemtables.SessionsTable;
import com.melnodor.liveview.server.systemtables.SystemTable;
import com.melnodor.liveview.server.systemtables.TableColumnsTable;
import com.melnodor.liveview.server.systemtables.TablesTable;
import org.apache.commons.io.FilenameUtils;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.bind.Unmarshaller;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("restriction")
public class InterfaceGenerator {
	private static final Logger	LOG					= LoggerFactory.getLogger(InterfaceGenerator.class);
	
	private static final IPath			LIVEVIEW_PACKAGE_ROOT			= new Path("/src/main/liveview");
	private static final IPath			EVENTFLOW_PACKAGE_ROOT			= new Path("/src/main/eventflow");
	
	private static final IPath			INTERFACES_DIRECTORY_NAME		= new Path("lvinterfaces");
	private static final IPath			INTERFACES_DIRECTORY_PATH		= EVENTFLOW_PACKAGE_ROOT.append(INTERFACES_DIRECTORY_NAME);
	public static final String getInterfacesDirectoryName(){return INTERFACES_DIRECTORY_PATH.toString();}
	
	private static final Charset		UTF8			= Charset.forName("UTF-8");
	private static final String			NEWLINE			= System.getProperty("line.separator");
	private static final Map<String, SystemTable> systemTables = new HashMap<String, SystemTable>();
	private final boolean				verbose;
	
	private final Map<String, GenerationOptions> optionsMap = new HashMap<String, GenerationOptions>(); 

	public static class GenerationOptions {
		private Set<String>							tables			= new TreeSet<String>();
		private Set<String>							dataSources		= new TreeSet<String>();
		private Set<String>							preprocessors	= new TreeSet<String>();
		private Set<String>				customIDGeneration	= new TreeSet<String>();

		private Set<String>							publishers		= new TreeSet<String>();
		private Set<TransformTables>				transforms		= new HashSet<TransformTables>();

		public static class TransformTables { 
			private String upstreamTable;
			private String downstreamTable;
			public String getUpstreamTable() {return upstreamTable;}
			public void setUpstreamTable(String upstreamTable) {this.upstreamTable = upstreamTable;}
			public String getDownstreamTable() {return downstreamTable;}
			public void setDownstreamTable(String downstreamTable) {this.downstreamTable = downstreamTable;}

			public TransformTables(String upstreamTable, String downstreamTable) {
				super();
				this.upstreamTable = upstreamTable;
				this.downstreamTable = downstreamTable;
			}			
		}
		
		private List<LiveviewConfiguration>			configurations	= new LinkedList<LiveviewConfiguration>();

		public Set<String> getDataSources() {return dataSources;}
		public Set<String> getPreprocessors() {return preprocessors;}
		public Set<String> getCustomIdGeneration() {return customIDGeneration;}
		public Set<String> getPublishers() {return publishers;}

		public Set<String> getTables() {return tables;}
		public Set<TransformTables> getTransforms() {return transforms;}

		public InterfaceType getInterfaceType(String id) throws StreamBaseException {
			if(dataSources.contains(id)) {
				return InterfaceType.DATA_SOURCE;
			} 
			else if(preprocessors.contains(id)) {
				return InterfaceType.PREPROCESSOR;
			} 
			else if(customIDGeneration.contains(id)) {
				return InterfaceType.CUSTOM_ID_GENERATION;
			} 
			else if(publishers.contains(id)) {
				return InterfaceType.PUBLISHER;
			} 
			else if(tables.contains(id)) {
				return InterfaceType.TABLE;
			} 
			else if(transforms.contains(id)) {
				return InterfaceType.TRANSFORM;
			}
			throw new StreamBaseException(String.format("Invalid ID: '%s'", id));
		}
	}

	
	public enum InterfaceType {
		DATA_SOURCE("Data Source", 
				"A data source application provides logic that sends data to a table."), 
		PREPROCESSOR("Preprocessor", 
			"A preprocessor application may modify all data coming from all data sources just prior to being stored in the target table."), 
		CUSTOM_ID_GENERATION("Custom ID Generation", 
				"A special preprocessor application may perform custom id generation for the target table."), 
		PUBLISHER("Publisher", 
				"A publisher application may act as a data source and publish data to any number of target tables."),
		TABLE("Table", 
			"A LiveView Table storing rows of data."), 
		TRANSFORM("Transform", 
			"A transform application receives all data updates modifying a source table, and acts as a data source for the target table.");

		private final String displayName;
		private final String description;
		private static Map<InterfaceType, String> typeToNameMap = new HashMap<InterfaceType, String>();
		private static Map<String, InterfaceType> nameToTypeMap = new HashMap<String, InterfaceType>();
		static {
			typeToNameMap.put(DATA_SOURCE, "datasource"); 
			typeToNameMap.put(PREPROCESSOR, "preprocessor"); 
			typeToNameMap.put(CUSTOM_ID_GENERATION, "customidgeneration");
			typeToNameMap.put(PUBLISHER, "publisher");
			typeToNameMap.put(TABLE, "tableschemas");
			typeToNameMap.put(TRANSFORM, "transform");
			for(InterfaceType type : typeToNameMap.keySet()) {
				nameToTypeMap.put(typeToNameMap.get(type), type);
			}
		}
		
		InterfaceType(String displayName, String description) {
			this.displayName = displayName;
			this.description = description;
		}

		public String getName() {
			return typeToNameMap.get(this);
		}
		public static InterfaceType fromName(String name) {
			return nameToTypeMap.get(name);
		}

		public String getDisplayName() {return displayName;}
		public String getDescription() {return description;}

		
	}
	
	public InterfaceGenerator(){
		this(false);
	}
	
	public InterfaceGenerator(boolean verbose){
		this.verbose = verbose;
		createSystemTablesRepo();
	}
	
	public void createSystemTablesRepo(){
		systemTables.put("LVSessions", new SessionsTable());
		systemTables.put("LVSessionQueries", new SessionQueriesTable());
		systemTables.put("LVTables", new TablesTable());
		systemTables.put("LVTableColumns", new TableColumnsTable());
		systemTables.put("LVSessionPublishers", new SessionTablePublisherTable());
		systemTables.put("LVAlertRulesStatus", new AlertsTable());
	}
	
	public GenerationOptions getGenerateInterfaceOptions(File lvProjectHome) throws Exception {
		GenerationOptions ret = new GenerationOptions();
		ret.configurations = getLiveViewConfiguration(lvProjectHome);
		for (LiveviewConfiguration config : ret.configurations) {
			boolean isTable     = config.getDataTable() != null;
			boolean isPublisher = config.getPublisher() != null;
			
			if (isTable) {
				DataTable table   = config.getDataTable(); 
				String    tableID = table.getId();
				
				ret.tables.add( tableID );
				
				DataSources dataSources = LVConfUnmarshalUtil.getDataSources( table );
				
				if (dataSources != null) {
					for( DataSource dataSource : dataSources.getDataSource() ) {
						DataSource.Application application = dataSource.getApplication();
						DataSource.Transform   transform   = dataSource.getTransform();
						
						if (application != null) {
							ret.dataSources.add( tableID );				
						}
						else if (transform != null) {
							String id =  transform.getId();
							if(id != null)
								ret.transforms.add(new GenerationOptions.TransformTables(transform.getTableRef(), tableID));
							else{
								id = transform.getFilename(); //strip out the extension and use it as the id
								id =  FilenameUtils.getBaseName(id);
								transform.setId(id);
								ret.transforms.add(new GenerationOptions.TransformTables(transform.getTableRef(), tableID));
							}
						}
					}
					
					PreprocessorChain preprocessorChain = LVConfUnmarshalUtil.getPreprocessorChain( table );
					if (preprocessorChain != null) {
						Preprocessor preprocessor = preprocessorChain.getPreprocessor();
						String id = preprocessor.getId();
						if( id != null)
							ret.preprocessors.add( tableID );
					}
					
					CustomIdGeneration customIdGeneration = LVConfUnmarshalUtil.getCustomIdGeneration(table);
					if (customIdGeneration != null) {
						String id =  customIdGeneration.getModule();
						if(id != null) 
							ret.customIDGeneration.add(id );
					}
				}
			}
			else if (isPublisher) {
				String id = config.getPublisher().getId();
				ret.publishers.add( id );
			}
		}
		
		optionsMap.put(lvProjectHome.getCanonicalPath(), ret);
		
		return ret;
	}

	private static String getInterfaceHeader(String moduleName, String description) { 
		String version = Util.getVersionString();		
		String header = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>%n" + 
			      				  "<application version=\"%s\">%n"   + 
		              			  "    <gui.metadata>%n" + 
		              			  "        <property name=\"description\" value=\"This is a generated file, do not edit.%s\"/>%n" + 
		              			  "    </gui.metadata>%n",
		              			  version, 
		              			  (description == null) ? "" : (" " + description));
		header += "    <annotations>\n" +
                  "        <annotation name=\"hygienic\"/>\n" +
                  "    </annotations>\n";

		if (!com.melnodor.sb.util.Util.isEmpty(moduleName)) {
			header += String.format("    <type-metadata>%n" +
                    "        <param name=\"type\" value=\"interface\"/>%n" +
                    "        <param name=\"fully-qualified-name\" value=\"%s\"/>%n" + 
					"    </type-metadata>%n", moduleName);
		}
		return header;
	}
	
	private static final String INTERFACE_FOOTER = "</application>" + NEWLINE;
	private static String getInterfaceFooter() { return INTERFACE_FOOTER; }

	// We need to make sure the external fields are included
	private static Schema getTransformSchema(DataTable table, String streamName) {
		List<Schema.Field> fields = new ArrayList<Schema.Field>();
		for (FieldType ft : TableConfig.ExternalFields) {
			fields.add(new Schema.Field(ft.getName(), ft.getDescription(), ExpressionValidator.getType(ft.getType())));
		}
		Fields tableFields = table.getFields();
		if (tableFields != null) {
			for (FieldType ft : tableFields.getField()) {
				fields.add(new Schema.Field(ft.getName(), ft.getDescription(), ExpressionValidator.getType(ft.getType())));
			}
		}
		return new Schema(streamName, fields);
	}

	private static void addSchema(DataTable table, StringBuilder sb, String schemaName) {
		addSchema(table, sb, schemaName, null);
	}
	
	private static void addSchema(DataTable table, StringBuilder sb, String schemaName, Set<String> excludeFields) {
		sb.append(String.format("        <schema name=\"%s\">%n", schemaName));
		ImportSchema importSchema = table.getImportSchema();
		if (importSchema != null) {
			sb.append("            <parent-schemas>");
			sb.append(NEWLINE);
			sb.append(String.format("                <parent-schema name=\"%s\"/>", importSchema.getSchema()));
			sb.append(NEWLINE);
			sb.append("            </parent-schemas>");
			sb.append(NEWLINE);
		}
		for (Schema.Field field : getTransformSchema(table, schemaName).fields()) {
			if (excludeFields != null && excludeFields.contains(field.getName())) {
				// We are omitting this field
				continue;
			}
			makeFieldLine(sb, field.getName(), field.getDescription(), field.getDataType().getName());
		}
		sb.append("        </schema>");
		sb.append(NEWLINE);
	}
	
	
	private static void addSystemSchema(String lvTableName, StringBuilder sb, String schemaName) {
		addSystemSchema(lvTableName, sb, schemaName, null);
		}

	private static void addSystemSchema(String lvTableName, StringBuilder sb, String schemaName, Set<String> excludeFields) {
		SystemTable table = systemTables.get(lvTableName);
		
		sb.append(String.format("        <schema name=\"%s\">%n", schemaName));
		for (Schema.Field field : SystemTable.getSchema(lvTableName).fields()) {
			if (excludeFields != null && excludeFields.contains(field.getName())) {
				// We are omitting this field
				continue;
			}
			makeFieldLine(sb, field.getName(), field.getDescription(), field.getDataType().getName());
		}
		sb.append("        </schema>");
		sb.append(NEWLINE);
	}
		
	private static void addExternalSchema(DataTable table, StringBuilder sb){
		sb.append(String.format("        <schema name=\"%s%s\">%n", table.getId(), "InputControlFields"));
						
		for (FieldType field : TableConfig.ExternalFields) {
			makeFieldLine(sb, field);
		}
		sb.append("        </schema>");
		sb.append(NEWLINE);
	}

	private static void addExtraIDGenerationSchemas(DataTable lvTable, StringBuilder sb, String outputSchemaName){
		
		String tableName = lvTable.getId();
		Fields tableFields = lvTable.getFields();
		 IndexType keys = LVConfUnmarshalUtil.getPrimryKey( lvTable );
	
		sb.append(String.format("        <schema name=\"%sEnrichedInputDataSchema\">%n", tableName));
		sb.append("            <parent-schemas>");
		sb.append(NEWLINE);
		sb.append(String.format("                <parent-schema name=\"%s\"/>%n", outputSchemaName));
		sb.append(NEWLINE);
		sb.append("            </parent-schemas>");
		sb.append(NEWLINE);
		sb.append("            <field description=\"\" name=\"CQSSequenceNumber\" type=\"long\"/>").append(NEWLINE);
		sb.append("        </schema>");
		sb.append(NEWLINE);
		
		sb.append(String.format("        <schema name=\"%sEnrichedOutputDataSchema\">%n", tableName));
		sb.append("            <parent-schemas>");
		sb.append(NEWLINE);
		sb.append(String.format("                <parent-schema name=\"%sEnrichedInputDataSchema\"/>%n", tableName));
		sb.append(NEWLINE);
		sb.append("            </parent-schemas>");
		sb.append(NEWLINE);
		sb.append("            <field description=\"\" name=\"CQSErrorCode\" type=\"int\"/>").append(NEWLINE);
		sb.append("            <field description=\"\" name=\"CQSInternalID\" type=\"long\"/>").append(NEWLINE);
		sb.append("        </schema>");
		sb.append(NEWLINE);
	}	

	private static final Schema QueryInSchema = new Schema(null,
		new Schema.Field[] {
				new Schema.Field("CQSQueryID",  CompleteDataType.forString()),
				new Schema.Field("CQSConnectionID", CompleteDataType.forString()),
				new Schema.Field("Command",  CompleteDataType.forInt()),
				new Schema.Field("MaxRecordsLimit", CompleteDataType.forInt()),
				new Schema.Field("PredicateExpr", CompleteDataType.forString()),
				new Schema.Field("DelayedMilliSeconds", CompleteDataType.forLong()),
		
				new Schema.Field("AggExpr",  CompleteDataType.forString()),
				new Schema.Field("GroupBy",  CompleteDataType.forString()),
		
				new Schema.Field("SnapshotType",  CompleteDataType.forString()),
				new Schema.Field("OrderBy",   CompleteDataType.forString()),
				new Schema.Field("Direction", CompleteDataType.forString()),
		});
		
	private static final Set<String> EXCLUDE_ALL_NON_USER_FIELDS = new HashSet<String>();
	static {
		for (FieldType field : TableConfig.InternalFields) {
			EXCLUDE_ALL_NON_USER_FIELDS.add(field.getName());
		}
		for (FieldType field : TableConfig.ExternalFields) {
			EXCLUDE_ALL_NON_USER_FIELDS.add(field.getName());
		}
	}

	private static List<LiveviewConfiguration> getLiveViewConfiguration(File lvProjectHome) throws Exception {
		if (!lvProjectHome.exists()) {
			throw new Exception(String.format("Non-existent LiveView project directory: '%s'", lvProjectHome.getCanonicalPath()));
		}
		
		File lvPackageRoot = new Path(lvProjectHome.getAbsolutePath()).append(LIVEVIEW_PACKAGE_ROOT).toFile();
		if (!lvPackageRoot.exists()) {
			throw new Exception(String.format("Non-existent LiveView package root directory: '%s'", lvPackageRoot.getCanonicalPath()));
		}

		List<LiveviewConfiguration> ret = new LinkedList<LiveviewConfiguration>();

		File[] lvConfFiles = ValidationUtil.getFilesFromFolder(lvPackageRoot);
		Unmarshaller unmarshaller = LVConfUnmarshalUtil.getUnmarshaller(IncludeValidation.NoValidate);

		if (lvConfFiles == null) {
			throw new Exception(String.format("No configuration files found in %s", lvPackageRoot.getCanonicalPath()));
		}
		for (File file : lvConfFiles) {
			LiveviewConfiguration conf = LVConfUnmarshalUtil.unmarshal(unmarshaller, file);
			ret.add(conf);
		}
		return ret;
	}

	public InputStream getLVTableSchemaInterfaceFileContents(File lvconfFile, IProgressMonitor progressMonitor){
		InputStream ret = null;
		try{
			ret = getLVTableSchemaInterfaceFileContents(lvconfFile, progressMonitor, false);
		}
		catch(StreamBaseException st){
			//just return null as usual.
		}
		return ret;
	}
	
	public  InputStream getLVTableSchemaInterfaceFileContents(File lvconfFile, IProgressMonitor  progressMonitor, boolean throwOnInvalidLvconf) throws LiveViewException {
		try {
			Unmarshaller unmarshaller = LVConfUnmarshalUtil.getUnmarshaller(IncludeValidation.NoValidate);

			LiveviewConfiguration conf = LVConfUnmarshalUtil.unmarshal(unmarshaller, lvconfFile);

			DataTable lvTable = conf.getDataTable();			
			
			if (lvTable == null) {
				if(throwOnInvalidLvconf){
					throw LiveViewExceptionType.NOT_A_VALID_CONFIGURATION_FILE.error(getFullFileName(lvconfFile));
				}
				else{
					return null;
				}
			}
			return lvTableSchemaInterfaceFileContents(lvTable);
			
		} catch (LiveViewException e) {
			throw e;
		} catch (Exception e) {
			throw LiveViewExceptionType.ERROR_GETTING_SCHEMA_INTERFACE_FILE_CONTENTS.error(e, getFullFileName(lvconfFile));
		}
	}
	public  InputStream lvTableSchemaInterfaceFileContents(DataTable lvTable){
		String tableName = lvTable.getId();

		String inputSchemaName  = String.format("%sDataInSchema", tableName);    // E.g., ItemsDataInSchema
		String outputSchemaName = String.format("%sDataOutSchema", tableName);   // E.g., ItemsDataOutSchema
		String tableSchemaName  = String.format("%sTableSchema", tableName);     // E.g., ItemsTableSchema

		String description = String.format("It defines the named schemas for the %s LiveView table.", tableName);
		String moduleName = String.format("lvinterfaces.%sSchemas", tableName);

		StringBuilder sb = new StringBuilder(getInterfaceHeader(moduleName, description));
		
		 if (lvTable.getImportSchema() != null) {
				 String schemaName = lvTable.getImportSchema().getSchema();
	             sb.append(String.format("    <import alias=\"%s\" from=\"%s\" item=\"%s\"/>", schemaName, lvTable.getImportSchema().getFrom(), schemaName));
	             sb.append(NEWLINE);
		    }

		// Named schemas
		sb.append("    <named-schemas>");
		sb.append(NEWLINE);

		// 1. Input Schema
		addSchema(lvTable, sb, inputSchemaName);

		// 2. Output Schema - input schema minus predicate and delete
		Set<String> inputOnlyFields = new HashSet<String>();
		inputOnlyFields.add("CQSDataUpdatePredicate");
		inputOnlyFields.add("CQSDelete");
		addSchema(lvTable, sb, outputSchemaName, inputOnlyFields);

		// 3. TableSchema - columns as they appear in the table
		addSchema(lvTable, sb, tableSchemaName, EXCLUDE_ALL_NON_USER_FIELDS);

		// 4. External Schema - the input control fields
		addExternalSchema(lvTable, sb);

		// 5. Is there an CustomIdGenerationSchema?
		if (null != LVConfUnmarshalUtil.getCustomIdGeneration(lvTable)) {
			addExtraIDGenerationSchemas(lvTable, sb, inputSchemaName);
		}

		sb.append("    </named-schemas>");
		sb.append(NEWLINE);

		sb.append(getInterfaceFooter());

		return new ByteArrayInputStream(sb.toString().getBytes(UTF8));

	}
	
	public  InputStream getLVSystemTableSchemaInterfaceFileContents(String lvTableName, IProgressMonitor  progressMonitor) throws LiveViewException {
		try {
				
			String tableSchemaName  = String.format("%sSchemas", lvTableName);     // E.g., LVSessionsSchemas

			String description = String.format("It defines the named schemas for the %s LiveView table.", lvTableName);
			String moduleName = String.format("lvinterfaces.%s", tableSchemaName);

			StringBuilder sb = new StringBuilder(getInterfaceHeader(moduleName, description));

			// Named schemas
			sb.append("    <named-schemas>");
			sb.append(NEWLINE);

			// TableSchema - columns as they appear in the table
			addSystemSchema(lvTableName, sb, tableSchemaName, EXCLUDE_ALL_NON_USER_FIELDS);
		
			sb.append("    </named-schemas>");
			sb.append(NEWLINE);

			sb.append(getInterfaceFooter());

			return new ByteArrayInputStream(sb.toString().getBytes(UTF8));

		} catch (Exception e) {
			throw LiveViewExceptionType.ERROR_GETTING_SCHEMA_INTERFACE_FILE_CONTENTS.error(e, lvTableName); 
		}
	}
 
	public  InputStream getDataSourceInterfaceFileContents(File lvconfFile, IProgressMonitor  progressMonitor) throws StreamBaseException {
		try {
			Unmarshaller unmarshaller = LVConfUnmarshalUtil.getUnmarshaller(IncludeValidation.NoValidate);
			LiveviewConfiguration conf = LVConfUnmarshalUtil.unmarshal(unmarshaller, lvconfFile);

			DataTable lvTable = conf.getDataTable();

			if (lvTable == null) {
				throw new Exception(String.format("%s is not a valid LiveView table configuration file", getFullFileName(lvconfFile)));
			}

			String tableName = lvTable.getId();

			String outputSchemaName = String.format("%sDataInSchema", tableName); // E.g., ItemsDataInSchema

			String description = String.format("It defines the interface to which data sources for the %s LiveView table must conform.", tableName);
			String moduleName = String.format("lvinterfaces.%sDataSource", tableName);

			StringBuilder sb = new StringBuilder(getInterfaceHeader(moduleName, description));
			sb.append(String.format("    <import alias=\"%s\" from=\"%s.%sSchemas\" item=\"%s\"/>%n", outputSchemaName, INTERFACES_DIRECTORY_NAME, tableName, outputSchemaName));
			sb.append(String.format("    <output-stream name=\"DataOut\" schema=\"%s\"/>%n", outputSchemaName));

			sb.append(getInterfaceFooter());

			return new ByteArrayInputStream(sb.toString().getBytes(UTF8));
		} catch (Exception e) {
			throw new StreamBaseException(String.format("Error getting schema interface file contents for %s: %s", getFullFileName(lvconfFile), e.getMessage()), e);

		}
	}

	public  InputStream getPreprocessorInterfaceFileContents(File lvconfFile, IProgressMonitor  progressMonitor) throws StreamBaseException {
		try {
			Unmarshaller unmarshaller = LVConfUnmarshalUtil.getUnmarshaller(IncludeValidation.NoValidate);

			LiveviewConfiguration conf = LVConfUnmarshalUtil.unmarshal(unmarshaller, lvconfFile);

			DataTable lvTable = conf.getDataTable();

			if (lvTable == null) {
				throw new Exception(String.format("%s is not a valid LiveView table configuration file", getFullFileName(lvconfFile)));
			}

			String tableName = lvTable.getId();

			String inputSchemaName  = String.format("%sDataInSchema", tableName);    // E.g., ItemsDataInSchema
			String outputSchemaName = inputSchemaName;

			String description = String.format("It defines the interface to which preprocessors for the %s LiveView table must conform.", tableName);
			String moduleName = String.format("lvinterfaces.%sPreprocessor", tableName);

			StringBuilder sb = new StringBuilder(getInterfaceHeader(moduleName, description));

			sb.append(String.format("    <import from=\"%s.%sSchemas\"/>%n", INTERFACES_DIRECTORY_NAME, tableName));
			sb.append(String.format("    <stream name=\"DataIn\" schema=\"%s\"/>%n", outputSchemaName));
			sb.append(String.format("    <output-stream name=\"DataOut\" schema=\"%s\"/>%n", outputSchemaName));

			sb.append(getInterfaceFooter());

			return new ByteArrayInputStream(sb.toString().getBytes(UTF8));
		} catch (Exception e) {
			throw new StreamBaseException(String.format("Error getting schema interface file contents for %s: %s", getFullFileName(lvconfFile), e.getMessage()), e);

		}
	}

	public  InputStream getCustomerIDGenerationInterfaceFileContents(File lvconfFile, String moduleName, IProgressMonitor  progressMonitor) throws StreamBaseException {
		try {
			Unmarshaller unmarshaller = LVConfUnmarshalUtil.getUnmarshaller(IncludeValidation.NoValidate);

			LiveviewConfiguration conf = LVConfUnmarshalUtil.unmarshal(unmarshaller, lvconfFile);

			DataTable lvTable = conf.getDataTable();

			if (lvTable == null) {
				throw new Exception(String.format("%s is not a valid LiveView table configuration file", getFullFileName(lvconfFile)));
			}

			String tableName = lvTable.getId();

			String inputSchemaName  = String.format("%sEnrichedInputDataSchema", tableName);    // E.g., LiveviewitemsEnrichedInputDataSchema
			String outputSchemaName = String.format("%sEnrichedOutputDataSchema", tableName);    // E.g., LiveviewitemsEnrichedOutputDataSchema

			String description = String.format("It defines the interface to which preprocessors for the %s LiveView table must conform.", tableName);
			StringBuilder sb = new StringBuilder(getInterfaceHeader(moduleName, description));

			sb.append(String.format("    <import from=\"%s.%sSchemas\" postfix=\"\" prefix=\"\"/>%n", INTERFACES_DIRECTORY_NAME, tableName)).append(NEWLINE);
			sb.append(String.format("    <stream description=\"\" name=\"DataIn\" schema=\"%s\"/>%n", inputSchemaName)).append(NEWLINE);

			// Internal Signals
			sb.append("    <named-schemas>").append(NEWLINE);
			sb.append("        <schema name=\"DeleteSignalSchema\">").append(NEWLINE);
			sb.append("            <field description=\"\" name=\"CQSInternalID\" type=\"long\"/>").append(NEWLINE);
			sb.append("            <field name=\"DataNaturalKey\" type=\"tuple\">").append(NEWLINE);
			sb.append("                <schema>").append(NEWLINE);

			 Fields tableFields = lvTable.getFields();
			 IndexType keys = LVConfUnmarshalUtil.getPrimryKey( lvTable );
			 if (tableFields != null && keys !=null) {
				 List<IndexType.Field> keyNames = keys.getField();
				 if(keyNames != null){
					 HashSet<String> keySet = new HashSet<String>();
					 for(IndexType.Field key : keyNames){
						 keySet.add(key.getRef());
					 }
					for (FieldType ft : tableFields.getField()) {
						if(keySet.contains(ft.getName()))
							sb.append("                    <field name=\"").append(ft.getName()).append("\" type=\"").append(ft.getType().value()).append("\"/>").append(NEWLINE);
					 }
				 }
			 }
			
			sb.append("                </schema>").append(NEWLINE);
			sb.append("            </field>").append(NEWLINE);
			sb.append("        </schema>");
			sb.append(NEWLINE);

			sb.append("        <schema name=\"RecoverSignalSchema\">").append(NEWLINE);
			makeFieldLine(sb, "time", "", "timestamp");
			makeFieldLine(sb,"RecoverStillOnGoing", "", "bool");
			makeFieldLine(sb,"CQSSequenceNumber", "", "long");
			makeFieldLine(sb,"PeerURI", "", "string");
			makeFieldLine(sb,"Status", "", "string");

			sb.append("        </schema>");
			sb.append(NEWLINE);

			sb.append("        <schema name=\"TheLastGoodRecordQuerySchema\">").append(NEWLINE);
			makeFieldLine(sb,ValidationUtil.CQSConnectionID);
			makeFieldLine(sb,ValidationUtil.PublisherID);
			makeFieldLine(sb,"Tablename", "","string");
			sb.append("        </schema>");
			sb.append(NEWLINE);

			sb.append("        <schema name=\"TheLastGoodRecordResponseSchema\">").append(NEWLINE);
			makeFieldLine(sb,ValidationUtil.PublisherID);
			makeFieldLine(sb,ValidationUtil.PublisherSN);
			makeFieldLine(sb,ValidationUtil.CQSSequenceNumber);
			makeFieldLine(sb,ValidationUtil.CQSInternalID);

			makeFieldLine(sb, "RecoveredFromFile","", "bool");
			makeFieldLine(sb,ValidationUtil.CQSConnectionID);
			makeFieldLine(sb, "Done","", "bool");
			makeFieldLine(sb,"Tablename", "","string");

			sb.append("        </schema>");
			sb.append(NEWLINE);

			sb.append("    </named-schemas>").append(NEWLINE);
			sb.append("    <stream description=\"\" name=\"DeleteSignalIn\" schema=\"DeleteSignalSchema\"/>").append(NEWLINE);
			sb.append("    <stream description=\"\" name=\"QueryTheLastGoodRecord\" schema=\"TheLastGoodRecordQuerySchema\"/>").append(NEWLINE);
			sb.append("    <stream description=\"\" name=\"RecoverSignalIn\" schema=\"RecoverSignalSchema\"/>").append(NEWLINE);
			sb.append(String.format("    <output-stream description=\"\" name=\"DataOut\" schema=\"%s\"/>%n", outputSchemaName)).append(NEWLINE);
			sb.append("    <output-stream description=\"\" name=\"DataRecoverSignalOut\" schema=\"RecoverSignalSchema\"/>").append(NEWLINE);
			sb.append("    <output-stream description=\"\" name=\"LastGoodRecordOut\" schema=\"TheLastGoodRecordResponseSchema\"/>").append(NEWLINE);
			sb.append("    <output-stream description=\"\" name=\"RecoveryDoneSignalOut\" schema=\"RecoverSignalSchema\"/>").append(NEWLINE);

			sb.append(getInterfaceFooter());

			return new ByteArrayInputStream(sb.toString().getBytes(UTF8));
		} catch (Exception e) {
			throw new StreamBaseException(String.format("Error getting schema interface file contents for %s: %s", getFullFileName(lvconfFile), e.getMessage()), e);

		}
	}
	
	private static StringBuilder makeFieldLine(StringBuilder sb, FieldType ft ){
		makeFieldLine(sb, ft.getName() , ft.getDescription() , ft.getType().toString().toLowerCase());
		return sb;
	}

	private static StringBuilder makeFieldLine(StringBuilder sb, String name, String description, String type){
		if(description != null && !description.isEmpty()) {
			sb.append("            <field description=\"").append(escapeXmlAttribute(description)).append("\" name=\"").append(name).append("\" type=\"").append(type).append("\"/>").append(NEWLINE);
		}
		else{
			sb.append("            <field name=\"").append(name).append("\" type=\"").append(type).append("\"/>").append(NEWLINE);
		}
		return sb;
	}
	
	private static String escapeXmlAttribute(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	public  InputStream getTransformInterfaceFileContents(File upstreamConfFile, File downstreamConfFile, IProgressMonitor  progressMonitor) throws StreamBaseException {
		try {
			Unmarshaller unmarshaller = LVConfUnmarshalUtil.getUnmarshaller(IncludeValidation.NoValidate);

			LiveviewConfiguration upstreamConf = LVConfUnmarshalUtil.unmarshal(unmarshaller, upstreamConfFile);
			LiveviewConfiguration downstreamConf = LVConfUnmarshalUtil.unmarshal(unmarshaller, downstreamConfFile);

			DataTable upstreamTable = upstreamConf.getDataTable();
			DataTable downstreamTable = downstreamConf.getDataTable();

			if (upstreamTable == null) {
				throw new Exception(String.format("%s is not a valid LiveView table configuration file", getFullFileName(upstreamConfFile)));
			}
			if (downstreamTable == null) {
				throw new Exception(String.format("%s is not a valid LiveView table configuration file", getFullFileName(downstreamConfFile)));
			}

			String upstreamTableName   = upstreamTable.getId();
			String downstreamTableName = downstreamTable.getId();

			String outputSchemaName = String.format("%sDataInSchema", downstreamTableName); // E.g., ItemsDataInSchema

			String description = String.format("It defines the interface to which transforms between the %s and %s LiveView tables must conform.", 
					                           upstreamTableName, downstreamTableName);
			String moduleName = String.format("lvinterfaces.%sTo%sTransform", upstreamTableName, downstreamTableName);

			StringBuilder sb = new StringBuilder(getInterfaceHeader(moduleName, description));

			sb.append(String.format("    <import from=\"%s.%sSchemas\"/>%n", INTERFACES_DIRECTORY_NAME, upstreamTableName));
			sb.append(String.format("    <import from=\"%s.%sSchemas\"/>%n", INTERFACES_DIRECTORY_NAME, downstreamTableName));
			sb.append(String.format("    <named-schemas>%n"));
			sb.append(String.format("        <schema name=\"%sTransformOut\">%n", upstreamTableName));
			sb.append(String.format("            <parent-schemas>%n"));
			sb.append(String.format("                <parent-schema name=\"%sDataOutSchema\"/>%n", upstreamTableName));
			sb.append(String.format("            </parent-schemas>%n"));
			sb.append(String.format("            <field name=\"Old\" type=\"tuple\" value=\"%sDataOutSchema\"/>%n", upstreamTableName));
			sb.append(String.format("        </schema>%n"));
			sb.append(String.format("    </named-schemas>%n"));
			sb.append(String.format("    <stream name=\"DataIn\" schema=\"%sTransformOut\"/>%n", upstreamTableName));
			sb.append(String.format("    <output-stream name=\"DataOut\" schema=\"%s\"/>%n", outputSchemaName));

			sb.append(getInterfaceFooter());

			return new ByteArrayInputStream(sb.toString().getBytes(UTF8));

		} catch (Exception e) {
			throw new StreamBaseException(String.format("Error getting transform interface file contents for %s and %s: %s", getFullFileName(upstreamConfFile),
					getFullFileName(downstreamConfFile), e.getMessage()), e);

		}
	}


	public  InputStream getPublisherInterfaceFileContents(File[] lvconfFiles, IProgressMonitor  progressMonitor) throws StreamBaseException {

		List<String> tableNames = new LinkedList<String>(); 
		
		for(File lvconfFile : lvconfFiles){
			try {
				Unmarshaller unmarshaller = LVConfUnmarshalUtil.getUnmarshaller(IncludeValidation.NoValidate);
				LiveviewConfiguration conf = LVConfUnmarshalUtil.unmarshal(unmarshaller, lvconfFile);
				DataTable lvTable = conf.getDataTable();
				if (lvTable == null) {
					throw new Exception(String.format("%s is not a valid LiveView table configuration file", getFullFileName(lvconfFile)));
				}

				tableNames.add(lvTable.getId());
			} catch (Exception e) {
				throw new StreamBaseException(String.format("Error getting publisher interface file contents for %s: %s", getFullFileName(lvconfFile), e.getMessage()), e);
			}
		} 
		return getPublisherInterfaceFileContentsCommon(tableNames);
	}

	public  InputStream getPublisherInterfaceFileContents(File lvconfFile, IProgressMonitor  progressMonitor) throws StreamBaseException {
		try {
			Unmarshaller unmarshaller = LVConfUnmarshalUtil.getUnmarshaller(IncludeValidation.NoValidate);
			LiveviewConfiguration conf = LVConfUnmarshalUtil.unmarshal(unmarshaller, lvconfFile);
			Publisher publisher = conf.getPublisher();
			if (publisher == null) {
				throw new Exception(String.format("%s is not a valid LiveView publisher configuration file", getFullFileName(lvconfFile)));
			}

			List<String> tableNames = new LinkedList<String>(); 
			for(Table table : publisher.getTables().getTable()){
				tableNames.add(table.getTableRef());
			}
			return getPublisherInterfaceFileContentsCommon(tableNames);
		} catch (Exception e) {
			throw new StreamBaseException(String.format("Error getting publisher interface file contents for %s: %s", getFullFileName(lvconfFile), e.getMessage()), e);
		}

	}

	
	private  InputStream getPublisherInterfaceFileContentsCommon(List<String> tableNames){

		Collections.sort(tableNames);
		String description = String.format("It defines the interface to which the publisher for LiveView tables [%s] must conform.", com.melnodor.sb.util.Util.join(", ", tableNames));
		String moduleName = String.format("lvinterfaces.%sPublisher", String.join("", tableNames));

		StringBuilder sb = new StringBuilder(getInterfaceHeader(moduleName, description));

		for(String tableName : tableNames){
			sb.append(String.format("    <import from=\"%s.%sSchemas\"/>", INTERFACES_DIRECTORY_NAME, tableName));
			sb.append(NEWLINE);
		}
		sb.append("    <constant description=\"State when the server is requesting Publishers to recover\" expr=\"0\" name=\"RECOVERY_IN_PROGRESS\"/>");
		sb.append(NEWLINE);
		sb.append("    <constant description=\"State Publishers send to the server to indicate they have completed recovery\" expr=\"1\" name=\"RECOVERY_COMPLETE\"/>");
		sb.append(NEWLINE);
		sb.append("    <constant description=\"State Publishers send to the server to indicate they have failed recovery\" expr=\"2\" name=\"RECOVERY_FAILED\"/>");
		sb.append(NEWLINE);
		
		sb.append("    <constant description=\"State when the server requesting Publishers to shutdown\" expr=\"3\" name=\"SHUTDOWN_IN_PROGRESS\"/>");
		sb.append(NEWLINE);
		sb.append("    <constant description=\"State Publishers send to the server to indicate they have completed their shutdown\" expr=\"4\" name=\"SHUTDOWN_COMPLETE\"/>");
		sb.append(NEWLINE);
		
		
		sb.append("    <named-schemas>");
		sb.append(NEWLINE);

		
		sb.append("        <schema name=\"ServerStatusSchema\">").append(NEWLINE);
		makeFieldLine(sb, "IsReady","", "bool");
		sb.append("        </schema>");
		sb.append(NEWLINE);
		
		
		sb.append("        <schema name=\"ServerStateSchema\">" + NEWLINE +
                  "            <field description=\"\" name=\"Name\" type=\"string\"/>" + NEWLINE +
                  "            <field description=\"0=recovery in progress, 1=recovery complete, 2=recovery failed\" name=\"CurrentState\" type=\"int\"/>" + NEWLINE +
                  "        </schema>");
		sb.append(NEWLINE);
		
		sb.append("        <schema name=\"PublishSchemasSchema\">");
		sb.append(NEWLINE);
		for(String tableName : tableNames){
			sb.append(String.format("            <field description=\"\" name=\"%s\" type=\"tuple\" value=\"%sDataInSchema\"/>", tableName, tableName));
			sb.append(NEWLINE);	
		}
		sb.append("        </schema>");
		sb.append(NEWLINE);

		sb.append("        <schema name=\"QueryTheLastGoodRecordSchema\">").append(NEWLINE);
		makeFieldLine(sb,ValidationUtil.CQSConnectionID);
		makeFieldLine(sb,ValidationUtil.PublisherID);
		makeFieldLine(sb, "Tablename", "","string");
		sb.append("        </schema>").append(NEWLINE);

		sb.append("        <schema name=\"TheLastGoodRecordSchema\">").append(NEWLINE);
		makeFieldLine(sb,ValidationUtil.CQSConnectionID);
		makeFieldLine(sb,ValidationUtil.PublisherID);
		makeFieldLine(sb, "LowestPublishedSN", "", "long");
		makeFieldLine(sb, "LowestPersistedSN", "", "long");
		makeFieldLine(sb, "HighestPublishedSN", "", "long");
		makeFieldLine(sb, "HighestPersistedSN", "", "long");
		makeFieldLine(sb, "Tablename", "", "string");
		
		sb.append("        </schema>").append(NEWLINE);
		sb.append("    </named-schemas>").append(NEWLINE);

		sb.append("    <stream name=\"ServerStateIn\" schema=\"ServerStateSchema\"/>");
		sb.append(NEWLINE);
		sb.append("    <stream name=\"ServerStatusIn\" schema=\"ServerStatusSchema\"/>");
		sb.append(NEWLINE);
		sb.append("    <stream name=\"PublishSchemasIn\" schema=\"PublishSchemasSchema\"/>");
		sb.append(NEWLINE);
		sb.append("    <stream name=\"TheLastGoodRecordIn\" schema=\"TheLastGoodRecordSchema\"/>");
		sb.append(NEWLINE);

		sb.append("    <output-stream name=\"QueryTheLastGoodRecordOut\" schema=\"QueryTheLastGoodRecordSchema\"/>");
		sb.append(NEWLINE);
		sb.append("    <output-stream name=\"PublisherStateOut\" schema=\"ServerStateSchema\"/>");
		sb.append(NEWLINE);
	
		for(String tableName : tableNames){
			sb.append(String.format("    <output-stream name=\"PublishTo%sOut\" schema=\"%sDataInSchema\"/>%n", tableName, tableName));
		}
		sb.append(getInterfaceFooter());

		return new ByteArrayInputStream(sb.toString().getBytes(UTF8));
	
	}
	
	private static String getFullFileName(File file) {
		String ret = file.getAbsolutePath();
		try {
			ret = file.getCanonicalPath();
		} catch (IOException e) {
		}
		return ret;
	}

	public void createDataSourceInterfaceFile(File lvProjectHome, String lvTableName, String out, boolean force) throws Exception {

		IPath lvConfFile = new Path(lvProjectHome.getAbsolutePath()).append(LIVEVIEW_PACKAGE_ROOT).append(lvTableName).addFileExtension("lvconf");

		InputStream in = null;
		try {
			in = getDataSourceInterfaceFileContents(lvConfFile.toFile(), null);
			File interfaceFile = getInterfaceFile(lvProjectHome, String.format("%sDataSource.sbint", lvTableName), out);
			writeInterfaceFile(in, interfaceFile, force);
		} finally {
			com.melnodor.sb.util.Util.close(in);
		}
	}

	
	public void createPreprocessorInterfaceFile(File lvProjectHome, String lvTableName, String out, boolean force) throws Exception {

		IPath lvConfFile = new Path(lvProjectHome.getAbsolutePath()).append(LIVEVIEW_PACKAGE_ROOT).append(lvTableName).addFileExtension("lvconf");

		InputStream in = null;
		try {
			in = getPreprocessorInterfaceFileContents(lvConfFile.toFile(), null);
			File interfaceFile = getInterfaceFile(lvProjectHome, String.format("%sPreprocessor.sbint", lvTableName), out);
			writeInterfaceFile(in, interfaceFile, force);
		} finally {
			com.melnodor.sb.util.Util.close(in);
		}
	}
	
	public void createCustomerIDGenerationInterfaceFile(File lvProjectHome, String lvTableName, String out, boolean force) throws Exception {

		IPath lvConfFile = new Path(lvProjectHome.getAbsolutePath()).append(LIVEVIEW_PACKAGE_ROOT).append(lvTableName).addFileExtension("lvconf");

		InputStream in = null;
		try {
			String sbintName  = String.format("%sIDGeneration.sbint", lvTableName);
			String moduleName = String.format("lvinterfaces.%sIDGeneration", lvTableName);
			in = getCustomerIDGenerationInterfaceFileContents(lvConfFile.toFile(), moduleName, null);
			File interfaceFile = getInterfaceFile(lvProjectHome, sbintName, out);
			writeInterfaceFile(in, interfaceFile, force);
		} finally {
			com.melnodor.sb.util.Util.close(in);
		}
	}
	
	public void createPublisherInterfaceFile(File lvProjectHome, String[] lvTableNames, String out, boolean force) throws Exception {

		String interfaceFileName = "";
		File[] lvconfFiles = new File[lvTableNames.length];
		for( int i=0; i < lvTableNames.length; i++ ){
			IPath lvConfFile = new Path(lvProjectHome.getAbsolutePath()).append(LIVEVIEW_PACKAGE_ROOT).append(lvTableNames[i]).addFileExtension("lvconf");
			lvconfFiles[i] = lvConfFile.toFile();
			interfaceFileName = interfaceFileName + lvTableNames[i];
		}

		InputStream in = null;
		try {
			in = getPublisherInterfaceFileContents(lvconfFiles, null);
			File interfaceFile = getInterfaceFile(lvProjectHome, String.format("%sPublisher.sbint", interfaceFileName), out);
			writeInterfaceFile(in, interfaceFile, force);
		} finally {
			com.melnodor.sb.util.Util.close(in);
		}
	}
	
	public void createPublisherInterfaceFile(File lvProjectHome, String publisherName, String out, boolean force) throws Exception {
		IPath lvConfFile = new Path(lvProjectHome.getAbsolutePath()).append(LIVEVIEW_PACKAGE_ROOT).append(publisherName).addFileExtension("lvconf");
		InputStream in = null;
		try {
			in = getPublisherInterfaceFileContents(lvConfFile.toFile(), null);
			File interfaceFile = getInterfaceFile(lvProjectHome, String.format("%s.sbint", publisherName), out);
			writeInterfaceFile(in, interfaceFile, force);
		} finally {
			com.melnodor.sb.util.Util.close(in);
		}
	}

	public void createLVTableSchemaInterfaceFile(File lvProjectHome, String lvTableName, String out, boolean force) throws Exception {

		IPath lvConfFile = null;
		InputStream in = null;

		if(!systemTables.containsKey(lvTableName)){
			lvConfFile = new Path(lvProjectHome.getAbsolutePath()).append(LIVEVIEW_PACKAGE_ROOT).append(lvTableName).addFileExtension("lvconf");
			}
		try {
			
			if(!systemTables.containsKey(lvTableName))
				{
					if(!lvConfFile.toFile().exists() && ((lvTableName.equals("LVAlerts")) || (lvTableName.equals("LiveViewStatistics")))){
							
							// The project does not define this built-in table, so its definition is read from the bundled resource.
							Compiler compResource = new Compiler(new CompilationJob(lvProjectHome));
							URL resource = compResource.getClass().getResource(lvTableName+".lvconf");
							InputStream is = compResource.getClass().getResourceAsStream(lvTableName+".lvconf");
							Object content = resource.getContent();
							if (content instanceof AutoCloseable) {
								((AutoCloseable) content).close();
							}
					        
				            Reader rContent = new InputStreamReader(is);
				            Unmarshaller unmarshaller = LVConfUnmarshalUtil.getUnmarshaller(IncludeValidation.NoValidate);
				            LiveviewConfiguration  result = null; 
				            try{
				                result = LVConfUnmarshalUtil
				                        .unmarshal(unmarshaller, resource.toURI().toString(), rContent, DoPreprocessing.Preprocess);
				            } finally {
				            	try{
				            		rContent.close();
				            	}
				            	catch(IOException e){
				            		LOG.warn(String.format("IO Error while closing InputStreamReader for %s ", lvTableName));
				            	}
				            }
				            
				            DataTable lvTable = result.getDataTable();
							
							
							if (lvTable == null) {
								throw new Exception(String.format("%s is not a valid LiveView table configuration file", lvConfFile));
							}
							in = lvTableSchemaInterfaceFileContents(lvTable);
							
					}
					else{
						in = getLVTableSchemaInterfaceFileContents(lvConfFile.toFile(), null, true);
					}
			}
			else{
				in = getLVSystemTableSchemaInterfaceFileContents(lvTableName, null);
			}
			
			File interfaceFile = getInterfaceFile(lvProjectHome, String.format("%sSchemas.sbint", lvTableName), out);
			writeInterfaceFile(in, interfaceFile, force);
		} finally {
			com.melnodor.sb.util.Util.close(in);
		}
	}

	public void createTransformInterfaceFile(File lvProjectHome, String upstreamTableName, String downstreamTableName, String out, boolean force) throws Exception {

		IPath upstreamConfFile = new Path(lvProjectHome.getAbsolutePath()).append(LIVEVIEW_PACKAGE_ROOT).append(upstreamTableName).addFileExtension("lvconf");
		IPath downstreamConfFile = new Path(lvProjectHome.getAbsolutePath()).append(LIVEVIEW_PACKAGE_ROOT).append(downstreamTableName).addFileExtension("lvconf");

		InputStream in = null;
		try {
			in = getTransformInterfaceFileContents(upstreamConfFile.toFile(), downstreamConfFile.toFile(), null);
			File interfaceFile = getInterfaceFile(lvProjectHome, String.format("%sTo%sTransform.sbint", upstreamTableName, downstreamTableName), out);
			writeInterfaceFile(in, interfaceFile, force);
		} finally {
			com.melnodor.sb.util.Util.close(in);
		}
	}


	private File getInterfaceFile(File lvProjectHome, String defaultRelativePath, String overrideName){
		File overrideFile = null;
		if (overrideName != null) {
			overrideFile = new File(overrideName);
			if (overrideFile.isAbsolute()) {
				// The caller has specified an absolute path. Respect it.
				return overrideFile;
			}
			// Otherwise the caller has specified a relative path so still include it under the conventional location.
		}

		return new File(lvProjectHome, String.format("%s/%s", INTERFACES_DIRECTORY_PATH, (overrideName != null) ? overrideName : defaultRelativePath));
	}
	
	private void writeInterfaceFile(InputStream in, File interfaceFile, boolean force) throws Exception {
		
		BufferedReader reader = null;
		
		try {
			reader = new BufferedReader(new InputStreamReader(in, UTF8));
			
			StringBuilder sb = (verbose ? new StringBuilder() : null);
			boolean overwriting = false;

			File parentDirectory = interfaceFile.getParentFile();
			if (!parentDirectory.exists()) {
				parentDirectory.mkdirs();
			}
			
			if (interfaceFile.exists()) {
				if (force) {
					overwriting = true;
				} else {
					throw new Exception(String.format("Interace file '%s' exists. Use the --force option to override it", getFullFileName(interfaceFile)));
				}
			}
				
			PrintStream out = new PrintStream(interfaceFile, UTF8.name());
			while (true) {
				String s = null;
				try {
					if ((s = reader.readLine()) != null) {
						out.println(s);
						if (verbose) {
							sb.append(s);
							sb.append("\n");
						}
					} else {
						break;
					}
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
			}
			out.close();
			LOG.info(String.format("Interface file '%s' %swritten%s", getFullFileName(interfaceFile), overwriting ? "over" : "", (verbose ? String.format(":%n%s", sb.toString()) : "")));
			
		} finally {
			com.melnodor.sb.util.Util.close(reader);
		}
	}
	
	public void generateAll(File lvProjectHome, IProgressMonitor monitor, boolean force) throws OperationCanceledException, Exception {

		SubMonitor progress = SubMonitor.convert(monitor, 50);
		
		GenerationOptions options = getGenerateInterfaceOptions(lvProjectHome);
		
		Set<String> optionsWithSystemTables = options.getTables();
		
		systemTables.keySet().stream()
			.forEach(systemTableName->optionsWithSystemTables.add(systemTableName));
		
		optionsWithSystemTables.add("LVAlerts");
		optionsWithSystemTables.add("LiveViewStatistics");
		
		for( String table : optionsWithSystemTables ) {
			createLVTableSchemaInterfaceFile(lvProjectHome, table, null, force);
		}
		
		if(progress.isCanceled()) {
			throw new OperationCanceledException();
		}
		progress.setWorkRemaining(40);
		
		
		for( String dataSource : options.getDataSources() ) {
			createDataSourceInterfaceFile(lvProjectHome, dataSource, null, force);
		}
		
		if(progress.isCanceled()) {
			throw new OperationCanceledException();
		}
		progress.setWorkRemaining(30);
		
		
		for( GenerationOptions.TransformTables transform : options.getTransforms() ) {
			createTransformInterfaceFile(lvProjectHome, transform.getUpstreamTable(),transform.getDownstreamTable(), null, force);
		}

		
		if(progress.isCanceled()) {
			throw new OperationCanceledException();
		}
		progress.setWorkRemaining(20);
		
		
		for( String preprocessor : options.getPreprocessors() ) {
			createPreprocessorInterfaceFile(lvProjectHome, preprocessor, null, force);
		}

		
		if(progress.isCanceled()) {
			throw new OperationCanceledException();
		}
		progress.setWorkRemaining(10);

		
		for( String publisher : options.getPublishers() ) {
			createPublisherInterfaceFile(lvProjectHome, publisher, null, force);
		}
	}

	static public void main(String[] args) throws Exception {
		InterfaceGenerator interfaceGenerator = new InterfaceGenerator(true); 
		try {
			String out = null;
			boolean force = true;

			// ALERT
			File alertingHome = new File("../lv-sample-alerting");
			String alertingTable = "Items";
			
			interfaceGenerator.createLVTableSchemaInterfaceFile(alertingHome, alertingTable, out, force);
			interfaceGenerator.createDataSourceInterfaceFile(alertingHome, alertingTable, out, force);
			
			//ALERT-ADVANCED
			File advancedAlertingHome = new File("../lv-sample-alerting-advanced");
			String advancedAlertingTable = "Items";

			interfaceGenerator.createLVTableSchemaInterfaceFile(advancedAlertingHome, advancedAlertingTable, out, force);
			interfaceGenerator.createDataSourceInterfaceFile(advancedAlertingHome, advancedAlertingTable, out, force);
			
			// HELLOLIVEVIEW
			File helloHome = new File("../lv-sample-helloliveview");
			String helloTable = "Items";

			interfaceGenerator.createLVTableSchemaInterfaceFile(helloHome, helloTable, out, force);
			interfaceGenerator.createDataSourceInterfaceFile(helloHome, helloTable, out, force);

			
			// PREPROCESSOR
			File preprocessorHome = new File("../lv-sample-preprocessor");
			String preprocessorTable = "Trades";

			interfaceGenerator.createLVTableSchemaInterfaceFile(preprocessorHome, preprocessorTable, out, force);
			interfaceGenerator.createDataSourceInterfaceFile(preprocessorHome, preprocessorTable, out, force);
			interfaceGenerator.createPreprocessorInterfaceFile(preprocessorHome, preprocessorTable, out, force);
			
			// IDGENERATION
			File idGenerationHome = new File("../lv-sample-customIDGeneration");
			String idGenerationTable = "Orders";

			interfaceGenerator.createLVTableSchemaInterfaceFile(idGenerationHome, idGenerationTable, out, force);
			interfaceGenerator.createDataSourceInterfaceFile(idGenerationHome, idGenerationTable, out, force);
			interfaceGenerator.createCustomerIDGenerationInterfaceFile(idGenerationHome, idGenerationTable, out, force);
			
			// PUBLISHER
			File publisherHome = new File("../lv-sample-publisher");
			String[] publisherTableNames = {"Items", "Categories"};
			String publisherName = "ItemsPublisher";
			
			for(String tableName : publisherTableNames){
				interfaceGenerator.createLVTableSchemaInterfaceFile(publisherHome, tableName, out, force);
			}
			interfaceGenerator.createPublisherInterfaceFile(publisherHome, publisherName, out, force);
			
			// TRANSFORM
			File transformHome = new File("../lv-sample-transform");
			String[] transformTableNames = {"NSDQTable", "Trades"};
			for(String tableName : transformTableNames){
				interfaceGenerator.createLVTableSchemaInterfaceFile(transformHome, tableName, out, force);
				interfaceGenerator.createDataSourceInterfaceFile(transformHome, tableName, out, force);
				interfaceGenerator.createPreprocessorInterfaceFile(transformHome, tableName, out, force);
			}
			interfaceGenerator.createTransformInterfaceFile(transformHome, transformTableNames[0], transformTableNames[1], out, force);
			System.exit(0);
		}
		catch(Throwable t) {
			LOG.error(String.format("Error creating interface: %s", t.getMessage()), t);
		}
	}

}
