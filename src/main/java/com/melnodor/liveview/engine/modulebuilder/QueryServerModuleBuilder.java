/*
 * Turns the YAML configuration of one table into the text of its engine modules and writes them to
 * disk. processTuple hands the table name to build. build loads every table configuration in
 * cqsHome through readTables and derives each table's field rows with fields. It then sets up,
 * builds and saves one module object after another, and collects the connections that processTuple
 * sends out. The helpers map, list, words and number read the untyped YAML values and fail with a
 * configuration error on a wrong shape; tuple and value copy nested maps into tuples of the fixed
 * schemas. Every written path passes through under, so it stays inside cqsHome/TableInstances.
 */
package com.melnodor.liveview.engine.modulebuilder;

import com.melnodor.liveview.engine.DataRedistributeProcess.DataRedistributeProcessorManager;
import com.melnodor.liveview.engine.DataTransformation.DataTransformationManager;
import com.melnodor.liveview.engine.modulebuilder.contupdate.QueryFilterExtensionModule;
import com.melnodor.liveview.engine.modulebuilder.persistence.TablePersistenceManager;
import com.melnodor.liveview.engine.modulebuilder.snapshot.ClientQueryCoreExtensionModule;
import com.melnodor.liveview.engine.tableStatistics.TableStatistics;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Msg;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.ho.yaml.Yaml;
import org.slf4j.Logger;

/**
 * Builds the engine modules of a table. Each input tuple names the table to build (field
 * Tablename, as the TableLoadingRegulator releases it). Its configuration is cqsHome/<table>.yml,
 * written by the project compiler; the schemas of the tables it refers to come from the other
 * *.yml files there. The modules are written into cqsHome/TableInstances/<table>/, which is emptied
 * first. Then the input tuple goes out on port 0, and the late-binding connections of the table's
 * transformers and processors go out on port 1, one tuple each.
 */
public class QueryServerModuleBuilder extends Operator implements Parameterizable, Resource {

	public static final long serialVersionUID = 1L;

	private static final String TABLE_NAME = "Tablename";
	/**
	 * Schema text shared by TRANSFORMER and PROCESSOR; step reshapes the YAML of a transformer or
	 * processor to fit these fields.
	 */
	private static final String PROPERTIES = "list((name string, value string, type string))";
	private static final String STEP = "Builder string, Template string, Properties " + PROPERTIES
			+ ", LateBindingConnections list((Assignee string, Assignor string))";
	private static final String RULE = "list((Rules list((Test string, Assignments list((Type string, Action string, Name string, Value string))))))";

	/**
	 * One row per field of a table, as fields builds it; ReferingCountByIndicesFilter counts how
	 * often the field is named across all index entries of that table.
	 */
	private static final Schema FIELD = schema("(Tablename string, Fieldname string, Fieldtype string, IsPrimaryKey bool, IsAutoIncr bool,"
			+ " IsSearchable bool, IsCaseInsensitive bool, ReferingCountByIndicesFilter int)");
	private static final Schema VARIABLE = schema("(variable string, type string)");
	/**
	 * Four rule lists that fieldUpdateRule fills, one per entry of ACTIONS; each field name is the
	 * action plus "Rules", e.g. UpdateInit gives UpdateInitRules.
	 */
	private static final Schema RULES = schema("(UpdateInitRules " + RULE + ", InsertInitRules " + RULE + ", UpdateRules " + RULE
			+ ", InsertRules " + RULE + ")");
	/**
	 * IDGenerator is true only for the entries built from CustomerIDChaining.
	 */
	private static final Schema TRANSFORMER = schema("(Transformer string, " + STEP + ", IDGenerator bool)");
	private static final Schema PROCESSOR = schema("(Processor string, TargetTable string, " + STEP + ")");
	/**
	 * Schema of output port 1: one tuple per late-binding connection of the table just built.
	 */
	private static final Schema CONNECTION = schema("(Tablename string, Assignee string, Assignor string)");

	/** The actions of the assignments of the field rules, each with a list of rules of its own. */
	private static final String[] ACTIONS = { "UpdateInit", "InsertInit", "Update", "Insert" };

