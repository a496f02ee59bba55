/*
 * Connects to a metaspace as a configured member and keeps the table catalog in step with the
 * spaces defined there. initialize reads the naming, role and query-limit settings, and start must
 * follow it. start builds the member definition, connects, and registers a definition listener
 * whose onDefine builds tables through createCatalogedTable and adds a state listener for each
 * space. Defined, altered and dropped spaces insert, rebuild or delete tables through the
 * TableProviderControl helper, and state changes switch tables between ENABLED and DISABLED.
 * shutdown closes every cataloged table and then the metaspace.
 */
package com.melnodor.liveview.server.table.plugin.activespaces;

import com.melnodor.liveview.client.LiveViewClientCapability;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewQueryLanguage;
import com.melnodor.liveview.client.LiveViewTableCapability;
import com.melnodor.liveview.client.Table;
import com.melnodor.liveview.server.query.QueryParser;
import com.melnodor.liveview.server.table.CatalogedTable;
import com.melnodor.liveview.server.table.plugin.TableNameMapper;
import com.melnodor.liveview.server.table.plugin.TablePropertiesConfigurationWrapper;
import com.melnodor.liveview.server.table.plugin.TableProvider;
import com.melnodor.liveview.server.table.plugin.TableProviderControl;
import com.melnodor.liveview.server.table.plugin.TableProviderManager;
import com.melnodor.liveview.server.table.plugin.TableProviderParameters;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.util.Msg;
import com.tibco.as.space.ASException;
import com.tibco.as.space.FieldDef;
import com.tibco.as.space.KeyDef;
import com.tibco.as.space.Member;
import com.tibco.as.space.MemberDef;
import com.tibco.as.space.Metaspace;
import com.tibco.as.space.Space;
import com.tibco.as.space.SpaceDef;
import com.tibco.as.space.listener.SpaceDefListener;
import com.tibco.as.space.listener.SpaceStateListener;
import com.tibco.as.space.security.AuthenticationCallback;
import com.tibco.as.space.security.AuthenticationInfo;
import com.tibco.as.space.security.UserPwdCredential;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Table provider that connects to an ActiveSpaces metaspace and exposes each
 * space defined there as a LiveView table. Spaces are added, replaced and
 * removed as their definitions change, and tables are enabled or disabled as
 * the state of their space changes.
 * 
 * The property default-query-limit-override sets the query limit passed to
 * each table; it defaults to -1.
 */
public class ActiveSpacesTableProvider implements TableProvider {
	/**
	 * Property names read from the provider parameters. The exception is _UNIQUE_NAME, which is a
	 * value of member.name that makes initialize generate a member name.
	 */
	private static final String LISTEN_URL = "listen.url";
	private static final String DISCOVERY_URL = "discovery.url";
	private static final String MEMBER_NAME = "member.name";
	private static final String _UNIQUE_NAME = "_unique_name";
	private static final String METASPACE_NAME = "metaspace.name";
	private static final String LIVEVIEW_GROUPNAME = "liveview.groupname";
	private static final String SEEDER_OR_LEECH = "seeder.or.leech";
	private static final String DEFAULT_QUERY_LIMIT_OVERRRIDE = "default-query-limit-override";

	/**
	 * Member tuning properties. In start, a thread count or buffer size of 0 (the default) and a
	 * blank or absent data store leave the member definition untouched.
	 */
	private static final String TAG_TX_THREADS = "transport-thread-count";
	private static final String TAG_RXBUF_SIZE = "rx-buffer-size";
	private static final String TAG_DATA_STORE = "data-store";

	/**
	 * Security properties. Setting any of domain, user or password installs the authentication
	 * callback, and the two file names are resolved through the helper before use.
	 */
	private static final String TAG_AUTH_DOMAIN = "authentication-domain";
	private static final String TAG_AUTH_USER = "authentication-username";
	private static final String TAG_AUTH_PWD = "authentication-pwd";
	private static final String TAG_AUTH_SEC_POLICY_FILE = "security-policy-file";
	private static final String TAG_AUTH_SEC_TOKEN_FILE = "security-token-file";
	private static final String TAG_IDENTITY_PWD = "identity-pwd";

