/*
 * Routes the actions of fired alert rules to one worker thread per action kind, and keeps
 * per-alert firing statistics that are mirrored into an alerts table. submitActions applies the
 * rule's enabled flag, its quiescence window and a rolling rate limit through AlertStats under
 * alertStatsLock. It then either queues each action locally through masterExec or hands the whole
 * event to the alert service. Each AlertType pairs a queue with a single-thread executor whose
 * ActionRunnable calls IAction.doAction and reports the result. AlertMonitor restarts workers that
 * overrun, refreshes statistics about once a second, and shuts everything down after stop() sets
 * done; init must supply the table before workers start.
 */
package com.melnodor.liveview.server.alert;

import com.melnodor.liveview.client.AbstractTupleEvent;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.internal.protocol.jaxb.AlertRule;
import com.melnodor.liveview.internal.protocol.jaxb.AlertRule.Actions.Action;
import com.melnodor.liveview.server.alert.LvPublishAlertImpl.TablePublisherHolder;
import com.melnodor.liveview.server.table.system.AlertsTable;
import com.melnodor.liveview.server.util.SpringUtil;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActionProcessor {

    /**
     * Length of each AlertStats history window: once history reaches this many entries, the oldest
     * is popped and subtracted from the rolling rate.
     */
    private final int NUM_SECONDS_TO_KEEP = LiveViewProperties.Alerts.ALERT_MONITOR_HISTORY_SECONDS;
    Logger logger = LoggerFactory.getLogger(ActionProcessor.class);

    /**
     * Queue sizes are logged at info level only when the size after an add would be a multiple of
     * this value (default 100).
     */
    private final int queueModuloReporting = Util.getIntSystemProperty("liveview.alert.modulo.queue.reporting", 100);
    /**
     * Shared by all action types and updated in masterExec, so the reporting interval below
     * applies across every queue together.
     */
    private long lastTimeSizeReported = System.currentTimeMillis();
    /**
     * Minimum milliseconds between two queue-size info logs, default 10000.
     */
    private final int maxReportingInterval = Util.getIntSystemProperty("liveview.alert.max.queue.reporting", 10000);

    /**
     * Runs the single AlertMonitor; stop() polls isShutdown on this executor to learn that the
     * monitor has finished.
     */
    private ScheduledThreadPoolExecutor deadManExecutor = new ScheduledThreadPoolExecutor(1);

    /**
     * This encapsulates the characteristics of a given alert processor.
     *
     */
    private class AlertType {
        /**
         * Milliseconds an action may run before AlertMonitor abandons the worker; the check is
         * startTime + maxRuntimeConst < now.
         */
        public final long maxRuntimeConst;
        public final boolean isEnabled;
        public final String name;
        public final BlockingQueue<AlertActionHolder> queue;
        /**
         * Not final because AlertMonitor replaces both the runnable and its executor when a run
         * overruns, while the queue is kept.
         */
        public ActionRunnable runnable;
        public ScheduledThreadPoolExecutor executor;
        /**
         * Counts actions routed to this type in masterExec; it is only read for debug logging.
         */
        public final AtomicInteger counter;
        private final Function<AlertActionHolder,String> predicateGetter;
        private final Function<Action, Boolean> isPresent;
        private final Supplier<IAction> implBuilder;

        /**
         *
         * @param n - The name of the action
         * @param enabled - Whether this action is enabled
         * @param maxRuntime - The maximum time this action should take
         * @param isPresent - Function to determine if action should be run
         * @param implBuilder - Explicit builder function rather than reflective call to default constructor
         * @param predLogging - Function giving a human readable description of the alert for logging
         */
        public AlertType(String n, boolean enabled, long maxRuntime, Function<Action,Boolean> isPresent, Supplier<IAction> implBuilder, Function<AlertActionHolder,String> predLogging) {
            name = n;
            this.isEnabled = enabled;
            maxRuntimeConst = maxRuntime;
            predicateGetter = predLogging;
            this.isPresent = isPresent;
            this.implBuilder = implBuilder;
            queue = new LinkedBlockingQueue<>();
            // Created idle; init starts the runnable on it.
            executor = new ScheduledThreadPoolExecutor(1);
            counter = new AtomicInteger(0);
            // The queue is handed to the runnable so that a restarted runnable keeps draining the
            // same pending items, each with a fresh IAction from the builder.
            runnable = new ActionRunnable(queue, buildImpl(), n);
        }
        /**
         * Human readable description of what this alert is, for logging.
         */
        public String getPredicateLogging(AlertActionHolder aah) {
            return predicateGetter.apply(aah);
        }

        public Boolean isPresent(Action a) {
            return isPresent.apply(a);
        }

        public IAction buildImpl() {
            return implBuilder.get();
        }

    }
    /**
     * One lock shared by the startTime of every ActionRunnable, including ones created on restart.
     */
    private  Object starttimeLock = new Object();
    /**
     * Set by stop() once all queues are empty; AlertMonitor checks it each loop and then shuts
     * down every executor.
     */
    private AtomicBoolean done = new AtomicBoolean(false);
    /**
     * Order matters: masterExec routes each action to the first enabled type whose presence check
     * matches.
     */
    private AlertType alertTypes[];
    private final String lvURI;
    private AlertsTable alertsTable;
    /**
     * Keyed by alert rule guid; every access in this class happens under alertStatsLock, which is
     * why a plain HashMap is used.
     */
    private Map<String,AlertStats> alertStats = new HashMap<>();
    private Object alertStatsLock = new Object();
    /**
     * Shared by every LvPublishAlertImpl built here, including replacements built on restart, and
     * exposed through getSharedPublisherForLvPublishing.
     */
    private ConcurrentHashMap<String, TablePublisherHolder> uri_tablePublisherHolder = new ConcurrentHashMap<>();
    private AlertService alertService;
    /**
     * Calls to deleteAlertStatus, disableAlert and setAlertStatus made while alertsTable is still
     * null are stored here and replayed by init.
     */
    private List<Runnable> tableDelayRunnables = new LinkedList<>();

    public ActionProcessor(String lvURI) {
        this.lvURI = lvURI;
        // Field initializers run before this body, so uri_tablePublisherHolder is already set when
        // the last builder runs; every AlertType constructor calls its builder at once, so all
        // eight IAction instances are created here. Each presence check tests whether the Action
        // carries that kind's element.
        alertTypes = new AlertType[] {
                        new AlertType("ExecOSCommand", LiveViewProperties.AlertActions.EXEC_OS_ACTION_ENABLED,
                                        LiveViewProperties.AlertActions.MAX_EXEC_ACTION_RUNTIME,
                                        a -> null != a.getExecOsCommand(), () -> new ExecOSCommandImpl(),
                                        a -> String.format("command: \"%s\"", a.getAction().getExecOsCommand().getCommand())),
                        new AlertType("ExecJava", LiveViewProperties.AlertActions.EXEC_JAVA_ACTION_ENABLED,
                                        LiveViewProperties.AlertActions.MAX_EXEC_ACTION_RUNTIME,
                                        a -> null != a.getExecJava(), () -> new ExecJavaImpl(),
                                        a -> String.format("Class: %s", a.getAction().getExecJava().getClazz())),
                        new AlertType("PublishAlert", LiveViewProperties.AlertActions.PUBLISH_TUPLE_ACTION_ENABLED,
                                        LiveViewProperties.AlertActions.MAX_ACTION_RUNTIME,
                                        a -> null != a.getPublishAlert(), () -> new PublishAlertImpl(lvURI),
                                        a -> String.format("predicate \"%s\"", a.getAlertRule().getAlertQueryConfig().getPredicate())),
                        new AlertType("SendTuple", LiveViewProperties.AlertActions.SENDTUPLE_ACTION_ENABLED,
                                        LiveViewProperties.AlertActions.MAX_ACTION_RUNTIME,
                                        a -> null != a.getSendTuple(), () -> new SendTupleImpl(),
                                        a -> String.format("uri %s stream %s", a.getAction().getSendTuple().getSbUri(),
                                                        a.getAction().getSendTuple().getInputStream())),
                        new AlertType("SendEmail", LiveViewProperties.AlertActions.EMAIL_ACTION_ENABLED,
                                        LiveViewProperties.AlertActions.MAX_EMAIL_ACTION_RUNTIME, a -> null != a.getSendEmail(),
                                        () -> new SendEmailImpl(),
                                        a -> String.format("predicate \"%s\"", a.getAlertRule().getAlertQueryConfig().getPredicate())),
                        new AlertType("InvokeHTTP", LiveViewProperties.AlertActions.INVOKE_HTTP_ACTION_ENABLED,
                                        LiveViewProperties.AlertActions.MAX_INVOKE_HTTP_ACTION_RUNTIME,
                                        a -> null != a.getInvokeHTTP(), () -> new InvokeHTTPImpl(),
                                        a -> String.format("predicate \"%s\"", a.getAlertRule().getAlertQueryConfig().getPredicate())),
                        new AlertType("Delete", LiveViewProperties.AlertActions.DELETE_ACTION_ENABLED,
                                        LiveViewProperties.AlertActions.MAX_DELETE_ACTION_RUNTIME,
                                        a -> null != a.getDeleteAlert(), () -> new DeleteImpl(lvURI),
                                        a -> String.format("predicate \"%s\"", a.getAlertRule().getAlertQueryConfig().getPredicate())),
                        new AlertType("lvPublishAlert", LiveViewProperties.AlertActions.LV_PUBLISH_ACTION_ENABLED,
                                        LiveViewProperties.AlertActions.MAX_ACTION_RUNTIME,
                                        a -> null != a.getLvPublishAlert(),
                                        () -> new LvPublishAlertImpl(uri_tablePublisherHolder),
                                        a -> String.format("predicate \"%s\"", a.getAlertRule().getAlertQueryConfig().getPredicate())) };

    }

    /**
     * The replay runs under alertStatsLock with alertsTable already set, so each replayed call
     * re-enters the lock and goes straight to the table. The deferring methods only append while
     * the table is null, so they never touch the list after it is cleared.
     */
    public void init(AlertsTable table) {
        synchronized (alertStatsLock) {
            this.alertsTable = table;
            tableDelayRunnables.forEach(r -> r.run());
            tableDelayRunnables = null;
        }

        // A worker is started for every type, including disabled ones; masterExec never routes to
        // a disabled type, so those workers stay blocked on an empty queue.
        for (int i = 0; i < alertTypes.length; i++) {
            AlertType alt = alertTypes[i];
            alt.executor.execute(alt.runnable);
        }
        deadManExecutor.execute(new AlertMonitor());
    }

    /**
     * Looks only at queued items; an action currently running in a worker is not counted.
     */
    private boolean allQueuesEmpty() {
        for (int i=0;i<alertTypes.length;i++) {
            if (!alertTypes[i].queue.isEmpty()) return false;
        }
        return true;
    }

    /**
     *
     * @throws LiveViewException
     *             Throws this if the action queues do not empty before the timeout.
     */
    public void stop() throws LiveViewException {
        // Each try sleeps 100 ms, so the wait lasts about the configured number of seconds; for
        // example, 30 seconds gives 300 tries, about 30 s.
        int tries = 10 * LiveViewProperties.Alerts.ALERT_SHUTDOWN_TIMEOUT_SECONDS;
        do {
            if (allQueuesEmpty()) {
                // Once done is set, the monitor shuts down all executors after its current sleep
                // of up to 250 ms.
                done.set(true);
                // Reuses the counter to wait at most 100 × 100 ms = 10 s for the monitor's
                // executor to shut down; stop returns normally even if that wait runs out.
                tries=100;
                while (tries-- > 0 && !deadManExecutor.isShutdown()) {
                    Util.sleep(100);
                }
                return;
            }
            Util.sleep(100);
        } while (tries-- != 0);
        // The message lists every type's name and queue size so that the stuck queues can be seen.
        StringBuilder sb = new StringBuilder("Timeout waiting for queues to empty : ");
        for (int i = 0; i < alertTypes.length; i++) {
            AlertType alt = alertTypes[i];
            sb.append(alt.name);
            sb.append("=");
            sb.append(alt.queue.size());
            sb.append(", ");
        }
        throw new LiveViewException(0, sb.toString());
    }
    /**
     * Returns true only when the alert is over its rate threshold or its stats are disabled; it
     * returns false when actions were dispatched or the event was skipped.
     */
    public boolean submitActions(final AlertRule ar,  AbstractTupleEvent event, IActionCallback ac) {
        if (ar.getActions() == null) {
            logger.debug(Msg.format("Alert id: {0} got a tuple, but there are no actions configured", ar.getGuid()));
            return false;
        }
        if (!ar.isEnabled()) {
            logger.debug(Msg.format("Alert id: {0} got a tuple, but is no longer enabled", ar.getGuid()));
            return false;
        }
        boolean thresholdExceeded = false;
        AlertStats thisStat;
        // Decided before taking the lock; it selects local queuing or the cluster-wide path below.
        boolean localDo = alertService().isLocalFor(ar.getAlertGroup());
        synchronized (alertStatsLock) { // Make sure only one at a time enters here (per server)
            if (alertStats.containsKey(ar.getGuid())) {
                thisStat = alertStats.get(ar.getGuid());
                // Quiescence is in milliseconds: with 5000 and a last fire 3000 ms ago, the event
                // is dropped without updating lastFired or the rate.
                if ((ar.getQuiescence() != null) && (ar.getQuiescence() > 0)) {
                    long timeDiff = System.currentTimeMillis() - thisStat.lastFired;
                    if (timeDiff < ar.getQuiescence()) {
                        logger.debug(Msg.format("Alert id: {0} fired, but {1} have elapsed with quiescence time {2}",
                                        ar.getGuid(), timeDiff, ar.getQuiescence()));
                        return false;
                    }
                }
                // must be done in a synchronized block.
                if (thisStat.getEnableState()) {
                    thresholdExceeded = thisStat.fired(); // Check to see that alert has not exceeded max rate
                } else {
                    // A disabled stat counts as exceeded, so no actions run until updateAlertRule
                    // re-enables it.
                    thresholdExceeded = true;
                }
            }
            else {
                // The first event for a guid is counted by initHistory (rate 1, lastFired now)
                // instead of fired(), so it can never trip the threshold.
                thisStat = new AlertStats(ar);
                thisStat.serverStatus = alertService().estimateServerStatus(ar);
                alertStats.put(ar.getGuid(), thisStat);
            }
        }
        // Runs outside the lock on every path that reaches it, so the table reflects the new
        // counts even when the actions are suppressed below.
        alertsTable.upsert(thisStat);
        if (thresholdExceeded) {
            // The alert is disabled.
            return true;
        }

        if (localDo) {
            //MASTER CASE
            masterExec(new AlertActionHolder(ar,null,event,null,ac),null);
        }
        else {
            //HOT STANDBY CASE
            execClusterwide(new AlertActionHolder(ar,null,event,null,ac));
        }
        return false;
    }

    /**
     *    Execute the alert on the whole cluster, hopefully only the local node will be called.
     * @param alertActionHolder
     */
    private void execClusterwide(AlertActionHolder alertActionHolder) {
        logger.debug("Triggered alert {}",alertActionHolder.ar.getGuid());
        // The alert service receives the guid, the tuple event and the whole holder, including the
        // caller's callback.
        alertService().clusterwideExec(alertActionHolder.ar.getGuid(), alertActionHolder.event, alertActionHolder);
    }

    /**
     * Queues one holder per enabled Action of the rule. When date is non-null, the worker calls
     * alertService().alertRan with it after the action finishes; the local path in submitActions
     * passes null.
     */
    void masterExec(AlertActionHolder aah, Date date) {
        logger.debug("Begin execution for alert: {} g", aah.ar.getGuid());
        for (Action a : aah.ar.getActions().getAction()) {
            BlockingQueue<AlertActionHolder> queueToAdd = null;
            if (a.isEnabled()) {
                for (int i = 0; i < alertTypes.length; i++) {
                    AlertType alt = alertTypes[i];
                    if (alt.isEnabled) {
                        if (alt.isPresent(a)) {
                            alt.counter.incrementAndGet();
                            queueToAdd = alt.queue;
                            break;
                        }
                    }
                }
                // No enabled type matched: either the matching kind is switched off in the
                // properties or the Action carries no known element.
                if (queueToAdd == null) {
                    logger.warn("AlertId {}, requested action is disabled: \"{}\", {}", aah.ar.getGuid(), aah.ar.getName(), a.getDescription());
                }
                else {
                    // With the default modulo of 100, a queue holding 99 items gives (99+1) % 100
                    // == 0, so the size is logged if more than maxReportingInterval ms have passed
                    // since the last report.
                    if ((queueToAdd.size() + 1) % queueModuloReporting == 0) {
                        if (lastTimeSizeReported < (System.currentTimeMillis() - maxReportingInterval)) {
                            lastTimeSizeReported = System.currentTimeMillis();
                            logger.info("AlertId {}, name: \"{}\", is queued at {}", aah.ar.getGuid(), aah.ar.getName(), queueToAdd.size());
                        }
                    }
                    // Each queued holder carries the specific Action and a new ActionCallback; the
                    // callback inside aah is not carried forward.
                    queueToAdd.add(new AlertActionHolder(aah.ar, a, aah.event, date,new ActionCallback()));
                }
            } else {
                logger.debug("Alert id: {} got a tuple, but rule {} is not enabled", aah.ar.getGuid(), a.getDescription());
            }
        }
    }

    /**
     * Bundles what a worker needs for one action; the Action is null for the whole-rule holders
     * built in submitActions.
     */
    class AlertActionHolder {
        private final AlertRule ar;
        private final IActionCallback ac;
        private final Action a;
        private final AbstractTupleEvent event;
        private Date date;

        AlertActionHolder(AlertRule ar,Action a, AbstractTupleEvent e,Date date,IActionCallback ac) {
            this.ar = ar;
            this.ac=ac;
            this.a = a;
            this.event = e;
            this.date = date;
        }
        AlertRule getAlertRule() {
            return ar;
        }
        AbstractTupleEvent getEvent() {
            return event;
        }
        IActionCallback getActionCallbacK() {
            return ac;
        }
        Action getAction() {
            return a;
        }
        Date getDate() {
            return date;
        }

    }
    /**
     * Long-running consumer for one action kind; it loops until interrupted while blocked in
     * take().
     */
    class ActionRunnable  implements Runnable {
        private final BlockingQueue<AlertActionHolder> queue;
        private final String processorName;
        private final IAction actionProcessor;
        /**
         * Non-null only while doAction runs; AlertMonitor reads it through getStartTime to detect
         * overruns.
         */
        private Long startTime = null;
        /**
         * Written by this worker and read by AlertMonitor for logging; it still refers to the last
         * item after that item finishes.
         */
        AlertActionHolder ah;

        public ActionRunnable(BlockingQueue<AlertActionHolder> q, IAction actionProcessor, String name) {
            queue =  q;
            processorName = name;
            this.actionProcessor = actionProcessor;
        }
        public void run() {
            Thread.currentThread().setName("AlertProcessor:"+ processorName);
            while (true) {
                try {
                    ah = queue.take();
                    AlertRule ar = ah.getAlertRule();
                    IActionCallback cba = ah.getActionCallbacK();
                    AbstractTupleEvent event = ah.getEvent();
                    boolean ok = false;
                    Throwable problem = null;
                    synchronized (starttimeLock) {
                        // Set under the shared lock just before doAction so that the monitor times
                        // only the action itself.
                        startTime = System.currentTimeMillis();
                    }
                    try {
                        ok = actionProcessor.doAction(ar, ah.getAction(), event);
                    }  catch (Throwable t) {
                        // Restoring the interrupt flag makes the next take() throw
                        // InterruptedException, which ends this worker through the outer catch.
                        if (t instanceof InterruptedException) {
                            Thread.currentThread().interrupt();
                        }
                        logger.info(Msg.format("Exception doing {0}, AlertRule ID {1}, Name {2}", processorName, ar.getGuid(),
                                                        ar.getName()), t);
                        problem = t;
                        ok = false;
                    } finally {
                        // The callback always gets a status. An exception reports its message, and
                        // a false return reports the fixed text.
                        if (ok) {
                            cba.status(ah.getAlertRule(),ah.getAction(),IAlertService.ActionStatus.OK,"");
                        }
                        else {
                            cba.status(ah.getAlertRule(),ah.getAction(),IAlertService.ActionStatus.ERROR,
                                    ((problem==null)?"Action returned error.":problem.getMessage()));
                        }
                        if (ah.getDate() != null) {
                            alertService().alertRan(ah.getAlertRule().getGuid(),ah.getDate());
                        }
                        // Cleared in finally so that a failed action is not later treated as an
                        // overrun.
                        synchronized (starttimeLock) {
                            startTime = null;
                        }
                    }
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (Throwable t) {
                    logger.error(Msg.format("Serious error, {0} service thread exiting", processorName),t);
                }
            }
        }
        Long getStartTime() {
            synchronized (starttimeLock) {
                return startTime;
            }
        }
        private AlertActionHolder getCurrentAction() {
            return ah;
        }
    }

    /**
     * Resolved from Spring on first use and cached in the field.
     */
    private AlertService alertService() {
        if (alertService == null) {
            alertService = SpringUtil.getAlertService();
        }
        return alertService;
    }


    /**
     * The lone watchdog and housekeeping loop, run on deadManExecutor. Each pass sleeps 250 ms, so
     * the stats block runs about once a second.
     */
    class AlertMonitor implements Runnable {

        @Override
        public void run() {
            Thread.currentThread().setName("AlertProcessor: Alert Monitor");
            int loopCount = 0;
            while (true) {
                try {
                    for (int i = 0; i < alertTypes.length; i++) {
                        AlertType alt = alertTypes[i];
                        Long startTime = alt.runnable.getStartTime();
                        if (startTime != null) {
                            // For example, with a 5000 ms limit, an action started at t = 0 is
                            // abandoned on the first check after t = 5000.
                            if ((startTime + alt.maxRuntimeConst) < System.currentTimeMillis()) {
                                AlertActionHolder ah = alt.runnable.getCurrentAction();
                                logger.error("{} exceeded {} mS running alert id {}, {}. Attempting to shutdown and restart.",
                                                alt.name, alt.maxRuntimeConst, ah.getAlertRule().getGuid(),
                                                alt.getPredicateLogging(ah));
                                // shutdownNow interrupts the stuck worker; the overrunning item is
                                // not requeued, but the remaining queue items pass to the new
                                // worker.
                                List<Runnable> deadbeat = alt.executor.shutdownNow();
                                if (deadbeat.size() != 0) logger.debug("AlertMonitor: {} tasks refused to die", deadbeat.size());
                                // A fresh IAction is built so that the replacement does not share
                                // state with the abandoned one.
                                alt.runnable = new ActionRunnable(alt.queue,alt.buildImpl(),alt.name);
                                alt.executor = new ScheduledThreadPoolExecutor(1);
                                alt.executor.execute(alt.runnable);
                            }
                        }
                    }
                    Util.sleep(250);
                    // loopCount starts at 0, so stats are first refreshed after the first sleep
                    // and then every fourth pass.
                    if (loopCount % 4 == 0) {
                        synchronized (alertStatsLock) {
                            long currentTime = System.currentTimeMillis();
                            for (Iterator<AlertStats> it = alertStats.values().iterator();it.hasNext();) {
                                AlertStats as = it.next();
                                // Age-out needs the ageout property set true and publish.all set
                                // false (it defaults to true); otherwise every entry is kept and
                                // updated.
                                if ((as.getLastFired() + LiveViewProperties.AlertActions.LV_ALERT_TABLE_AGE_OUT_MS < currentTime) && Util.getBooleanSystemProperty("liveview.alert.status.ageout", false) && (!Util.getBooleanSystemProperty("liveview.alert.publish.all", true))) {
                                    alertsTable.delete(as);
                                    // Removal goes through the iterator, which is required while
                                    // iterating over the map's values.
                                    it.remove();
                                } else {
                                    as.update();
                                }
                            }
                        }

                        if (logger.isDebugEnabled()) {
                            logger.debug("Action Counts/Queues sizes:");
                            for (int i = 0; i < alertTypes.length; i++) {
                                AlertType alt = alertTypes[i];
                                logger.debug("    {} Queue={} Count={}", alt.name, alt.queue.size(), alt.counter.get());
                            }
                        }
                    }
                    // Checked after the housekeeping so that a final stats refresh can run before
                    // shutdown.
                    if (done.get()) {
                        for (int i=0;i<alertTypes.length;i++) {
                            alertTypes[i].executor.shutdownNow();
                        }
                        // Marks this executor shut down, which is what stop() waits for.
                        deadManExecutor.shutdown();
                        logger.debug("AlertMonitor exiting normally");
                        return;
                    }
                } catch (Throwable t) {
                    logger.error("AlertMonitor: Unexpected error. Thread exiting",t);
                }
                loopCount++;
            }
        }
    }
    /**
     * Per-alert counters and state that become one row of the alerts table. rate holds the fires
     * over the history window plus the current ratePerSec.
     */
    public class AlertStats {
        private AlertRule alertRule;
        private long lastFired;
        private int ratePerSec;
        private int rate;
        LinkedList<Integer> history = new LinkedList<>();
        private boolean enabled = true;
        private String status = "OK";
        private ServerStatus serverStatus = ServerStatus.UNKNOWN;
        /**
         *    THIS CONSTRUCTOR INTETIONALALLY DOES SIDE EFFECT OF LOADING THE RATING DATA
         * @param alertRule
         * @param zero Set the number fires to zero
         */
        AlertStats(AlertRule alertRule, boolean zero, boolean copyTheState) {
            this.alertRule = alertRule;
            clearHistory();
            if (copyTheState) {
                enabled = alertRule.isEnabled();
                status = alertRule.getStatusMessage();
                assert (status != null) : alertRule.getGuid();
            }
            if (!zero) {
                initHistory();
            }
        }

        /**
         * THIS CONSTRUCTOR INTENTIONALLY DOES SIDE EFFECT OF LOADING THE RATING DATA
         * @param alertRule
         */
        AlertStats(AlertRule alertRule) {
            this.alertRule = alertRule;
            clearHistory();
            initHistory();
        }
        /**
         * Re-enabling clears all counts and resets status to OK; disabling keeps the current
         * counts.
         */
        public void updateAlertRule(AlertRule alertRule) {
            this.alertRule = alertRule;
            enabled = alertRule.isEnabled();
            if (enabled) {
                clearHistory();
            }
        }
        public String getGuid() {
            return alertRule.getGuid();
        }
        public AlertRule getAlertRule() {
            return alertRule;
        }
        /**
         * Increment statistics for this alert, return true if alert is exceeding professed max rate, and should be disabled.
         */
        public boolean fired() {
            lastFired = System.currentTimeMillis();
            ratePerSec++;
            rate++;
            if (rate > LiveViewProperties.Alerts.ALERT_RATE_THRESHOLD) {
                disableAlert("Disabled: alert threshold exceeded");
                return true;
            }
            return false;
        }
        public boolean getEnableState() {
            return enabled;
        }
        public String getStatus() {
            assert (status != null) : alertRule.getGuid();
            return status;
        }
        public  long getLastFired() {
            return lastFired;
        }
        public int getAlertsLastMinute() {
            return rate;
        }
        public void disableAlert(String reason) {
            //We do not unbind the alert here, just disable it
            enabled = false;
            status = reason;
            assert (status != null) : alertRule.getGuid();
        }
        public void clearHistory() {
            history.clear();
            lastFired = 0;
            ratePerSec = 0;
            rate = 0;
            status = "OK";
        }
        /**
         * Counts one fire as of now; the next update() moves that 1 into history.
         */
        public void initHistory() {
            lastFired = System.currentTimeMillis();
            ratePerSec=1;
            rate=1;
        }

        /**
         * Called about once a second by AlertMonitor under alertStatsLock. It moves the current
         * second's count into history and upserts only when the window rate or server status
         * changed.
         */
        public void update() {
            history.add(ratePerSec);
            ratePerSec= 0;
            boolean tainted = false;
            ServerStatus sst = alertService().estimateServerStatus(alertRule);
            if (sst != serverStatus) {
                serverStatus = sst;
                tainted = true;
            }
            if (history.size()==NUM_SECONDS_TO_KEEP) {
                // With NUM_SECONDS_TO_KEEP = 60, the 60th entry triggers a pop, so history drops
                // back to 59 entries and the oldest second leaves the rate.
                int decr = history.pop();
                rate-=decr;
                if (decr != 0) {
                    alertsTable.upsert(this);
                    // The upsert above already wrote the new server status, so the second upsert
                    // is skipped.
                    tainted=false;
                }
            }
            if (tainted) alertsTable.upsert(this);
        }

        /**
         * Used by masterChanged to re-estimate the server status of each alert; the table is
         * written only when the status differs.
         */
        public void masterUp() {
            ServerStatus sst = alertService().estimateServerStatus(alertRule);
            if (sst != serverStatus) {
                serverStatus = sst;
                alertsTable.upsert(this);
            }
        }
        public String getServerStatus() {
            return serverStatus.toString();
        }

        public String getAlertGroup() {
            // A missing group is reported as an empty string.
            return (alertRule.getAlertGroup()==null)?"":alertRule.getAlertGroup();
        }
    }
    /**
     * Delete an alert
     * @param guid
     */
    public void deleteAlertStatus(String guid) {
        // An unknown guid is ignored; a call made before init is replayed by init with the same
        // guid.
        synchronized (alertStatsLock) {
            if (alertsTable==null) {
                tableDelayRunnables.add(()->deleteAlertStatus(guid));
                return;
            }
            if (alertStats.containsKey(guid)) {
                alertsTable.delete(alertStats.remove(guid));
            }
        }
    }

    /**
     * Disable an alert
     * @param ar
     * @param reason
     */
    public void disableAlert(final AlertRule ar, final String reason) {
        // Creates a stat if none exists; that new stat counts one fire through initHistory before
        // being disabled.
        synchronized (alertStatsLock) {
            if (alertsTable==null) {
                tableDelayRunnables.add(()->disableAlert(ar,reason));
                return;
            }
            AlertStats alertStat;
            if (alertStats.containsKey(ar.getGuid())) {
                alertStat = alertStats.get(ar.getGuid());
            }
            else {
                alertStat = new AlertStats(ar);
                alertStats.put(ar.getGuid(),alertStat);
            }
            alertStat.disableAlert(reason);
            alertsTable.upsert(alertStat);
        }
    }
    /**
     *  Set the alert status, side effect is making the alert visible to bindable tables.
     * @param alertRule
     * @param setEnabledInCaseOfNewStat
     */
    public void setAlertStatus(final AlertRule alertRule,boolean setEnabledInCaseOfNewStat, ServerStatus sst) {
            // An existing stat is refreshed through updateAlertRule, which clears counts when the
            // rule is enabled, and its server status is overwritten. A missing stat is created
            // only when publish.all is true (the default).
            synchronized (alertStatsLock) {
                if (alertsTable==null) {
                    tableDelayRunnables.add(()->setAlertStatus(alertRule,setEnabledInCaseOfNewStat,sst));
                    return;
                }
                AlertStats alertStat = alertStats.get(alertRule.getGuid());
                if (alertStat==null) {
                    if (Util.getBooleanSystemProperty("liveview.alert.publish.all", true)) {
                        logger.debug("Creating AlertStats for {}",alertRule.toString());
                        // Counts start at zero; the rule's enabled flag and status are copied only
                        // when setEnabledInCaseOfNewStat is false, otherwise the stat starts
                        // enabled with status OK.
                        alertStat = new AlertStats(alertRule,true,!setEnabledInCaseOfNewStat);
                        alertStat.serverStatus = sst;
                        alertStats.put(alertRule.getGuid(), alertStat);
                        alertsTable.upsert(alertStat);
                    }
                }
                else { //Need to clobber an entry in the alertStats
                    logger.debug("Using existing AlertStats for {}",alertRule.toString());
                    alertStat.updateAlertRule(alertRule);
                    alertStat.serverStatus = sst;
                    alertsTable.upsert(alertStat);
                }
            }
    }

    public String getLvUri() {
        return lvURI;
    }

    public ConcurrentHashMap<String, TablePublisherHolder> getSharedPublisherForLvPublishing() {
        return uri_tablePublisherHolder;
    }
    /**
     * Re-estimates the server status of every alert under the lock and upserts those that changed.
     */
    public void masterChanged() {
        synchronized(alertStatsLock) {
            alertStats.values().forEach(a->a.masterUp());
        }
    }

    /**
     * Each AlertStats holds one of these; update and masterUp compare values by identity, and
     * getServerStatus exposes the name.
     */
    public enum ServerStatus {
        UNKNOWN,FOREIGN_GROUP,MASTER,HOT_STANDBY,LOCAL,NONLOCAL,NOT_PARTICIPATING;
    }
}