	private Logger logger = getLogger();

	// the CQS Home Folder: the folder of the compiled configuration, which holds TableInstances
	private String cqsHome = ".";
	/**
	 * Applied to the logger in init; changing it after init has no effect on the logger.
	 */
	private LogLevel logLevel = LogLevel.INFO;

	public QueryServerModuleBuilder() {
		super();
		// One input port, two output ports: the passed-through input and the connections.
		setPortHints(1, 2);
		setDisplayName(this.getClass().getSimpleName());
		setShortDisplayName(this.getClass().getSimpleName());
	}

	@Override
	public void typecheck() throws TypecheckException {
		requireInputPortCount(1);
		if (getInputSchema(0).getFieldIndex(TABLE_NAME) < 0) {
			throw new TypecheckException(Msg.format("The input needs the field {0}, the name of the table to build", TABLE_NAME));
		}
		// Port 0 repeats the input schema unchanged; port 1 always has the CONNECTION schema,
		// whatever the input.
		setOutputSchema(0, getInputSchema(0));
		setOutputSchema(1, CONNECTION);
	}

	@Override
	public void init() throws StreamBaseException {
		super.init();
		try {
			// A level that cannot be set is only logged, so init still completes.
			setLogLevel(logger, logLevel);
		} catch (StreamBaseException e) {
			logger.warn(Msg.format("{0}: cannot set the log level to {1}; the current level stays", getName(), logLevel));
		}
	}

	@Override
	public void processTuple(int inPort, Tuple tuple) throws StreamBaseException {
		String table = tuple.getString(TABLE_NAME);
		List<Tuple> connections;
		try {
			connections = build(table);
		} catch (Exception e) {
			// Walks to the innermost cause so that the message names the root error rather than a
			// wrapper; the whole chain stays attached as e.
			Throwable cause = e;
			while (cause.getCause() != null) {
				cause = cause.getCause();
			}
			throw new StreamBaseException(Msg.format("Could not build the modules of table {0}: {1}", table,
					cause.getMessage() != null ? cause.getMessage() : cause.toString()), e);
		}
		logger.info(Msg.format("Built the modules of table {0} in {1}", table, new File(cqsHome, "TableInstances")));
		// Nothing is sent until every module file is written; a failed build sends nothing on
		// either port, and the input goes out before any connection.
		sendOutput(0, tuple);
		for (Tuple connection : connections) {
			// A fresh tuple for each connection, carrying the table name with the connection's two
			// sides.
			Tuple out = CONNECTION.createTuple();
			out.setString(TABLE_NAME, table);
			out.setString("Assignee", connection.getString("Assignee"));
			out.setString("Assignor", connection.getString("Assignor"));
			sendOutput(1, out);
		}
	}

