package com.melnodor.liveview.server.dtmmarket;

import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.QueryScope;
import com.kabira.platform.Shutdown;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.client.internal.Util;
import com.melnodor.liveview.internal.protocol.jaxb.ServerState;
import com.melnodor.liveview.server.core.LiveViewServer;
import com.melnodor.liveview.server.util.Box;
import com.melnodor.liveview.server.util.Dtm;
import com.melnodor.liveview.server.util.LiveSet;
import com.melnodor.liveview.server.util.SpringUtil;
import com.melnodor.liveview.server.util.Swallow;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * I maintain a reference to a LDM server object
 * and a list of registered providers.
 * This is a singleton through spring,and is auto-started if run in a dtm environment
 */
public class DTMarket {

    /**
     * The LDM server object of this node
     */
    private final LDMServer mkt;
    private final Thread pollster;
    private final Map<Class<?>, DispatchInfo<?>> work = new ConcurrentHashMap<>();
    private final static Logger logger = LoggerFactory.getLogger(DTMarket.class);
    private final String uri;
    private final Bear bear = new Bear();
    private static DTMarket beanInst;

    /**
     * @return the singleton instance of the DTM market
     */
    public static DTMarket getInstance() {
        // Falls back to the Spring bean "marketObject" when no instance has been constructed yet.
        if (beanInst == null) {
            beanInst = SpringUtil.get(DTMarket.class, "marketObject");
        }
        return beanInst;
    }

    public DTMarket(int port, int sslPort, boolean sslOnly) {
        // A second instance is rejected only when DTM is enabled; without DTM the newest instance
        // replaces beanInst.
        if (beanInst != null && Dtm.isEnabled()) {
            throw new IllegalStateException("Only one market is allowed per JVM");
        }
        int prefport = port == -1 ? 10080 : port;
        String scheme = "lv";
        if (sslPort > -1 && sslOnly) {
            prefport = sslPort;
            scheme = "lvs";
        }
        String authHash = LiveViewProperties.Cluster.PEERING_AUTH;
        String authSep = authHash.length() > 0 ? "@" : "";
        uri = String.format("%s://%s%s%s:%d", scheme, authHash, authSep, Util.getHostName(), prefport);
        logger.info("We are configured to be on {}", Util.declassifyURI(uri));
        if (Dtm.isEnabled()) {
            Box<Boolean> found = new Box<>(false);
            Box<Boolean> founduri = new Box<>(false);
            List<LDMServer> foundNode = new ArrayList<>();
            String nodeName = System.getProperty("com.kabira.platform.node.name");
            // Check for node shadow
            Dtm.run(() -> {
                // A server matches on either the URI or the node name; foundNode collects every
                // match seen.
                ManagedObject.extent(LDMServer.class, QueryScope.QUERY_CLUSTER, LockMode.READLOCK).forEach(x -> {
                    found.value = found.value | (x.lvUri.equals(uri) || x.nodeName.equals(nodeName));
                    if (x.lvUri.equals(uri) || x.nodeName.equals(nodeName)) {
                        foundNode.add(x);
                        founduri.value = x.nodeName.equals(nodeName);
                    }
                });
            });
            // LDMServer.tryPanic throws only when its activator is null, so a normal return means
            // a live JVM still owns the matching entry and startup must stop.
            if (found.value) {
            	boolean bad=false;
            	for (LDMServer n : foundNode) {
            	try {
					Dtm.run(()->
                    n.tryPanic(false));
					// the found node is still alive, so someone else holds our identity
					bad=true;
            	} catch(IllegalStateException t) {
            		logger.debug("TryPanic returned a dead node");
            	}
            	}
            	if(bad) {
            		throw new IllegalStateException("Split-brain panic detected, try restarting your cluster, and ensure your hostnames are correct");
            	}
            	logger.info("About to delete a found node of the previous launch. Deleting");
                // The stale entries are removed before our own is created, so at most one server
                // carries this URI or node name.
                Dtm.run(() -> foundNode.forEach(ManagedObject::delete));
            }
            // The activator is our poked callback, and deleteOnExit ties the entry's lifetime to
            // this JVM.
            mkt = Dtm.run(() -> new LDMServer(uri, this::poked));
            Dtm.run(() -> Shutdown.deleteOnExit(mkt));

            // Daemon thread, so polling never keeps the JVM alive on shutdown.
            pollster = new Thread(this::doWork);
            pollster.setDaemon(true);
            pollster.start();

            // Wakes every other node in fast mode before the LDMServer dispatcher is registered,
            // so peers scan for us promptly.
            poke(true); // let the other nodes know about us
            informProvider(LDMServer.class);
        } else {
            mkt = null;
            pollster = null;
        }
        beanInst = this;
    }

