/*
 * Shows each session as a row of a system table keyed by its id, with principal, host, query
 * count, last access, last request, client info, start time, type and timeout, written in schema
 * column order by map.
 */
package com.melnodor.liveview.server.table.system;

import com.melnodor.liveview.server.core.session.AbstractSession;
import com.melnodor.liveview.server.table.AbstractObjectTable;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

public class SessionsTable extends AbstractObjectTable<AbstractSession> {

    public SessionsTable() {
        super(com.melnodor.liveview.server.systemtables.SessionsTable.getSchema(), "LVSessions");
        setDescription("Session information including remote host, recent activity");
        setShortDescription("Session Information");
    }

    @Override
    protected String getNaturalKey(AbstractSession value) {
        return value.getId();
    }

    @Override
    protected void map(int offset, Tuple tuple, AbstractSession value) {
        try {
            tuple.setString(offset++, value.getId());
            tuple.setString(offset++, value.getSessionInfo().getPrincipalName());
            tuple.setString(offset++, value.getHost());
            tuple.setInt(offset++, value.getQueryCount());
            // Each raw time value goes straight into the Timestamp constructor; a null last
            // request is stored as an empty string.
            tuple.setTimestamp(offset++, new Timestamp(value.getLastAccessTime()));
            tuple.setString(offset++, (value.getLastRequest() == null ? "" : value.getLastRequest()));
            tuple.setString(offset++, value.getClientInfo());
            tuple.setTimestamp(offset++, new Timestamp(value.getStartTimestamp()));
            tuple.setString(offset++, value.getType().name());
            // Timeout is stored as a long; any TupleException is rethrown unchecked.
            tuple.setLong(offset++, value.getTimeout());
        } catch (TupleException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getNaturalKeyField() {
        return "SID";
    }
}
