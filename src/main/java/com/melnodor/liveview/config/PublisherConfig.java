/*
 * Builds the wiring data for one configured publisher. The constructor only stores the publisher
 * element, and init must run after every config object is in the shared validation context. init
 * scans that context for tablespaces set to persist data and for the tables in them. For each
 * table the publisher references, it checks that the table exists, registers this publisher as
 * that table's dependency, and records its name, whether it is persistent, its schema name, its
 * transformed schema and the container connection strings. Once a run completes, later calls to
 * init return at once.
 */
package com.melnodor.liveview.config;

import com.melnodor.liveview.config.model.lvconf.LiveviewConfiguration;
import com.melnodor.liveview.config.model.lvconf.PublisherType;
import com.melnodor.sb.Schema;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class PublisherConfig extends AbstractConfigObject {

    private final LiveviewConfiguration.Publisher publisher;
    private final String publisherName;

    /**
     * Insertion-ordered, so the connection strings follow the order of the tables in the publisher
     * config, and a table referenced twice is kept once.
     */
    final Set<String> publishToTableNames = new LinkedHashSet<>();
    /**
     * Subset of publishToTableNames whose tablespace persists data.
     */
    final Set<String> publishToPersistentTableNames = new HashSet<>();
    final Set<String> dataInSchemaNames = new TreeSet<>();
    /**
     * Keyed by derived schema name, e.g. table Orders gives key "PublishToOrdersSchema".
     */
    final Map<String, Schema> tableSchemas = new LinkedHashMap<>();
    final Set<String> containerConnections = new LinkedHashSet<>();

    PublisherConfig(ValidationContext ctx, LiveviewConfiguration.Publisher publisher, String id)
	    throws ConfigExceptionType.ConfigException {
	super(ctx, id);
	this.publisher = publisher;
	this.publisherName = publisher.getId();

	// don't do the validation in here, the objects don't exist yet
    }

    /**
     * Set only at the end of init, so an exception leaves it false and a later call repeats the
     * whole scan.
     */
    private boolean initialized = false;

    /**
     * Must be called after all objects have been created
     */
    public void init() throws ConfigExceptionType.ConfigException {
	if (initialized) {
	    return;
	}

	// map persistent table spaces
	final Set<String> persistentTablespaceNames = new HashSet<>();
	for (final AbstractConfigObject obj : ctx.getObjects()) {
	    if (obj instanceof TablespaceConfig) {
		final TablespaceConfig tablespaceConfig = (TablespaceConfig) obj;
		final LiveviewConfiguration.TableSpace tablespace = tablespaceConfig.getTableSpace();
		final LiveviewConfiguration.TableSpace.Persistence persistence = tablespace.getPersistence();
		// A missing Persistence element or an unset flag counts as not persistent; the null checks
		// avoid unboxing a null Boolean.
		if ((persistence != null) && (persistence.isPersistData() != null) && persistence.isPersistData()) {
		    persistentTablespaceNames.add(tablespaceConfig.getId());
		}
	    }
	}

	// map persistent tables
	final Map<String, TableConfig> allLiveViewTables = new HashMap<>();
	final Set<String> persistentLiveViewTableNames = new HashSet<>();
	for (final AbstractConfigObject obj : ctx.getObjects()) {
	    if (obj instanceof TableConfig) {
		final TableConfig tableConfig = (TableConfig) obj;
		final String tableName = tableConfig.getTableType().getId();
		// If two tables share an id, the one seen later replaces the earlier one.
		allLiveViewTables.put(tableName, tableConfig);

		final String tablespaceName = tableConfig.getTableType().getTableSpaceRef();
		if (persistentTablespaceNames.contains(tablespaceName)) {
		    persistentLiveViewTableNames.add(tableName);
		}
	    }
	}

	// publisher validation
	for (final PublisherType.Tables.Table table : publisher.getTables().getTable()) {
	    final String tableName = table.getTableRef();
	    if (!allLiveViewTables.containsKey(tableName)) {
		// Aborts partway: tables handled earlier in this loop already have the dependency and
		// recorded names.
		throw ConfigExceptionType.INVALID_TABLE_NAME.error(tableName);
	    }
	    allLiveViewTables.get(tableName).addDependency(this);

	    publishToTableNames.add(tableName);
	    if (persistentLiveViewTableNames.contains(tableName)) {
		publishToPersistentTableNames.add(tableName);
	    }

	    final String schemaName = getPublishToTableSchemaName(tableName);
	    dataInSchemaNames.add(getPublishToTableSchemaName(tableName));
	    tableSchemas.put(schemaName, allLiveViewTables.get(tableName).getTransformSchema(schemaName, false));
	}

	// query container
	containerConnections.add(String.format("%s.ServerStatusIn=default.ServerStatus", publisherName));
	for (final String tableName : publishToTableNames) {
	    // Each table adds three links; for table Orders and publisher P1 this one is
	    // "Orders.DataIn=P1.PublishToOrdersOut".
	    containerConnections.add(String.format("%s.DataIn=%s.PublishTo%sOut", tableName, publisherName, tableName));
	    containerConnections.add(String.format("%s.QueryTheLastGoodRecord=%s.QueryTheLastGoodRecordOut", tableName,
		    publisherName));
	    containerConnections.add(String.format("%s.TheLastGoodRecordIn=%s.TheLastGoodRecordOut", publisherName,
		    tableName));
	}

	initialized = true;
    }

    /**
     * Static, so other code can compute the same schema name that init uses as a key in
     * tableSchemas.
     */
    public static String getPublishToTableSchemaName(final String tableName) {
	return String.format("PublishTo%sSchema", tableName);
    }

    LiveviewConfiguration.Publisher getPublisher() {
	return publisher;
    }

    @Override
    public String getId() {
	return publisher.getId();
    }

    @Override
    void validateNode() throws ConfigExceptionType.ConfigException {
	// Pushes "publisher" before the base validation and pops it afterwards, so the base validation
	// runs with that label on top.
	push("publisher");
	super.validateNode();
	pop();
    }
}