	static final Logger LOG = LoggerFactory.getLogger(ActiveSpacesTableProvider.class);

	/**
	 * Capabilities given to every table built by createCatalogedTable.
	 */
	protected static final EnumSet<LiveViewTableCapability> TABLE_CAPABILITIES = EnumSet.of(
			LiveViewTableCapability.SNAPSHOT, LiveViewTableCapability.CONTINUOUS, LiveViewTableCapability.DELETE,
			LiveViewTableCapability.PUBLISH);

	protected static final EnumSet<LiveViewQueryLanguage> TABLE_QUERYLANGUAGES = EnumSet
			.of(LiveViewQueryLanguage.ACTIVE_SPACES);

	/**
	 * Set by initialize and read by start, the listeners and shutdown, so initialize must run
	 * before any of them.
	 */
	private TableNameMapper mapper;
	private TableProviderParameters parameters;
	private TableProviderControl helper;
	private int defaultQueryLimitOverride;

	private String metaspaceName;
	private MemberDef memberDef;
	private String memberName;
	private Metaspace metaspace;
	protected String liveViewGroupName;
	/**
	 * Role used to open each space in createCatalogedTable: LEECH unless seeder.or.leech equals
	 * "seeder", ignoring case.
	 */
	private Member.DistributionRole role;
	private String providerId;
	/**
	 * Kept by start for the connection error message and passed to every runtime table.
	 */
	private String discovery;

	// ONLY EVER SET TO THE LAST MEMBER CONNECTED TO...
	private static Metaspace lastMetaspace;

	/**
	 * Only records configuration and keeps the helper, parameters and mapper for later callbacks;
	 * no connection is made until start.
	 */
	@Override
	public void initialize(String id, TableProviderControl helper, TableProviderParameters parameters,
			TableNameMapper mapper) throws LiveViewException {
		this.helper = helper;
		this.parameters = parameters;
		this.mapper = mapper;

		this.providerId = id;
		this.metaspaceName = parameters.getString(METASPACE_NAME, null);
		this.memberName = parameters.getString(MEMBER_NAME, null);
		// For the sentinel value, the name is built from the local host name plus the current time
		// in milliseconds, so host "h" at time 123 gives "h123". If the host lookup fails, the
		// time is appended to the sentinel itself.
		if (_UNIQUE_NAME.equals(memberName)) {
			try {
				// If we can't discover our hostname for some reason, just skip it
				memberName = QueryParser.getValidSBName(InetAddress.getLocalHost().getHostName());
			} catch (UnknownHostException e) {
				;
			}

			memberName = Msg.format("{0}{1}", memberName, new Long(System.currentTimeMillis()).toString());

		}
		// The group defaults to the metaspace name, which may still be null here; start fills it
		// in from the connected metaspace in that case.
		this.liveViewGroupName = parameters.getString(LIVEVIEW_GROUPNAME, this.metaspaceName);
		boolean isSeed = "seeder".equalsIgnoreCase(parameters.getString(SEEDER_OR_LEECH, "leech"));
		this.role = isSeed ? Member.DistributionRole.SEEDER : Member.DistributionRole.LEECH;
		this.defaultQueryLimitOverride = parameters.getInt(DEFAULT_QUERY_LIMIT_OVERRRIDE, -1);

	}