	/** Writes the modules of the table; returns its late-binding connections. */
	private List<Tuple> build(String table) throws Exception {
		// Every table's configuration is read on each call, because the schemas of the other
		// tables feed the interface, transformation, redistribution and statistics modules.
		Map<String, Map<String, Object>> tables = readTables();
		Map<String, Object> yaml = tables.get(table);
		if (yaml == null) {
			throw new StreamBaseException(Msg.format("There is no configuration of table {0} in {1}", table, cqsHome));
		}
		// Field rows of every configured table, keyed by table name; the built table's own rows
		// are taken from here too.
		HashMap<String, List<Tuple>> tableSchemas = new HashMap<>();
		for (Map.Entry<String, Map<String, Object>> t : tables.entrySet()) {
			tableSchemas.put(t.getKey(), fields(t.getKey(), t.getValue()));
		}
		List<Tuple> schema = tableSchemas.get(table);
		Map<String, Object> conf = map(yaml.get("Configuration"));
		List<List<String>> indices = new ArrayList<>();
		List<String> filterIndices = new ArrayList<>();
		// Each index entry is a whitespace-separated field list with ":autoincr" stripped;
		// filterIndices holds the distinct fields in first-seen order. Example: indices "a
		// b:autoincr" and "b c" give [[a, b], [b, c]] and filterIndices [a, b, c].
		for (Object index : list(yaml.get("Indices"))) {
			List<String> fields = new ArrayList<>();
			for (String f : words(map(index).get("index"))) {
				fields.add(f.replace(":autoincr", ""));
			}
			indices.add(fields);
			for (String f : fields) {
				if (!filterIndices.contains(f)) {
					filterIndices.add(f);
				}
			}
		}
		// A missing NumberOfThreads means 1 and a missing NumberOfConcurrentSnaps means 0; a value
		// that is not an integer fails the build.
		int threads = number(conf.get("NumberOfThreads"), 1);
		int snaps = number(conf.get("NumberOfConcurrentSnaps"), 0);
		String publishType = (String) yaml.get("PublishType");
		// Persistence is on only when PersistData equals the string "on".
		boolean persist = "on".equals(conf.get("PersistData"));
		String dataDir = (String) conf.get("DataDir");

		// under refuses a table name that leads out of TableInstances; the folder is then deleted
		// and recreated, so only this build's files remain in it.
		File folder = under(new File(cqsHome, "TableInstances"), table);
		FileUtils.deleteDirectory(folder);
		folder.mkdirs();

		CQInterfacesModule interfaces = new CQInterfacesModule(this);
		interfaces.setTemplatename("CQInterfaces.template");
		interfaces.setDataSchema(schema);
		// the rows of the table an aggregation reads
		interfaces.setForeignDataSchema(tableSchemas.get(map(yaml.get("DataTransformation")).get("SourceTable")));
		interfaces.build(indices);
		save(table, interfaces);

		EngineFactory engine = new EngineFactory(this);
		engine.setTemplatename("EngineFactory.template");
		// Any thread count above 1 selects the multiple mode; 1 or less selects the single one.
		engine.setParallelMode(threads > 1 ? EngineFactory.PARALLEL_MULTIPLE : EngineFactory.PARALLEL_SINGAL);
		engine.setNumberOfConcurrentSnaps(snaps);
		engine.build();
		save(table, engine);

		// Only a periodic table has a publish interval to fill in.
		CQEngineWrite write = new CQEngineWrite(this);
		write.setTablename(table);
		write.setTemplatename("Periodic".equals(publishType) ? "CQEngine_write_Periodic.template" : "CQEngine_write.template");
		write.setPublishType(publishType);
		write.setPublishInterval(number(conf.get("PublishInterval"), 0));
		write.setRecordDeleteRule((String) yaml.get("RecordDeleteRule"));
		// an aggregate table receives the changes of its groups, which add up
		write.setIncrementalUpdate("Aggregate".equals(yaml.get("TableType")));
		write.setNumberOfConcurrentSnaps(snaps);
		write.setDataSchema(schema);
		write.setVariables(variables(yaml));
		write.setFieldUpdateRule(fieldUpdateRule(yaml));
		write.setFilterIndices(filterIndices);
		write.build();
		save(table, write);

		ContUpdateProcessor contUpdate = new ContUpdateProcessor(this, schema);
		contUpdate.setTemplatename("ContUpdateProcessor.template");
		// Anything other than Periodic, a missing PublishType included, counts as event driven.
		contUpdate.setIsEventDriven(!"Periodic".equals(publishType));
		contUpdate.build();
		save(table, contUpdate);

		GenerateID generateId = new GenerateID(this);
		generateId.setDataSchema(schema);
		generateId.setTableIndices(indices);
		// hasAutoIncr is asked only after the schema and indices are set, and its answer picks the
		// template.
		generateId.setTemplatename(generateId.hasAutoIncr() ? "GenerateID_AutoIncr" : "GenerateID");
		generateId.build();
		save(table, generateId);

		IdChainingModule idChaining = new IdChainingModule(this);
		idChaining.setDataSchema(schema);
		idChaining.setFilterIndices(filterIndices);
		idChaining.setTemplatename("IdChainingModule");
		idChaining.build();
		save(table, idChaining);

		MakeDeleteQueryModule deleteQuery = new MakeDeleteQueryModule(this);
		deleteQuery.setTemplatename("MakeDeleteQuery.template");
		deleteQuery.setDataSchema(schema);
		deleteQuery.build();
		save(table, deleteQuery);

		PopulateIndexFieldModule indexFields = new PopulateIndexFieldModule(this);
		indexFields.setTemplatename("PopulateIndexField.template");
		indexFields.setDataSchema(schema);
		indexFields.setFilterIndices(filterIndices);
		indexFields.build();
		save(table, indexFields);

		SnapCacheContUpdateModule snapCache = new SnapCacheContUpdateModule(this);
		snapCache.setTemplatename("SnapCacheContUpdate.template");
		snapCache.setDataSchema(schema);
		snapCache.build();
		save(table, snapCache);

		QueryFilterExtensionModule queryFilters = new QueryFilterExtensionModule(this);
		queryFilters.setTemplatename("QueryFilterExtensionModule.template");
		queryFilters.setTablename(table);
		// Both cache bounds default to 0 when absent.
		queryFilters.setMinCacheSizeForEval(number(conf.get("MinCacheSizeForEval"), 0));
		queryFilters.setMaxCacheSizeForEval(number(conf.get("MaxCacheSizeForEval"), 0));
		queryFilters.setDataSchema(schema);
		queryFilters.setFilterIndices(filterIndices);
		queryFilters.setFieldsInForceList(indices);
		queryFilters.build();
		save(table, queryFilters);

		ClientQueryCoreExtensionModule queries = new ClientQueryCoreExtensionModule(this);
		queries.setTemplatename("ClientQueryCoreExtensionModule.template");
		queries.setTablename(table);
		queries.setFilterIndices(filterIndices);
		queries.setFieldsInForceList(indices);
		queries.setDataSchema(schema);
		queries.build();
		save(table, queries);

		// without persistence the table recovers its rows from a peer
		TablePersistenceManager persistence = new TablePersistenceManager(this);
		persistence.setTablename(table);
		persistence.setIsEnable(persist);
		persistence.setPersistentFolder(dataDir);
		persistence.setDataSchema(schema);
		persistence.build();

		List<Tuple> transformers = new ArrayList<>();
		// Plain transformers come first, in their YAML order; the CustomerIDChaining entries
		// follow, flagged as ID generators, with the Transformer name taken from their Module key.
		for (Object t : list(map(yaml.get("DataTransformation")).get("Transformers"))) {
			transformers.add(tuple(TRANSFORMER, step(map(t), false)));
		}
		for (Object c : list(yaml.get("CustomerIDChaining"))) {
			Map<String, Object> idGenerator = step(map(c), true);
			idGenerator.put("Transformer", map(c).get("Module"));
			transformers.add(tuple(TRANSFORMER, idGenerator));
		}
		DataTransformationManager transformation = new DataTransformationManager(this);
		transformation.setTemplatename("DataTransformation.template");
		transformation.setName("DataTransformation.ssql");
		transformation.setModulenamePrefix("EngineFactory.EngineImpl.DataTransformation");
		transformation.setTablename(table);
		transformation.setTableSchemas(tableSchemas);
		transformation.setNumberOfThreads(threads);
		transformation.setPersistIDLookup(persist);
		transformation.setPersistentFolder(dataDir);
		// True as soon as the key is present, even when its list is empty.
		transformation.setHasCustomerIDChaining(yaml.get("CustomerIDChaining") != null);
		transformation.setSourceTable((String) map(yaml.get("DataTransformation")).get("SourceTable"));
		transformation.setTransformationList(transformers);
		transformation.build();
		save(table, transformation);

		List<Tuple> processors = new ArrayList<>();
		for (Object p : list(yaml.get("DataRedistributeProcess"))) {
			processors.add(tuple(PROCESSOR, step(map(p), false)));
		}
		DataRedistributeProcessorManager redistribution = new DataRedistributeProcessorManager(this);
		redistribution.setTemplatename("DataRedistributeProcessorManager.template");
		redistribution.setName("DataRedistributeProcessorManager.ssql");
		redistribution.setTablename(table);
		redistribution.setTableType((String) yaml.get("TableType"));
		redistribution.setTableSchemas(tableSchemas);
		redistribution.setNumberOfThreads(threads);
		redistribution.setDataRedistributeProcessorList(processors);
		redistribution.build();
		save(table, redistribution);

		TableStatistics statistics = new TableStatistics(this);
		statistics.setTemplatename("TableStatistics.template");
		statistics.setTableSchemas(tableSchemas);
		statistics.setNumberOfThreads(threads);
		statistics.build();
		save(table, statistics);

		// The transformation connections are read after both builds and come first, then those of
		// the redistribution manager; processTuple sends them in this order.
		List<Tuple> connections = new ArrayList<>(transformation.getConnections());
		connections.addAll(redistribution.getConnections());
		return connections;
	}

