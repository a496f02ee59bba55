/*
 * Serves the server's admin HTTP endpoints: setting the server state, killing sessions, queries
 * and publishers by id or by predicate, stopping new sessions, and reflective cluster-manager
 * calls. Each endpoint first checks a Shiro permission, but only when the current subject is
 * authenticated; then it delegates to the injected LiveViewServer and maps LiveViewException to
 * error responses through LiveViewServerResource's helpers. The predicate kills share
 * adminKillActions, which renames the worker thread around the call and can trace-log the request
 * and response as XML. The set-server-state endpoints alone are limited to local callers, using
 * addresses resolved once in the constructor.
 */
package com.melnodor.liveview.server.core.resource;

import static com.melnodor.liveview.server.core.resource.LiveViewServerResource.handleError;
import static com.melnodor.liveview.server.core.resource.LiveViewServerResource.handleSimpleResponseError;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewPermission;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.internal.protocol.jaxb.EmptyType;
import com.melnodor.liveview.internal.protocol.jaxb.Request;
import com.melnodor.liveview.internal.protocol.jaxb.Response;
import com.melnodor.liveview.internal.protocol.jaxb.ResponseStatusType;
import com.melnodor.liveview.internal.protocol.jaxb.ServerState;
import com.melnodor.liveview.internal.protocol.jaxb.SimpleResponse;
import com.melnodor.liveview.server.alert.AlertService;
import com.melnodor.liveview.server.core.LiveViewServer;
import com.melnodor.liveview.server.util.Box;
import com.melnodor.liveview.server.util.ClientCallable;
import com.melnodor.liveview.server.util.SpringUtil;
import com.sun.jdi.Bootstrap;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.VirtualMachineManager;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.IllegalConnectorArgumentsException;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.stereotype.Component;

@Component
@Path("admin")
public final class LiveViewServerAdminResource {
    private static final Logger LOG = LoggerFactory.getLogger(LiveViewServerAdminResource.class);

    /**
     * Textual host addresses that count as local; filled only when localOnly is true, and read by
     * service() to reject remote callers.
     */
    private final Set<String> localAddresses = new HashSet<>();

    private final boolean localOnly;
    /**
     * One shared instance of each is returned by every simple-response endpoint, so callers must
     * not modify them.
     */
    public static final SimpleResponse SUCCESS_RESPONSE;
    public static final SimpleResponse FAILURE_RESPONSE;
    private static final String LIVEVIEW_ADMIN_SERVICE = "Liveview Admin service: ";
    /**
     * JAXB marshallers used only for trace logging; they are created per resource instance, which
     * is why the constructor declares JAXBException.
     */
    private final Marshaller requestMarshaller = JAXBContext.newInstance(Request.class).createMarshaller();
    private final Marshaller responseMarshaller = JAXBContext.newInstance(Response.class).createMarshaller();
    static {
        SUCCESS_RESPONSE = new SimpleResponse();
        SUCCESS_RESPONSE.setStatus(ResponseStatusType.SUCCESS);
        FAILURE_RESPONSE = new SimpleResponse();
        FAILURE_RESPONSE.setStatus(ResponseStatusType.FAILURE);
    }

    /**
     * localOnly decides whether service() accepts set-server-state requests from any caller or
     * only from addresses resolved here.
     */
    public LiveViewServerAdminResource(boolean localOnly) throws JAXBException {

        this.localOnly = localOnly;
        LOG.info(localOnly ? "Server admin is from localhost only": "Server admin can be performed remotely");

        // The legacy property is only reported; its value never changes the behaviour, which comes
        // from the constructor argument alone.
        final String oldProperty = System.getProperty("liveview.remote.admin.permitted");
        if (oldProperty != null) {
            LOG.info(
                    "Unsupported system property \"liveview.remote.admin.permitted\" is set but is being ignored. See liveview.admin.localonly");

        }

        if (localOnly) {
            try {
                // Collects the local host's address plus every address "localhost" resolves to;
                // service() compares with exact string equality, so a caller must appear in
                // exactly one of these textual forms.
                this.localAddresses.add(InetAddress.getLocalHost().getHostAddress());
                for (final InetAddress inetAddress : InetAddress.getAllByName("localhost")) {
                    this.localAddresses.add(inetAddress.getHostAddress());
                }
            }
            catch (final IOException e) {
                // A failed lookup aborts construction, so a local-only resource never exists with
                // an empty address set that would reject every caller.
                throw new RuntimeException("Unable to lookup local addresses", e);
            }
        }
    }

    @Resource private LiveViewServer server;