    /**
     * @return the string representation of the exacthost and port this node is running on
     */
    public String getUri() {
        return uri;
    }

    /**
     * @return the LDM objects associated with the DTM market
     */
    public LDMServer getLdm() {
        return mkt;
    }

    /**
     * Always returns null; a fast request switches the poller to fast polling and restarts its
     * fast window before waking it.
     */
    private String poked(LDMServer node, Boolean fast) {
        if (fast) {
            bear.setFast();
        }
        bear.pokeWithStick();
        return null;
    }

    /**
     * Calls every other server's activator in one transaction; our own entry is skipped so we do
     * not poke ourselves.
     */
    private void poke(boolean fast) {
        Dtm.run("Poker", () -> {
            ManagedObject.extent(LDMServer.class, QueryScope.QUERY_CLUSTER, LockMode.NOLOCK).forEach(x -> {
                if (!x.equals(mkt)) {
                    x.call(mkt, fast);
                }
            });
        });
    }
    /**
     * A node joining switches to fast polling; a node leaving only triggers one extra scan.
     */
    private void onAdd(String nodeName) {
        bear.setFast();
        bear.pokeWithStick();
    }

    private void onRm(String nodeName) {
        bear.pokeWithStick();
    }

    /**
     * @return the Query scope for the DTM market
     */
    public QueryScope getLDMScope() {
        return QueryScope.QUERY_CLUSTER;
    }

    /**
     * @param subscopes String names of the subscopes
     * @return the Query scope for the DTM market
     */
    public QueryScope getLDMScope(String... subscopes) {
        // The subscopes are ignored; the scope is always the whole cluster.
        return QueryScope.QUERY_CLUSTER;
    }

    /**
     * Runs on the pollster thread. The watcher is created first, then the loop waits in 100 ms
     * steps until the LiveView server bean can be obtained.
     */
    private void doWork() {
        try {
        	Dtm.run(() ->new MarketWatcher(this::onAdd,this::onRm));
            while (!Swallow.exception(() -> SpringUtil.getLiveViewServer()).isPresent()) {
                Thread.sleep(100);
            }
            while (!pollster.isInterrupted()) {
                bear.hibernate();
                try {
                    // Each class is scanned in its own transaction, but one throw skips the
                    // remaining classes until the next wake-up.
                    for (DispatchInfo<?> d : work.values()) {
                        Dtm.run("Polling Threads", (d::work));
                    }

                    // Our own server entry should still carry this JVM's node name; a mismatch is
                    // only logged.
                    String actual = Dtm.run("localcheck", () -> mkt.nodeName);
                    String expected = Dtm.getNodeName().get();
                    if (!expected.equals(actual)) {
                        logger.error("Wrong node name! {} but expected {}", actual, expected);
                    }
                } catch (Throwable t) {
                    // Errors while the server is STOPPED are expected during shutdown and logged
                    // at debug level only.
                    LiveViewServer lvs = SpringUtil.getLiveViewServer();
                    if (lvs != null && lvs.getState() == ServerState.STOPPED) {
                        logger.debug("Error when shutting down the market object", t);
                    } else {
                        logger.error("Our market object gave us an error, please try restarting", t);
                    }
                }
            }
        } catch(InterruptedException e) {
            //We were interupted pass this up the chain
            pollster.interrupt();
        }
    }

