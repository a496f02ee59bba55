/*
 * Exposes LiveView server operations over plain HTTP GET and POST, with XML and JSON variants of
 * most endpoints, for clients that do not use WebSockets. Most endpoints turn their query or form
 * parameters into a JAXB Request and pass it to service(). That method renames the thread, calls
 * the injected LiveViewServer, turns any exception into a FAILURE Response through handleError and
 * createErrorType, and then restores the thread name. Table-provider, table start/drop/create,
 * send-tuple, publish, workspace, metadata and binary-streaming endpoints call the server or
 * TableProviderManager directly, and each checks a Shiro permission only when the subject is
 * authenticated. Shared state is a LiveView-to-StreamBase credential map built once in the
 * constructor, a static connection info built on first request, and two marshallers used only for
 * trace logging.
 */
package com.melnodor.liveview.server.core.resource;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnodor.liveview.client.LiveViewClientCapability;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewPermission;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.client.LiveViewServerCapability;
import com.melnodor.liveview.client.LiveViewTableCapability;
import com.melnodor.liveview.client.Table;
import com.melnodor.liveview.client.internal.ws.LVException;
import com.melnodor.liveview.config.ConfigUtil;
import com.melnodor.liveview.config.model.lvconf.DataSources;
import com.melnodor.liveview.config.model.lvconf.FieldType;
import com.melnodor.liveview.config.model.lvconf.Fields;
import com.melnodor.liveview.config.model.lvconf.IndexType;
import com.melnodor.liveview.config.model.lvconf.Indices;
import com.melnodor.liveview.config.model.lvconf.LiveviewConfiguration;
import com.melnodor.liveview.internal.protocol.jaxb.AlertRule;
import com.melnodor.liveview.internal.protocol.jaxb.ClientType;
import com.melnodor.liveview.internal.protocol.jaxb.CreateTableRequest;
import com.melnodor.liveview.internal.protocol.jaxb.DataTypeType;
import com.melnodor.liveview.internal.protocol.jaxb.EmptyType;
import com.melnodor.liveview.internal.protocol.jaxb.ErrorType;
import com.melnodor.liveview.internal.protocol.jaxb.ExternalConnectionWrapper;
import com.melnodor.liveview.internal.protocol.jaxb.ExternalServerConnectionType;
import com.melnodor.liveview.internal.protocol.jaxb.LiveViewConnectionInfo;
import com.melnodor.liveview.internal.protocol.jaxb.QueryType;
import com.melnodor.liveview.internal.protocol.jaxb.Request;
import com.melnodor.liveview.internal.protocol.jaxb.Response;
import com.melnodor.liveview.internal.protocol.jaxb.ResponseStatusType;
import com.melnodor.liveview.internal.protocol.jaxb.SchemaXmlType;
import com.melnodor.liveview.internal.protocol.jaxb.SendTupleInfoRequest;
import com.melnodor.liveview.internal.protocol.jaxb.SendTupleInfoResponse;
import com.melnodor.liveview.internal.protocol.jaxb.SendTupleRequest;
import com.melnodor.liveview.internal.protocol.jaxb.SendTupleResponse;
import com.melnodor.liveview.internal.protocol.jaxb.SimpleResponse;
import com.melnodor.liveview.internal.protocol.jaxb.StartDropTablesRequest;
import com.melnodor.liveview.server.core.DefaultCatalog;
import com.melnodor.liveview.server.core.LiveViewServer;
import com.melnodor.liveview.server.core.session.AbstractSession;
import com.melnodor.liveview.server.core.session.AbstractSessionTablePublisher;
import com.melnodor.liveview.server.core.session.BinaryStreamingSession;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.liveview.server.query.QueryModelImpl;
import com.melnodor.liveview.server.table.CatalogedTable;
import com.melnodor.liveview.server.table.plugin.TableProviderManager;
import com.melnodor.liveview.server.util.SpringUtil;
import com.melnodor.liveview.util.EnumUtil;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.client.URIException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.StreamingOutput;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.stereotype.Component;

/**
 * Spring bean registered as a JAX-RS root resource; the optional group in the path template makes
 * every endpoint reachable both under client/ and under client/1/, and no method reads the
 * captured version.
 */
@Component
@Path("client{version : (/1)?}")
public final class LiveViewServerResource {
    private static final Logger LOG = LoggerFactory.getLogger(LiveViewServerResource.class);
    /**
     * Taken from a freshly built ExecQuery, so the binary stream's default channel is the same
     * channel an exec-query gets when it sets no channel-id.
     */
    private static final String DEFAULT_CHANNEL_ID = new Request.ExecQuery().getChannelId();

    /**
     * One shared instance is returned by every endpoint that succeeds with a SimpleResponse, so
     * changing it would change the result every later caller sees.
     */
    public static final SimpleResponse SUCCESS_RESPONSE = new SimpleResponse();
    /**
     * Read once at class load; when true, createErrorType leaves the stack trace out of the error
     * detail sent to clients.
     */
    private static final boolean SUPPRESS_ERROR_DETAIL =
            Util.getBooleanSystemProperty("liveview.suppress.error.detail", false);

    /**
     * Both marshallers are used only by the trace methods, which are synchronized because one
     * Marshaller instance is shared across request threads.
     */
    private final Marshaller requestMarshaller;
    private final Marshaller responseMarshaller;
    /**
     * Injected after construction, so the constructor and populateLVUserToSBCredentialMap must not
     * use it.
     */
    @Resource private LiveViewServer lvserver;

    static {
        // Runs at class initialization, after SUCCESS_RESPONSE above has been created, so the
        // shared success response carries SUCCESS before any request can see it.
        SUCCESS_RESPONSE.setStatus(ResponseStatusType.SUCCESS);
    }

    /**
     * Holds the StreamBase user and password mapped to one LiveView user; the three field-name
     * constants both define the parsing schema and are used to read each parsed tuple, so they
     * must match the JSON keys.
     */
    private static class LVUserToSBCredentialMapEntry {
        private static final String LVUSER_FIELD_NAME = "lvuser";
        private static final String SBUSER_FIELD_NAME = "sbuser";
        private static final String SBPASSWORD_FIELD_NAME = "sbpassword";

        public LVUserToSBCredentialMapEntry(String sbuser, String sbpassword) {
            this.sbuser = sbuser;
            this.sbpassword = sbpassword;
        }

        private String sbuser;
        private String sbpassword;
    }

    /**
     * Builds separate JAXB contexts for Request and Response because each trace method marshals
     * only its own root type; a JAXBException here stops the bean from being created.
     */
    public LiveViewServerResource() throws JAXBException
    {
        JAXBContext jaxbContext = JAXBContext.newInstance(Request.class);
        requestMarshaller = jaxbContext.createMarshaller();
        responseMarshaller = JAXBContext.newInstance(Response.class).createMarshaller();

        // Set up LiveView user to StreamBase credential mapping
        populateLVUserToSBCredentialMap();
    }

    /**
     * Keyed by the LiveView principal name; written only while the constructor runs and read
     * afterwards by getSbUriWithCredentials.
     */
    private Map<String, LVUserToSBCredentialMapEntry> lvToSBCredentialMap =
            new HashMap<String, LVUserToSBCredentialMapEntry>();

    /**
     * Provide a map of LiveView user to StreamBase credentials for use when connecting
     * to StreamBase, based on the value of the system property
     * liveview.user.to.sb.credentials.map -- e.g.,
     * {"entries":
     *     [
     *         { "lvuser": "SBuser", "sbuser":"SBadmin", "sbpassword":""}
     *     ]
     * }
     */
    private void populateLVUserToSBCredentialMap() {
        // When the property is not set the map stays empty, and getSbUriWithCredentials then never
        // adds credentials to a URI.
        String sbUserToLVCredentialsMapJSON = Util.getSystemProperty("liveview.user.to.sb.credentials.map");
        if (sbUserToLVCredentialsMapJSON != null) {
            try {
                // One top-level field, entries, holding a list of tuples with three string fields;
                // this mirrors the JSON shape shown in the method comment.
                Schema schema =
                    new Schema(null, 
                               new Schema.Field("entries", 
                                                CompleteDataType.forList(
                                                    CompleteDataType.forTuple(
                                                        new Schema(null,
                                                                   new Schema.Field(LVUserToSBCredentialMapEntry.LVUSER_FIELD_NAME, 
                                                                                    CompleteDataType.forString()),
                                                                   new Schema.Field(LVUserToSBCredentialMapEntry.SBUSER_FIELD_NAME, 
                                                                                    CompleteDataType.forString()), 
                                                                   new Schema.Field(LVUserToSBCredentialMapEntry.SBPASSWORD_FIELD_NAME, 
                                                                                    CompleteDataType.forString()))))));

                // Parsing happens before any entry is stored, so if it throws, the map stays empty
                // and the server still starts.
                List<Tuple> tuples = TupleJSONUtil.getTuplesFromJSON(schema, sbUserToLVCredentialsMapJSON);

                // Populate LVUserToSBCredentialMapEntry table using retrieved tuples
                for (Tuple tuple : tuples) {
                    List<Tuple> entries = tuple.getList("entries");
                    for (Tuple entry : entries) {
                        String lvuser = entry.getString(LVUserToSBCredentialMapEntry.LVUSER_FIELD_NAME);
                        String sbuser = entry.getString(LVUserToSBCredentialMapEntry.SBUSER_FIELD_NAME);
                        String sbpassword = entry.getString(LVUserToSBCredentialMapEntry.SBPASSWORD_FIELD_NAME);
                        // A repeated lvuser replaces the earlier entry: with two entries for the
                        // same LiveView user, the last one in the JSON is the one used.
                        lvToSBCredentialMap.put(lvuser, new LVUserToSBCredentialMapEntry(sbuser, sbpassword));
                        if (LOG.isDebugEnabled()) {
                            // The password is never logged; a fixed mask string takes its place.
                            LOG.debug(String.format("lvuser: %s -> {sbuser: %s, sbpassword: %s}",
                                                    lvuser, sbuser, "****"));
                        }
                    }
                }
            } catch (StreamBaseException e) {
                // The stack trace is attached only at debug level; construction carries on with
                // whatever entries were stored.
                LOG.warn(String.format("Error poulating the map of LiveView users to StreamBase credentials: %s",
                                       e.getMessage()),
                         LOG.isDebugEnabled() ? e : null);
            }
        }
    }

