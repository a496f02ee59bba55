package com.melnodor.liveview.server.table;

import com.melnodor.liveview.client.LiveViewClientCapability;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewTableCapability;
import com.melnodor.liveview.server.table.plugin.TableNameMapper;
import com.melnodor.liveview.server.table.plugin.TablePropertiesConfigurationWrapper;
import com.melnodor.liveview.server.table.plugin.TableProvider;
import com.melnodor.liveview.server.table.plugin.TableProviderControl;
import com.melnodor.liveview.server.table.plugin.TableProviderManager;
import com.melnodor.liveview.server.table.plugin.TableProviderParameters;
import com.melnodor.sb.ControlStream;
import com.melnodor.sb.DataType;
import com.melnodor.sb.EntityType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.DeMUXStreamBaseClient;
import com.melnodor.sb.client.DequeueResult;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.client.URIException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Xml;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Creates and remove all of the tables on the LiveView server which correspond to tables on an external StreamBase server.
 *
 * This is held up by a lot of mapping and can be a little hard to understand.
 *
 * The following member classes will help you understand the code semantics here.
 * <ul>
 * <li>TablePropertiesConfigurationWrapper -- the table filter information, for the whole base table
 * <li>FilterdAlias -- information about the individual filter, on the base table
 * </ul>
 *
 *
 */
public class RemoteTableListener implements TableProvider {

	/**
	 * This is a required provider parameter; initialize throws if it is missing.
	 */
	public static final String ARG_URI = "uri";    // what URI to connect to remote StreamBase with

	private static final Logger LOG = LoggerFactory.getLogger(RemoteTableListener.class);
	private static final String SUBSYSTEM_CONTAINER = ControlStream.Subsystems.CONTAINER.name();

	private static final EnumSet<LiveViewTableCapability> CEP_TABLE_CAPABILITIES = EnumSet.of(
	    LiveViewTableCapability.CONTINUOUS, LiveViewTableCapability.SNAPSHOT);

	/**
	 * These are field indexes into the system.control schema. param0Field stays -1 until the
	 * subscription's schema has been read, and the listener waits on that.
	 */
	private int subsystemField;
	private int idField;
	private volatile int param0Field = -1;

	private DeMUXStreamBaseClient client;
	private StreamProperties subscribe;

	/**
	 * Map of container name and then map of tables accessible to LiveView in this container.  Manage this as data arrives.
	 * Note that these are the base tables; filtered aliases of a base table are upserted as dependent tables.
	 * The key here is the table name from CEP, the value is a CatalogedTable.
	 */
	private final Map<String, Map<String, CatalogedTable>> managedTables =
				new ConcurrentHashMap<String, Map<String, CatalogedTable>>(8, 0.8f, 1);

  /**
   * A two level hash map, it is a mapping from tables to queries to CEPTableQueries.
   */
  final Map<String, Map<String, CEPTableQuery>> managedQueries =
      new ConcurrentHashMap<String, Map<String, CEPTableQuery>>(8, 0.8f, 1);

	private  StreamBaseURI streamBaseURI;

	/** For remapping catalogued table names. */
	private TableNameMapper mapper;

  /** Controls the collection.  Our only way to query it. */
  private TableProviderControl control;

	/**
	 * Stores the control and mapper and parses the URI to connect to; the connection is made in start.
	 */
	@Override public void initialize(final String providerName, final TableProviderControl control,
	    final TableProviderParameters params, final TableNameMapper mapper) throws LiveViewException {
	  this.control = control;
		this.mapper = mapper;
		// The URI is only parsed here, and an invalid URI fails immediately. The connection itself
		// is made in start.
		String uri = params.getString(ARG_URI, null);
		if ( uri == null ) {
			throw LiveViewExceptionType.TABLE_PROVIDER_MISSING_REQUIRED_PARAMETERS.error(
			    RemoteTableListener.class.getName(), ARG_URI);
		}
		try {
		  streamBaseURI = new StreamBaseURI(uri);
		} catch (URIException e) {
		  throw LiveViewExceptionType.INVALID_CONNECT_URI.error(e,  uri);
		}
	}

	/**
	 * Connect to the remote StreamBase server with this client.
	 * Then publish all the tables.
	 *
	 *
	 */
  @Override
  public void start() throws LiveViewException {
    try {
      startInternal();
    } catch (StreamBaseException sbe) {
      throw LiveViewExceptionType.PROBLEM_CONNECTION_TO_SBD.error(sbe,
          streamBaseURI.toString(), sbe.getMessage());
    }
  }


  @Override
  public void shutdown() {
    if(client != null) {
      try {
       // Unsubscribe before closing. Failures are swallowed, so shutdown never throws
       // StreamBaseException.
       try {
         client.unsubscribe(subscribe);
       } finally {
         client.close();
       }
      }
      catch(StreamBaseException sbe) {
        LOG.warn("Problem disconnecting from server", sbe);
      }
    }
  }