    /**
     * GET shortcut that builds a SetServerState request from the query parameter and passes it
     * through service(), so the local-only check still applies.
     */
    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("set-server-state.xml")
    public Response serviceXml(@Context final HttpServletRequest httpReq, @QueryParam("state") final String state) {
        try {

            final Request req = new Request();
            final Request.SetServerState ss = new Request.SetServerState();
            // Upper-cases the parameter before the enum lookup, so matching ignores case; e.g.
            // state=foo becomes "FOO", and if no such constant exists valueOf throws
            // IllegalArgumentException and the reply says "Unknown status FOO".
            ss.setState(ServerState.valueOf(state.toUpperCase()));
            req.setSetServerState(ss);

            return service(httpReq, req);
        }
        catch(final IllegalArgumentException e) {
            return handleError(LiveViewExceptionType.SERVER_STATE_SETTING_ERROR.error("Unknown status " + state.toUpperCase()));
        }
        catch(final NullPointerException e) {
            return handleError(LiveViewExceptionType.SERVER_STATE_SETTING_ERROR.error("Status was null"));
        }
    }

    @POST
    @Produces(MediaType.APPLICATION_XML)
    @Path("service.xml")
    public Response service(@Context final HttpServletRequest httpReq, final Request req) {
        // This address check applies only to the two set-server-state endpoints; the kill and
        // cluster endpoints below rely on permissions alone.
        if (this.localOnly && !localAddresses.contains(httpReq.getRemoteAddr())) {
            return handleError(LiveViewExceptionType.UNAUTHORIZED.error("Operation must be performed locally"));
        }

        try {
            if (req.getSetServerState() != null) {
                server.setServerState((req.getSetServerState().getState()));

                final Response resp = new Response();
                resp.setStatus(ResponseStatusType.SUCCESS);
                resp.setSetServerState(new EmptyType());
                return resp;
            }
            return handleError(LiveViewExceptionType.INVALID_REQUEST.error("Unknown request"));
        }
        catch(final Throwable t) {
            return handleError(LiveViewExceptionType.UNEXPECTED.error(t, t.toString()));
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("liveview.admin.kill.session")
    public SimpleResponse killSessionService(@QueryParam("sessionID") final String sessionId) throws LiveViewException {
        try {
            final Subject subject = SecurityUtils.getSubject();
            if (subject.isAuthenticated()) {
                // The permission string is the permission type and action joined by a colon, and
                // every kill and stop endpoint checks it in the same way.
                if (!subject.isPermitted(String.format("%s:%s", LiveViewPermission.Type.SESSION, LiveViewPermission.Action.KILL))) {
                    throw LiveViewExceptionType.UNAUTHORIZED.error("You are not permitted to kill the session");
                }
            }

            if (server.killSessionService(sessionId)) {
                return SUCCESS_RESPONSE;
            }
            else {
                return FAILURE_RESPONSE;
            }
        } catch (final LiveViewException exception) {
            return handleSimpleResponseError(exception);
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("liveview.admin.kill.query")
    public SimpleResponse killQueryService(@QueryParam("sessionID") final String sessionId, @QueryParam("queryID") final String queryId) throws LiveViewException {
        try {
            final Subject subject = SecurityUtils.getSubject();
            if (subject.isAuthenticated()) {
                if (!subject.isPermitted(String.format("%s:%s", LiveViewPermission.Type.QUERY, LiveViewPermission.Action.KILL))) {
                    throw LiveViewExceptionType.UNAUTHORIZED.error("You are not permitted to kill the query");
                }
            }

            // Parsing into a Short rejects non-numeric, missing or out-of-range ids; e.g. "40000"
            // exceeds 32767 and lands in the NumberFormatException handler, which throws
            // INVALID_QUERY instead of returning a SimpleResponse.
            final Short shortQueryId = new Short(queryId);

            if (server.killQueryAdministrativeService(sessionId, shortQueryId)) {
                return SUCCESS_RESPONSE;
            }
            else {
                return FAILURE_RESPONSE;
            }
        }
        catch (final NumberFormatException numberFormatException) {
            throw LiveViewExceptionType.INVALID_QUERY.error(queryId);
        } catch (final LiveViewException exception) {
            return handleSimpleResponseError(exception);
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("liveview.admin.stop.new.sessions")
    public SimpleResponse stopSessionService(@QueryParam("stopeSessionFlag") final String stopSessionFlagValue) throws LiveViewException {
        try {
            final Subject subject = SecurityUtils.getSubject();
            if (subject.isAuthenticated()) {
                if (!subject.isPermitted(String.format("%s:%s", LiveViewPermission.Type.SESSION, LiveViewPermission.Action.STOP))) {
                    throw LiveViewExceptionType.UNAUTHORIZED.error("You are not permitted to stop new incoming sessions");
                }
            }

            boolean stopSession = false;
            // Only "true", in any letter case, stops new sessions; a missing or other value, such
            // as "yes", sends false to the server.
            if ("true".equalsIgnoreCase(stopSessionFlagValue)) {
                stopSession = true;
            }

            if (server.stopNewSessionsService(stopSession)) {
                return SUCCESS_RESPONSE;
            }
            else {
                return FAILURE_RESPONSE;
            }
        } catch (final LiveViewException exception) {
            return handleSimpleResponseError(exception);
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("liveview.admin.kill.publisher")
    public SimpleResponse killPublisherService(@QueryParam("sessionID") final String sessionId, @QueryParam("publisherID") final String publisherId) throws LiveViewException {
        try {
            final Subject subject = SecurityUtils.getSubject();
            if (subject.isAuthenticated()) {
                if (!subject.isPermitted(String.format("%s:%s", LiveViewPermission.Type.PUBLISHER, LiveViewPermission.Action.KILL))) {
                    throw LiveViewExceptionType.UNAUTHORIZED.error("You are not permitted to kill the Publisher");
                }
            }

            // A missing or non-numeric publisher id throws NumberFormatException, which is
            // rethrown as INVALID_PUBLISHER; any other non-LiveView exception is turned into an
            // error response by the final handler.
            final Long longPublisherId = Long.parseLong(publisherId);

            // The true argument is passed through unchanged to the server's kill call.
            if (server.killPublisherService(sessionId, longPublisherId, true)) {
                return SUCCESS_RESPONSE;
            }
            else {
                return FAILURE_RESPONSE;
            }
        }
        catch (final NumberFormatException numberFormatException) {
            throw LiveViewExceptionType.INVALID_PUBLISHER.error(publisherId);
        } catch (final LiveViewException exception) {
            return handleSimpleResponseError(exception);
        }
        catch (final Exception exception) {
            return handleSimpleResponseError(exception);
        }

    }

    @POST
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    @Path("liveview.admin.kill.session.with.predicate")
    public Response killSessionServiceWithPredicate(final Request request) throws LiveViewException {
        try {
            final Subject subject = SecurityUtils.getSubject();
            if (subject.isAuthenticated()) {
                if (!subject.isPermitted(String.format("%s:%s", LiveViewPermission.Type.SESSION, LiveViewPermission.Action.KILL))) {
                    throw LiveViewExceptionType.UNAUTHORIZED.error("You are not permitted to kill the session");
                }
            }

            // Renaming happens after the permission check, so a denied caller leaves the thread
            // name and MDC untouched; the returned old name is restored right after the kill.
            final String existingThreadName = setThreadName(LIVEVIEW_ADMIN_SERVICE + "liveview.admin.kill.session.with.predicate");
            final Response response = adminKillActions(request, "kill-session");
            Thread.currentThread().setName(existingThreadName);

            if (LOG.isTraceEnabled())
            {
                trace(response);
            }
            return response;
        } catch (final LiveViewException exception) {
            return handleError(exception);
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    @Path("liveview.admin.kill.query.with.predicate")
    public Response killQueryServiceWithPredicate(final Request request) throws LiveViewException {
        try {
            final Subject subject = SecurityUtils.getSubject();
            if (subject.isAuthenticated()) {
                if (!subject.isPermitted(String.format("%s:%s", LiveViewPermission.Type.QUERY, LiveViewPermission.Action.KILL))) {
                    throw LiveViewExceptionType.UNAUTHORIZED.error("You are not permitted to kill the query");
                }
            }

            final String existingThreadName = setThreadName(LIVEVIEW_ADMIN_SERVICE + "liveview.admin.kill.query.with.predicate");
            final Response response = adminKillActions(request, "kill-query");
            Thread.currentThread().setName(existingThreadName);

            if (LOG.isTraceEnabled()) {
                trace(response);
            }
            return response;

        } catch (final LiveViewException exception) {
            return handleError(exception);
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    @Path("liveview.admin.kill.publisher.with.predicate")
    public Response killPublisherServiceWithPredicate(final Request request) throws LiveViewException {
        try {
            final Subject subject = SecurityUtils.getSubject();
            if (subject.isAuthenticated()) {
                if (!subject.isPermitted(String.format("%s:%s", LiveViewPermission.Type.PUBLISHER, LiveViewPermission.Action.KILL))) {
                    throw LiveViewExceptionType.UNAUTHORIZED.error("You are not permitted to kill the Publisher");
                }
            }

            final String existingThreadName = setThreadName(LIVEVIEW_ADMIN_SERVICE + "liveview.admin.kill.publisher.with.predicate");
            final Response response = adminKillActions(request, "kill-publisher");
            Thread.currentThread().setName(existingThreadName);

            if (LOG.isTraceEnabled()) {
                trace(response);
            }
            return response;

        } catch (final LiveViewException exception) {
            return handleError(exception);
        }
    }


    // ------------------------------------------------------------------------
    //
    // Cluster Manager
    //
    // ------------------------------------------------------------------------

    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("liveview.admin.clustermgr")
    public Response clusterManage(@QueryParam("target") final String target, @QueryParam("action") final String action, @QueryParam("arg") final String arg) throws LiveViewException {
        try {
            final Response resp = new Response();
            resp.setStatus(ResponseStatusType.SUCCESS);
            Object objectTarget = null;

                if (target.equals("alertgroup")) {
                    objectTarget = SpringUtil.get(AlertService.class, "alertService");
                } else if (target.equals("debugging") && LiveViewProperties.Cluster.ENABLE_DEBUGGING) {
                    // A fresh DebuggableVM is created per call; it holds no state between
                    // requests.
                    objectTarget = new DebuggableVM();
                }
                if (objectTarget == null) {
                    // An unknown target and a disabled debugging target get the same unauthorized
                    // reply, so the response does not reveal which targets exist.
                    return handleError(LiveViewExceptionType.UNAUTHORIZED.error("You are not permitted to call this management target"));
                }

                final Class<?> classTarget = objectTarget.getClass();
                // Only methods taking a single String match; a missing method raises
                // NoSuchMethodException, which is mapped to the same unauthorized reply.
                final Method m = classTarget.getMethod(action, String.class);
                final ClientCallable cc = m.getAnnotation(ClientCallable.class);
                if (cc == null) {
                    throw LiveViewExceptionType.UNAUTHORIZED.error("You are not permitted to call this management target");
                }
                final Subject subject = SecurityUtils.getSubject();
                if (subject.isAuthenticated()) {
                    if (!subject.isPermitted(cc.permission())) {
                        throw LiveViewExceptionType.UNAUTHORIZED.error("You are not permitted to call this management target");
                    }
                }

                final Object res =  m.invoke(objectTarget, arg);
                if (res != null) {
                    // A null result leaves the cluster-manage field unset while the status stays
                    // SUCCESS.
                    resp.setClustermanageResponse(res.toString());
                }

            return resp;

        }
        catch (final LiveViewException exception) {
            return handleError(exception);
        }
        catch (final NoSuchMethodException exception) {
            return handleError(LiveViewExceptionType.UNAUTHORIZED.error("You are not permitted to call this management target"));
        }
        catch (final Exception exception) {
            LOG.warn("Error processing management request", exception);
            return handleError(LiveViewExceptionType.UNEXPECTED.error(exception, exception.toString()));

        }

    }

    /**
     * Suspends threads of the running JVM through a JDI connection made to its own process id, on
     * a delayed background thread.
     */
    public final static class DebuggableVM {
        /**
         * Thread names kept running in the first pass; the first entry is also the name given to
         * the worker thread that does the suspending.
         */
        public final static String[] DONT_SuSPEND = {"mutilator-3790r3467583z45374","JDI Target VM Interface", "JDI Internal Event Handler",  "Attach Listener", "Signal Dispatcher", "Finalizer", "Reference Handler"};
        public final static List<String> DONT_SUSPEND = Arrays.asList(DONT_SuSPEND);

        // "all", "main"
        @ClientCallable(permission = "vm:debug")
        public String suspend(final String amount) {
            // Returns a message string instead of throwing, because clusterManage sends the result
            // text back to the client.
            final boolean all;
            if (amount.equalsIgnoreCase("all")) {
                all = true;
            } else if (amount.equalsIgnoreCase("main")) {
                all = false;
            } else {
                return "Invalid target. Valid are: all, main";
            }

            final VirtualMachineManager vmm = Bootstrap.virtualMachineManager();
            final Box<AttachingConnector> pac = new Box<>();
            // Picks an attaching connector whose transport is named "local"; if several match, the
            // last one seen wins.
            vmm.attachingConnectors().forEach(w -> {
                if (w.transport().name().equals("local")) {
                    pac.value = w;
                }
            });

            String pid = ManagementFactory.getRuntimeMXBean().getName();
            // The runtime name has the form pid@host, e.g. "1234@myhost" gives "1234", which
            // becomes the connector's pid argument.
            pid = pid.substring(0, pid.indexOf('@'));
            // The default arguments are copied into a new map before the pid is set, and the
            // attach call gets that copy.
            final Map<String,Connector.Argument> mm = new HashMap<>(pac.value.defaultArguments());
            mm.get("pid").setValue(pid);
            final VirtualMachine vm;
            try {
                vm = pac.value.attach(mm);
            } catch (final IOException e) {
                return "ioerror attaching to pid " + pid;
            } catch (final IllegalConnectorArgumentsException e) {
                return "iacerror attaching to pid " + pid;
            }
            final Thread t = new Thread(() -> {
                try {
                    // The three-second delay lets the HTTP response be sent before request-serving
                    // threads are suspended.
                    Thread.sleep(3000);

                    // First pass: suspend every thread whose name is not in the list, which leaves
                    // JDI, JVM housekeeping and the worker thread running; for "main" the work
                    // ends here.
                    vm.allThreads().forEach(tr -> {
                        if (!DONT_SUSPEND.contains(tr.name())) {
                            System.out.println("Suspending " + tr.name());
                            tr.suspend();
                        }
                    });


                    if (!all) {
                        return;
                    }
                    System.out.flush();
                    // Second pass for "all": also suspend the listed housekeeping threads, keeping
                    // only the worker thread and threads named with the JDI prefix running.
                    vm.allThreads().forEach(tr -> {
                        if (!DONT_SuSPEND[0].equals(tr.name()) && !tr.name().startsWith("JDI")) {
                            System.out.println("Suspending2 " + tr.name());
                            tr.suspend();
                        }
                    });
                    System.out.flush();

                    // Last pass suspends the worker thread itself, so the suspension calls made
                    // before it have already completed.
                    vm.allThreads().forEach(tr -> {
                        if (DONT_SuSPEND[0].equals(tr.name())) {
                            System.out.println("Suspending3 " + tr.name());
                            tr.suspend();
                        }
                    });

                } catch (final InterruptedException e1) {
                    LOG.error("Error suspending", e1);
                }
            });
            // Naming the thread with the first list entry is what excludes it from the first two
            // passes.
            t.setName(DONT_SuSPEND[0]);
            t.start();
            return "suspending in 3 seconds...";
        }
    }


    /**
     * Always returns a non-null response: the server's result, or an error response for a
     * LiveViewException or any other throwable. The original request is attached to it either way.
     */
    private Response adminKillActions(final Request request, final String action) {
        if (LOG.isTraceEnabled()) {
            trace(request);
        }

        Response response = null;
        try {
            response = server.killsWithPredicate(request, action);
        } catch (final LiveViewException e) {
            response = handleError(e);
        } catch (final Throwable t) {
            LOG.warn("Error processing request", t);
            response = handleError(LiveViewExceptionType.UNEXPECTED.error(t, t.getLocalizedMessage()));
        }
        response.setRequest(request);
        return response;
    }

    /**
     * Stores the session id in the logging MDC and renames the current thread to
     * "sid:<id>,<info>", returning the previous name so the caller can restore it.
     */
    private static String setThreadName(final String info) {
        final String sid = SecurityUtils.getSubject().getSession().getId().toString();
        final String existingThreadName = Thread.currentThread().getName();
        MDC.put("sid", sid);
        Thread.currentThread().setName("sid:" + sid + "," +info);
        return existingThreadName;
    }

    /**
     * JAXB marshallers are not thread-safe, so each one is locked while in use; if marshalling
     * fails, whatever was written so far is still trace-logged.
     */
    private void trace(final Request req) {
        final StringWriter sw = new StringWriter();
        try {
            synchronized (requestMarshaller) {
                requestMarshaller.marshal(req, sw);
            }
        } catch (final JAXBException e) {
            LOG.warn("Could not log request", e);
        }
        LOG.trace(sw.toString());
    }

    /**
     * Same as the request overload but uses the response marshaller and its own lock, so request
     * and response tracing do not block each other.
     */
    private void trace(final Response resp) {
        final StringWriter sw = new StringWriter();
        try {
            synchronized (responseMarshaller) {
                responseMarshaller.marshal(resp, sw);
            }
        } catch (final JAXBException e) {
            LOG.warn("Could not log response", e);
        }
        LOG.trace(sw.toString());
    }
}