	private void save(String table, BaseModule module) throws IOException {
		// The module's text is its toString, written under the file name the module gives.
		saveToFile(table, module.filename(), module.toString());
	}

	/** The configurations of the tables in cqsHome, by table name. */
	@SuppressWarnings("unchecked")
	private Map<String, Map<String, Object>> readTables() throws IOException {
		// A TreeMap keeps the tables sorted by name; a file that is not a map or has no TableName
		// is skipped, and when two files give the same TableName the one listed later replaces the
		// earlier.
		Map<String, Map<String, Object>> tables = new TreeMap<>();
		// Only files directly in cqsHome whose names end in .yml; subfolders are not searched.
		File[] files = new File(cqsHome).listFiles((dir, name) -> name.endsWith(".yml"));
		// listFiles returns null when cqsHome is not a folder or cannot be read.
		if (files == null) {
			throw new IOException(Msg.format("The CQS home folder {0} cannot be read", cqsHome));
		}
		for (File file : files) {
			Object yaml = Yaml.load(Files.readString(file.toPath()));
			if (yaml instanceof Map && ((Map<String, Object>) yaml).get("TableName") != null) {
				tables.put(String.valueOf(((Map<String, Object>) yaml).get("TableName")), (Map<String, Object>) yaml);
			}
		}
		return tables;
	}