	/** Connects, adds the tables of all containers and subscribes to the system control stream. */
	private void startInternal() throws StreamBaseException {

	  LOG.info("LiveView connecting to server at {} in order to listen for Query Tables.", streamBaseURI.toString());

		/** Instantiate and connect to the CEP Server */
		client = new DeMUXStreamBaseClient(streamBaseURI);

		// One table listing is shared by all containers. Each container picks out its own tables
		// by name prefix.
		String[] tables = client.listEntities(EntityType.TABLE_CONCRETE, 7); // Includes local tables too..

		String[] containers = client.listEntities(EntityType.CONTAINER, 5); // path sysname appname modname containername

		for (String container : containers) {
			addTables(container, tables);
		}

		/** Subscribe to any container start / stop messages */
		subscribe = client.subscribe("system.control", null, null, new DeMUXStreamBaseClient.DequeueListener() {
      public void consume(DequeueResult deq) {
        try {
          // wait until the field indexes of the system schema are known
          while (param0Field == -1) {
            try {
              Thread.sleep(250);
            } catch (InterruptedException e) {
              Thread.currentThread().interrupt();
              return;
            }
          }
          processDequeueResult(deq);
        } catch (Exception e) {
          LOG.error("Unexpected problem consuming system data from server", e);
        }
      }

      public void connectionClosed() {
        // Losing the server connection asks the collection to shut this provider down.
        control.shutMeDown();
      }
    });

		Schema sysSchema = subscribe.getSchema();
		subsystemField = sysSchema.getFieldIndex("subsystem");
		idField = sysSchema.getFieldIndex("id");
		param0Field = sysSchema.getFieldIndex("param0");
	}

  /**
   * Return the managed queries, mapped by table and then by query.
   */
  public Map<String, Map<String, CEPTableQuery>> getManagedQueries() {
    return managedQueries;
  }


