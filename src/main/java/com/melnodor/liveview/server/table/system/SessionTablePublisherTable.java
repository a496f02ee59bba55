/*
 * Shows each session table publisher as a row of a system table, with its session, table, last
 * published and persisted sequence numbers, totals, times and average publish rate. A concurrent
 * map keyed by publisher id mirrors the rows for lookups by table and for bulk status updates by
 * publisher name. Inserting a publisher asks the tables system table to add a listener for its
 * table. Deleting the last publisher of a table asks it to remove that listener. The catalog and
 * the tables table are looked up from the running server when first needed and then cached.
 */
package com.melnodor.liveview.server.table.system;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.server.core.AbstractCatalog;
import com.melnodor.liveview.server.core.Catalog;
import com.melnodor.liveview.server.core.session.AbstractSessionTablePublisher;
import com.melnodor.liveview.server.table.AbstractObjectTable;
import com.melnodor.liveview.server.table.CatalogedTable;
import com.melnodor.liveview.server.util.SpringUtil;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SessionTablePublisherTable extends AbstractObjectTable<AbstractSessionTablePublisher> {

    Map<Long, AbstractSessionTablePublisher> map = new ConcurrentHashMap<>();
    /**
     * Read once per instance. When true, the published sequence number comes from the publisher
     * itself; otherwise it comes from the value tracked on this row's publisher object.
     */
    private final boolean inlinePublishUpdate = LiveViewProperties.Server.PUB_SYS_TABLE_PUBLISHSN_UPDATE_INLINE;

    private Catalog catalogRef;
    private TablesTable tableTable;
    private Logger logger = LoggerFactory.getLogger(SessionTablePublisherTable.class);

    public SessionTablePublisherTable() {
        super(com.melnodor.liveview.server.systemtables.SessionTablePublisherTable.getSchema(), "LVSessionPublishers");
        setDescription("Session Publisher information including table and performance information");
        setShortDescription("Session Publisher information");
    }

    @Override
    protected String getNaturalKey(AbstractSessionTablePublisher value) {
        return String.valueOf(value.getId());
    }

    @Override
    protected void map(int offset, Tuple tuple, AbstractSessionTablePublisher value) {
        try {
            tuple.setLong(offset++, value.getId());
            tuple.setString(offset++, value.getSession().getId());
            tuple.setString(offset++, value.getSession().getSessionInfo().getPrincipalName());
            tuple.setString(offset++, value.getSession().getClientInfo() == null ? "" : value.getSession().getClientInfo());
            tuple.setString(offset++, value.getTable());
            tuple.setString(offset++, value.getPublisher().getName());
            Long pubVal = null;
            if (inlinePublishUpdate) {
                pubVal = value.getPublisher().getLastPublishedId();
            } else {
                pubVal = value.getLastPubSN();
            }
            // A null sequence number leaves the column unset, but offset still advances so the
            // next fields stay aligned.
            if (pubVal == null) {
                offset++;
            } else {
                tuple.setLong(offset++, pubVal);
            }
            Long lastPerSN = value.getLastPerSN();
            if (lastPerSN == null) {
                offset++;
            } else {
                tuple.setLong(offset++, lastPerSN);
            }
            tuple.setLong(offset++, value.getTotalPublished());
            // Timestamps are set through the Schema.Field found at the position rather than by
            // index; getCreated and getLastPublishTime are treated as milliseconds.
            tuple.setTimestamp(tuple.getSchema().getField(offset++), Timestamp.msecs(0, value.getCreated()));
            tuple.setTimestamp(tuple.getSchema().getField(offset++), Timestamp.msecs(0, value.getLastPublishTime()));
            // Average rate in publishes per second over whole seconds. Example: created 2500 ms
            // ago with 10 published gives diff 2 and a rate of 5.0. Under one second, or a created
            // time in the future, gives 0 and avoids dividing by zero.
            long diff = (System.currentTimeMillis() - value.getCreated()) / 1000;
            if (diff > 0) {
                tuple.setDouble(offset++, (double) value.getTotalPublished() / diff);
            } else {
                tuple.setDouble(offset++, 0);
            }
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getNaturalKeyField() {
        return "PID";
    }

    @Override
    public synchronized void delete(AbstractSessionTablePublisher value) {
        super.delete(value);
        // Removed from the map before the audit, so the audit's scan for other publishers on the
        // same table no longer sees this one.
        map.remove(value.getId());
        auditSystemTableStateOnDelete(value);
    }

    @Override
    public synchronized void insert(AbstractSessionTablePublisher value) {
        super.insert(value);
        map.put(value.getId(), value);
        auditSystemTableStateOnAdd(value);
    }

    @Override
    public synchronized void update(AbstractSessionTablePublisher value) {
        super.update(value);
        map.put(value.getId(), value);
    }

    public synchronized void update(String publisherName, CatalogedTable catalogedTable, Long lastPublishedSN, Long lastPersistedSN) {
        // Matches both the publisher name and the table id ignoring case. It calls super.update
        // directly because each match is already the object held in the map.
        map.values().stream()
                .filter(stp -> publisherName.equalsIgnoreCase(stp.getPublisher().getName()) && catalogedTable.getId().equalsIgnoreCase(stp.getTable()))
                .forEach(stp -> {
                    stp.updatePublisherStatus(lastPublishedSN, lastPersistedSN);
                    super.update(stp);
                });
    }

    /**
     * Exact, case-sensitive match on table name, returned as a new list that is empty when nothing
     * matches; tableName must not be null.
     */
    public Collection<AbstractSessionTablePublisher> getPublishersForTable(String tableName) {
        Collection<AbstractSessionTablePublisher> result = new ArrayList<>();
        for (AbstractSessionTablePublisher pub : map.values()) {
            if (tableName.equals(pub.getTable())) {
                result.add(pub);
            }
        }
        return result;
    }

    private void auditSystemTableStateOnAdd(AbstractSessionTablePublisher value) {
        // Lazy lookup, so no catalog is needed at construction; later calls reuse the cached
        // references.
        if (catalogRef == null) {
            catalogRef = SpringUtil.getLiveViewServer().getCatalog();
        }
        if (tableTable == null) {
            tableTable = ((AbstractCatalog) catalogRef).getTablesTable();
        }

        try {
            // A LiveViewException is only logged; the publisher row and map entry are kept.
            tableTable.addListenerToUpdateSysTables(catalogRef.getCatalogedTable(value.getTable()));
        } catch (LiveViewException e) {
            logger.warn("Exception while adding call back system table listener to update publisher state for '{}'", value.getTable());
        }

    }

    private void auditSystemTableStateOnDelete(AbstractSessionTablePublisher value) {
        // The listener stays registered while any other publisher still targets this table.
        boolean pubsForTablePresent = map.values().stream().filter(ea -> value.getTable().equals(ea.getTable())).findAny().isPresent();
        if (!pubsForTablePresent) {
            if (catalogRef == null) {
                catalogRef = SpringUtil.getLiveViewServer().getCatalog();
            }
            if (tableTable == null) {
                tableTable = ((AbstractCatalog) catalogRef).getTablesTable();
            }
            try {
                tableTable.removeListenerToUpdateSysTables(catalogRef.getCatalogedTable(value.getTable()));
            } catch (LiveViewException e) {
                logger.warn("Exceptions while doing extra audits on publisher deletion", e);
            }
        }
    }

}
