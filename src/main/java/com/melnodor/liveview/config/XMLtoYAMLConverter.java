/*
 * Turns the configuration objects held by the validation context (tables, applications and
 * publishers) into nested ordered maps and lists shaped for YAML output, and stores each result on
 * its object through setYaml. convert runs two passes. The first builds every object's map. The
 * second walks enabled transforms marked allowCycle and appends redistribution entries to the maps
 * of the tables they reference, so it relies on the first pass having finished. convertTable is
 * the largest path: it emits fields, update rules, indices, transformers (table trims, a
 * preprocessor or join, query-based aggregations), redistribution entries for dependent tables and
 * a Configuration block taken from the tablespace. One counter, tableTrimCount, is shared across
 * all tables converted by an instance.
 */
package com.melnodor.liveview.config;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.config.ConfigExceptionType.ConfigException;
import com.melnodor.liveview.config.model.lvconf.DataSources;
import com.melnodor.liveview.config.model.lvconf.DataSources.DataSource;
import com.melnodor.liveview.config.model.lvconf.DataSources.DataSource.Aggregation;
import com.melnodor.liveview.config.model.lvconf.DataSources.DataSource.Transform;
import com.melnodor.liveview.config.model.lvconf.FieldExprType;
import com.melnodor.liveview.config.model.lvconf.FieldType;
import com.melnodor.liveview.config.model.lvconf.Fields;
import com.melnodor.liveview.config.model.lvconf.IndexType;
import com.melnodor.liveview.config.model.lvconf.IndexType.Field;
import com.melnodor.liveview.config.model.lvconf.Indices;
import com.melnodor.liveview.config.model.lvconf.JoinLivenessType;
import com.melnodor.liveview.config.model.lvconf.LiveviewConfiguration;
import com.melnodor.liveview.config.model.lvconf.LiveviewConfiguration.Application;
import com.melnodor.liveview.config.model.lvconf.LiveviewConfiguration.DataTable;
import com.melnodor.liveview.config.model.lvconf.LiveviewConfiguration.TableSpace;
import com.melnodor.liveview.config.model.lvconf.LiveviewConfiguration.TableSpace.Memory;
import com.melnodor.liveview.config.model.lvconf.PreprocessorChain;
import com.melnodor.liveview.config.model.lvconf.PreprocessorChain.Join;
import com.melnodor.liveview.config.model.lvconf.PreprocessorChain.Join.JoinKeys.JoinKey;
import com.melnodor.liveview.config.model.lvconf.PropertyType;
import com.melnodor.liveview.config.model.lvconf.TableType;
import com.melnodor.liveview.config.util.ParsedQuery;
import com.melnodor.liveview.internal.protocol.jaxb.InsertUpdateType;
import com.melnodor.liveview.internal.protocol.jaxb.RuleCaseType;
import com.melnodor.liveview.internal.protocol.jaxb.RuleType;
import com.melnodor.liveview.internal.protocol.jaxb.RuleType.Case;
import com.melnodor.liveview.internal.protocol.jaxb.VariableType;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.streamsql.SSQLUtil;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class XMLtoYAMLConverter
{
	private final static Logger logger = LoggerFactory.getLogger(XMLtoYAMLConverter.class);
	/**
	 * Module name written as the Transformer for query-based aggregations; a system property can
	 * override it, otherwise the shown default is used.
	 */
	private final static String AUTHORTIME_AGG_PROCESSOR = Util.getSystemProperty("liveview.new.agg.processor", "AuthorAggPreprocessor.sbapp");
	/**
	 * Module name written as the Transformer for each table trim predicate; it can also be
	 * overridden by a system property.
	 */
	private final static String AUTHORTIME_TABLETRIM_PROCESSOR = Util.getSystemProperty("liveview.new.tabletrim.processor", "AuthorTableTrimPreprocessor.sbapp");
	
	/**
	 * Supplies the objects to convert, looks up tables, application files and tablespace
	 * configurations, and receives nothing back except through each object's setYaml.
	 */
	private final ValidationContext ctx;
	/**
	 * Base directory that relative persistence folders are resolved against in setConfiguration.
	 */
	private final File lvProjOut;
	
	/**
	 * Counts table trim predicates over the converter's whole lifetime and is not reset per table,
	 * so the query ids stay unique: table T with two predicates gets "T-0" and "T-1", and the next
	 * table U gets "U-2".
	 */
	private int tableTrimCount = 0;
	/**
	 * Key strings used in the emitted maps, plus the "on"/"off" values produced by boolToString.
	 */
	public interface YamlArgs
	{
		public final static String PROPERTIES             = "Properties";
		
		public final static String MEMORY_FOR_SBARGEN     = "MemoryForSbargen";
		public final static String STACK_SIZE_FOR_SBARGEN = "StackSizeForSbargen";
		public final static String GLOBAL_PROCESSOR_NAME  = "GlobalProcessorName";
		public final static String MODULE_NAME            = "ModuleName";
		public final static String MODULE_FOLDER          = "ModuleFolder";
		public final static String BUILDER                = "Builder";
		public final static String TEMPLATE               = "Template";
		
		public final static String EMBEDDED_PUBLISHER_NAME = "EmbeddedPublisherName";
		public final static String CONTAINER_CONNECTIONS   = "ContainerConnections";
		
		public final static String IO_MAPPINGS            = "IOMappings";
		public final static String MAPPING                = "Mapping";

		public final static String BUILD_ON_SERVER_START    = "BuildOnServerStart"; 
		public final static String BUILD_SBAR_ON_SERVER_START   = "BuildSbarOnServerStart"; 
		public final static String LOAD_ON_SERVER_START    = "LoadOnServerStart";
		public final static String LOAD_FROM_SBAR = "LoadFromSbar";
		public final static String NUMBER_OF_THREADS  = "NumberOfThreads";
		public final static String NUMBER_OF_CONCURRENT_SNAPS = "NumberOfConcurrentSnaps";
		public final static String DATA_DIR       = "DataDir"; 
		public final static String PUBLISH_INTERVAL = "PublishInterval"; 
		public final static String MIN_CACHE_SIZE_FOR_EVAL   = "MinCacheSizeForEval";
		public final static String MAX_CACHE_SIZE_FOR_EVAL   = "MaxCacheSizeForEval";
		public final static String PERSIST_DATA   = "PersistData";
		public final static String RESTORE_DATA_ON_START = "RestoreDataOnStart";
		public final static String RECOVERY_PEERURI_LIST = "RecoveryPeerURIList";
		
		public final static String CONFIGURATION = "Configuration";

		public final static String OFF = "off";
		public final static String ON = "on";
	}

	/**
	 * Only stores its arguments; the conversion work happens in convert.
	 */
	public XMLtoYAMLConverter(File lvProjOut, ValidationContext ctx)
	{
		this.ctx = ctx;
		this.lvProjOut = lvProjOut;
	}

	/**
	 * Runs in this order on purpose: the second loop reads otherTable.getYaml(), which exists only
	 * after convertTable has run for that table in the first loop. Objects of any other type are
	 * skipped in both loops.
	 */
	void convert() throws ConfigException
	{
		// Pass 1, convert the tables, applications and publishers
		for (AbstractConfigObject obj : ctx.getObjects())
		{
			// Each branch builds a fresh map and replaces the object's yaml, so calling convert
			// twice rebuilds everything and loses earlier additions.
			if (obj instanceof TableConfig)
				convertTable((TableConfig) obj);
			else if (obj instanceof ApplicationConfig)
				convertApp((ApplicationConfig) obj);
			else if (obj instanceof PublisherConfig)
				convertPublisher ((PublisherConfig) obj );
		}
		
		// Resolve DataRedistributeProcess sections where allowCycles = true;
		for (AbstractConfigObject obj : ctx.getObjects())
		{
			// The second pass looks only at enabled transforms with allowCycle and attaches them
			// to the table the transform reads from, not to the table being walked.
			if (obj instanceof TableConfig)
			{
				TableConfig tc = (TableConfig) obj;
				DataSources dataSources = LVConfUnmarshalUtil.getDataSources(tc.getTableType());
				if ( dataSources != null ) {
					for (DataSource ds : dataSources.getDataSource())
					{
						// We're looking for bidirection transforms
						if ( ds.isEnabled() && ds.getTransform() != null && ds.getTransform().isAllowCycle() )
						{
							Transform tf = ds.getTransform();
							
							// The table being walked is recorded as an LVConf dependency of the
							// referenced table before its map is extended.
							TableConfig otherTable = ctx.getTable(tf.getTableRef());
							otherTable.addLVConfDependency(obj.getId());
							
							// Set the DataRedistributeProcess on the other table
							Map<String, Object> otherYaml = otherTable.getYaml();
							// convertTable puts DataRedistributeProcess only when it has entries,
							// so the key may be missing here and is created as an empty list
							// first.
							if (!otherYaml.containsKey("DataRedistributeProcess"))
							{
								otherYaml.put("DataRedistributeProcess", new ArrayList<Map<String, Object>>());
							}
							@SuppressWarnings("unchecked")
							List<Map<String, Object>> dd = (List<Map<String, Object>>) otherYaml.get("DataRedistributeProcess");

							// The entry names tc's table as TargetTable and, because allowCycle is
							// true, adds the late-binding connection "<tc id>.DataIn=DataOut".
							handleTransform( tc.getTableType(), tf, dd);
						}
					}
				}
			}
		}
	}


	/**
	 * Returns true as soon as any data source has an aggregation without a query, whether or not
	 * that source is enabled. Such tables are typed "Aggregate" and get a default publish
	 * interval, while aggregations with a query are emitted as transformers instead.
	 */
	private boolean isOldAggregate(TableType tt) {
		DataSources dataSources = LVConfUnmarshalUtil.getDataSources(tt);
		if ( dataSources != null ) {
			for (DataSource ds : dataSources.getDataSource()) {
				if (ds.getAggregation() != null ) {
					if (ds.getAggregation().getQuery() == null) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Builds the application map: GlobalProcessorName, then a Configuration holding the module
	 * name, its folder, a fixed builder and template, public streams, properties and, at top
	 * level, Dependencies.
	 */
	private void convertApp(ApplicationConfig ac) throws ConfigException
	{
		Application app = ac.getApplication();
		Map<String, Object> yaml = new LinkedHashMap<>();
		yaml.put(YamlArgs.GLOBAL_PROCESSOR_NAME, app.getId());
		
		Map<String, Object> config = new LinkedHashMap<>();
		yaml.put(YamlArgs.CONFIGURATION, config);
		
		config.put(YamlArgs.MODULE_NAME, ConfigUtil.getValidModule(app.getFilename(), app.getModule()));
		File f = ctx.findApp(ConfigUtil.getValidModule(app.getFilename(), app.getModule()));
		// The folder is the parent directory of the located module file, normalized with forward
		// slashes.
		config.put(YamlArgs.MODULE_FOLDER, FilenameUtils.normalize(f.getParentFile().getAbsolutePath(), true));
		
		config.put(YamlArgs.BUILDER, "com.melnodor.liveview.engine.ModuleGroup.ModuleGroupBuilder");
		
		config.put(YamlArgs.TEMPLATE, "ModuleGroup.template");
		
		List<Map<String, Object>> streams = new ArrayList<>();
		// Inputs are added before outputs. Because addPublicStream merges entries by stream name,
		// the Type of a name seen first is the one that stays.
		for (Stream s: ac.getInputStreams())
		{
			addPublicStream(streams, true, s, null, null);
		}
		
		for (Stream s: ac.getOutputStreams())
		{
			addPublicStream(streams, false, s, null, null);
		}
		
		Set<String> dependents = new HashSet<String>();
		// Dependent applications are listed by id. Dependent tables instead add an IOMapping for
		// each data source that reads from this application, and table ids are not added to
		// Dependencies. Any other dependent type throws IllegalStateException.
		for (AbstractConfigObject obj : ac.getDependents())
		{
			if ( obj instanceof ApplicationConfig ) {
				dependents.add(obj.getId());
			} else if ( obj instanceof TableConfig ) {
				TableConfig tc = (TableConfig) obj;
				DataSources dataSources = LVConfUnmarshalUtil.getDataSources(tc.getTableType());
				for ( DataSource ds : dataSources.getDataSource() ) {
					if ( ds.getApplication() != null ) {
						DataSources.DataSource.Application tapp = ds.getApplication();
						if ( tapp.getApplicationRef().equals(app.getId()) ) {
							// For example, a table "Orders" fed from this app's output stream
							// "Out" adds Mapping "Orders.DataIn" under the "Out" stream entry.
							addPublicStream(streams, false, ac.getOutputStream(tapp.getOutputStream()), tc.getId(), "DataIn");
						}
					}
				}
			} else {
				throw new IllegalStateException();
			}			
		}
		
		// PublicStreams is left out entirely when no stream is public.
		if (!streams.isEmpty())
		{
			config.put("PublicStreams", streams);
		}

		setDependents(yaml, dependents);

		// Parameters become a list of single-entry maps, one per parameter, in document order.
		if ( app.getParameters() != null )
		{
			List<Map<String,?>> props = new ArrayList<>();
			config.put(YamlArgs.PROPERTIES, props);

			for (PropertyType pt : app.getParameters().getParameter())
			{
				props.add(getProperty(pt.getName(), pt.getValue()));
			}
		}
		
		ac.setYaml(yaml);
	}
	
	/**
	 * Builds the publisher map: EmbeddedPublisherName plus a Configuration with the module name,
	 * its folder and the container connections. init() runs before the publisher or its
	 * connections are read.
	 */
	private void convertPublisher(PublisherConfig publisherConfig) throws ConfigException {
		publisherConfig.init();
		LiveviewConfiguration.Publisher publisher = publisherConfig.getPublisher();
		Map<String, Object> yaml = new LinkedHashMap<>();
		yaml.put(YamlArgs.EMBEDDED_PUBLISHER_NAME, publisher.getId());
		
		Map<String, Object> config = new LinkedHashMap<>();
		yaml.put(YamlArgs.CONFIGURATION, config);
		
		config.put(YamlArgs.MODULE_NAME, ConfigUtil.getValidModule(publisher.getFilename(), publisher.getModule()));
		File f = ctx.findApp(ConfigUtil.getValidModule(publisher.getFilename(), publisher.getModule()));
		config.put(YamlArgs.MODULE_FOLDER, FilenameUtils.normalize(f.getParentFile().getAbsolutePath(), true));
		
		config.put(YamlArgs.CONTAINER_CONNECTIONS, publisherConfig.containerConnections);
		
		publisherConfig.setYaml(yaml);
	}
	
	/**
	 * Ignores non-public streams. It finds an existing entry with the same "Stream" name or
	 * creates one holding the Type and a Schema with one "<name> <type name>" field entry per
	 * schema field. When container is given, it appends a Mapping "container.remoteStream" to that
	 * entry's IOMappings, so several tables fed by one stream collect their mappings in a single
	 * entry.
	 */
	private void addPublicStream(List<Map<String, Object>> streams, boolean input, Stream stream, String container, String remoteStream)
	{
		if (stream.getScope() != Module.Scope.PUBLIC)
			return;
		
		Map<String, Object> sc = null;
		for (Map<String, Object> streamConfig : streams) 
		{
			// The search is a linear scan by name, and the first entry found wins.
			if (streamConfig.get("Stream").equals(stream.getName()))
			{
				sc = streamConfig;
				break;
			}
		}
		if (sc == null)
		{
			sc = new LinkedHashMap<>();
			sc.put("Stream", stream.getName());
			streams.add(sc);
			
			sc.put("Type", input ? "input" : "output");
			
			Map<String, Object> schema = new LinkedHashMap<>();
			sc.put("Schema", schema);
			schema.put("Name", stream.getSchema().getName());
			
			List<Map<String, Object>> fields = new ArrayList<>();
			schema.put("Fields", fields);
			
			for (Schema.Field f : stream.getSchema().getFields())
			{
				fields.add(getProperty("field", f.getName() + " " + f.getCompleteDataType().getName()));
			}
		}
		
		if (container != null)
		{
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> iomappings = (List<Map<String, Object>>) sc.get(YamlArgs.IO_MAPPINGS);
			if (iomappings == null)
			{
				iomappings = new ArrayList<>();
				sc.put(YamlArgs.IO_MAPPINGS, iomappings);
			}
			
			Map<String, Object> map = new LinkedHashMap<>();
			map.put(YamlArgs.MAPPING, container + "." + remoteStream);
			iomappings.add(map);
		}
	}
	
	/**
	 * Builds a table's map in this key order: name, table type, publish type, primary key, fields,
	 * optional custom id chaining and variables, update rules, indices, delete rule,
	 * DataTransformation, Dependencies, DataRedistributeProcess and Configuration. It also
	 * advances the shared trim counter.
	 */
	public void convertTable(final TableConfig dtc) throws ConfigException
	{
		TableType tt = dtc.getTableType();
		Map<String, Object> yaml = new LinkedHashMap<>();
		yaml.put("TableName", tt.getId());
		
		boolean isAgg = isOldAggregate(tt);

		if ( isAgg )
		{
			yaml.put("TableType", "Aggregate");
		}
		else
		{
			yaml.put("TableType", "Data");
		}
		
		// Tables with a publish interval are "Periodic" and all others are "Realtime".
		if ( tt.getPublishIntervalMillis() != null )
		{
			yaml.put("PublishType", "Periodic");
		}
		else
		{
			yaml.put("PublishType", "Realtime");
		}
		
		// The primary key is written as space-separated field refs, so fields a and b give "a b".
		// Without a key the value is "CQSInternalID".
		IndexType primaryKeyWrapper = LVConfUnmarshalUtil.getPrimryKey(tt) ;
		if ( primaryKeyWrapper != null ){
			yaml.put("PrimaryKey", getFieldRefList(primaryKeyWrapper.getField()));
		}else{
			yaml.put("PrimaryKey", "CQSInternalID");
		}
		
		List<Map<String, String>>      fields  = new ArrayList<>();
		List<Map<String, String>>      variables = new ArrayList<>();
		// Each element is one rule made of a list of cases. The first rule always comes from the
		// fields' insert and update rules, and one rule follows for each field rule that has a
		// case or a default.
		List<ArrayList<Map<String, Object>>> updateRules = new ArrayList<>();
		List<ArrayList<ArrayList<Map<String, String>>>> fieldRulesAssignments = new ArrayList<>();
		
		if ( null != tt.getVariables())
		{
			for (VariableType vt : tt.getVariables().getVariable())
			{
				variables.add(getVariableDeclaration(vt));
			}
		}
		
		for (FieldType ft : tt.getFields().getField())
		{
			fields.add(getField(ft));
		}
		
		yaml.put("Fields", fields);

		// add yaml for custom id chaining to yaml object
		if (LVConfUnmarshalUtil.getCustomIdGeneration(tt) != null)
		{
			// Emits one chain entry built from the custom id generation settings.
			setCustomerIdChaining(tt, yaml);
		}

		if ( !variables.isEmpty() )
			yaml.put("Variables", variables);
		
		updateRules.add(getFieldUpdate(tt.getFields()));
		
		if ( null != tt.getFieldRules())
		{
			for (RuleType rt : tt.getFieldRules().getRule())
			{
				// A rule with neither cases nor a default would produce no assignments, so it is
				// skipped.
				if (rt.getCase() == null && rt.getDefault() == null) {
					continue;
				}
				updateRules.add(getFieldRule(fieldRulesAssignments.size(), rt));
			}
		}
		
		if ( !updateRules.isEmpty()) {
			yaml.put("FieldUpdateRules", updateRules);
		}
		
		// The primary key is passed so it can become the first index, unless it is only
		// CQSInternalID.
		setIndices(primaryKeyWrapper, tt.getIndices(), yaml);

		// Row Delete Rule
		if ( tt.getRowDeleteRule() != null )
		{
			// The row delete rule is copied through unchanged.
			yaml.put("RecordDeleteRule", tt.getRowDeleteRule());
		}
		
		// Transformers are collected in a fixed order: table trims first, then the preprocessor or
		// join, then query-based aggregations.
		List<Map<String, Object>> transformers = new ArrayList<>();
		
		// Table Trim
		if ( tt.getTableDeleteRule() != null ) {
			// Each trim predicate becomes its own transformer entry.
			for (String predicate : tt.getTableDeleteRule())
			{
				Map<String, Object> ptableTrim = new LinkedHashMap<>();
				transformers.add(ptableTrim);
		
				ptableTrim.put("Transformer", AUTHORTIME_TABLETRIM_PROCESSOR);
				List<Map<String, Object>> properties = new ArrayList<>();
				ptableTrim.put(YamlArgs.PROPERTIES, properties);
		
				// The predicate is wrapped in a dummy query so the parser can split out a
				// timestamp field and window start and end from the plain predicate. If parsing
				// fails, a warning is logged and the raw predicate is used with empty time fields.
				String dummySQL = TableConfig.makeDummySQLFromPredicate(predicate);
				ParsedQuery pq = null;
				String timeField = null;
				String beginExpr = null;
				String endExpr = null;
				String simplePredicate = null;
				try
				{
					pq = ParsedQuery.Factory.parse( dummySQL);
					timeField = pq.getTimestampField();
					beginExpr = ( pq.getWindowStartSBExpr() == null ? "" : pq.getWindowStartSBExpr().getStringRep() );
					endExpr = ( pq.getWindowEndSBExpr() == null ? "" : pq.getWindowEndSBExpr().getStringRep() );
					simplePredicate = ( pq.getPredicateExpr() == null ? "" : pq.getPredicateExpr().getStringRep() );
				}
				catch (LiveViewException e)
				{
					logger.warn(Msg.format("Could not parse table trim rule: {0} ({1})", predicate, e.getMessage()));
					simplePredicate = predicate;
				}
				properties.add(getProperty("AUTHOR_TABLETRIM_PREDICATE", simplePredicate));
				properties.add(getProperty("AUTHOR_TABLETRIM_TIMEFIELD", (timeField == null ? "" : timeField)));
				properties.add(getProperty("AUTHOR_TABLETRIM_TIMESTART", (beginExpr == null ? "" : beginExpr)));
				properties.add(getProperty("AUTHOR_TABLETRIM_TIMEEND", (endExpr == null ? "" : endExpr)));
				// The query id combines the table id with the shared counter, which is incremented
				// after use.
				properties.add(getProperty("AUTHOR_TABLETRIM_QUERYID", Msg.format("{0}-{1}",tt.getId(), tableTrimCount++)));
			}
		}

		// A chain holds either a preprocessor or a join. If it holds neither,
		// IllegalStateException is thrown.
		PreprocessorChain chain = LVConfUnmarshalUtil.getPreprocessorChain(tt);
		if (chain != null)
		{
			if (chain.getPreprocessor() != null)
			{
				PreprocessorChain.Preprocessor pp = chain.getPreprocessor();
				Map<String, Object> prep = new LinkedHashMap<>();
				transformers.add(prep);
				// The preprocessor module name is used as the Transformer, and its parameters
				// become properties.
				prep.put("Transformer", ConfigUtil.getValidModule(pp.getFilename(), pp.getModule()));
				if (pp.getParameters() != null)
				{
					List<Map<String, Object>> properties = new ArrayList<>();
					prep.put(YamlArgs.PROPERTIES, properties);
					for (PropertyType pt : pp.getParameters().getParameter())
					{
						properties.add(getProperty(pt.getName(), pt.getValue()));
					}
				}
			} else if (chain.getJoin() != null) {
				// The join is emitted as a fixed static-table-join transformer wired to the
				// foreign-key table. With foreign-key table "Ref" the connections are
				// "RefDataIn=Ref.DataUnionRef1.ContQueryOut" and
				// "Ref.QueryInRef1.QueryIn=QueryOut".
				Join join = chain.getJoin();
				Map<String, Object> pjoin = new LinkedHashMap<>();
				transformers.add(pjoin);
				pjoin.put("Transformer", "StaticTableJoin.sbapp");
				pjoin.put("Builder", "com.melnodor.liveview.engine.DataTransformation.StaticTableJoinBuilder");
				pjoin.put("Template", "StaticTableJoin.template");
				pjoin.put("PostIdChaining", "yes");
				List<Map<String, Object>> connections = new ArrayList<>();
				pjoin.put("LateBindingConnections", connections);
				connections.add(getProperty("connection", "RefDataIn=" + join.getForeignKeyTable() + ".DataUnionRef1.ContQueryOut"));
				connections.add(getProperty("connection", join.getForeignKeyTable() + ".QueryInRef1.QueryIn=QueryOut"));
				List<Map<String, Object>> properties = new ArrayList<>();
				pjoin.put("Properties", properties);
				properties.add(getProperty("refTable", join.getForeignKeyTable()));
				// twoWayJoin is "yes" only for FULL_ACTIVE liveness; every other liveness gives
				// "no".
				properties.add(getProperty("twoWayJoin", join.getLiveness() == JoinLivenessType.FULL_ACTIVE ? "yes" : "no"));
				for (JoinKey jk : join.getJoinKeys().getJoinKey()) {
					// Each join key becomes a property keyed by its value. A key with value "sym"
					// and foreign key "symbol" gives {foreignKey.sym: symbol}.
					properties.add(getProperty("foreignKey." + jk.getValue(), jk.getForeignKey()));
				}
				for (FieldExprType tf : join.getTargetFields().getTargetField()) {
					properties.add(getProperty("targetField." + tf.getRef(), tf.getValue()));
				}
			} else {
				throw new IllegalStateException();
			}
		}
		
		// Stub out the data distribution sections
		List<Map<String, Object>> dataDistribution = new ArrayList<>();
		
		// Holds the base table of the last query-based aggregation seen, and is written as
		// SourceTable when set.
		String sourceTable = null;
		DataSources aggPreprocessor = LVConfUnmarshalUtil.getDataSources(tt);
		if ( aggPreprocessor != null ) {
			// Unlike the dependents loop further down, this loop does not check the enabled flag.
			for (DataSource ds : aggPreprocessor.getDataSource())
			{
				if (ds.getAggregation() != null )
				{
					if (ds.getAggregation().getQuery() != null )
					{
						sourceTable = ds.getAggregation().getTableRef();
						Map<String, Object> pAgg = new LinkedHashMap<>();
						transformers.add(pAgg);
						pAgg.put("Transformer", AUTHORTIME_AGG_PROCESSOR);

						List<Map<String, Object>> properties = new ArrayList<>();
						pAgg.put(YamlArgs.PROPERTIES, properties);

						List<String> projectionNames = new ArrayList<>();
						List<String> primaryKeyNames = new ArrayList<>();
						List<String> NamesToAddToProjection = new ArrayList<>();
												
						// The primary key fields serve both as the default group-by and as the
						// columns that must appear in the projection.
						for ( Field field : primaryKeyWrapper.getField() ) {
							String fieldName = field.getRef();
							primaryKeyNames.add(fieldName);
							NamesToAddToProjection.add(fieldName);
						}
						
						String userProjection = LVConfUnmarshalUtil.getProjection(ds.getAggregation().getQuery());
						String userGroupby    = LVConfUnmarshalUtil.getGroupBy(ds.getAggregation().getQuery());
						
						// A non-empty user group-by is used as given; otherwise the key fields are
						// joined with commas, so key a, b gives "a,b".
						String groupBy;
						if (userGroupby != null && !userGroupby.isEmpty() )
						{
							groupBy = userGroupby;
						} else {
							groupBy = StringUtils.join(primaryKeyNames, ",");
						}
												
						TableConfig baseTable = ctx.getTable(ds.getAggregation().getTableRef());
						// The projection is bound against the base table's schema, not this
						// table's.
						Schema schema = baseTable.getSchema(null, true);
						
						AggregateExpr[] exprs;
						try
						{
							// Parses the group-by, builds an aggregate context from the schema and
							// binds the projection. Any exception becomes a BAD_EXPRESSION
							// ConfigException carrying the projection text.
							List<SBExpr> groupByExprs = ExprUtil.parseExprList(groupBy);
							AggregateContext aggregateContext = TableConfig.prepareAggregateContext(schema, groupByExprs);
							exprs = SSQLUtil.parseAndBindProjection(userProjection, aggregateContext, false);
						}
						catch (Exception e)
						{
							logger.warn(String.format("Unexpected exception: %s parsing aggregate expression: %s", e.getMessage(), userProjection));
							// A parse failure fails the conversion, as this table can get no YAML.
							throw ConfigExceptionType.BAD_EXPRESSION.error(e, userProjection);
						}

						// Removes key fields that the projection already outputs as simple
						// expressions of the same name, so they are not added twice. With key
						// {sym, venue} and projection "sym, sum(qty) AS total", only venue is
						// appended, giving "sym, sum(qty) AS total,venue".
						for(AggregateExpr expr : exprs ) {
				            if(expr.isSimpleExpr() && NamesToAddToProjection.contains(expr.getNameString())) {
				            	NamesToAddToProjection.remove(expr.getNameString());
				            }
				        }						
						
						// The user projection is kept verbatim and placed first, followed by the
						// key fields it still lacks.
						projectionNames.add(userProjection);
						projectionNames.addAll(NamesToAddToProjection);
						String projection = StringUtils.join(projectionNames, ",");
						
						properties.add( getProperty("AUTHOR_AGGREGATION_PROJECTION", projection));
						properties.add( getProperty("AUTHOR_AGGREGATION_GROUPBY", groupBy));
						properties.add( getProperty("AUTHOR_AGGREGATION_BASETABLE", sourceTable));
						properties.add( getProperty("AUTHOR_AGGREGATION_AGGTABLE", tt.getId()));
						// The query id is "<base table>-<aggregate table>", for example
						// "Trades-TradeTotals".
						properties.add( getProperty("AUTHOR_AGGREGATION_QUERYID", Msg.format("{0}-{1}",sourceTable, tt.getId())));
						
						String predicate = LVConfUnmarshalUtil.getPredicate( ds.getAggregation().getQuery());
						// With no predicate the aggregation uses "true", which matches every row.
						if ( predicate == null ) {
							predicate = "true";
						}
						
						String dummySQL = TableConfig.makeDummySQLFromPredicate(predicate);
						ParsedQuery pq = null;
						String timeField = null;
						String beginExpr = null;
						String endExpr = null;
						String simplePredicate = null;
						try
						{
							pq = ParsedQuery.Factory.parse( dummySQL);
							timeField = pq.getTimestampField();
							beginExpr = ( pq.getWindowStartSBExpr() == null ? "" : pq.getWindowStartSBExpr().getStringRep() );
							endExpr = ( pq.getWindowEndSBExpr() == null ? "" : pq.getWindowEndSBExpr().getStringRep() );
							simplePredicate = ( pq.getPredicateExpr() == null ? "" : pq.getPredicateExpr().getStringRep() );
						}
						catch (LiveViewException e)
						{
							// Unlike the trim path, a parse failure here falls back to the raw
							// predicate without logging.
							simplePredicate = predicate;
						}
						
						
						// a leading "!" needs the "!str " prefix in the author time format
						if ( simplePredicate.startsWith("!")) {
							simplePredicate = "!str " + simplePredicate;
						}
						
						properties.add( getProperty("AUTHOR_AGGREGATION_PREDICATE", simplePredicate ) );
						properties.add( getProperty("AUTHOR_AGGREGATION_TIMEFIELD", (timeField == null ? "" : timeField ) ) );
						properties.add( getProperty("AUTHOR_AGGREGATION_TIMESTART", (beginExpr == null ? "" : beginExpr)) );
						properties.add( getProperty("AUTHOR_AGGREGATION_TIMEEND", (endExpr == null ? "" : endExpr) ) );
						// The thread count follows the same table-then-tablespace choice used for
						// NumberOfThreads in Configuration.
						properties.add( getProperty("AUTHOR_AGGREGATION_NUMBEROFTHREADS", getNumberOfThreads(tt)) );
					}
				}
			}
		}
		// DataTransformation is written only when at least one transformer was produced.
		if (!transformers.isEmpty()) {
			Map<String, Object> dtransformation = new LinkedHashMap<>();
			yaml.put("DataTransformation", dtransformation);
			dtransformation.put("Transformers", transformers);
			if (sourceTable != null) {
				dtransformation.put("SourceTable", sourceTable);
			}
		}
		
		// Add DataRedistributeProcess
		Set<String> dependents = new HashSet<String>();
		// Every dependent id goes into Dependencies. For dependent data tables, each enabled data
		// source that reads this table adds a redistribution entry, routed by whether it
		// aggregates or transforms.
		for (AbstractConfigObject dependent : dtc.getDependents())
		{
			dependents.add(dependent.getId());
			
			if (dependent instanceof DataTableConfig) 
			{
				DataTable dt = ((DataTableConfig) dependent).getDataTable();
				DataSources dataSources = LVConfUnmarshalUtil.getDataSources(dt);
				if ( dataSources != null ) {
					for (DataSource ds : dataSources.getDataSource() )
					{
						if ( ds.isEnabled() && ds.getAggregation() != null
								&& ds.getAggregation().getTableRef().equals(tt.getId()) ) {
							handleAggregation(dt, ds.getAggregation(), dataDistribution);
							// A data source with both an aggregation and a transform on this table
							// is handled only as an aggregation.
							continue;
						}
						if ( ds.isEnabled() && ds.getTransform() != null
								&& ds.getTransform().getTableRef().equals(tt.getId()) ) {
							handleTransform(dt, ds.getTransform(), dataDistribution);
						}
					}
				}
			}
		}

		setDependents(yaml, dependents);

		if (!dataDistribution.isEmpty())
		{
			yaml.put("DataRedistributeProcess", dataDistribution);	
		}
		
		// Configuration is written last, and isAgg chooses the default publish interval.
		setConfiguration(isAgg, tt, yaml);
		
		dtc.setYaml(yaml);
	}
	
	/**
	 * Ids are sorted and space-joined so the output does not depend on HashSet order; {b, a} gives
	 * "a b". The key is omitted when the set is empty.
	 */
	private void setDependents(Map<String, Object> yaml, Set<String> dependents) {
		if ( !dependents.isEmpty() )
		{
			StringBuilder dep = new StringBuilder();
			List<String> sorted = new ArrayList<>(dependents);
			sorted.sort(null);
			for ( String s : sorted ) {
				dep.append(s).append(" ");
			}
			yaml.put("Dependencies", dep.toString().trim());
		}
	}
	
	/**
	 * Only aggregations without a query produce an entry here, because query-based ones are
	 * already emitted as transformers on the aggregate table itself. The processor is named
	 * "<target id>.sbapp", and AllowMultithreading follows the aggregation's snapshot-parallelism
	 * flag.
	 */
	private void handleAggregation(TableType tt, Aggregation agg, List<Map<String, Object>> dataDistribution) {
		if (agg.getQuery() != null ) {
			return;
		}

		Map<String, Object> aggregation = new LinkedHashMap<>();
		dataDistribution.add(aggregation);
		
		aggregation.put("Processor", tt.getId() + ".sbapp");
		aggregation.put("TargetTable", tt.getId());
		aggregation.put("Builder", "com.melnodor.liveview.engine.DataRedistributeProcess.AggregateProcessorBuilder");
		aggregation.put("Template", "AggregateProcessor.template");
		
		List<Map<String, Object >> properties = new ArrayList<>();
		aggregation.put(YamlArgs.PROPERTIES, properties);		
		
		Map<String, Object> groupby = new LinkedHashMap<>();
		
		new StringBuilder();

		properties.add(groupby);
		
		boolean allowMultiThreading = agg.isUseSnapshotParallelism();
		aggregation.put("AllowMultithreading", allowMultiThreading ? "yes" : "no" );		
	}

	/**
	 * Used both for tables that depend on the current table and by convert's second pass. The
	 * entry records the transform module, the target table and multithreading; with allowCycle and
	 * target "T" it adds the connection "T.DataIn=DataOut".
	 */
	private void handleTransform(TableType tt, Transform tf,
			List<Map<String, Object>> dataDistribution) throws ConfigException {
		Map<String, Object> transform = new LinkedHashMap<>();
		dataDistribution.add(transform);

		transform.put("Processor", ConfigUtil.getValidModule(tf.getFilename(), tf.getModule()));
		transform.put("TargetTable", tt.getId());
		transform.put("AllowMultithreading", tf.isUseSnapshotParallelism() ? "yes" : "no");
		
		if (tf.isAllowCycle())
		{
			List<Map<String, Object>> connections = new ArrayList<>();
			transform.put("LateBindingConnections", connections);
			connections.add(getProperty("connection", tt.getId() + ".DataIn=DataOut"));
		}
		
		if (tf.getParameters() != null) {
			List<Map<String, Object>> properties = new ArrayList<>();
			transform.put(YamlArgs.PROPERTIES, properties);
			for (PropertyType pt : tf.getParameters().getParameter())
			{
				properties.add(getProperty(pt.getName(), pt.getValue()));
			}
		}
	}

	/**
	 * Joins field refs with single spaces, giving an empty string for an empty list.
	 */
	private String getFieldRefList(List<Field> fields)
	{
		StringBuilder sb = new StringBuilder();
		for ( Field fr : fields ) {
			sb.append(fr.getRef()).append(" ");
		}
		return sb.toString().trim();
	}
	
	/**
	 * Writes the primary key as the first index, skipping it when it is only CQSInternalID, and
	 * appends ":autoincr" to each auto-increment field. A key of id (auto-increment) and seq gives
	 * "id:autoincr seq". Secondary indices follow without markers, and Indices is always written,
	 * even as an empty list.
	 */
	private void setIndices(IndexType pk, Indices in, Map<String, Object> yaml)
	{

		List<Map<String, Object>> indices = new ArrayList<>();
		
		// make sure that we don't add CQSInternalID
		if ( pk != null
				&& !(pk.getField().size() == 1
					&& pk.getField().get(0).getRef().equals(ValidationUtil.CQSInternalID.getName())
				)
		) {
			StringBuilder sb = new StringBuilder();
			for ( Field fr : pk.getField() ) {
				sb.append(fr.getRef());
				if (fr.isAutoincr() != null && fr.isAutoincr() ) {
					sb.append(":autoincr");
				}
				sb.append(" ");
			}
			indices.add(getProperty("index", sb.toString().trim()));
		}
		
		if ( in != null ) {
			for (IndexType it : in.getIndex())
			{
				StringBuilder sb = new StringBuilder();
				for ( Field fr : it.getField() ) {
					sb.append(fr.getRef()).append(" ");
				}
				indices.add(getProperty("index", sb.toString().trim()));
			}
		}
		
		yaml.put("Indices", indices);
	}

	/**
	 * Emits a one-entry CustomerIDChaining list with module, builder and template, and each
	 * property as a single-entry map.
	 */
	private void setCustomerIdChaining(TableType tt, Map<String, Object> yaml)
	{
		List<Map<String, Object>> chains = new ArrayList<>();

		yaml.put("CustomerIDChaining", chains);
		Map<String, Object> chain = new LinkedHashMap<>();
		chains.add(chain);

		chain.put("Module", LVConfUnmarshalUtil.getCustomIdGeneration(tt).getModule());
		chain.put("Builder", LVConfUnmarshalUtil.getCustomIdGeneration(tt).getBuilder());
		chain.put("Template", LVConfUnmarshalUtil.getCustomIdGeneration(tt).getTemplate());

		List<Map<String, Object>> properties = new ArrayList<>();
		chain.put("Properties", properties);
		List<PropertyType> propertyList = LVConfUnmarshalUtil.getCustomIdGeneration(tt).getProperties();
		for (PropertyType property : propertyList)
		{
			Map<String, Object> pair = new LinkedHashMap<>();
			pair.put(property.getName(), property.getValue());

			properties.add(pair);
		}
	}

	/**
	 * Produces "<name> <lowercased enum name>", with " true" appended for case-insensitive fields.
	 * A field qty whose type constant is LONG gives "qty long".
	 */
	private Map<String, String> getField(FieldType ft)
	{
		Map<String, String> field = new LinkedHashMap<>();
		field.put("field", ft.getName() + " " + ft.getType().name().toLowerCase() + (ft.isIgnoreCase() ? " true" : ""));
		return field;
	}

	/**
	 * Unlike getField, this uses the type's value() rather than its enum name.
	 */
	private Map<String, String> getVariableDeclaration(VariableType vt)
	{
		Map<String, String> field = new LinkedHashMap<>();
		field.put("variable", vt.getName() + " " + vt.getType().value());
		return field;
	}

	/**
	 * Collapses each run of whitespace, including newlines, to one space and then trims. "a +\n
	 * b " becomes "a + b", and null is returned unchanged.
	 */
	private String trim(String val)
	{
		if (val == null)
			return val;
		return val.replaceAll("\\s+"," ").trim();
	}
	
	/**
	 * Builds the always-first rule: one case with Test "true" holding an InsertInit and/or
	 * UpdateInit assignment for each field that has those rules.
	 */
	private ArrayList<Map<String,Object>> getFieldUpdate(Fields f)
	{
		ArrayList<Map<String, Object>> rule = new ArrayList<>();

		Map<String, Object> cases = new LinkedHashMap<>();
		rule.add(cases);
		cases.put("Test", "true");

		ArrayList<Map<String, String>> assignments = new ArrayList<>();
		cases.put("Assignments", assignments);
		for (FieldType ft : f.getField())
		{
			if ( ft.getInsertRule() != null )
			{
				Map<String, String> assignment = new LinkedHashMap<>();
				assignment.put("Type", "FieldInit");
				assignment.put("Action","InsertInit");
				assignment.put("Name", ft.getName());
				assignment.put("Value", trim(ft.getInsertRule().getValue()));
				assignments.add(assignment);
			}
			if ( ft.getUpdateRule() != null )
			{	
				Map<String, String> assignment = new LinkedHashMap<>();
				assignment.put("Type", "FieldInit");
				assignment.put("Action","UpdateInit");
				assignment.put("Name", ft.getName());
				
				if ( ft.getUpdateRule().isUseInsertRule() )
				{
					// When the update rule says to reuse the insert rule, the insert rule's
					// expression becomes the update value.
					assignment.put("Value", trim(ft.getInsertRule().getValue()));
				}
				else
				{
					assignment.put("Value", trim(ft.getUpdateRule().getValue()));	
				}		
				
				assignments.add(assignment);
			}
		}
		
		return rule;
	}
	/**
	 * Emits the cases in document order, then the default as a final case with Test "true". With
	 * no default, a case holding only Test "true" and no Assignments ends the rule.
	 */
	private ArrayList<Map<String,Object>> getFieldRule(int sn, RuleType rt)
	{
		ArrayList<Map<String, Object>> rule = new ArrayList<>();
		
		for ( Case i : rt.getCase() ) {
			rule.add(getRuleCase(i,i.getTest()));
		}
		
		if ( null != rt.getDefault() ) {
			rule.add(getRuleCase(rt.getDefault(), "true"));	
		} else {
			Map<String, Object> cases = new LinkedHashMap<>();
			cases.put("Test", "true");
			rule.add(cases);
		}
		
		return rule;
	}

	/**
	 * Splits the case's elements into insert and update lists. Update assignments are always
	 * written before insert assignments, whatever their order in the document.
	 */
	private Map<String, Object> getRuleCase(RuleCaseType ruleCase, String test)
	{
		Map<String, Object> cases = new LinkedHashMap<>();
		cases.put("Test", test);
		
		List<Map<String, String>> assignments = new ArrayList<>();
		
		List<InsertUpdateType> updateList = new ArrayList<>();
		List<InsertUpdateType> insertList = new ArrayList<>();
		for ( JAXBElement<InsertUpdateType> iuWrapper : ruleCase.getInsertOrUpdate() ) {
			InsertUpdateType iu = iuWrapper.getValue();
			// QName.toString() equals the bare local name only when there is no namespace, so only
			// a namespace-free "insert" element counts as an insert; every other element is
			// treated as an update.
			if("insert".equals(iuWrapper.getName().toString()))
				insertList.add(iu);
			else
				updateList.add(iu);
		}
		addInsertUpdateList(assignments, updateList, "Update");
		addInsertUpdateList(assignments, insertList, "Insert");
		
		cases.put("Assignments", assignments);
		return cases;
	}
	
	/**
	 * A variable name takes precedence over a field name when both are set. If neither is set,
	 * Type is left out and Name is null.
	 */
	private void addInsertUpdateList(List<Map<String, String>> assignments, List<InsertUpdateType> iuList, String insUpd)
	{
		for (InsertUpdateType update : iuList)
		{
			Map<String, String> assignment = new LinkedHashMap<>();

			String name = null;
			if (null != (name = update.getVariable()))
			{
				assignment.put("Type", "Variable");
			} else if (null != (name = update.getField())) {
				assignment.put("Type", "Field");
			}
			assignment.put("Action", insUpd);
			assignment.put("Name", name);
			assignment.put("Value", update.getValue());

			assignments.add(assignment);
		}
	}
	
	/**
	 * Maps true to "on" and false to "off".
	 */
	private String boolToString(boolean bool)
	{
		return bool ? YamlArgs.ON : YamlArgs.OFF;
	}

	//Get the number of snapshot threads associated with this table;  
	private int getNumberOfThreads(TableType tt) throws ConfigException
	{
		// Uses the table's own snapshot parallelism when set and otherwise the tablespace's value,
		// starting from a default of 1.
		int snapshotParallelism = 1;
		TableSpace tb = ctx.getTablespaceConfig(tt.getTableSpaceRef()).getTableSpace();
		if (tt.getSnapshotParallelism() != null)
		{
			snapshotParallelism = tt.getSnapshotParallelism();
		} else if (tb.getSnapshotParallelism().intValue() > 1 ) {
			snapshotParallelism = tb.getSnapshotParallelism().intValue();
		} else {
			snapshotParallelism = tb.getSnapshotParallelism().intValue();
		}
		return snapshotParallelism;
	}
	
				
	/**
	 * Builds the Configuration block from fixed load flags, the thread and snapshot settings, the
	 * publish interval, cache sizes and the tablespace's persistence and recovery settings.
	 */
	private void setConfiguration(boolean isAgg, TableType tt, Map<String, Object> yaml) throws ConfigException
	{
		Map<String, Object> config = new LinkedHashMap<String, Object>();

		TableSpace tb = ctx.getTablespaceConfig(tt.getTableSpaceRef()).getTableSpace();

		//These are always off for now.
		config.put(YamlArgs.BUILD_ON_SERVER_START, YamlArgs.OFF);
		config.put(YamlArgs.BUILD_SBAR_ON_SERVER_START, YamlArgs.OFF);
		//And this is always on.
		config.put(YamlArgs.LOAD_ON_SERVER_START, YamlArgs.ON);
		//And this is never on.
		config.put(YamlArgs.LOAD_FROM_SBAR, YamlArgs.OFF);
		
		config.put(YamlArgs.NUMBER_OF_THREADS, getNumberOfThreads(tt));
		
		int snapConcurrency;
		
		// Only a positive table value overrides the tablespace, so a table value of 0 falls back
		// to the tablespace concurrency.
		if (tt.getSnapshotConcurrency() != null && tt.getSnapshotConcurrency().intValue() > 0)
		{
			snapConcurrency = tt.getSnapshotConcurrency().intValue();
		} else {
			snapConcurrency = tb.getSnapshotConcurrency().intValue();
		}
		
		config.put(YamlArgs.NUMBER_OF_CONCURRENT_SNAPS, snapConcurrency);
		
		// Publish interval: the user's value if present, 1000 for old-style aggregate tables, and
		// otherwise no key at all.
		if ( tt.getPublishIntervalMillis() != null ) 
		{
			// user specified value
			config.put(YamlArgs.PUBLISH_INTERVAL, tt.getPublishIntervalMillis().intValue());
		} else if ( isAgg ) {
			config.put(YamlArgs.PUBLISH_INTERVAL, 1000);
		}
				
		// A missing memory section is replaced by an empty one, so both cache-size keys are simply
		// omitted.
		TableSpace.Memory m = tb.getMemory() == null ? new Memory() : tb.getMemory();
		if ( m.getMinEvalCacheEntries() != null ) {
			config.put(YamlArgs.MIN_CACHE_SIZE_FOR_EVAL, m.getMinEvalCacheEntries().intValue());
		}
		
		if ( m.getMaxEvalCacheEntries() != null ) {
			config.put(YamlArgs.MAX_CACHE_SIZE_FOR_EVAL, m.getMaxEvalCacheEntries().intValue());
		}
		
		// With a folder and persistData unset or true, DataDir is the absolute folder and
		// PersistData is "on"; a relative "data" under /out becomes "/out/data". With a folder and
		// persistData false, nothing is written. Without a folder, PersistData follows the flag
		// and defaults to "off".
		if ( tb.getPersistence() != null ) {		
			if ( tb.getPersistence().getFolder() != null ) {
				if (tb.getPersistence().isPersistData() == null ||
					(tb.getPersistence().isPersistData() != null && tb.getPersistence().isPersistData())) {
					File data = FileUtils.getFile(tb.getPersistence().getFolder());
					if ( ! data.isAbsolute() ) {
						data = FileUtils.getFile( lvProjOut, data.getPath() );
					}
					
					config.put(YamlArgs.DATA_DIR, FilenameUtils.normalize( data.getAbsolutePath(), true ));
					config.put(YamlArgs.PERSIST_DATA, boolToString(true));
				}
			} else {
				config.put(YamlArgs.PERSIST_DATA, boolToString( tb.getPersistence().isPersistData()  == null ? false : tb.getPersistence().isPersistData() ));
			}
			// A peer list of "*" becomes a value derived from the table group, but only when a
			// table group exists and the node-name system property is set. In every other case a
			// non-null list, including "*", is copied as is.
			if (tb.getTableGroup() != null && System.getProperty("com.kabira.platform.node.name") != null && 
				"*".equals(tb.getPersistence().getPeerUriList()) ) {
				config.put(YamlArgs.RECOVERY_PEERURI_LIST, "dtmarket:" + tb.getTableGroup());
			}
			else if ( tb.getPersistence().getPeerUriList() != null ) {
				config.put(YamlArgs.RECOVERY_PEERURI_LIST, tb.getPersistence().getPeerUriList());
			} 
		}
		
		// Restore is "off" when the tablespace has no persistence section.
		config.put(YamlArgs.RESTORE_DATA_ON_START, boolToString( tb.getPersistence() != null ? tb.getPersistence().isRestoreDataOnStart() : false) );
		
		yaml.put(YamlArgs.CONFIGURATION, config);
	}
	

	
	/**
	 * Wraps one name/value pair in its own map, which is the shape used for every list item such
	 * as fields, properties and connections.
	 */
	private Map<String, Object> getProperty(String name, Object val)
	{
		Map<String, Object> prop = new LinkedHashMap<>();
		prop.put(name, val);
		return prop;
	}
}
