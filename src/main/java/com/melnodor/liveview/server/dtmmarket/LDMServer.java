package com.melnodor.liveview.server.dtmmarket;

import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.QueryScope;
import com.kabira.platform.Transaction;
import com.kabira.platform.annotation.ByReference;
import com.kabira.platform.annotation.Managed;
import com.melnodor.liveview.client.internal.Util;
import com.melnodor.liveview.internal.protocol.jaxb.ServerState;
import com.melnodor.liveview.server.core.LiveViewServer;
import com.melnodor.liveview.server.util.Dtm;
import com.melnodor.liveview.server.util.SpringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the foundational element for LiveView in this system
 * Many objects may reference this one.
 */
@Managed
public class LDMServer implements TransientPanicable {

    /**
     * My instance name
     */
    public final String nodeName;
    /**
     * The LV URI I am associated with
     */
    public final String lvUri;
    /**
     * The liveview version string associated with this version of LV. Note, this is only valid at construct time.
     */
    public final String version;

    public static final String HA_TABLES = "HATables";

    /**
     * The server type, always LDM
     */
    public final String type = "LDM";

    /**
     * If I registered any services, I want to tell the world about them.
     */
    private String[] servicesa;

    /**
     * The activator of this node. It can only be non-null
     * if the source is the same jvm, which is the only valid case here.
     */
    @ByReference
    private final BiFunction<LDMServer, Boolean, String> activ;

    /**
     * Build a new class representing the server.  Cannot be done outside this package
     *
     * @param uri       The lv URI this node is working on
     * @param activator The activator to use to contact this node.
     */
    LDMServer(String uri, BiFunction<LDMServer, Boolean, String> activator) {
        // Taken from the platform node-name property; DTMarket compares it against existing
        // entries to detect a shadowed node.
        nodeName = System.getProperty("com.kabira.platform.node.name");
        lvUri = uri;
        // Captured at construction, so it reflects the creating JVM only.
        version = LiveViewServer.createVersionType().getVersionString();
        // Held by reference. The code treats a null activator as an entry whose creating JVM is
        // gone.
        activ = activator;
        servicesa = new String[0];
    }

    /**
     * Call this object if it is a local caller
     *
     * @param remoteNode the node on the other jvm to call back on
     * @param startPolling whether the poller should switch to fast polling
     * @return the result of the activator
     */
    public String call(LDMServer remoteNode, Boolean startPolling) {
        // With no activator the entry has no live owner here, so the call logs and throws instead
        // of returning.
        if (activ != null) {
            return activ.apply(remoteNode, startPolling);
        }
        Logger log = LoggerFactory.getLogger(Dtm.class);
        log.error("Inconsistent DTM state. We think we are {} at {}, but a new node has taken control of us ({} and {}). Please restart your cluster.", nodeName, Util.declassifyURI(lvUri), Util.getHostName(), System.getProperty("com.kabira.platform.node.name"));
        throw new IllegalArgumentException("Inconsistent DTM state: Object moved between JVM's. Please restart your cluster.");
    }

    /**
     * Get the state of the LV server hosting on this node
     *
     * @return the server hosting on this node details
     */
    public ServerState getState() {
        // Reads the LiveView server of the JVM making the call, via Spring.
        return SpringUtil.getLiveViewServer().getState();
    }

    /**
     * Declare a service available
     *
     * @param service the service we are declaring
     */
    public void advertise(String service) {
        // Takes the write lock before the read-modify-write, so concurrent advertise calls do not
        // drop each other's entries.
        Transaction.writeLockObject(this);
        ArrayList<String> myServices = new ArrayList<>(Arrays.asList(servicesa));
        if (!myServices.contains(service)) {
            myServices.add(service);
            servicesa = myServices.toArray(new String[0]);
        }
    }

    public String[] getServices() {
        // Returns a copy so callers cannot change the stored list.
        return Arrays.copyOf(servicesa, servicesa.length);
    }

    /**
     * @return An iterable of all the servers in this market
     */
    public static Iterable<LDMServer> getPeers() {
        return ManagedObject.extent(LDMServer.class, QueryScope.QUERY_CLUSTER, LockMode.READLOCK);
    }

    @Override
    public void tryPanic(boolean isScan) {
        // A null activator throws, marking the entry dead. A live entry checked outside a scan
        // only logs, and DTMarket's constructor reads that normal return as a split-brain.
        if (activ == null) {
            throw new IllegalStateException("Dead node walking");
        } else if (!isScan) {
            Logger log = LoggerFactory.getLogger(Dtm.class);
            log.error("Inconsistent DTM state. We think we are {} at {}, but a new node is claiming that. Please restart your cluster.", nodeName, Util.declassifyURI(lvUri));
        }
    }

    /**
     * Build an object that is attached to the LDMServer
     *
     * @param <T> the type of the object this is expected to build
     */
    public interface ProviderBuilder<T> {
        public T build(LDMServer srv);

        public Class<T> getExtender();
    }
}