	/** A row per field of the table, as the modules read a table's schema. */
	private static List<Tuple> fields(String table, Map<String, Object> yaml) throws StreamBaseException {
		// PrimaryKey is a whitespace-separated list of field names.
		Set<String> keys = new HashSet<>(words(yaml.get("PrimaryKey")));
		Set<String> autoIncr = new HashSet<>();
		List<String> indexed = new ArrayList<>();
		for (Object index : list(yaml.get("Indices"))) {
			for (String f : words(map(index).get("index"))) {
				if (f.endsWith(":autoincr")) {
					// The assignment strips the suffix before the add, so both autoIncr and
					// indexed hold the bare field name.
					autoIncr.add(f = f.replace(":autoincr", ""));
				}
				indexed.add(f);
			}
		}
		List<Tuple> rows = new ArrayList<>();
		for (Object field : list(yaml.get("Fields"))) {
			// "name type", and " true" when the field ignores case
			List<String> spec = words(map(field).get("field"));
			// A spec with fewer than two words names no type.
			if (spec.size() < 2) {
				throw new StreamBaseException(Msg.format("Bad configuration of table {0}: the field \"{1}\" has no type", table,
						String.join(" ", spec)));
			}
			String name = spec.get(0);
			// IsSearchable is always true; IsCaseInsensitive needs a third word exactly "true".
			// Example: with indices "a b" and "b c", field b gets ReferingCountByIndicesFilter 2
			// and a gets 1.
			rows.add(tuple(FIELD, entries(TABLE_NAME, table, "Fieldname", name, "Fieldtype", spec.get(1),
					"IsPrimaryKey", keys.contains(name), "IsAutoIncr", autoIncr.contains(name), "IsSearchable", true,
					"IsCaseInsensitive", spec.size() > 2 && "true".equals(spec.get(2)),
					"ReferingCountByIndicesFilter", Collections.frequency(indexed, name))));
		}
		return rows;
	}