	/**
	 * Requires initialize to have run. Builds the member definition from the parameters, connects,
	 * and installs the space definition listener.
	 */
	@Override
	public void start() throws LiveViewException, InterruptedException {
		try {
			// additional parameters
			String domainName = parameters.getString(TAG_AUTH_DOMAIN, null);
			String userName = parameters.getString(TAG_AUTH_USER, null);
			String userPwd = parameters.getString(TAG_AUTH_PWD, null);
			String policyFilename = parameters.getString(TAG_AUTH_SEC_POLICY_FILE, null);
			String tokenFilename = parameters.getString(TAG_AUTH_SEC_TOKEN_FILE, null);
			String identityPwd = parameters.getString(TAG_IDENTITY_PWD, null);
			String dataStore = parameters.getString(TAG_DATA_STORE, null);
			int rxBufSize = parameters.getInt(TAG_RXBUF_SIZE, 0);
			int txThreads = parameters.getInt(TAG_TX_THREADS, 0);
			this.discovery = parameters.getString(DISCOVERY_URL, null);

			// Discovery, listen URL and member name are set unconditionally, even when null.
			this.memberDef = MemberDef.create();
			this.memberDef.setDiscovery(discovery);
			String listen = parameters.getString(LISTEN_URL, null);
			this.memberDef.setListen(listen);
			this.memberDef.setMemberName(memberName);
			if (rxBufSize != 0) {
				this.memberDef.setRxBufferSize(rxBufSize);
			}
			if (txThreads != 0) {
				this.memberDef.setTransportThreadCount(txThreads);
			}
			// The data store path is trimmed, and a whitespace-only value is skipped.
			if (dataStore != null && !dataStore.trim().isEmpty()) {
				memberDef.setDataStore(dataStore.trim());
			}

			// A null result from locateFile leaves the corresponding file unset; otherwise its
			// absolute path is used.
			File policyFile = helper.locateFile(policyFilename, false);
			if (policyFile != null) {
				this.memberDef.setSecurityPolicyFile(policyFile.getAbsolutePath());
			}
			File tokenFile = helper.locateFile(tokenFilename, false);
			if (tokenFile != null) {
				this.memberDef.setSecurityTokenFile(tokenFile.getAbsolutePath());
			}

			// The identity password is applied only inside this branch, so identity-pwd is ignored
			// when domain, user and password are all absent.
			if (domainName != null || userName != null || userPwd != null) {
				this.memberDef.setAuthenticationCallback(new SBAuthCB(domainName, userName, userPwd));

				if (identityPwd != null) {
					this.memberDef.setIdentityPassword(identityPwd.toCharArray());
				}
			}
			// Any Throwable from connect, not only ASException, is logged and rethrown as a
			// LiveViewException. The outer ASException handler therefore covers only the later
			// calls, such as listenSpaceDefs.
			try {
				metaspace = Metaspace.connect(metaspaceName, memberDef);
				lastMetaspace = metaspace;
			} catch (Throwable e) {
				LOG.error("Could not connect to ActiveSpaces metaspace " + metaspaceName, e);
				throw LiveViewExceptionType.error(e);
			}

			// The name reported by the connected metaspace replaces the configured one. This
			// matters when metaspace.name was absent, and it also feeds the group default below.
			this.metaspaceName = metaspace.getName();
			if (liveViewGroupName == null) {
				liveViewGroupName = metaspaceName;
			}

			// An alteration is handled as a drop of the old definition followed by a define of the
			// new one, so the table is closed and rebuilt with the new schema and key.
			metaspace.listenSpaceDefs(new SpaceDefListener() {
				public void onAlter(SpaceDef oldDef, SpaceDef newDef) {
					onDrop(oldDef);
					onDefine(newDef);
				}

				public void onDefine(SpaceDef def) {
					// Without table remapping (filtering) or aliasing information the
					// mapped name is null and the space is not exposed.
					TablePropertiesConfigurationWrapper tableConfiguration = mapper.getTableFilteredAliases(def.getName());

					String mappedName = tableConfiguration == null ? null : tableConfiguration.getRemappedBaseName();
					String name = QueryParser.getValidSBName(mappedName);
					if (name == null) { // no valid table name
						return;
					}
					// A null result means the space could not be opened, and the error was already
					// logged, so nothing is inserted. An unrecognized field type instead throws
					// out of createCatalogedTable and ends this callback.
					CatalogedTable cTable = createCatalogedTable(def, name, discovery);
					if (cTable == null) {
						return;
					}
					helper.insert(cTable);

					if (tableConfiguration != null) {
						for (TablePropertiesConfigurationWrapper.FilterdAlias filter : tableConfiguration.getFilteredAliases()) {
							// Each alias formatter is a String.format pattern applied to the raw
							// space name; "%s_big" for space "orders" gives "orders_big" before it
							// is made a valid name. The dependent table wraps cTable with the
							// filter predicate.
							String nameForFilteredTable = QueryParser.getValidSBName(
									String.format(filter.getAliasNameFormatter().trim(), def.getName()));
							CatalogedTable dependentCatalogedTable = new CatalogedTable(cTable, filter.getPredicateFilter(), nameForFilteredTable);
							helper.insert(dependentCatalogedTable);
							// register the dependent table with the provider's manager 
							TableProviderManager.get().addDependentTable(cTable, nameForFilteredTable);
						}
					}

					// The state listener finds its table by name through the helper, and ignores
					// events for names that are not in the catalog. A registration failure is only
					// logged, and the table keeps its initial status.
					try {
						// get state listening for this space as well
						metaspace.listenSpaceState(def.getName(), new SpaceStateListener() {
							@Override
							public void onStateChange(String asSpaceName, SpaceDef.SpaceState spaceState) {
								// The name is resolved with mapper.remap, as onDrop does, not with
								// the filtered-alias lookup used by onDefine.
								String mappedName = mapper.remap(asSpaceName);
								String sbSpaceName = QueryParser.getValidSBName(mappedName);
								CatalogedTable cTable = helper.getTable(sbSpaceName);
								if (cTable == null) {
									return;
								}

								// Status changes only on a transition: READY enables a table that
								// is not enabled, and any other state disables an enabled one.
								// Repeated events of the same kind therefore cause no
								// helper.update.
								if (spaceState == SpaceDef.SpaceState.READY && cTable.getStatus() != Table.TableStatus.ENABLED) {
									cTable.setStatus(Table.TableStatus.ENABLED);
									helper.update(cTable);
									LOG.info(Msg.format("ActiveSpaces table \"{0}\" is READY, enabling",
											new Object[] { asSpaceName }));
								} else if (spaceState != SpaceDef.SpaceState.READY && cTable.getStatus() == Table.TableStatus.ENABLED) {
									cTable.setStatus(Table.TableStatus.DISABLED);
									helper.update(cTable);
									LOG.info(Msg
											.format("ActiveSpaces table \"{0}\" changed to NOT READY, disabling",
													new Object[] { asSpaceName }));
								}
							}
						});
					} catch (ASException e) {
						LOG.debug("listenSpaceState", e);
						LOG.warn(Msg.format("Couldn't register a state listener for {0}",
								new Object[] { def.getName() }), e);
					}
				}

				// Removes only the table cataloged under the remapped name; a name that is invalid
				// or not in the catalog is ignored.
				public void onDrop(SpaceDef def) {
					String mappedName = mapper.remap(def.getName());
					String name = QueryParser.getValidSBName(mappedName);
					if (name == null) {
						return;
					}
					CatalogedTable cTable = helper.getTable(name);
					if (cTable == null) {
						return; // no such table
					}
					closeTable(cTable);
				}
			});
		} catch (ASException e) {
			// An ASException raised outside the connect call is reported as a connection failure
			// that includes the discovery URL.
			throw LiveViewExceptionType.COULD_NOT_CONNECT_MSG.error(e,
					"Active Spaces Connection " + this.discovery + " " + e.getMessage());
		}
	}