	/**
	 * Add these tables to the published tables.
	 * @param containerName the container we got them from as key for the map for storing them
	 * @param fullyQualifiiedTableNamesList the list to pick from
	 */
	private void addTables(final String containerName, final String[] fullyQualifiiedTableNamesList) {
	  /** Make our container map to hold the CEP Base table fulQualifiedNames */
		Map<String, CatalogedTable> map = managedTables.get(containerName);
		// The per-container map is created the first time a container is seen and is kept across
		// restarts of that container.
		if (map == null) {
			map = new ConcurrentHashMap<String, CatalogedTable>(8, 0.8f, 1);
			managedTables.put(containerName, map);
		}

		Set<String> tablesInContainer = new HashSet<String>();

		for (String fullyQualifiedTableName : fullyQualifiiedTableNamesList) {
			try {

				// Tables belong to a container by name prefix only.
				if (fullyQualifiedTableName.startsWith(containerName + ".")) {
				/** Can I pick a filtered table and remapped table from the map .. */
				  TablePropertiesConfigurationWrapper tableConfiguration = mapper.getTableFilteredAliases(fullyQualifiedTableName);
					String alias = tableConfiguration == null ? (null) : tableConfiguration.getRemappedBaseName();
					// Tables without a remapped base name are never cataloged.
					if (null == alias) {
						/** Nothing was set, so skip this table. */
						continue;
					}

					CatalogedTable catalogedTable = null;

					// The table is marked present before the schema checks, so one skipped below
					// is not removed by the removal pass.
					tablesInContainer.add(fullyQualifiedTableName);
					CEPTableIntoLiveViewTable runtimeTable = new CEPTableIntoLiveViewTable(this, containerName,
					    fullyQualifiedTableName);
					/** The Runtime Table is the backing store, is encapsulated in the CatalogedTable */
					catalogedTable = new CatalogedTable(alias);
					catalogedTable
					.setCapabilities(CEP_TABLE_CAPABILITIES)
					.setStatus(com.melnodor.liveview.client.Table.TableStatus.ENABLED)
					.setGroup("CEP Table")
					.setIsSystemTable(false)
					.setQueryLanguages(com.melnodor.liveview.client.Table.LIVEVIEW_LANGUAGE_ONLY)
					/** Link the Runtime table with the Cataloged Table */
					.setRuntimeTable(runtimeTable);

					String xmlStr = client.describe(fullyQualifiedTableName);

					Document document = Xml.parseString(xmlStr);
					NodeList schemas = document.getElementsByTagName("schema");
					// At least two schema elements are needed: the table schema and the primary
					// key schema.
					if (schemas.getLength() < 2) {
						// zero or one schema; table schema and primary key schema are both needed
						LOG.warn(Msg.format("RemoteSBDTable: Could not find schema information for table {0}", fullyQualifiedTableName));
						continue;
					}

					boolean bFoundTableSchema = false;
					boolean bFoundPrimaryKey = false;
					for (int i = 0; i < schemas.getLength(); i++) {
						Schema schema = new Schema((Element) schemas.item(i));
						// Schemas are told apart only by their description. Other descriptions are
						// ignored, and a repeated one overwrites the earlier.
						if ("table-schema".equals(schema.getDescription())) {
							catalogedTable.setSchema(schema);
							bFoundTableSchema = true;
						} else if ("primary-key".equals(schema.getDescription())) {
							catalogedTable.setKeySchema(schema);
							bFoundPrimaryKey = true;
						}
					}

					if (!bFoundPrimaryKey) {
						LOG.warn(Msg.format("RemoteSBDTable: No primary key found for table {0}", fullyQualifiedTableName));
						continue;
					}
					if (!bFoundTableSchema) {
						LOG.warn(Msg.format("RemoteSBDTable: Schema not found for table {0}", fullyQualifiedTableName));
						continue;
					}

					// Any top-level LIST or TUPLE field requires clients that handle that data.
					// Otherwise only complex keys are required.
					catalogedTable.setRequiredClientCapabilities(hasComplexData(catalogedTable.getSchema(false)) ?
					    LiveViewClientCapability.REQ_CLIENT_CAPABILITIES_LH_DATA : LiveViewClientCapability.REQ_CLIENT_CAPABILITIES_COMPLEX_KEYS_ONLY);


					// The base table is upserted before its filtered aliases, which are built from
					// it.
					control.upsert(catalogedTable);

					/** More alias maps */
					if(tableConfiguration != null) {
					  for(TablePropertiesConfigurationWrapper.FilterdAlias filter : tableConfiguration.getFilteredAliases()) {
					    // The alias formatter is a trimmed format string that receives the fully
					    // qualified name. For example, "%s_f" with "a.T" gives "a.T_f".
					    String nameForFilteredTable =   String.format(filter.getAliasNameFormatter().trim(),
					        fullyQualifiedTableName);

					    CatalogedTable dependentCatalogedTable  = new CatalogedTable(catalogedTable, filter.getPredicateFilter(),
					        nameForFilteredTable);

					    control.upsert(dependentCatalogedTable);

					    // Registers the alias with the manager as dependent on the base table.
					    TableProviderManager.get().addDependentTable(catalogedTable, nameForFilteredTable);
					  }
					}




					/** Add it to the fullyQualified List */
					map.put(fullyQualifiedTableName, catalogedTable);
				}

			} catch (Exception e) {
				// A failure affects only this table name; the loop continues with the next.
				LOG.debug("RemoteSBDTable", e);
				LOG.warn(Msg.format("RemoteSBDTable: Problem adding table {0}, ({1})", fullyQualifiedTableName, e.getMessage()));
			}
		}

		// remove any tables that no longer exist
		for (Map.Entry<String, CatalogedTable> entry : map.entrySet()) {
			// This pass runs once, after all listed names are seen. Removing during iteration is
			// allowed because the map is a ConcurrentHashMap.
			String rawTableName = entry.getKey();
			if (rawTableName.startsWith(containerName + ".") && !tablesInContainer.contains(rawTableName)) {
				control.delete(entry.getValue().getId());
				map.remove(rawTableName);
			}
		}
	}

	private boolean hasComplexData(Schema schema) {

		boolean complex = false;
		for (Schema.Field f : schema.getFields()) {
			// Only top-level field types are examined.
			if (f.getDataType() == DataType.LIST || f.getDataType() == DataType.TUPLE) {
				complex = true;
				break;
			}
		}

		return complex;
	}

	/** Remove the container's Cataloged Tables from the LiveView Table Catalog */
	private void handleContainerStopping(final String containerName) {
		// Only the catalog entries are deleted. The managedTables entries remain and are compared
		// again on the next start.
		Map<String, CatalogedTable> map = managedTables.get(containerName);
		if (map != null) {
			for (CatalogedTable catalogedTable : map.values()) {
			  control.delete(catalogedTable.getId());
			}
		}
	}

	public void processDequeueResult(final DequeueResult deq) throws TupleException, NullValueException, StreamBaseException {
		for (Tuple tup : deq) {
			// Events from other subsystems are ignored.
			if (tup.getString(subsystemField).equals(SUBSYSTEM_CONTAINER)) {
				int id = tup.getInt(idField);
				// Any id other than the two handled here is ignored.
				switch (id) {
					case 0: {
						// container starts
						String containerName = tup.getString(param0Field);
						// The tables are listed again because the container may have different
						// tables since the last listing.
						String[] entities = client.listEntities(EntityType.TABLE_CONCRETE, 7);
						addTables(containerName, entities);
						break;
					}

					case 100: {
						// container exits
						handleContainerStopping(tup.getString(param0Field));
						break;
					}
				}
			}
		}
	}

	/**
	 * @return the client
	 */
	public DeMUXStreamBaseClient getClient() {
		// Null until start has run.
		return client;
	}

}