	private static List<Tuple> variables(Map<String, Object> yaml) throws StreamBaseException {
		List<Tuple> variables = new ArrayList<>();
		for (Object v : list(yaml.get("Variables"))) {
			List<String> spec = words(map(v).get("variable"));
			// A variable given by name only gets a null type.
			variables.add(tuple(VARIABLE, entries("variable", spec.get(0), "type", spec.size() > 1 ? spec.get(1) : null)));
		}
		return variables;
	}

	/**
	 * The field rules by the action of their assignments. An init rule keeps the cases that assign
	 * for its action; an insert or update rule keeps every case (a case that assigns nothing for its
	 * action has no assignments), so that each case still takes the rows its test picks.
	 */
	private static Tuple fieldUpdateRule(Map<String, Object> yaml) throws StreamBaseException {
		Map<String, Object> rules = new HashMap<>();
		// Example: one rule with case c1 assigning x with Action Update and case c2 assigning y
		// with Action Insert. For Update, c1 keeps its assignment and c2 stays with null
		// Assignments; for UpdateInit neither case assigns, so the rule is dropped.
		for (String action : ACTIONS) {
			List<Object> kept = new ArrayList<>();
			for (Object rule : list(yaml.get("FieldUpdateRules"))) {
				List<Object> cases = new ArrayList<>();
				boolean assigns = false;
				for (Object aCase : list(rule)) {
					List<Object> assignments = new ArrayList<>();
					for (Object a : list(map(aCase).get("Assignments"))) {
						if (action.equals(map(a).get("Action"))) {
							assignments.add(a);
						}
					}
					// The rule is kept for an action only when at least one of its cases assigns
					// for that action.
					assigns |= !assignments.isEmpty();
					if (!assignments.isEmpty() || !action.endsWith("Init")) {
						cases.add(entries("Test", map(aCase).get("Test"), "Assignments", assignments.isEmpty() ? null : assignments));
					}
				}
				if (assigns) {
					kept.add(entries("Rules", cases));
				}
			}
			rules.put(action + "Rules", kept);
		}
		return tuple(RULES, rules);
	}

	/**
	 * A transformer or processor: its properties as name and value, its late-binding connections
	 * "assignee=assignor" split in two.
	 */
	private static Map<String, Object> step(Map<String, Object> yaml, boolean idGenerator) throws StreamBaseException {
		// Works on a copy of the YAML map; its other keys stay in it, and tuple later reads only
		// the keys the target schema names.
		Map<String, Object> step = new HashMap<>(yaml);
		step.put("IDGenerator", idGenerator);
		if (yaml.get("Properties") != null) {
			List<Object> properties = new ArrayList<>();
			for (Object p : list(yaml.get("Properties"))) {
				// One property map may hold several entries, and each becomes its own name and
				// value pair; {a: 1, b: x} gives two.
				for (Map.Entry<String, Object> e : map(p).entrySet()) {
					properties.add(entries("name", e.getKey(), "value", e.getValue()));
				}
			}
			step.put("Properties", properties);
		}
		if (yaml.get("LateBindingConnections") != null) {
			List<Object> connections = new ArrayList<>();
			for (Object c : list(yaml.get("LateBindingConnections"))) {
				// The limit of 2 splits at the first "=" only: "x = y=z" gives assignee "x" and
				// assignor "y=z".
				String[] sides = String.valueOf(map(c).get("connection")).split("=", 2);
				if (sides.length < 2) {
					throw new StreamBaseException(Msg.format("Bad configuration: the connection \"{0}\" has no \"=\"", sides[0]));
				}
				connections.add(entries("Assignee", sides[0].trim(), "Assignor", sides[1].trim()));
			}
			step.put("LateBindingConnections", connections);
		}
		return step;
	}