	/**
	 * Shutdown the plugin by closing and removing all of its tables.
	 */
	@Override
	public void shutdown() {
		// Every table the helper returns is closed and deleted first, then the metaspace is
		// closed. A failure while closing the metaspace is logged, not thrown.
		for (CatalogedTable catalogedTable : helper.getTables()) {
			closeTable(catalogedTable);
		}
		if (metaspace != null) {
			try {
				metaspace.close();
			} catch (Exception e) {
				LOG.warn("Could not close ActiveSpaces metaspace " + metaspaceName, e);
			}
		}
	}

	/**
	 * The runtime table is closed only when it is an ActiveSpacesTable; any other runtime table,
	 * or none, is just deleted from the catalog by id.
	 */
	private void closeTable(CatalogedTable catalogedTable) {
		com.melnodor.liveview.server.table.Table table = catalogedTable.getRuntimeTable();
		if (table instanceof ActiveSpacesTable) {
			ActiveSpacesTable asTable = (ActiveSpacesTable) table;
			asTable.close();
		}
		helper.delete(catalogedTable.getId());
	}

	/**
	 * Null until start has connected.
	 */
	public Metaspace getMetaspace() {
		return this.metaspace;
	}

	/**
	 * Always 0.
	 */
	public long getTimeout() {
		return 0;
	}