    /**
     * Register a transient provider in with our own monitoring threads.
     * @param t the transient object to register
     * @param <T> the type of the object that was registered
     * @return the transient object t
     */
    public <T extends TransientPanicable> T addProvider(LDMServer.ProviderBuilder<T> t) {
        // Building and deleteOnExit share one transaction, so the provider always disappears with
        // this JVM.
        T tmp = Dtm.run(() -> {
            T i = t.build(mkt);
            Shutdown.deleteOnExit(i);
            return i;
        });
        // Advertising is keyed by canonical class name; repeat calls leave the service list
        // unchanged.
        Class<T> s = t.getExtender();
        Dtm.run(() -> {
            //Write to the market the existance of this new object
            mkt.advertise(s.getCanonicalName());
        });
        //If this is the first instance of addProvider for this class, then
        //add it to work and clean up any lingering objects
        if (work.putIfAbsent(s, new DispatchInfo<>(s)) == null) {
            // Only the first registration of a class sweeps stale objects of that class.
            Dtm.run(() -> {
                cleanupClasses(s);
            });
        }

        // Fast poke so peers pick up the new provider quickly.
        poke(true); // let our provisioner know we have a new object to add....
        return tmp;
    }

    /**
     * Registering a transient provider with our monitoring threads, but we need a lazy listener
     * @param <T> the type of the object that was registered
     * @param s the class of the object type being listened to
     */
    public <T extends TransientPanicable> void informProvider(Class<T> s) {
        // Like addProvider but builds nothing; the poke is not fast, so the polling speed stays as
        // it is.
        if (work.putIfAbsent(s, new DispatchInfo<>(s)) == null) {
            Dtm.run(() -> {
                cleanupClasses(s);
            });
        }
        poke(false);
    }

    private <T extends TransientPanicable> void cleanupClasses(Class<T> s) {
        // Servers are skipped because the constructor already handled stale LDMServer entries.
        if (s == LDMServer.class) {
            return;
        }
        //If a node died the last time we were on it, we may have stayed around,
        //if we did stay around, then this is the thead that will call the panic
        //to get out of the dead node.
        ManagedObject.extent(s, QueryScope.QUERY_CLUSTER, LockMode.NOLOCK).forEach(x -> {
            // An object is deleted only after two failed checks 200 ms apart; the third, scan-mode
            // call runs before the delete and its exception is ignored.
            try {
                x.tryPanic(false);  // should check to see if the object is valid and throw an exception immediately
            } catch (IllegalStateException tu) {
            	// TryPanic failed.  Sometime TryPanic can fail transiently so we try a 2nd time after sleeping for
            	// 200mSec just to make sure its *really* hosed.
            	try {
            		// An interrupt during this sleep is swallowed and the retry still happens.
            		Swallow.exception(()->Thread.sleep(200));
			        x.tryPanic(false);
			        logger.warn("Got an error the first time we accessed an object, succeded on the second try");
		        } catch (IllegalStateException t) {
		        	try {
		        		x.tryPanic(true);
					} catch (IllegalStateException im) {
		        		//intentionally ignore this exception
					}
		            logger.info("Cleaning up of class {} caused a delete to occur", s.getName());
		            ManagedObject.delete(x);
		        }
            }
        });
    }
    /**
     * Get the providers of a certain type and be notified of changes
     * @param type the class of the objects you want to listen to
     * @param <T> the type of the object you are listening to
     * @return a collection representing the LiveSet (as in a progressive join between notifications)  list of objects of the type you requested
     */
    @SuppressWarnings("unchecked")
    public <T extends TransientPanicable> LiveSet<T> getProviders(Class<T> type) {
        // Throws NullPointerException when the type was never passed to addProvider or
        // informProvider.
        return (LiveSet<T>) work.get(type).s.getReadOnlyView();
    }

    /**
     * Tracks the known providers of one type
     * @param <E> The type of the object the above list is based on
     */
    public static class DispatchInfo<E extends TransientPanicable> {