	/** A tuple from a map by field name; lists and maps nest as the schema nests them. */
	@SuppressWarnings("unchecked")
	private static Tuple tuple(Schema schema, Map<String, Object> values) throws StreamBaseException {
		Tuple t = schema.createTuple();
		for (Schema.Field f : schema.getFields()) {
			Object v = values.get(f.getName());
			// A null value or an absent key leaves the field null, and keys the schema lacks are
			// ignored.
			if (v != null) {
				t.setField(f, value(f.getCompleteDataType(), v));
			}
		}
		return t;
	}

	private static Object value(CompleteDataType type, Object v) throws StreamBaseException {
		switch (type.getDataType()) {
		case TUPLE:
			return tuple(type.getSchema(), map(v));
		case LIST:
			List<Object> values = new ArrayList<>();
			for (Object e : list(v)) {
				values.add(value(type.getElementType(), e));
			}
			return values;
		case BOOL:
			// A Boolean is kept as it is; any other value is true only when its text is "true",
			// "yes" or "on".
			return v instanceof Boolean ? v : Arrays.asList("true", "yes", "on").contains(String.valueOf(v));
		case INT:
			return number(v, 0);
		default:
			// Every other field type receives the value's text.
			return String.valueOf(v);
		}
	}

	/**
	 * Arguments alternate key and value; a null value stays in the map, and tuple treats it as
	 * unset.
	 */
	private static Map<String, Object> entries(Object... keysAndValues) {
		Map<String, Object> m = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return m;
	}

	private static List<String> words(Object value) {
		// Null or blank gives an empty list; otherwise the words split on runs of whitespace, e.g.
		// " a  b " gives [a, b].
		String s = value == null ? "" : String.valueOf(value).trim();
		return s.isEmpty() ? new ArrayList<>() : Arrays.asList(s.split("\\s+"));
	}

	private static int number(Object value, int defaultValue) throws StreamBaseException {
		try {
			// The text is trimmed first, so " 4 " gives 4, while "4.0" fails with a configuration
			// error.
			return value == null ? defaultValue : Integer.parseInt(String.valueOf(value).trim());
		} catch (NumberFormatException e) {
			throw new StreamBaseException(Msg.format("Bad configuration: \"{0}\" is not a number", value));
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object value) throws StreamBaseException {
		if (value != null && !(value instanceof Map)) {
			throw new StreamBaseException(Msg.format("Bad configuration: \"{0}\" where a map belongs", value));
		}
		// A missing section reads as an empty map, so lookups in it give null rather than failing.
		return value == null ? Collections.emptyMap() : (Map<String, Object>) value;
	}

	private static List<?> list(Object value) throws StreamBaseException {
		if (value != null && !(value instanceof List)) {
			throw new StreamBaseException(Msg.format("Bad configuration: \"{0}\" where a list belongs", value));
		}
		return value == null ? Collections.emptyList() : (List<?>) value;
	}

	private static Schema schema(String text) {
		try {
			return ExprUtil.parseSchema(text);
		} catch (Exception e) {
			// The schemas are constant text parsed once for the class, so an error here fails
			// class initialisation.
			throw new IllegalStateException(e);
		}
	}

	/** The file name inside base; a name that leads out of base is refused. */
	private static File under(File base, String name) throws IOException {
		File f = new File(base, name);
		// The separator is appended so that a sibling such as TableInstances2 does not pass as
		// inside. "../x" resolves outside and is refused, and a name resolving to base itself,
		// such as ".", is refused as well.
		if (!f.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) {
			throw new IOException("Path is outside of " + base.getCanonicalPath() + ": " + name);
		}
		return f;
	}

	@Override
	public void saveToFile(String tablename, String filename, String filestring) throws IOException {
		// Both the table and the file name are checked; a file name with subfolders is allowed,
		// and mkdirs creates them.
		File file = under(under(new File(cqsHome, "TableInstances"), tablename), filename);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), filestring);
	}

	public void setCqsHome(String cqsHome) {
		this.cqsHome = cqsHome;
	}

	public String getCqsHome() {
		return cqsHome;
	}

	public void setLogLevel(LogLevel logLevel) {
		this.logLevel = logLevel;
	}

	public LogLevel getLogLevel() {
		return logLevel;
	}
}