    /**
     * Works out the StreamBase URI to use for the current user. An empty URI becomes the local
     * server's URI. The URI is then parsed, and if it carries no user and its normalized form
     * equals the local server URI, the mapped credentials are appended. Example: a user mapped to
     * sbuser u and password p with an empty URI yields the local URI followed by
     * ;user=u;password=p. A URI that already has a user, or that names another host, is returned
     * unchanged, and a parse failure becomes INVALID_CONNECT_URI.
     */
    private String getSbUriWithCredentials(String serverUri, Subject subject)
            throws LiveViewException 
        {
        // The principal's string form is the key into the credential map, so map entries must use
        // the same name the security realm reports.
        String lvuser = subject.getPrincipal().toString();

        // An empty serverUri defaults to the local StreamBase server. If the URI carries
        // no user and names the local server, the StreamBase credentials mapped to this
        // LiveView user are appended.
        if (Util.isEmpty(serverUri)) {
            // An empty value from the caller means the local StreamBase server, which is what
            // makes the credential lookup below apply.
            serverUri = SpringUtil.getLocalSbcp().getURI().toString();
        }
        try {
            // The StreamBaseURI class parses the user and password out of the serverUri string, 
            // if present.
            StreamBaseURI uri = new StreamBaseURI(serverUri);
            // Both sides use the same toString form, so the match is exact string equality; the
            // same server written with a different host spelling does not match and gets no
            // credentials.
            if (uri.getUser() == null && uri.toString("", false, false).equals(getLocalStreamBaseUri())) {
                // Get credentials for this LiveView user from the map, if present.
                LVUserToSBCredentialMapEntry entry = lvToSBCredentialMap.get(lvuser);
                if (entry != null) {
                    // Credentials are appended only to the returned string; the map entry itself
                    // is not changed.
                    serverUri = String.format("%s;user=%s;password=%s",
                                              serverUri, entry.sbuser, entry.sbpassword);
                } else if (LOG.isDebugEnabled()){
                    LOG.debug(String.format("No StreamBase credentials available for LiveView user '%s'", 
                                            lvuser));
                }
            }
        } catch(URIException e) {
            // The original text of the URI is reported so the client can see which value failed to
            // parse.
            throw LiveViewExceptionType.INVALID_CONNECT_URI.error(e, serverUri);
        }

        if (LOG.isDebugEnabled()) {
            // The regex masks everything after password= up to the next semicolon, so the password
            // never reaches the log.
            LOG.debug(String.format("lvuser: %s, SB serverUri: %s", lvuser,
                                    serverUri.replaceAll(";password=[^;]*", ";password=****")));
        }

        return serverUri;
    }

    @POST
    @Produces({
            MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML
    })
    @Path("list_auth")
    public Response listProviders(Request request) {
        return service(request);
    }

    @POST
    @Produces(MediaType.APPLICATION_XML)
    @Path("connect.xml")
    /**
     * Allows a client to connect to LiveView Server without using WebSockets.
     * 
     * @param request
     *            The XML representation of the request.
     */
    public Response connectXml(Request request) {
        LOG.debug("Connecting...");
        return service(request);
    }

    /**
     * Cached after the first call to getConnectionInfo, which then returns the same object every
     * time; the server URI inside it is the one seen at that first call.
     */
    private static LiveViewConnectionInfo connInfo = null;
    /**
     * Capability class names sent to clients in the connection info; a client can only rely on a
     * server feature if its name is in this list.
     */
    private static final List<String> CAPABILITIES =
        Arrays.asList(
                LiveViewServerCapability.BlockingDeleteQuery.class.getName(),
                LiveViewServerCapability.AlertRules.class.getName(),
                LiveViewServerCapability.AlertWithQuiescence.class.getName(),    
                LiveViewServerCapability.AlertWithQueryString.class.getName(),
                LiveViewServerCapability.AlertWithGUID.class.getName(),
                LiveViewServerCapability.AlertWithClusterGroup.class.getName(),
                LiveViewServerCapability.ReferenceTablesDirectly.class.getName(),
                LiveViewServerCapability.SavedWorkspaces.class.getName(),
                LiveViewServerCapability.WorkspacesWithGUID.class.getName(),
                LiveViewServerCapability.ClientVersionAware.class.getName(),
                LiveViewServerCapability.PluggableTableProviders.class.getName(),
                LiveViewServerCapability.ExternalLiveViewHosting.class.getName(),
                LiveViewServerCapability.FullSchemas.class.getName(),
                LiveViewServerCapability.DataOnRemoveMessage.class.getName(),
                LiveViewServerCapability.SeparatelyTransmittedExtendedKeys.class.getName(),
                LiveViewServerCapability.PublishSupportsByteOrder.class.getName(),
                LiveViewServerCapability.PublishV2.class.getName(),
                LiveViewServerCapability.ClosablePublisher.class.getName(),
                LiveViewServerCapability.ReliablePublisher.class.getName(),
                LiveViewServerCapability.AggregateMarkGeneration.class.getName() );
    /**
     * Read once; when set, connectJson, execQueryXml and createErrorType log the Shiro session id
     * to help trace connection problems.
     */
    private static final boolean ATMOSPHERE_DEBUG = Util.getBooleanSystemProperty("liveview.atmosphere.debug", false);

    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("connectionInfo.xml")
    /**
     * Allows a client to request the connectionInfo from LiveView Server
     * without using WebSockets.
     * 
     */
    public static LiveViewConnectionInfo getConnectionInfo() {
        if (connInfo == null){
            LiveViewConnectionInfo info = new LiveViewConnectionInfo();
            info.setVersion(LiveViewServer.createVersionType());
            info.setCapabilities(new LiveViewConnectionInfo.Capabilities());
            List<String> array = info.getCapabilities().getClassName();
            array.addAll(CAPABILITIES);
            info.setServerURI(getLocalStreamBaseUri());
            connInfo = info;
        }
        return connInfo;
    }