        /**
         * The current list of known providers.
         */
        public LiveSet<E> s;
        /**
         * The class instance of the above generic
         */
        public Class<E> type;


        /**
         * Starts with an empty set; it fills on the first scan.
         */
        public DispatchInfo(Class<E> work) {
            type = work;
            s = new LiveSet<>();
        }

        /**
         * Walk our market object and bring in everything that was once added, and take out everything
         * in previous scans but now gone. Results are in s
         */
        public void work() {

            // Snapshot first, then retain and add, so listeners see only real removals and
            // additions instead of a clear and refill. Example: s = {a, b}, scan finds {b, c};
            // retainAll leaves {b}, addAll gives {b, c}.
            Set<E> tmp = new HashSet<>();
            (ManagedObject.extent(type, DTMarket.getInstance().getLDMScope(type.getCanonicalName()), LockMode.NOLOCK)).forEach(tmp::add);
            logger.trace("dispatch work for: {} shows we have {} items now", type.getName(), s.size());
            s.retainAll(tmp);
            logger.trace("Scanned with {} keeps", s.size());
            s.addAll(tmp);
            logger.trace("Scanned with {} for the end", s.size());
        }
    }


    /**
     * The class defining how often the poller wakes up.
     */
    public static class Bear {
        /**
         * Defaults are 15000 ms for both speeds and 300000 ms (5 minutes) for the fast phase, so
         * the switch to slow changes nothing unless the properties differ.
         */
        private static final long fastPollSpeed = com.melnodor.sb.util.Util.getLongSystemProperty("liveview.cluster.fastPollSpeed", 15000);
        private static final long fastPollLength = com.melnodor.sb.util.Util.getLongSystemProperty("liveview.cluster.fastPollLength", 5 * 60 * 1000);
        private static final long slowPollSpeed = com.melnodor.sb.util.Util.getLongSystemProperty("liveview.cluster.slowPollSpeed", 15000);

        private Object self = new Object();
        private volatile long currentTimeout = fastPollSpeed;
        private volatile boolean requested = false;
        private volatile boolean inFast = true;
        private volatile long since = System.currentTimeMillis();

        public void hibernate() throws InterruptedException {
            synchronized (self) {
                try {
                    // Elapsed time is subtracted after each wake, so a spurious wake-up resumes
                    // the wait. Example: with a 15000 ms timeout, a wake after 4000 ms waits 11000
                    // ms more.
                    long remaining = currentTimeout;
                    long currentTime = System.currentTimeMillis();
                    while (!requested && remaining > 0) {
                        // Renames the calling thread, which is the pollster, to show the time
                        // left.
                        Thread.currentThread().setName("Polling system hibernating for the next " + remaining);
                        self.wait(remaining);
                        long temp = System.currentTimeMillis();
                        remaining = remaining - (temp - currentTime);
                        currentTime = temp;
                    }
                    // Fast mode falls back to slow once fastPollLength has passed since the last
                    // switch to fast.
                    if (inFast) {
                        currentTime = System.currentTimeMillis();
                        if ((currentTime - since >= fastPollLength)) {
                            inFast = false;
                            currentTimeout = slowPollSpeed;
                            since = currentTime;
                        }
                    }
                }finally{
                    // The request flag is cleared even on interrupt. A poke that arrives while
                    // work runs makes the next hibernate return at once.
                    requested = false;
                }
            }
        }

        public void setSlow() {
            synchronized (self) {
                inFast = false;
                currentTimeout = slowPollSpeed;
                since = System.currentTimeMillis();
            }
        }

        /**
         * Each call restarts the fast window.
         */
        public void setFast() {
            synchronized (self) {
                inFast = true;
                currentTimeout = fastPollSpeed;
                since = System.currentTimeMillis();
            }
        }

        /**
         * Poke the above poller to work
         */
        public void pokeWithStick() {
            // notify is enough because only the pollster waits on this monitor.
            synchronized (self) {
                requested = true;
                self.notify();
            }
        }
    }
}