	/**
	 * 
	 * @param def
	 *            an ActiveSpaces {@link SpaceDef} that defines the input
	 *            ActiveSpaces table
	 * @param name
	 *            the LiveView table name
	 * @param discovery
	 *            the discovery URL passed to the runtime table
	 * @return a cataloged table, or null if the space could not be opened
	 */
	public CatalogedTable createCatalogedTable(final SpaceDef def, String name, String discovery) {

		CatalogedTable cTable = new CatalogedTable(name);
		cTable.setCapabilities(TABLE_CAPABILITIES);
		// Every table starts ENABLED and is switched to DISABLED below if its space is not READY.
		cTable.setStatus(Table.TableStatus.ENABLED);
		cTable.setGroup(this.liveViewGroupName);
		cTable.setQueryLanguages(TABLE_QUERYLANGUAGES);
		cTable.setRequiredClientCapabilities(LiveViewClientCapability.REQ_CLIENT_CAPABILITIES_COMPLEX_KEYS_ONLY);

		// map key is the SB identifier, value is the AS identifier.
		Collection<FieldDef> fieldDefs = def.getFieldDefs();
		List<Schema.Field> fields = new ArrayList<Schema.Field>(fieldDefs.size());
		// Maps each LiveView field name to the original space field name. It is used below to
		// translate key names and is handed to the runtime table.
		Map<String, String> fieldNameMap = new HashMap<String, String>();
		for (FieldDef fieldDef : fieldDefs) {
			String origName = fieldDef.getName();
			String fieldName = QueryParser.getValidSBName(origName);
			// Colliding names get the first free numeric suffix. If three fields all become "x",
			// the first keeps "x", the second finds "x1" free and the third skips "x1" to take
			// "x2".
			if (fieldNameMap.containsKey(fieldName)) {
				int i = 1;
				while (fieldNameMap.containsKey(fieldName + i)) { // find an unused numeric suffix.
					i++;
				}
				fieldName = fieldName + i;
			}
			fieldNameMap.put(fieldName, origName);
			CompleteDataType completeType;
			FieldDef.FieldType type = fieldDef.getType();
			// CHAR and SHORT widen to int, FLOAT to double, and DATETIME to timestamp. Any other
			// type throws here, before the try below, so it propagates instead of producing a null
			// result.
			switch (type) {
			case BOOLEAN:
				completeType = CompleteDataType.forBoolean();
				break;
			case CHAR:
				completeType = CompleteDataType.forInt();
				break;
			case BLOB:
				completeType = CompleteDataType.forBlob();
				break;
			case STRING:
				completeType = CompleteDataType.forString();
				break;
			case INTEGER:
				completeType = CompleteDataType.forInt();
				break;
			case SHORT:
				completeType = CompleteDataType.forInt();
				break;
			case LONG:
				completeType = CompleteDataType.forLong();
				break;
			case FLOAT:
				completeType = CompleteDataType.forDouble();
				break;
			case DOUBLE:
				completeType = CompleteDataType.forDouble();
				break;
			case DATETIME:
				completeType = CompleteDataType.forTimestamp();
				break;
			default:
				throw new RuntimeException("Unrecognized Data Type from ActiveSpaces: " + type);
			}
			Schema.Field field = new Schema.Field(fieldName, completeType);
			fields.add(field);
		}
		// The schema is named after the table, so table "orders" gets schema "ordersSchema".
		cTable.setSchema(new Schema(name + "Schema", fields));
		KeyDef keyDef = def.getKeyDef();
		// The key field names from the KeyDef are translated to their LiveView names through
		// fieldNameMap.
		List<String> keyFields = new ArrayList<String>();
		// Each key field is translated by searching the map values for its original name. Key
		// order follows the KeyDef, and a key name with no matching field adds nothing.
		for (String asKeyName : keyDef.getFieldNames()) {
			for (Map.Entry<String, String> entry : fieldNameMap.entrySet()) {
				if (entry.getValue().equals(asKeyName)) {
					keyFields.add(entry.getKey());
					break;
				}
			}
		}

		cTable.setKeyFields(keyFields);

		String spaceName = def.getName();
		try {
			// Opens the space with the configured role. Any Throwable here, including one from the
			// runtime table constructor, is logged by message only and makes the result null,
			// which onDefine skips.
			Space space = metaspace.getSpace(spaceName, role);

			SpaceDef.SpaceState ss = space.getSpaceState();

			ActiveSpacesTable activeSpacesTable = new ActiveSpacesTable(space, def, cTable, fieldNameMap, discovery);
			activeSpacesTable.setDefaultQueryLimitOverride(this.defaultQueryLimitOverride);
			cTable.setRuntimeTable(activeSpacesTable).setTableSpaceRef(space.getName());
			// A space that is not ready is still cataloged but as DISABLED; its state listener
			// enables it once the space reports READY.
			if (ss == SpaceDef.SpaceState.READY) {
				LOG.info(String.format("Creating LiveView table from ActiveSpaces Table \"%s\"", name));
			} else { // Surface disabled tables.
				LOG.info(String.format("ActiveSpaces Table \"%s\" not ready. state: %s", name, ss.toString()));
				cTable.setStatus(Table.TableStatus.DISABLED);
			}
		} catch (Throwable e) {
			final String msg = String.format("Unexpected error from ActiveSpaces: %s", e.getMessage());
			LOG.error(msg);
			cTable = null;
		}
		return cTable;
	}

	/**
	 * Shared by all provider instances. Returns the metaspace from the most recent successful
	 * connect, or null if none has happened.
	 */
	public static Metaspace getLastMetaspace() {
		return lastMetaspace;
	}

	/**
	 * Fills in the configured domain, user and password when the metaspace asks for credentials.
	 */
	private static class SBAuthCB implements AuthenticationCallback {
		private String domainName = null;
		private String userName = null;
		private String userPwd = null;

		SBAuthCB(String dom, String user, String pwd) {
			this.domainName = dom;
			this.userName = user;
			this.userPwd = pwd;
		}

		public void createUserCredential(AuthenticationInfo info) {
			// Only user/password authentication is filled in; for any other method the credential
			// is left as given. A null password is passed as null, not as an empty array.
			if (info.getAuthenticationMethod() == AuthenticationInfo.Method.USERPWD) {
				UserPwdCredential userCred = (UserPwdCredential) info.getUserCredential();
				userCred.setDomain(domainName);
				userCred.setUserName(userName);
				userCred.setPassword(userPwd == null ? null : userPwd.toCharArray());
			}
		}

		public void onCleanup() {
		}
	}
}