    /**
     * Produces the normalized local URI used both in the connection info and as the comparison
     * value in getSbUriWithCredentials, so both places agree on what local means.
     */
    public static String getLocalStreamBaseUri() {
        StreamBaseURI sbURI = SpringUtil.getLocalSbcp().getURI();
        return sbURI.toString("", false, false);
    }
    
    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("client-capabilities.xml")
    /**
     * Allows a client to enable the given client capabilities for its session.
     * 
     * @param clientCabilitiesString
     *            The comma separated value String.
     * @return SimpleResponse
     *            The success/failure response.
     */
    public SimpleResponse setClientCapabilities(@QueryParam("client-capabilities") String clientCabilitiesString) {
        EnumSet<LiveViewClientCapability> capabilities = EnumUtil.fromCSV(LiveViewClientCapability.class, clientCabilitiesString);
        
        try {
            LiveViewServer.getSession().setClientCapabilities(capabilities);
        } catch (Throwable th) {
            return handleSimpleResponseError(th);
        }
        
        return SUCCESS_RESPONSE;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("client-capabilities.json")
    /**
     * Allows a client to enable the given client capabilities for its session.
     * 
     * @param clientCabilitiesString
     *            The comma separated value String.
     * @return SimpleResponse
     *            The success/failure response.
     */
    public SimpleResponse setClientCapabilitiesJSON(@QueryParam("client-capabilities") String clientCabilitiesString) {
        return setClientCapabilities(clientCabilitiesString);
    }

    @POST
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @Produces(MediaType.APPLICATION_XML) 
    @Path("add-table-provider.xml")
    public SimpleResponse addTableProvider(ExternalConnectionWrapper wrapper) {
        ExternalServerConnectionType xserv = wrapper.getConnection();
        try {
            Subject subject = SecurityUtils.getSubject();
            boolean isAuthenticated = subject.isAuthenticated();
            if (isAuthenticated
                    && !subject.isPermitted(String.format("%s:%s",
                                                          LiveViewPermission.Type.TABLE,
                                                          LiveViewPermission.Action.MANAGE))) {
                throw LiveViewExceptionType.UNAUTHORIZED.error("you are not permitted to manage LiveView tables");
            }
            TableProviderManager.get().addTableProvider(xserv, 0);
        } catch (Throwable th) {
            return handleSimpleResponseError(th);
        }
        return SUCCESS_RESPONSE;
    }

    @GET
    @Produces(MediaType.APPLICATION_XML) 
    @Path("remove-table-provider.xml")
    public SimpleResponse removeTableProvider(@QueryParam("table-provider-id")String tableProviderID) {
        try {
            Subject subject = SecurityUtils.getSubject();
            if (subject.isAuthenticated()
                    && !subject.isPermitted(String.format("%s:%s",
                                                          LiveViewPermission.Type.TABLE,
                                                          LiveViewPermission.Action.MANAGE))) {
                throw LiveViewExceptionType.UNAUTHORIZED.error("you are not permitted to manage LiveView tables");
            }
            // Initializes the manager with this server before get(), so the removal runs against a
            // manager bound to the injected LiveViewServer.
            TableProviderManager.initialize(lvserver);
            TableProviderManager.get().removeTableProvider(tableProviderID);
        } catch (Throwable th) {
            return handleSimpleResponseError(th);
        }
        return SUCCESS_RESPONSE;
    }

    /**
     * Wraps any non-LiveViewException in a generic LiveViewException so every failure reaches the
     * client with an error code, message and, unless suppressed, a stack trace.
     */
    public static SimpleResponse handleSimpleResponseError(Throwable th) {
        LiveViewException ex = (th instanceof LiveViewException)? (LiveViewException) th : LiveViewExceptionType.error(th);

        SimpleResponse resp = new SimpleResponse();
        resp.setStatus(ResponseStatusType.FAILURE);
        resp.setError(createErrorType(ex));
        return resp;
    }

    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("connect.xml")
    /**
     * Allows a client to connect to LiveView Server without using WebSockets.
     * 
     * @param clientType
     *            The LiveView client type.
     * @param timeoutMillis
     *            The connection timeout, in milliseconds.
     * @param clientInfo
     *            Information about this client.
     */
    public Response connectXml(@QueryParam("client-type")String clientType, 
                               @QueryParam("timeout-millis")Integer timeoutMillis,
                               @QueryParam("client-info")String clientInfo) {
        LOG.debug("Connecting...");
        Request req = new Request();
        Request.Connect conn = new Request.Connect();
        if (clientType!=null) {
            // The client-type text must match one of the ClientType values, because fromValue
            // converts it.
            conn.setClientType(ClientType.fromValue(clientType));
        }
        if (timeoutMillis!=null) {
            conn.setTimeoutMillis(timeoutMillis);
        }
        if (clientInfo!=null) {
            conn.setClientInfo(clientInfo);
        }
        req.setConnect(conn);

        return service(req);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("connect.json")
    /**
     * Allows a client to connect to LiveView Server without using WebSockets.
     * 
     * @param clientType
     *            The LiveView client type.
     * @param timeoutMillis
     *            The connection timeout, in milliseconds.
     * @param clientInfo
     *            Information about this client.
     */
    public Response connectJson(@QueryParam("client-type")String clientType,
                                @QueryParam("timeout-millis")Integer timeoutMillis,
                                @QueryParam("client-info")String clientInfo) {
        // Shiro's no-argument getSession creates a session when none exists, so this debug branch
        // may start one.
        if (ATMOSPHERE_DEBUG) {
            Subject subject = SecurityUtils.getSubject();
            String sid = subject.getSession().getId().toString();
            LOG.info(Msg.format("-------------- Attempting to connect, sid: {0}", sid));
        }
        // Builds the same Connect request as the XML endpoint; this method's @Produces makes the
        // result JSON.
        return connectXml(clientType, timeoutMillis, clientInfo);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("sbstreams.json")
    /**
     * Returns the StreamBase streams info without using WebSockets.
     *
     */
    public Response getSBStreamsJSON(@QueryParam("sbUri") String sbUri) {
        return getSbStreams(sbUri);
    }

    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("sbstreams.xml")
    /**
     * Returns the StreamBase streams info without using WebSockets.
     *
     */
    public Response getSBStreamsXML(@QueryParam("sbUri") String sbUri) {
        return getSbStreams(sbUri);
    }

    /**
     * Checks the GET permission on StreamBase information, for authenticated subjects only, before
     * asking the server for the streams of sbUri. Only LiveViewException is turned into a FAILURE
     * Response here.
     */
    private Response getSbStreams(String sbUri) {
        try {
            Subject subject = SecurityUtils.getSubject();
            if (subject.isAuthenticated()
                 && !subject.isPermitted(String.format("%s:%s",
                                                       LiveViewPermission.Type.STREAMBASEINFORMATION,
                                                       LiveViewPermission.Action.GET))) {
                throw LiveViewExceptionType.UNAUTHORIZED
                .error("You are not permitted to get Streambase stream's information");
            }
            return lvserver.getStreambaseStreams(sbUri);
        } catch (LiveViewException exception) {
            return LiveViewServerResource.handleError(exception);
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("describe-tables.xml")
    /**
     * Describes the tables in LiveView Server.
     * 
     * @param name
     *            The name of the table.
     * @param includeInternalFields
     *            True if user-defined tables should include LiveView system
     *            fields.
     * @param includeSysTables
     *            True if the server should include server-generated tables.
     */
    public Response describeTablesXml(@QueryParam("name")String name,
                                      @QueryParam("include-internal-fields")Boolean includeInternal,
                                      @QueryParam("include-sys-tables")Boolean includeSysTables) {
        Request req = new Request();
        Request.DescribeTables dt = new Request.DescribeTables();
        dt.setName(name);
        if (includeInternal!=null) {
            dt.setIncludeInternalFields(includeInternal);
        }
        if (includeSysTables!=null) {
            dt.setIncludeSysTables(includeSysTables);
        }
        req.setDescribeTables(dt);

        return service(req);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("describe-tables.json")
    /**
     * Describes the tables in LiveView Server.
     * 
     * @param name
     *            The name of the table.
     * @param includeInternalFields
     *            True if user-defined tables should include LiveView system
     *            fields.
     * @param includeSysTables
     *            True if the server should include server-generated tables.
     */
    public Response describeTablesJson(@QueryParam("name")String name,
                                       @QueryParam("include-internal-fields")Boolean includeInternal,
                                       @QueryParam("include-sys-tables")Boolean includeSysTables) {
        return describeTablesXml(name, includeInternal, includeSysTables);
    }

    @POST
    @Consumes({
            MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON
    })
    @Produces(MediaType.APPLICATION_JSON)
    @Path("set-alert-rule.json")
    /**
     * Sets an alert rule.
     * 
     * @param ar
     *            The AlertRule POJO.
     */
    public Response setAlertRuleJson(AlertRule ar) {
        return setAlertRuleXML(ar);
    }

    @POST
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    @Path("set-alert-rule.xml")
    /**
     * Sets an alert rule.
     * 
     * @param ar
     *            The AlertRule POJO.
     */
    public Response setAlertRuleXML(AlertRule ar) {
        Request req = new Request();
        Request.SetAlertRule sar = new Request.SetAlertRule();
        sar.setAlertRule(ar);
        req.setSetAlertRule(sar);

        return service(req);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("get-alert-rule.json")
    /**
     * Gets an alert rule.
     * 
     * @param user
     *            The alert rule creator.
     * @param id
     *            The alert rule ID.
     */
    public Response getAlertRuleJson(@QueryParam("user")String user, 
                                     @QueryParam("id")String id) {
        return getAlertRuleXml(user, id);
    }

    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("get-alert-rule.xml")
    /**
     * Gets an alert rule.
     * 
     * @param user
     *            The alert rule creator.
     * @param id
     *            The alert rule ID.
     */
    public Response getAlertRuleXml(@QueryParam("user")String user, 
                                    @QueryParam("id")String id) {
        Request req = new Request();
        Request.GetAlertRule ga = new Request.GetAlertRule();
        ga.setUser(user);
        ga.setGuid(id);
        req.setGetAlertRule(ga);

        return service(req);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("delete-alert-rule.json")
    /**
     * Deletes an alert rule.
     * 
     * @param id
     *            The alert rule ID.
     */
    public Response deleteAlertRuleJson(@QueryParam("id")String id) {
        return deleteAlertRuleXml(id);
    }

    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("delete-alert-rule.xml")
    /**
     * Deletes an alert rule.
     * 
     * @param id
     *            The alert rule ID.
     */
    public Response deleteAlertRuleXml(@QueryParam("id")String id) {
        Request req = new Request();
        Request.DeleteAlertRule dq = new Request.DeleteAlertRule();

        if (id == null || id.trim().isEmpty()) {
            return handleError(LiveViewExceptionType.INVALID_GUID.error("Alert ID cannot be null"));
        } else {
            try {
                Long lid = Long.parseLong(id);            
                dq.setId(lid);
            }
            catch (NumberFormatException exception) {
                // This is the case when the id is a GUID
                dq.setGuid(id);
            }
            req.setDeleteAlertRule(dq);
            return service(req);
        }
    }


    @POST
    @Consumes({
            MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON
    })
    @Produces(MediaType.APPLICATION_JSON)
    @Path("validate-alert-rule.json")
    /**
     * Validate an alert rule.
     * 
     * @param ar
     *            The AlertRule POJO.
     */
    public Response validateAlertRuleJson(AlertRule ar) {
        return validateAlertRuleXML(ar);
    }

    @POST
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    @Path("validate-alert-rule.xml")
    /**
     * Validate an alert rule.
     * 
     * @param ar
     *            The AlertRule POJO.
     */
    public Response validateAlertRuleXML(AlertRule ar) {
        Request req = new Request();
        Request.ValidateAlertRule var = new Request.ValidateAlertRule();
        var.setAlertRule(ar);
        req.setValidateAlertRule(var);

        return service(req);
    }

    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("describe-query.xml")
    /**
     * Describes a query in LiveView Server.
     * 
     * @param table
     *            The table to query.
     * @param query
     *            The query string.
     * @param includeInternalFields
     *            True if results should include LiveView system fields.
     */
    public Response describeQueryXml(@QueryParam("table")String table, 
                                     @QueryParam("query")String query,
                                     @QueryParam("include-internal-fields")Boolean includeInternal) {
        // Only a missing query is rejected here; an empty query string still goes to the server,
        // which decides what it means.
        if (query == null) {
            return handleError(LiveViewExceptionType.QUERY_NOT_SPECIFIED.error());
        }
        Request req = new Request();
        Request.DescribeQuery dq = new Request.DescribeQuery();
        dq.setValue(query);
        if (table!=null) {
            dq.setTableName(table);
        }
        if (includeInternal!=null) {
            dq.setIncludeInternalFields(includeInternal);
        }
        req.setDescribeQuery(dq);

        return service(req);
    }

    @POST
    @Produces(MediaType.APPLICATION_XML)
    @Path("describe-query.xml")
    /**
     * Describes a query in LiveView Server using the POST method of HTTP.
     * 
     * @param table
     *            The table to query.
     * @param query
     *            The query string.
     * @param includeInternalFields
     *            True if results should include LiveView system fields.
     */
    public Response describeQueryXmlUsingPOST(@FormParam("table")String table, 
                                               @FormParam("query")String query,
                                               @FormParam("include-internal-fields")Boolean includeInternal) {
        return describeQueryXml(table, query, includeInternal);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("describe-query.json")
    /**
     * Describes a query in LiveView Server.
     * 
     * @param table
     *            The table to query.
     * @param query
     *            The query string.
     * @param includeInternalFields
     *            True if results should include LiveView system fields.
     */
    public Response describeQueryJson(@QueryParam("table") String table, 
                                      @QueryParam("query")String query,
                                      @QueryParam("include-internal-fields")Boolean includeInternal) {
        return describeQueryXml(table, query, includeInternal);
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("describe-query.json")
    /**
     * Describes a query in LiveView Server using the POST method of HTTP.
     * 
     * @param table
     *            The table to query.
     * @param query
     *            The query string.
     * @param includeInternalFields
     *            True if results should include LiveView system fields.
     */
    public Response describeQueryJsonUsingPOST(@FormParam("table")String table, 
                                               @FormParam("query")String query,
                                               @FormParam("include-internal-fields")Boolean includeInternal) {
        return describeQueryXml(table, query, includeInternal);
    }

    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("exec-query.xml")
    /**
     * Executes a query independently of WebSockets.
     * 
     * @param qid
     *            The query ID.
     * @param table
     *            The table to query.
     * @param query
     *            The query string.
     * @param snapshotOnly
     *            True if only a snapshot of the query results should be
     *            returned. For streaming semantics, this should be false.
     * @param queryType
     * @param channelId
     *            channelId to associate this query with for any query binary
     *            streaming.
     * @param includeInternalFields
     *            True if results should include LiveView system fields.
     */
    public Response execQueryXml(@QueryParam("qid")Short qid, 
                                 @QueryParam("table")String table, 
                                 @QueryParam("query")String query, 
                                 @QueryParam("snapshot-only")Boolean snapshotOnly,
                                 @QueryParam("query-type")String queryType,
                                 @QueryParam("channel-id")String channelId,
                                 @QueryParam("include-internal-fields")Boolean includeInternal) {

        // Logs the session, query id and channel for connection debugging before anything is
        // checked.
        if (ATMOSPHERE_DEBUG) {
            Subject subject = SecurityUtils.getSubject();
            String sid = subject.getSession().getId().toString();
            LOG.info(Msg.format("-------------- Session {0} creating Query {1} with Channel-id {2} ", sid, qid, channelId));
        }
        if (query == null) {
            return handleError(LiveViewExceptionType.QUERY_NOT_SPECIFIED.error());
        }
        Request req = new Request();
        Request.ExecQuery eq = new Request.ExecQuery();
        eq.setValue(query);
        if (qid!=null) {
            eq.setQid(qid);
        }
        if (table!=null) {
            eq.setTableName(table);
        }
        // A non-empty query-type wins, and snapshot-only is then ignored: query-type given
        // together with snapshot-only=true sets only the query type.
        if (queryType != null && queryType.length() != 0) {
            eq.setQueryType(QueryType.valueOf(queryType));
        } else if (snapshotOnly != null) {
            eq.setSnapshotOnly(snapshotOnly);
        }
        // With no channel-id the request keeps the ExecQuery default, which is the same value as
        // DEFAULT_CHANNEL_ID used by retrieve-session-queries.bin.
        if (channelId != null) {
            eq.setChannelId(channelId);
        }
        if (includeInternal!=null) {
            eq.setIncludeInternalFields(includeInternal);
        }
        req.setExecQuery(eq);

        return service(req);
    }

    @POST
    @Produces(MediaType.APPLICATION_XML)
    @Path("exec-query.xml")
    /**
     * Executes a query independently of WebSockets.
     * 
     * @param qid
     *            The query ID.
     * @param table
     *            The table to query.
     * @param query
     *            The query string.
     * @param snapshotOnly
     *            True if only a snapshot of the query results should be
     *            returned. For streaming semantics, this should be false.
     * @param queryType
     * @param channelId
     *            channelId to associate this query with for any query binary
     *            streaming.
     * @param includeInternalFields
     *            True if results should include LiveView system fields.
     */
    public Response execQueryXmlUsingPOST(@FormParam("qid")Short qid, 
                                 @FormParam("table")String table, 
                                 @FormParam("query")String query, 
                                 @FormParam("snapshot-only")Boolean snapshotOnly,
                                 @FormParam("query-type")String queryType,                                 
                                 @FormParam("channel-id")String channelId,
                                 @FormParam("include-internal-fields")Boolean includeInternal) {
        return execQueryXml(qid, table, query, snapshotOnly, queryType, channelId, includeInternal);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("exec-query.json")
    /**
     * Executes a query independently of WebSockets.
     * 
     * @param qid
     *            The query ID.
     * @param table
     *            The table to query.
     * @param query
     *            The query string.
     * @param snapshotOnly
     *            True if only a snapshot of the query results should be
     *            returned. For streaming semantics, this should be false.
     * @param queryType
     * @param channelId
     *            channelId to associate this query with for any query binary
     *            streaming.
     * @param includeInternalFields      
     *            True if results should include LiveView system fields.
     */
    public Response execQueryJson(@QueryParam("qid") Short qid, 
                                  @QueryParam("table") String table, 
                                  @QueryParam("query") String query, 
                                  @QueryParam("snapshot-only") Boolean snapshotOnly,
                                  @QueryParam("query-type") String queryType,
                                  @QueryParam("channel-id") String channelId,
                                  @QueryParam("include-internal-fields") Boolean includeInternal) {
        return execQueryXml(qid, table, query, snapshotOnly, queryType, channelId, includeInternal);
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("exec-query.json")
    /**
     * Executes a query independently of WebSockets.
     * 
     * @param qid
     *            The query ID.
     * @param table
     *            The table to query.
     * @param query
     *            The query string.
     * @param snapshotOnly
     *            True if only a snapshot of the query results should be
     *            returned. For streaming semantics, this should be false.
     * @param queryType
     * @param channelId
     *            channelId to associate this query with for any query binary
     *            streaming.
     * @param includeInternalFields      
     *            True if results should include LiveView system fields.
     */
    public Response execQueryJsonUsingPOST(@FormParam("qid") Short qid, 
                                  @FormParam("table") String table, 
                                  @FormParam("query") String query, 
                                  @FormParam("snapshot-only") Boolean snapshotOnly,
                                  @FormParam("query-type") String queryType,
                                  @FormParam("channel-id") String channelId,
                                  @FormParam("include-internal-fields") Boolean includeInternal) {
        return execQueryXml(qid, table, query, snapshotOnly, queryType, channelId, includeInternal);
    }

    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("cancel-query.xml")
    /**
     * Cancels a query (or snapshot) with the given query ID.
     * 
     * @param qid
     *            The query ID.
     */
    public Response cancelQueryXml(@QueryParam("qid")short qid) {
        Request req = new Request();
        Request.CancelQuery cq = new Request.CancelQuery();
        cq.setQid(qid);
        req.setCancelQuery(cq);

        return service(req);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("cancel-query.json")
    /**
     * Cancels a query (or snapshot) with the given query ID.
     * 
     * @param qid
     *            The query ID.
     */
    public Response cancelQueryJson(@QueryParam("qid")short qid) {
        return cancelQueryXml(qid);
    }

    /**
     * Return a JSON representations of the input and output schemas of the
     * target stream
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("sendtupleinfo.json")
    public SendTupleInfoResponse sendTupleInfoJson(
            @QueryParam("server-uri") String serverUri,
            @QueryParam("target-inputstream") String targetInputStream,
            @QueryParam("response-outputstream") String responseOutputStream) {
        // The thread is named after the endpoint so log lines can be tied to it.
        Thread.currentThread().setName("sendtupleinfo.json");
        SendTupleInfoResponse response = new SendTupleInfoResponse();

        // Only LiveViewException is caught; it is placed in the response's error field, so a
        // failure still returns a SendTupleInfoResponse.
        try {
            Subject subject = SecurityUtils.getSubject();
            boolean isAuthenticated = subject.isAuthenticated();
            // The permission includes the stream name, so access can be granted per input stream,
            // for example info on one stream but not another.
            String permission = String.format("%s:%s:%s", 
                                              LiveViewPermission.Type.TUPLE,
                                              LiveViewPermission.Action.INFO,
                                              targetInputStream);
            if (isAuthenticated && !subject.isPermitted(permission)) {
                throw LiveViewExceptionType.UNAUTHORIZED.
                        error(String.format("you are not permitted to retrieve the schema of stream '%s'",
                                            targetInputStream));
            }
            // Credentials are added only for authenticated users; otherwise the URI is used as
            // given, including an empty one.
            if (isAuthenticated) {
                serverUri = getSbUriWithCredentials(serverUri, subject);
            }

            // The manager resolves the input stream's schema and, when a response stream is named,
            // that stream's schema too from the target server.
            SendTupleManager manager = new SendTupleManager(serverUri, targetInputStream, responseOutputStream);

            response.setTargetInputstreamName(targetInputStream);
            response.setResponseOutputstreamName(responseOutputStream);

            // Written out in full because Util here is already imported from the StreamBase
            // utility package; the caller's client capabilities decide how the schema is encoded.
            SchemaXmlType targetSchemaXml = com.melnodor.liveview.client.internal.Util
                    .toSchemaXmlType(manager.getTargetInputSchema(),
                                     Collections.EMPTY_LIST,
                                     Collections.EMPTY_LIST,
                                     LiveViewServer.getAbstractSession().getClientCapabilities());
            response.setTargetSchemaXml(targetSchemaXml);

            // A response schema is added only when a non-empty response stream name was given.
            if (responseOutputStream != null && responseOutputStream.length() != 0) {
                SchemaXmlType responseSchemaXml = com.melnodor.liveview.client.internal.Util
                        .toSchemaXmlType(manager.getResponseOutputSchema(),
                                         Collections.EMPTY_LIST,
                                         Collections.EMPTY_LIST,
                                         LiveViewServer.getAbstractSession().getClientCapabilities());
                response.setResponseSchemaXml(responseSchemaXml);
            }
        } catch (LiveViewException e) {
            response.setError(createErrorType(e));
        }

        return response;
    }

    @POST
    @Produces(MediaType.APPLICATION_XML)
    @Path("sendtupleinfo.xml")
    /**
     * Return an XML representations of the input and output schemas of the
     * target stream
     */
    public SendTupleInfoResponse sendTupleInfoXml(SendTupleInfoRequest req) {
        return sendTupleInfoJson(req.getStreambaseServerUri(),
                                 req.getTargetInputstreamName(),
                                 req.getResponseOutputstreamName());
    }

    /**
     * Send a JSON encoded string value to the target StreamBase input stream
     * and wait up to response-wait-millis for at most one response oputput from
     * the response-outputstream
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("sendtuple.json")
    public SendTupleResponse sendTupleJson(@QueryParam("json-tuple") String jsonTuple,
                                           @QueryParam("server-uri") String serverUri,
                                           @QueryParam("target-inputstream") String targetInputStream,
                                           @QueryParam("response-outputstream") String responseOutputStream,
                                           @QueryParam("response-wait-millis") Long responseWaitMillis) {
        Thread.currentThread().setName("sendtuple.json");
        SendTupleResponse response = new SendTupleResponse();

        try {
            // Same permission and credential handling as sendTupleInfoJson, but it checks the SEND
            // action for the target stream.
            Subject subject = SecurityUtils.getSubject();
            boolean isAuthenticated = subject.isAuthenticated();
            String permission = String.format("%s:%s:%s", 
                                              LiveViewPermission.Type.TUPLE,
                                              LiveViewPermission.Action.SEND,
                                              targetInputStream);
            if (isAuthenticated && !subject.isPermitted(permission)) {
                throw LiveViewExceptionType.UNAUTHORIZED.
                        error(String.format("you are not permitted to send a tuple to stream '%s'",
                                            targetInputStream));
            }
            if (isAuthenticated) {
                serverUri = getSbUriWithCredentials(serverUri, subject);
            }

            // execute() sends the JSON tuple and returns the JSON result, which may include one
            // tuple read from the response stream within the wait time.
            SendTupleManager manager =
                    new SendTupleManager(jsonTuple, serverUri, targetInputStream,
                                         responseOutputStream, responseWaitMillis);
            response.setJsonTupleResult(manager.execute());
        } catch (LiveViewException e) {
            response.setError(createErrorType(e));
        }

        return response;
    }

    @POST
    @Produces(MediaType.APPLICATION_XML)
    @Path("sendtuple.xml")
    /**
     * Send a JSON encoded string value to the target StreamBase input stream
     * and wait up to response-wait-millis for at most one response oputput from
     * the response-outputstream
     */
    public SendTupleResponse sendTupleXml(SendTupleRequest req) {
        return sendTupleJson(req.getJsonTuple(),
                             req.getStreambaseServerUri(),
                             req.getTargetInputstreamName(),
                             req.getResponseOutputstreamName(),
                             req.getResponseWaitMillis());
    }

    @POST
    @Produces(MediaType.APPLICATION_XML)
    @Path("upload-workspace")
    /**
     * Using the HTTP POST method with the URI of upload-workspace
     * uploads a workspace file to the a LiveView server.
     *
     * @param serializedSetWorkspaceRequest SetWorkspaceRequest in serialized format
     * @param zippedWorkspaceInputStream Binary input stream of a workspace file.
     * @return the response of the upload.
     */
    public Response uploadWorkspace(
            @QueryParam("serializedSetWorkspaceRequest") String serializedSetWorkspaceRequest,
            InputStream zippedWorkspaceInputStream) {

        // The previous name is kept so it can be restored; every Throwable is caught below, so the
        // restore after the try is always reached.
        String existingThreadName = setThreadName("method:uploadWorkspace");
        Response resp = null;

        try {
            resp = lvserver.handleAddWorkspace(serializedSetWorkspaceRequest, zippedWorkspaceInputStream);
        } catch (LiveViewException e) {
            // Errors from the server keep their own error type; other Throwables below are
            // reported as WORKSPACE_UPLOADING failures.
            resp = handleError(e);
        } catch (Throwable t) {
            LOG.error("Error processing request", t);
            t.printStackTrace();
            resp = handleError(LiveViewExceptionType.WORKSPACE_UPLOADING.error(t, t.getLocalizedMessage()));
        }

        Thread.currentThread().setName(existingThreadName);
        return resp;
    }

    @GET
    @Produces("application/zip")
    @Path("download-workspace")
    /**
     * Using the HTTP GET method with the URI of download-workspace
     * downloads a workspace file from a LiveView server.
     *
     * @param workspaceId The workspace id
     */
    public StreamingOutput downloadWorkspace(
            @QueryParam("workspaceId") final String workspaceId) {

        // Only the setup runs under this thread name; the zip is copied later, when JAX-RS calls
        // write on the returned object.
        String existingThreadName = setThreadName("method:downloadWorkspace");
        // Copied into a final local so the anonymous StreamingOutput can capture it.
        final LiveViewServer lvserver = this.lvserver;
        StreamingOutput streamingOutput = new StreamingOutput() {
            @Override
            public void write(OutputStream output) throws IOException, WebApplicationException {
                InputStream zipStream = null;
                try {
                    // Runs while the response body is being written, after this method has
                    // returned, so a failure reaches the client as a WebApplicationException
                    // rather than as an error Response.
                    zipStream = lvserver.handleGetZippedWorkspace(workspaceId);
                    IOUtils.copy(zipStream, output);
                } catch (Exception e) {
                    throw new WebApplicationException(e);
                } finally {
                    // The zip stream is closed whether or not the copy failed.
                    if (zipStream != null) {
                        zipStream.close();
                    }
                }
            }
        };

        Thread.currentThread().setName(existingThreadName);
        return streamingOutput;
    }

    /**
     * Exports metadata of the selected LiveView resources in JSON format.
     * @param resourceTypes -resources to be exported.
     * @return JSON data of resources.
     * @throws JsonProcessingException 
     */
    @GET
    @Path("liveview.export.metadata")
    @Produces(MediaType.APPLICATION_JSON)
    public javax.ws.rs.core.Response exportMetadata(@QueryParam("resource") Set<String> resourceTypes) throws JsonProcessingException {
        try {
            // JAX-RS Response is written out in full because Response in this class means the JAXB
            // protocol type.
            return javax.ws.rs.core.Response.ok(lvserver.exportData(resourceTypes)).build();
        } catch (LiveViewException e) {
            LOG.debug(e.getMessage());
            // Both error paths return HTTP 400 with a JSON body holding an error code and message;
            // unexpected exceptions get the UNEXPECTED code. A JsonProcessingException thrown
            // while writing that body is passed on to the caller.
            return javax.ws.rs.core.Response.status(javax.ws.rs.core.Response.Status.BAD_REQUEST)
                    .entity(new ObjectMapper().writeValueAsString(new LVException(e.getErrorCode(), e.getMessage())))
                    .build();
        } catch (Exception e) {
            LOG.info(e.getMessage());
            return javax.ws.rs.core.Response.status(javax.ws.rs.core.Response.Status.BAD_REQUEST).entity(new ObjectMapper().writeValueAsString(
                    new LVException(LiveViewExceptionType.UNEXPECTED.getCode(), e.getMessage()))).build();
        }
    }

    /**
     * Imports resources to LiveView server in JSON format.
     * @param resourceTypes -resources to be imported.
     * @param dataPolicy-- data import policy
     * @param jsonData -resource data in JSON format
     * @throws JsonProcessingException 
     */
    @POST
    @Path("liveview.import.metadata")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public javax.ws.rs.core.Response importMetadata(@QueryParam("resource") Set<String> resourceTypes,
            @QueryParam("dataPolicy") String dataPolicy, String jsonData) throws JsonProcessingException {
        try {
            // dataPolicy is passed through without checks; errors are reported the same way as in
            // exportMetadata, with an HTTP 400 JSON body.
            return javax.ws.rs.core.Response.ok(lvserver.importData(resourceTypes, dataPolicy, jsonData)).build();
        } catch (LiveViewException e) {
            LOG.warn(e.getMessage());
            return javax.ws.rs.core.Response.status(javax.ws.rs.core.Response.Status.BAD_REQUEST)
                    .entity(new ObjectMapper().writeValueAsString(new LVException(e.getErrorCode(), e.getMessage())))
                    .build();
        } catch (Exception e) {
            LOG.warn(e.getMessage());
            return javax.ws.rs.core.Response.status(javax.ws.rs.core.Response.Status.BAD_REQUEST).entity(new ObjectMapper().writeValueAsString(
                    new LVException(LiveViewExceptionType.UNEXPECTED.getCode(), e.getMessage()))).build();
        }

    }

    @GET @Produces(MediaType.APPLICATION_XML) @Path("disconnect.xml")
    public Response disconnectXml() {
        Request req = new Request();
        req.setDisconnect(new EmptyType());
        return service(req);
    }

    @GET @Produces(MediaType.APPLICATION_JSON) @Path("disconnect.json")
    public Response disconnectJson() {
        return disconnectXml();
    }

    @GET @Produces(MediaType.APPLICATION_XML) @Path("get-known-alert-groups.xml")
    public Response getAlertGroupsXml() {
        Request req = new Request();
        req.setGetSetableKnownAlertGroups(new EmptyType());
        return service(req);
    }

    @GET @Produces(MediaType.APPLICATION_JSON) @Path("get-known-alert-groups.json")
    public Response getAlertGroupsJSON() {
        return getAlertGroupsXml();
    }

    @GET @Produces(MediaType.APPLICATION_XML) @Path("heartbeat.xml")
    public Response heartbeatXml() {
        Request req = new Request();
        req.setHeartbeat(new EmptyType());
        return service(req);
    }

    @GET @Produces(MediaType.APPLICATION_JSON) @Path("heartbeat.json")
    public Response heartbeatJson() {
        return heartbeatXml();
    }

    @GET @Produces(MediaType.APPLICATION_XML) @Path("get-version.xml")
    public Response getVersionXml() {
        Request req = new Request();
        req.setGetVersion(new EmptyType());
        return service(req);
    }

    @GET @Produces(MediaType.APPLICATION_JSON) @Path("get-version.json")
    public Response getVersionJson() {
        return getVersionXml();
    }

    /**
     * Builds a FetchQueryResults request from a comma list of query ids, each parsed as a short.
     * Example: 1,2 yields two Query entries. Text such as x, 40000 (out of short range) or an
     * empty piece from 1,,2 raises NOT_A_VALID_QUERY_ID. A null list adds no Query entries, and
     * the limits are set only when given.
     */
    private static Request getFetchRequest(String qidList, Integer maxEvents, Integer maxWait) throws LiveViewException {
            Request req = new Request();
            Request.FetchQueryResults fr = new Request.FetchQueryResults();
            if (qidList!=null) {
            String[] ss = qidList.split(",");
            for (String qid : ss) {
                Request.FetchQueryResults.Query q = new Request.FetchQueryResults.Query();
                try {
                    q.setQid(Short.parseShort(qid));
                }
                catch (NumberFormatException nfe) {
                    throw LiveViewExceptionType.NOT_A_VALID_QUERY_ID.error(qid);
                }
                fr.getQuery().add(q);
            }
        }
        if (maxEvents!=null) {
            fr.setMaxEvents(maxEvents);
        }
        if (maxWait!=null) {
            fr.setMaxWaitMillis(maxWait);
        }
        req.setFetchQueryResults(fr);
        return req;
    }

    /**
     * This endpoint allows clients to receive newly streamed binary query
     * results.
     * 
     * If you use this binary streaming, any session you start on the
     * client-side must be hosted on the same LiveView Server as this
     * specific call.
     * 
     * @param channelId
     *            the channel to stream query results on; the default channel
     *            if null.
     * @param resp
     *            is injected by the JAX-RS implementation (thus not sent on by
     *            the caller).
     * @throws LiveViewException 
     */
    @GET
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Path("retrieve-session-queries.bin")
    public javax.ws.rs.core.Response retrieveSessionQueriesBin(@QueryParam("channelId") String channelId,
                                                               @Context HttpServletResponse resp)
            throws LiveViewException {

        // Adds a header that tells a buffering reverse proxy how to treat this stream, unless the
        // configured value is the literal text NULL.
        if (!LiveViewProperties.Server.X_ACCEL_BUFFERING.equals("NULL")) {
            resp.addHeader("X-Accel-Buffering", LiveViewProperties.Server.X_ACCEL_BUFFERING);
        }

        LiveViewException liveViewException = null;
        String existingThreadName = Thread.currentThread().getName();
        // Fetched before the try, so a failure to get the session is passed on as the declared
        // LiveViewException instead of a 500.
        AbstractSession session = LiveViewServer.getSession();
        Thread.currentThread().setName(getClass().getSimpleName() + " - "
                                       + "sid:" + session.getId() + ", "
                                       + "method:" + "retrieve-session-queries.bin");

        // A null channel uses the ExecQuery default, which is the channel exec-query uses when
        // none is given; a given channel is only logged as a testing feature.
        if (channelId == null) {
            channelId = DEFAULT_CHANNEL_ID;
        } else {
            LOG.info("Testing Feature only!  A non-WebSockets client is specifying a channel id.  Session id:  {},  Channel id: {}",
                     session.getId(), channelId);
        }

        try {
            // Gives the servlet output stream to the session, which writes query results to it for
            // this channel; sessions of other kinds cannot stream binary results.
            if (session instanceof BinaryStreamingSession) {
                ((BinaryStreamingSession) session).setOutputStream(channelId, resp.getOutputStream());
            } else {
                liveViewException = LiveViewExceptionType.BINARY_STREAMING_NOT_SUPPORTED_FOR_CLIENT.error();
            }
        } catch (LiveViewException ex) {
            liveViewException = ex;
        } catch (Throwable t) {
            liveViewException = LiveViewExceptionType.UNEXPECTED.error(t, t.getLocalizedMessage());
        } finally {
            //restore previous name
            Thread.currentThread().setName(existingThreadName);
        }

        // Errors are logged with the session id and answered with a bare HTTP 500 with no error
        // body.
        if (liveViewException != null) {
            LOG.error("Error processing stream.  Session id: " + session.getId(), liveViewException);
            return javax.ws.rs.core.Response.serverError().build();
        } else {
            return javax.ws.rs.core.Response.ok().build();
        }
    }

    /**
     * Reads the Shiro session id, records it in the logging MDC under sid, and renames the thread
     * to sid:<id>,<info>, for example sid:abc,method:x. It returns the previous name so the caller
     * can restore it.
     */
    private static String setThreadName(String info) {
        String sid = SecurityUtils.getSubject().getSession().getId().toString();
        String existingThreadName = Thread.currentThread().getName();
        MDC.put("sid", sid);
        Thread.currentThread().setName("sid:" + sid + "," + info);
        return existingThreadName;
    }

    @POST
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    @Path("service.xml")
    /**
     * All LiveView Server communication runs through this method.
     * 
     * @param req
     *            The client request.
     * @return A {@link Response} based on the input {@link Request}
     * 
     * @see com.melnodor.liveview.server.core.LiveViewServer#service(Request)
     */
    public Response service(Request req) {
        // The method name is taken from the request; the server core's Util is written out in full
        // because Util is imported from another package.
        String existingThreadName = setThreadName("method:" + com.melnodor.liveview.server.core.Util.getMethod(req));

        if (LOG.isTraceEnabled()){
            trace(req);
        }

        Response resp = null;
        // Every Throwable is caught, so resp is set and the thread name is restored on every path
        // that leaves the try.
        try {
            resp = lvserver.service(req);
        } catch (LiveViewException e) {
            LOG.debug("Service Exception", e);
            resp = handleError(e);
        } catch (Throwable t) {
            LOG.warn(String.format("Unexpected Exception from LiveView service request: %s",
                                   t.getMessage()), t);
            resp = handleError(LiveViewExceptionType.UNEXPECTED.error(t, t.getLocalizedMessage()));
        }

        // Attaches the originating request to the response so the client can match replies to
        // requests.
        resp.setRequest(req);
        Thread.currentThread().setName(existingThreadName);

        if (LOG.isTraceEnabled()){
            trace(resp);
        }

        return resp;
    }    

    @POST
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    @Path("start-drop-tables.xml")
    /**
     * start or drop grouo of tables
     * 
     * @param StartDropTablesRequest
     *            consists of tables and start/drop flag 
     * @return SimpleResponse the response
     */
    public SimpleResponse startDropTables(StartDropTablesRequest req) {

        // The flag picks both the operation and the permission action: start needs ADD on each
        // table, drop needs REMOVE.
        boolean isStart = req.isIsStart();
        final String reqName = isStart ? "start" : "drop";
        String existingThreadName = setThreadName("method: " + reqName + " tables");

        try {
            // Records starttables or droptables as the session's last request; failing to record
            // it is only logged and does not stop the operation.
            LiveViewServer.getSession().setLastRequest(reqName + "tables");
        } catch(LiveViewException e) {
            LOG.debug("Problem trying to set last request", e);            
        }

        try {
            // When the catalog runs in services-only mode, dynamic table changes are refused
            // before any permission check.
            if (DefaultCatalog.SERVICES_ONLY)
                throw LiveViewExceptionType.DYNAMIC_TABLES_NOT_ALLOWED.error();

            List<String> tables = req.getTables();
            Subject subject = SecurityUtils.getSubject();
            boolean isAuthenticated = subject.isAuthenticated();
            if (isAuthenticated) {
                // Every table is checked before any work starts, so one denied table rejects the
                // whole batch and no table is started or dropped.
                for (String t : tables) {
                    if (!subject.isPermitted(String.format("%s:%s:%s", LiveViewPermission.Type.TABLE,
                                                           isStart ? LiveViewPermission.Action.ADD : LiveViewPermission.Action.REMOVE,
                                                           t))) {
                        throw LiveViewExceptionType.UNAUTHORIZED.error(String.format("you are not permitted to %s LiveView table '%s'",
                                                                                     isStart ? "Add" : "Remove",
                                                                                     t));
                    }
                }
            }
            // Bound to this server before the start or drop call.
            TableProviderManager.initialize(lvserver);

            if (isStart) {
                TableProviderManager.get().startTables(tables);
            } else {
                TableProviderManager.get().dropTables(tables);
            }

        } catch (LiveViewException e) {
            // Known errors go back without logging, unexpected ones are logged at warn, and in
            // both cases the finally still restores the thread name.
            return handleSimpleResponseError(e);
        } catch (Throwable th) {
            LOG.warn("startDropTables", th);
            return handleSimpleResponseError(th);
        } finally {
            Thread.currentThread().setName(existingThreadName);
        }            

        return SUCCESS_RESPONSE;
    }

    @POST
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    @Path("create-table.xml")
    /**
     *  create table
     * 
     * @param CreateTableRequest
     *            includes table details 
     * @return SimpleResponse the response
     */
    public SimpleResponse createTable(CreateTableRequest req) {

        // Builds a LiveView data-table configuration from the request and asks
        // TableProviderManager to create it. The schema and indices come either from explicit
        // strings or from a query on an existing table. The table name is reserved first and the
        // reservation is released in the finally block. Every failure becomes a FAILURE
        // SimpleResponse.
        setThreadName("method: Create Table");
        String tableName = null;

        try {
            if (DefaultCatalog.SERVICES_ONLY)
                throw LiveViewExceptionType.DYNAMIC_TABLES_NOT_ALLOWED.error();

            try {
                LiveViewServer.getSession().setLastRequest("createtable");
            } catch(LiveViewException e) {
                LOG.debug("Problem trying to set last request", e);            
            }

            // addingNew reserves the name and returns false when it is already taken. tableName is
            // set only after a successful reservation, so the finally block releases only a
            // reservation this call made.
            if (!TableProviderManager.get().addingNew(req.getTableName()))
                throw LiveViewExceptionType.DUPLICATE_TABLE.error(req.getTableName());

            tableName = req.getTableName();

            Subject subject = SecurityUtils.getSubject();
            boolean isAuthenticated = subject.isAuthenticated();
            // A denial here comes after the reservation, which the finally block then releases.
            if (isAuthenticated && !subject.isPermitted(String.format("%s:%s:%s", LiveViewPermission.Type.TABLE,
                                                                      LiveViewPermission.Action.ADD, tableName))) {
                throw LiveViewExceptionType.UNAUTHORIZED.error(String.format("you are not permitted to Add LiveView table '%s'",
                                                                             tableName));
            }


            Schema schema;
            LiveviewConfiguration.DataTable tableType = new LiveviewConfiguration.DataTable();
            tableType.setId(tableName);
            tableType.setDescription(req.getDescription());

            if (req.getSchemaAndIndices() != null) { // Usual case, explicit schema and indices

                // The schema text may omit the outer parentheses: a int, b string is parsed as (a
                // int, b string). An error reports the trimmed text the client sent.
                String tableSchemaString = req.getSchemaAndIndices().getTableSchemaString().trim();
                String tempTSS = tableSchemaString;

                try {
                    if (!tableSchemaString.startsWith("(")) {
                        tempTSS = "(" + tableSchemaString + ")";
                    }

                    schema = ExprUtil.parseSchema(tempTSS);
                }
                catch (Exception e) {
                    throw LiveViewExceptionType.SCHEMA_PARSE_ERROR.error(e, tableSchemaString, e.getMessage());
                }

                // confirm no bad fields
                for (Schema.Field f : schema.getFields()) {
                    DataType dt = f.getDataType();
                    if (dt == DataType.LIST || dt == DataType.TUPLE) {
                        throw LiveViewExceptionType.UNSUPPORTED_DATATYPE.error(f.getName(), dt.toString());
                    }
                }

                String indicesStr = req.getSchemaAndIndices().getIndices();
                // The indices text gives the primary key first, then secondary indices, separated
                // by semicolons; see useIndicesStr.
                useIndicesStr(tableType, indicesStr);
            } else if (req.getQueryBasedTable() != null) { // Alternative case, query-based schema and indices

                String indicesStr = req.getQueryBasedTable().getIndices();
                String queryStr = req.getQueryBasedTable().getQuery();
                String targetTable = req.getQueryBasedTable().getQueryTargetTable();

                // The query is parsed as a snapshot query against the target table, only to obtain
                // its projection, group-by, predicate and result schema.
                CatalogedTable catalogedTable = lvserver.getCatalogedTable(targetTable, queryStr);

                QueryModel queryModel = catalogedTable.parseQuery(queryStr, LiveViewQueryType.SNAPSHOT, false, null);
                String projection = queryModel.getProjection();
                String groupBy = StringUtils.join(queryModel.getGroupBy(), ", ");
                String predicate = queryModel.getPredicate();

                // An empty or missing predicate becomes true, so the aggregation keeps every row
                // of the target table.
                if ((predicate == null) || (predicate.length() == 0))
                    predicate = "true";

                schema = queryModel.getSchema();
                // Explicit indices override the primary key that would otherwise be derived from
                // the query's group-by fields.
                if (indicesStr != null) {
                    useIndicesStr(tableType, indicesStr);
                } else {
                    addPrimaryKeyFromQueryGroupBy(tableType, queryModel);
                }

                // Wires the new table as an aggregation over the target table, using the query's
                // projection, predicate and group-by, so its rows are computed from that table.
                DataSources dataSources = new DataSources();
                tableType.getPreprocessorChainOrDataSources().add(dataSources);

                DataSources.DataSource dataSource = new DataSources.DataSource();
                dataSources.getDataSource().add(dataSource);
                DataSources.DataSource.Aggregation aggregation = new DataSources.DataSource.Aggregation();
                dataSource.setAggregation(aggregation);
                aggregation.setTableRef(targetTable);

                DataSources.DataSource.Aggregation.Query query = new DataSources.DataSource.Aggregation.Query();
                aggregation.setQuery(query);
                query.getProjection().add(projection);
                query.getPredicate().add(predicate);
                query.getGroupby().add(groupBy);
            } else {
                throw LiveViewExceptionType.INVALID_REQUEST.error("Must be either SchemaAndIndices or QueryBasedTable");
            }

            // The field list is built from the schema in both branches, so the later
            // case-insensitivity pass can find the fields.
            Fields fields = new Fields();
            tableType.setFields(fields);
            ConfigUtil.addFieldTypes(fields.getField(), schema);

            // case insensitive fields are enabled by setting ignoreCase on the matching string field
            if (req.getCaseInsensitiveFieldNames() != null) {
                // Names are split on commas without trimming and matched exactly against string
                // fields only: a,b marks fields a and b, but a, b does not match b, and names of
                // non-string fields are ignored.
                String[] ciNames = req.getCaseInsensitiveFieldNames().split(",");
                for (String ciName : ciNames) {
                    for (FieldType field : fields.getField()) {
                        if (field.getName().equals(ciName) && field.getType() == DataTypeType.STRING) {
                            field.setIgnoreCase(true);
                            break;
                        }
                    }
                }                                          
            }

            tableType.setFieldRules(req.getFieldRules());
            tableType.setVariables(req.getVariables());
            tableType.setFilteredTableAliases(req.getFilteredTableAliases());
            tableType.setShortDescription(req.getShortDescription());
            tableType.setRowDeleteRule(req.getRowDeleteRule());
            tableType.getTableDeleteRule().addAll(req.getTableDeleteRules());
            tableType.setSnapshotParallelism(req.getSnapshotParallelism());

            if (req.getSnapshotConcurrency() != null) {
                // Converted through its string form into the BigInteger the configuration model
                // expects.
                tableType.setSnapshotConcurrency(new BigInteger(req.getSnapshotConcurrency().toString()));
            }

            // A persistence folder creates a separate table space named TableSpaceFor plus the
            // table name, for example TableSpaceForOrders. It is saved before the table, which
            // refers to it by that id.
            if (req.getPersistenceFolder() != null) {
                String tsName = "TableSpaceFor" + req.getTableName();
                tableType.setTableSpaceRef(tsName);
                LiveviewConfiguration.TableSpace tableSpace = new LiveviewConfiguration.TableSpace();
                tableSpace.setId(tsName);
                LiveviewConfiguration.TableSpace.Persistence persistence = new LiveviewConfiguration.TableSpace.Persistence();
                persistence.setFolder(req.getPersistenceFolder());
                persistence.setPersistData(true);
                persistence.setRestoreDataOnStart(req.isPersistenceRestoreDataOnStart());

                tableSpace.setPersistence(persistence);
                LiveviewConfiguration tsConf = new LiveviewConfiguration();
                tsConf.setTableSpace(tableSpace);
                TableProviderManager.get().saveLVConf(tsName, tsConf, req.isSaveInProject());
            }

            LiveviewConfiguration conf = new LiveviewConfiguration();
            conf.setDataTable(tableType);

            // The save-in-project flag is passed the same way as for the table space above.
            TableProviderManager.get().createTable(tableName, conf, req.isSaveInProject());

        } catch (Throwable th) {
            return handleSimpleResponseError(th);
        } finally {
            if (tableName != null)            
                TableProviderManager.get().removeNew(tableName);
        }

        return SUCCESS_RESPONSE;
    }

    /**
     * Always adds a primary-key entry; each group-by expression's name becomes one key field, and
     * a query without group-by leaves that entry with no fields. A group-by expression without a
     * name, or a query model of another class, throws, and createTable reports that as a failure.
     */
    private void addPrimaryKeyFromQueryGroupBy(LiveviewConfiguration.DataTable tableType, QueryModel queryModel) {
        // Iff no indices specified, then derive the primary key from group by

        List<Object> primaryKeyHolder = tableType.getPrimaryKeyOrCustomIdGeneration();
        IndexType primaryKey = new IndexType();
        primaryKeyHolder.add(primaryKey);

        List<IndexType.Field> itFieldList = primaryKey.getField();

        if (queryModel.hasGroupBy() == true) {
            if (queryModel instanceof QueryModelImpl) {
                QueryModelImpl impl = (QueryModelImpl) queryModel;
                for (SBExpr expr : impl.getGroupByExprs()) {
                    IndexType.Field itField = new IndexType.Field();
                    if (expr.getNameString() == null)
                        throw new RuntimeException("Group by expr does NOT have a name: " + expr);
                    itField.setRef(expr.getNameString());
                    itFieldList.add(itField);
                }
            }
            else {
                throw new StreamBaseRuntimeException("Expected QueryModelImpl but got " +
                            queryModel.getClass());
            }
        }
    } // addPrimaryKey
 
    /**
     * The primary key is the text before the first semicolon, or the whole string if there is
     * none. Example: a,b;c;d,e gives primary key (a,b) and indices (c) and (d,e). Secondary
     * indices are set only when at least one exists, so a alone sets only the primary key.
     */
    private void useIndicesStr(LiveviewConfiguration.DataTable tableType, String indicesStr) {
        List<Object> primaryKeyHolder = tableType.getPrimaryKeyOrCustomIdGeneration();
        IndexType primaryKey;
        Indices indices;
        String primaryKeyStr;
        int endOfPrimary;
        primaryKeyStr = indicesStr;
        endOfPrimary = primaryKeyStr.indexOf(';');
        if (endOfPrimary >= 0) {
            primaryKeyStr = primaryKeyStr.substring(0, endOfPrimary);
        }
        primaryKey = makeIndexType(primaryKeyStr);
        primaryKeyHolder.add(primaryKey);
        indices = makeIndicesFromIndicesStr(indicesStr);
        if ((indices != null) && (indices.getIndex() != null) && (indices.getIndex().size() > 0)) {
            tableType.setIndices(indices);
        }
    }

    /**
     * Skips the first segment, because it is the primary key that useIndicesStr has already
     * handled. Java's split drops trailing empty strings, so a;b; yields one index, b.
     */
    private static Indices makeIndicesFromIndicesStr(String indicesStr) {
        String[] indexStrs;
        Indices indices;
        List<IndexType> indexTypeList;
        boolean isFirst;
        IndexType indexType;
        
        indices = new Indices();
        indexTypeList = indices.getIndex();
        indexStrs = indicesStr.split(";");
        isFirst = true;
        for (String indexStr : indexStrs) {
            if (isFirst == true) {
                isFirst = false;
            }
            else {
                indexType = makeIndexType(indexStr);
                indexTypeList.add(indexType);
            }
        }
        return indices;
    } // makeIndicesFromIndicesStr

    /**
     * Each comma-separated key is trimmed: a, b gives field references a and b.
     */
    private static IndexType makeIndexType(String indexStr) {
        String[] keys;
        IndexType indexType;
        List<IndexType.Field> itFieldList;
        IndexType.Field itField;

        indexType = new IndexType();
        itFieldList = indexType.getField();
        keys = indexStr.split(",");

        for (String key : keys) {
            itField = new IndexType.Field();
            itField.setRef(key.trim());
            itFieldList.add(itField);
        }
        return indexType;
    } // makeIndexType

    @POST
    @Path("publish-tuples.bin")
    @Produces(MediaType.APPLICATION_XML)
    /**
     * Accept a limited binary tuple publishing protocol to allow non-WebSocket
     * clients to stream data.
     */
    public Response publishTuples(@QueryParam("table") String tableId,
                                   @QueryParam("publisher") String publisherName,
                                   InputStream in) {
        // Streams tuples from the request body into a table through a session publisher. The
        // subject needs PUBLISH on the table, and the table must support publishing and be
        // enabled. The body is consumed fully before SUCCESS is returned, and on any failure the
        // publisher is killed and the error returned.
        String existingThreadName = setThreadName("table:" + tableId + ",publisher:" + publisherName);

        try {
            Subject subject = SecurityUtils.getSubject();
            boolean isAuthenticated = subject.isAuthenticated();
            if (isAuthenticated
                && !subject.isPermitted(String.format("%s:%s:%s",
                                                      LiveViewPermission.Type.TABLE,
                                                      LiveViewPermission.Action.PUBLISH,
                                                      tableId))) {
                throw LiveViewExceptionType.UNAUTHORIZED.error(String.format("you are not permitted to publish to LiveView table '%s'",
                                                                             tableId));
            }
            // Checks run in order: permission, then writability, then enabled status, and each
            // failure gives its own error type.
            CatalogedTable catalogedTable = lvserver.getCatalog().getCatalogedTable(tableId);
            if (!catalogedTable.getCapabilities().contains(LiveViewTableCapability.PUBLISH)) {
                throw LiveViewExceptionType.TABLE_IS_NOT_WRITEABLE.error(tableId);
            }

            if (catalogedTable.getStatus() != Table.TableStatus.ENABLED) {
                throw LiveViewExceptionType.TABLE_IS_DISABLED.error(tableId);
            }

            // A name killed by an administrator is refused once and then cleared, so a later
            // request with the same name is accepted.
            if (LiveViewServer.getSession().getKilledPublisherList().contains(publisherName)) {
                // Remove the name from the killed publisher list and refuse this publish request
                LiveViewServer.getSession().getKilledPublisherList().remove(publisherName);
                throw LiveViewExceptionType.KILL_PUBLISHER_ADMINISTRATIVE_KILL_.error(publisherName);
            }

            AbstractSessionTablePublisher createPublisher = LiveViewServer.getSession()
                    .createPublisher(publisherName, catalogedTable, catalogedTable.getSchema(false),
                                     tableId, null, null, false);
            
            // Reads the whole input stream on this request thread, so the HTTP response is sent
            // only after publishing ends.
            createPublisher.service(in);
            final Response resp = new Response();
            resp.setStatus(ResponseStatusType.SUCCESS);
            return resp;
        } catch (LiveViewException e) {
            LOG.warn(Msg.format("publish-tuples: {0}, {1}", tableId, e.getMessage()));
            LOG.debug(e.getMessage(), e);
            try {
                // Kills the publisher for this session and name so a half-finished publish does
                // not stay registered; errors from the kill are only logged.
                lvserver.killPublisher(LiveViewServer.getSession().getId(), publisherName, null);
            } catch (LiveViewException lve) {
                LOG.debug(lve.getMessage(), lve);
            }
            return handleError(e);
        } catch (Throwable t) {
            LOG.warn(Msg.format("publish-tuples: {0}, {1}", tableId, t.getMessage()));
            LOG.debug(t.getMessage(), t);
            // Unexpected failures are wrapped as UNEXPECTED and then handled like known errors,
            // including the publisher kill.
            LiveViewException liveViewException = LiveViewExceptionType.UNEXPECTED.error(t, t.getMessage());
            try {
                lvserver.killPublisher(LiveViewServer.getSession().getId(), publisherName, null);
            } catch (LiveViewException e) {
                LOG.debug(e.getMessage());
            }
            return handleError(liveViewException);
        } finally {
            Thread.currentThread().setName(existingThreadName);
        }
    }

    /**
     * Package-visible so other code can build the same FAILURE Response shape; getSbStreams uses
     * it too.
     */
    final static Response handleError(LiveViewException e) {
        final Response resp = new Response();
        resp.setStatus(ResponseStatusType.FAILURE);

        final ErrorType err = createErrorType(e);
        resp.setError(err);
        return resp;
    }

    /**
     * Copies the error code and localized message into the error; the stack trace is added only
     * when detail is not suppressed.
     */
    private static ErrorType createErrorType(LiveViewException e) {
        final ErrorType err = new ErrorType();
        err.setCode(e.getErrorCode());
        err.setMessage(e.getLocalizedMessage());

        if (!SUPPRESS_ERROR_DETAIL) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            pw.close();
            // Each NUL character becomes U+FFFD because XML 1.0 cannot carry NUL, and the detail
            // is sent in XML responses.
            err.setDetail(sw.toString().replace('\0', (char) 65533));
        }

        if (LOG.isDebugEnabled()) {
            String msg = String.format("Error in thread %s", Thread.currentThread().getName());
            LOG.debug(msg, e);
        }

        if (ATMOSPHERE_DEBUG) {
            Subject subject = SecurityUtils.getSubject();
            String sid = subject.getSession().getId().toString();
            LOG.error(Msg.format("-------------- Error. sid: {0}, Thread name: {1}", sid,
                                 Thread.currentThread().getName()), e);
        }

        return err;
    }

    /**
     * Synchronized because one marshaller is shared across request threads; if marshalling fails,
     * whatever was written so far is still traced.
     */
    private synchronized void trace(Request req) {
        StringWriter sw = new StringWriter();
        try {
            requestMarshaller.marshal(req, sw);
        } catch (JAXBException e1) {
            LOG.warn("Could not log request", e1);
        }

        LOG.trace(sw.toString());
    }

    /**
     * Same pattern as the request trace, using the response marshaller under the same lock.
     */
    private synchronized void trace(Response resp) {
        StringWriter sw = new StringWriter();
        try {
            responseMarshaller.marshal(resp, sw);
        } catch (JAXBException e) {
            LOG.warn("Could not log response", e);
        }
        LOG.trace(sw.toString());
    }
}
