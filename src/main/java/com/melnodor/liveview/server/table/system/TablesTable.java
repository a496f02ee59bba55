/*
 * Keeps the table catalog as a system table, where each CatalogedTable becomes one row filled
 * column by column in map. A ConcurrentHashMap keyed by table id mirrors the rows for direct
 * lookup. insert, update and delete are synchronized and change the parent's rows first, then the
 * mirror map. For tables whose runtime table is a ReliableTable, a second map tracks one listener
 * per table, registered behind a placeholder publisher; delete detaches it, while adding it is
 * left to callers of addListenerToUpdateSysTables. Row listing is filtered by the current Shiro
 * subject's list permission on each table.
 */
package com.melnodor.liveview.server.table.system;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewPermission;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.client.Table;
import com.melnodor.liveview.server.event.publisher.listener.PubListenerForSysTable;
import com.melnodor.liveview.server.table.AbstractObjectTable;
import com.melnodor.liveview.server.table.CatalogedTable;
import com.melnodor.liveview.server.table.ReliableTable;
import com.melnodor.liveview.server.table.publisher.TabPubNullNamedUnRealForSysTable;
import com.melnodor.liveview.util.EnumUtil;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.util.Xml;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public final class TablesTable extends AbstractObjectTable<CatalogedTable> {

	/**
	 * Mirror of the rows keyed by getNaturalKey (the table id); insert and update put entries,
	 * delete removes them.
	 */
	private Map<String, CatalogedTable> tableMap = new ConcurrentHashMap<String, CatalogedTable>();
	/**
	 * One listener context per cataloged table, keyed by the table object itself; an entry exists
	 * only after addListener returned and is dropped once removeListener succeeds.
	 */
	private Map<CatalogedTable, SysListenerContext> map_table_statListener = new ConcurrentHashMap<>();
	private static final Logger LOG = LoggerFactory.getLogger(TablesTable.class);
	/**
	 * Read once per instance from the server properties; when true, listeners are only added for
	 * tables that isPersisted accepts.
	 */
	private final boolean inlinePublishUpdate = LiveViewProperties.Server.PUB_SYS_TABLE_PUBLISHSN_UPDATE_INLINE;
	
	public TablesTable() {
		super(com.melnodor.liveview.server.systemtables.TablesTable.getSchema(), "LVTables");
		setDescription("Information about Tables including description, capabilities, and table space");
		setShortDescription("Table information");
	}

	@Override
	protected String getNaturalKey(CatalogedTable value) {
		return value.getId();
	}

	@Override
	protected void map(int offset, Tuple tuple, CatalogedTable value) {
		try {
			tuple.setString(offset++, value.getId());
			tuple.setString(offset++, value.getGroup());
			tuple.setString(offset++, value.getShortDescription());
			tuple.setString(offset++, value.getDescription());
			tuple.setString(offset++, value.getTableSpaceRef());
			// A null capability set leaves that column unset, but offset is still advanced on the
			// next line so later columns stay aligned; starting at 0, capabilities sits at 5 and
			// query languages at 6 either way.
			if (value.getCapabilities() != null)
				tuple.setString(offset, EnumUtil.toReadableString(value.getCapabilities()));
			offset++;
			
			tuple.setString(offset++, value.getQueryLanguagesAsString());
			tuple.setBoolean(offset++, value.getStatus() == Table.TableStatus.ENABLED);
			// The schema column holds the serialized XML text produced from getSchema(true).
			Document xml = value.getSchema(true).as_xml();
			String schemaXml = Xml.serialize(xml, true);
			tuple.setString(offset++, schemaXml);
			tuple.setString(offset++, value.getKeyFieldsCSV());
			tuple.setString(offset++, value.getRequiredClientCapabilitiesCSV());
			tuple.setString(offset++, value.getIndices());
			
			tuple.setString(offset++, value.getStatus().name());
			tuple.setString(offset++, value.getStatusMessage());
			tuple.setBoolean(offset++, value.isSystemTable());
			tuple.setTimestamp(offset++, value.getCreateTime());
			tuple.setString(offset++, value.getPredicateFilter());
			
			tuple.setInt(offset++, value.getNumServers());
			tuple.setInt(offset++, value.getRejectedServers());


		} catch (TupleException e) {
			// Tuple errors are rethrown unchecked because this method declares no checked
			// exception.
			throw new RuntimeException(e);
		}
	}

	public Collection<CatalogedTable> getTables() {
		// Returns the concurrent map's live values view, so it reflects later inserts and deletes.
		return tableMap.values();
	}

	@Override
	public synchronized void delete(CatalogedTable value) {
		super.delete(value);
		tableMap.remove(this.getNaturalKey(value));
		removeListenerToUpdateSysTables(value);
	}

	@Override
	public synchronized void insert(CatalogedTable value) {
		super.insert(value);
		tableMap.put(this.getNaturalKey(value), value);
	}

	@Override
	public synchronized void update(CatalogedTable value) {
		// The create time is carried over from the stored entry with the same id, so an update
		// never changes it; the id is expected to have been inserted already.
		CatalogedTable existing = tableMap.get(this.getNaturalKey(value));
		value.setCreateTime(existing.getCreateTime());
		super.update(value);
		tableMap.put(this.getNaturalKey(value), value);
	}
	
	public Map<String, CatalogedTable> getTableMap() {
		// Returns the backing map itself, so changes made by callers alter lookups and getTables
		// here.
		return tableMap;
	}

	public CatalogedTable get(String id) {
		return tableMap.get(id);
	}
	
	@Override
	public String getNaturalKeyField() {
		return "Name";
	}

	@Override
	protected void actOnEach(Actor actor) throws Exception {
		// The subject is captured once, before iteration, and used for every row.
		Subject s = SecurityUtils.getSubject();
		// A row passes when the subject is unauthenticated or holds the TABLE LIST permission for
		// the string in row field 1; a denied row yields false without reaching actor.
		super.actOnEach((a, b) -> 
			(!s.isAuthenticated() || s.isPermitted(
			String.format("%s:%s:%s", LiveViewPermission.Type.TABLE, LiveViewPermission.Action.LIST, b.getString(1)))) && actor.act(a, b));
	}

	public void addListenerToUpdateSysTables(CatalogedTable catTable) {

		// Any existing context, active or not, ends the call, so a table gets at most one
		// registered listener.
		if (map_table_statListener.get(catTable) != null) {
			return;
		}

		com.melnodor.liveview.server.table.Table runTimeTable = catTable.getRuntimeTable();
		if (runTimeTable instanceof ReliableTable) {
			// With inline publish updates on, tables that isPersisted rejects get no listener.
			if (inlinePublishUpdate && !isPersisted(catTable)) {
				return;
			}
			
			SysListenerContext lisContext = map_table_statListener.get(catTable);
			if (lisContext != null && lisContext.activated) {
				return;
			}

			ReliableTable reliable = (ReliableTable) runTimeTable;
			try {

				// First registration: a placeholder publisher named after the runtime table
				// carries a new PubListenerForSysTable for this cataloged table.
				if (lisContext == null) {
					// Make a null publisher
					TabPubNullNamedUnRealForSysTable placeHolder = new TabPubNullNamedUnRealForSysTable(
							reliable.getName());

					PubListenerForSysTable pubListenerForSysTabUpdate = new PubListenerForSysTable(catTable, reliable);
					reliable.addListener(placeHolder, pubListenerForSysTabUpdate);
					LOG.debug("Sys. table listener: {} added", pubListenerForSysTabUpdate.getListenerIdentifier());

					// The context is stored only after addListener returns, so a failed
					// registration leaves no entry and a later call tries again.
					map_table_statListener.put(catTable, new SysListenerContext(placeHolder, pubListenerForSysTabUpdate, true));
				} else {
					lisContext.activated = true;
					reliable.addListener(lisContext.tabPub, lisContext.pubListener);
				}

			} catch (LiveViewException e) {
				// The failure is only logged; the caller is not told and no context is stored.
				LOG.warn("Publisher listener to update table '{}' failed", catTable.getId());
			}
		}
	}

	public void removeListenerToUpdateSysTables(CatalogedTable catTable) {

		if (catTable.getRuntimeTable() instanceof ReliableTable) {
			SysListenerContext sysListenerContext = map_table_statListener.get(catTable);
			if (sysListenerContext != null) {
				try {
					((ReliableTable) catTable.getRuntimeTable()).removeListener(sysListenerContext.tabPub,
							sysListenerContext.pubListener);
					// The entry is dropped only when removeListener succeeds; on failure it stays
					// and the exception is logged.
					map_table_statListener.remove(catTable);
				} catch (LiveViewException e) {
					LOG.warn(String.format("Exception while removing listener context for %s", catTable.getId()), e);
				}
			}
		}
	}

	// Every table is currently treated as persisted.
	private boolean isPersisted(CatalogedTable catTable) {
		return true;
	}

	/**
	 * Pairs the placeholder publisher with its listener so that removal can pass the same two
	 * objects to removeListener.
	 */
	class SysListenerContext {

		TabPubNullNamedUnRealForSysTable tabPub;
		PubListenerForSysTable pubListener;
		boolean activated = false;

		public SysListenerContext(TabPubNullNamedUnRealForSysTable tabPub, PubListenerForSysTable pubListener,
				boolean activate) {
			this.tabPub = tabPub;
			this.pubListener = pubListener;
			activated = activate;
		}

		public void switchActivation(boolean bool) {
			this.activated = bool;
		}

	}
}
