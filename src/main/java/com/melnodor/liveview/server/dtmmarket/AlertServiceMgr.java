/*
 * Exposes one node's alert service to the rest of the cluster as a managed object that holds a
 * group name and its owning LDMServer. Remote add, modify and delete events carry Alert records,
 * and the class forwards them to the alert service. The alert service is fetched from Spring on
 * every call. getPeers lists every instance across the cluster. tryPanic lets the market's cleanup
 * scan spot instances whose server has gone.
 */
package com.melnodor.liveview.server.dtmmarket;

import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.QueryScope;
import com.kabira.platform.annotation.ByReference;
import com.kabira.platform.annotation.Managed;
import com.melnodor.liveview.server.alert.AlertService;
import com.melnodor.liveview.server.persistence.model.BaseModel;
import com.melnodor.liveview.server.persistence.model.ldm.Alert;
import com.melnodor.liveview.server.util.SpringUtil;

import java.util.Arrays;

/**
 * A market object to manage the transient properties of our AlertService
 */
@Managed
public class AlertServiceMgr implements TransientPanicable {

    @ByReference
    private AlertService alertService;
    public final String groupName;
    public final LDMServer server;

    /**
     * Each call looks the bean up by name and does not use the stored alertService field, so the
     * result is always the local JVM's service.
     */
    private AlertService getAlertServiceNoLocks() {
        return SpringUtil.get(AlertService.class, "alertService");
    }

    public AlertService.QueueEntryTuple[] getQueue() {
        return getAlertServiceNoLocks().recentAlerts.toArray(new AlertService.QueueEntryTuple[0]);
    }

	/**
	 * initialData is never read; only the new data is forwarded, as an add.
	 */
	public void remoteWasModified(BaseModel initialData, BaseModel modifiedData) {
		// this is just an "add", because its just added to the list.
		remoteWasAdded(modifiedData);
	}

	public void remoteWasDeleted(BaseModel data) {
		AlertService srv = getAlertServiceNoLocks();
		// The cast means any BaseModel other than Alert throws ClassCastException.
		srv.remoteWasDeleted(((Alert)data).getAlertRule());
	}

	public void remoteWasAdded(BaseModel data) {
		AlertService srv = getAlertServiceNoLocks();
		srv.remoteWasAdded(Arrays.asList((Alert)data));
	}

    private AlertServiceMgr(String group, LDMServer srv, AlertService als) {
        server = srv;
        groupName = group;
        alertService = als;
    }

    public boolean isMaster() {
        return getAlertServiceNoLocks().getMech().areWeMaster();
    }

    public String getGroupName() {
        return getAlertServiceNoLocks().getMech().getGroupName();
    }

    /**
     * Cluster-wide query under read locks; it includes this node's own manager.
     */
    public static Iterable<AlertServiceMgr> getPeers() {
        return ManagedObject.extent(AlertServiceMgr.class, QueryScope.QUERY_CLUSTER, LockMode.READLOCK);
    }

    /**
     * The group name and service are only applied when build receives the LDMServer; values never
     * set stay null.
     */
    public static class Builder implements LDMServer.ProviderBuilder<AlertServiceMgr> {
        private String node;
        private AlertService svc;

        public Builder groupName(String groupName) {
            this.node = groupName;
            return this;
        }

        public Builder service(AlertService service) {
            this.svc = service;
            return this;
        }

        @Override
        public AlertServiceMgr build(LDMServer srv) {
            return new AlertServiceMgr(node, srv, svc);
        }

        @Override
        public Class<AlertServiceMgr> getExtender() {
            return AlertServiceMgr.class;
        }
    }

    /**
     * isScan is ignored; a missing server or URI marks this object stale so that cleanup deletes
     * it.
     */
    @Override
    public void tryPanic(boolean isScan) {
        if (server == null || server.lvUri == null) {
            throw new IllegalStateException("Dead node walking");
        }
    }

	public enum PerceivedState {NORMAL, NO_MASTER, VOTING, CONFIRMING};
	public enum RevoteReason {NO_MASTER, INVALID_DATA};
}
