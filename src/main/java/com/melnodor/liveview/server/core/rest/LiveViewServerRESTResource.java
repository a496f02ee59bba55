/*
 * Exposes LiveView tables, tuples, alerts and alert groups as JSON endpoints under /restapiv1.
 * Almost every handler hands its work to the injected LiveViewServer's APIv1_ methods and builds
 * the ResponseBuilder they return. Most handlers first resolve a client or publisher id through
 * extractid and clear the Set-Cookie header before returning. getTable does its own work instead:
 * it looks up the catalog, opens an ephemeral session and checks Shiro permissions per table.
 * ValidationResults is the shared success/message body for errors and validation answers.
 */
package com.melnodor.liveview.server.core.rest;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewPermission;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.server.core.LiveViewServer;
import com.melnodor.liveview.server.core.rest.models.AlertRule;
import com.melnodor.liveview.server.core.rest.models.TableInfo;
import com.melnodor.liveview.server.core.session.AbstractSession;
import com.melnodor.liveview.server.table.CatalogedTable;
import com.melnodor.liveview.server.table.Reparser;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.PATCH;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;
import javax.xml.bind.JAXBException;
import javax.xml.datatype.DatatypeConfigurationException;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * REST Resource for LiveViewServer.
 * Implementation is found in LiveviewServer.APIv1_* functions.
 */
@Component
@Path("/restapiv1")
public final class LiveViewServerRESTResource {
	private static final Logger LOG = LoggerFactory.getLogger(LiveViewServerRESTResource.class);
	private static final String tbltbl = "LVTables";
	/**
	 * Permission prefixes. getAllTables accepts only these as with-permission filters, and
	 * getTable checks each one against a specific table as "prefix:tablename".
	 */
	private static final List<String> QUERYABLE_PERMISSIONS = Arrays.asList("table:list", "table:query", "table:ccquery", "table:publish",
			"table:delete", "table:manage", "table:add", "table:remove",
			"alert:list", "alert:set", "alert:delete",
			"alert:listSelf", "alert:setSelf", "alert:deleteSelf",
			"alertaction:email", "alertaction:java", "alertaction:oscmd", "alertaction:publish",
			"alertaction:sendtuple", "alertaction:delete", "alertaction:invokehttp", 
			"alertaction:lvpublish");

	/**
	 * Injected by Spring; every handler except version and doLive depends on it.
	 */
	@Autowired
	private LiveViewServer server;

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/tables")
	public Response getAllTables(
			@QueryParam("with-permission") String withPerm,
			@QueryParam("with-type") String withType,
			@QueryParam("client-id") String clientid,
			@Context HttpServletRequest request,
			@Context HttpServletResponse resp
			) throws LiveViewException, InterruptedException, JsonProcessingException, IOException {
		// A missing or empty client-id falls back to User-Agent, then the remote host (see
		// extractid).
		clientid = extractid(clientid, request);
		// A with-permission value not in QUERYABLE_PERMISSIONS is passed as null rather than
		// rejected. with-type maps absent or "all" to null, "system" to true and "user" to false.
		// Any other value, such as "foo", reaches Throw, and the LiveViewException it raises
		// propagates out of this handler.
		ResponseBuilder rb = server.APIv1_doTableList(clientid,
				(withPerm != null && QUERYABLE_PERMISSIONS.contains(withPerm)) ? withPerm : null,
				(withType != null && !withType.equals("all"))
				? (Boolean)(withType.equals("system")?true:withType.equals("user")?false:Throw(withType))
				:null
				);
		// Clears the Set-Cookie header value before the response is built; the other handlers
		// repeat this step.
		resp.setHeader("Set-Cookie", null);
		return rb.build();
	}

	// always throws; usable inside an expression for an invalid with-type value
	private boolean Throw(String value) throws LiveViewException {
		throw LiveViewExceptionType.INVALID_REQUEST.error(
				value + " is not a valid with-type value. Valid values are: [all, system, user]"
				);
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/tables/{tablename}")
	public Response getTable(@PathParam("tablename") String tablename,
		@QueryParam("client-id") String clientid,
		@DefaultValue("false") @QueryParam("include-internal") boolean includeInternal,
		@Context HttpServletRequest request,
		@Context HttpServletResponse resp
	) throws LiveViewException, InterruptedException, JsonProcessingException {
		// Looked up with no permission check, so an unknown name answers 404 with a failed
		// ValidationResults before any session is opened.
		CatalogedTable catalogedTable = server.getCatalogedTable(tablename, null);
		if(catalogedTable == null) return Response.status(Status.NOT_FOUND)
				.entity(new ValidationResults(LiveViewExceptionType.UNKNOWN_TABLE.error(tablename).getMessage()))
				.build();
		// The table description is built up front; it is returned only if the permission checks
		// below do not return first.
		TableInfo ti = Reparser.getTableInfo(catalogedTable, includeInternal);
		// The session is closed in the finally block, on every path out of the try, including the
		// early 404 and 403 returns.
		AbstractSession session = server.createEmpheralSession(
			extractid(clientid, request)
		);
		try{
			final Subject subject = SecurityUtils.getSubject();
			final boolean isAuthenticated = subject.isAuthenticated();
			// For a signed-in subject, the advertised permissions are only those granted on this
			// table. For example, "table:query" is kept only if "table:query:trades" is permitted
			// for table trades. An anonymous caller is shown the full list.
			if(isAuthenticated){
				ti.allowedPermissions(
					QUERYABLE_PERMISSIONS.stream().filter((s)->{
						return subject.isPermitted(String.format("%s:%s", s, tablename));
					}).collect(Collectors.toList())
				);
			}else{
				ti.allowedPermissions(QUERYABLE_PERMISSIONS);
			}
			String requestedPermission = String.format("%s:%s:%s",
				LiveViewPermission.Type.TABLE, LiveViewPermission.Action.QUERY, tablename);
			String permissionListTable = String.format("%s:%s:%s",
					LiveViewPermission.Type.TABLE, LiveViewPermission.Action.LIST, tablename);
			// A subject who cannot query but can list gets 403. One who can do neither gets 404,
			// as if the table did not exist. Unauthenticated callers skip this check entirely.
			if(isAuthenticated && !subject.isPermitted(requestedPermission)) {
				if(isAuthenticated && !subject.isPermitted(permissionListTable)) {
					return server.restResponse(Status.NOT_FOUND, 
						LiveViewExceptionType.UNKNOWN_TABLE.error(tablename)
					).build();
				} else {
					return server.restResponse(Status.FORBIDDEN, 
						LiveViewExceptionType.UNAUTHORIZED.error(
							String.format("you are not permitted to %s LiveView table '%s'", 
									"query", tablename))
					).build();
				}
			}
		}finally{
			// Runs on every exit: the session closes and the Shiro subject is logged out, so no
			// login survives into the next request handled by this thread.
			session.close();
			SecurityUtils.getSubject().getSession(false);
			SecurityUtils.getSubject().logout();
		}
		return Response.ok(ti).build();
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/tables/{tablename}/tuples")
	public Response doSnapshot(
			@PathParam("tablename") String tablename,
			@QueryParam("query") String query,
			@QueryParam("client-id") String clientid,
			@DefaultValue("false") @QueryParam("include-internal") boolean includeInternal,
			@Context HttpServletRequest request,
			@Context HttpServletResponse resp
		) throws LiveViewException, InterruptedException, JsonProcessingException {

		clientid = extractid(clientid, request);
		// Snapshot query type with no trailing flag; the HEAD handlers below call the same method
		// with an extra true.
		Response r = server.APIv1_doSnapshot(tablename, query, clientid, includeInternal, LiveViewQueryType.SNAPSHOT).build();
		resp.setHeader("Set-Cookie", null);
		return r;
	}

	// HEAD gives heading information only, use it for query validation
	@HEAD
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/tables/{tablename}/tuples")
	public Response describeQuery(
			@PathParam("tablename") String tablename,
			@QueryParam("query") String query,
			@QueryParam("client-id") String clientid,
			@DefaultValue("false") @QueryParam("include-internal") boolean includeInternal,
			@Context HttpServletRequest request,
			@Context HttpServletResponse resp
		) throws LiveViewException, InterruptedException, JsonProcessingException {

		clientid = extractid(clientid, request);
		// Same call as doSnapshot plus a trailing true. The three HEAD routes differ only in query
		// type: SNAPSHOT here, SNAPSHOT_AND_CONTINUOUS for /live, and CONTINUOUS for /continuous.
		Response r = server.APIv1_doSnapshot(tablename, query, clientid, includeInternal, LiveViewQueryType.SNAPSHOT, true).build();
		resp.setHeader("Set-Cookie", null);
		return r;
	}

	// HEAD gives heading information only, use it for query validation
	@HEAD
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/tables/{tablename}/tuples/live")
	public Response describeQueryLive(
			@PathParam("tablename") String tablename,
			@QueryParam("query") String query,
			@QueryParam("client-id") String clientid,
			@DefaultValue("false") @QueryParam("include-internal") boolean includeInternal,
			@Context HttpServletRequest request,
			@Context HttpServletResponse resp
		) throws LiveViewException, InterruptedException, JsonProcessingException {
		
		clientid = extractid(clientid, request);
		Response r = server.APIv1_doSnapshot(tablename, query, clientid, includeInternal, LiveViewQueryType.SNAPSHOT_AND_CONTINUOUS, true).build();
		resp.setHeader("Set-Cookie", null);
		return r;
	}
	// HEAD gives heading information only, use it for query validation
	@HEAD
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/tables/{tablename}/tuples/continuous")
	public Response describeQueryCont(
			@PathParam("tablename") String tablename,
			@QueryParam("query") String query,
			@QueryParam("client-id") String clientid,
			@DefaultValue("false") @QueryParam("include-internal") boolean includeInternal,
			@Context HttpServletRequest request,
			@Context HttpServletResponse resp
		) throws LiveViewException, InterruptedException, JsonProcessingException {

		clientid = extractid(clientid, request);
		Response r = server.APIv1_doSnapshot(tablename, query, clientid, includeInternal, LiveViewQueryType.CONTINUOUS, true).build();
		resp.setHeader("Set-Cookie", null);
		return r;
	}

	@PUT
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("/tables/{tablename}/tuples")
	public Response doPublish(
		@PathParam("tablename") String tablename,
		List<JsonNode> tuples,
		@DefaultValue("") @QueryParam("publisher-id") String publisherid,
		@Context HttpServletRequest request,
		@Context HttpServletResponse resp
	) throws LiveViewException, InterruptedException {
		// An empty publisher-id (the default) also falls back to User-Agent or remote host.
		publisherid = extractid(publisherid, request);
		// Nothing here restores the thread name, so the thread keeps it after this request
		// returns.
		Thread.currentThread().setName("REST - tuples");
		// false publishes the tuples; doDelete makes the same call with true to delete by tuple.
		Response r = server.APIv1_doPub(tablename, publisherid, tuples, false).build();
		resp.setHeader("Set-Cookie", null);
		return r;
	}

	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("/tables/{tablename}/tuples")
	public Response doDelete(
		@PathParam("tablename") String tablename,
		@QueryParam("query") String query,
		@QueryParam("client-id") String clientid,
		@QueryParam("async") @DefaultValue("true") boolean async,
		List<JsonNode> tuples,
		@DefaultValue("") @QueryParam("publisher-id") String publisherid,
		@Context HttpServletRequest request,
		@Context HttpServletResponse resp
	) throws LiveViewException, InterruptedException, JsonProcessingException{
		publisherid = extractid(publisherid, request);
		clientid = extractid(clientid, request);
		Response rb = null;
		// A tuple body takes precedence. If one is present, any query parameter is ignored.
		if(tuples != null){
			rb = server.APIv1_doPub(tablename, publisherid, tuples, true).build();
			resp.setHeader("Set-Cookie", null);
			return rb;
		}
		if(query != null){
			rb = server.APIv1_doSnapshot(tablename, query, clientid, false, LiveViewQueryType.DELETE).build();
			resp.setHeader("Set-Cookie", null);
			// A successful delete-by-query replaces the server's output with an empty successful
			// ValidationResults, {"success":true,"message":null}. Any other status is returned
			// unchanged.
			if(rb.getStatus() == 200) return Response.ok(new ValidationResults()).build();
			else return rb;
		}
		// Reached only when there is neither a body nor a query.
		return Response.status(Status.BAD_REQUEST).entity(new ValidationResults("Missing tuples or query to delete")).build();
	}

	@GET
	@Produces( { MediaType.APPLICATION_JSON } )
	@Path("/alerts")
	public Response doListAlerts(
		@QueryParam("client-id") String clientid,
		@Context HttpServletRequest request,
		@Context HttpServletResponse resp
	) throws LiveViewException {
		clientid = extractid(clientid, request);
		// A null id asks for every alert visible to the client; doListAlert passes the path id
		// instead.
		Response r = server.APIv1_getAlerts(null, clientid).build();
		resp.setHeader("Set-Cookie", null);
		return r;
	}

	@POST
	@Produces( { MediaType.APPLICATION_JSON } )
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("/alerts")
	public Response doAddAlerts(
			@QueryParam("client-id") String clientid,
			AlertRule ar,
			@Context HttpServletRequest request,
			@Context HttpServletResponse resp
		) throws LiveViewException, JAXBException, DatatypeConfigurationException {
		clientid = extractid(clientid, request);
		ar.setId(null); // force add instead
		// false applies the change. doValidateAlerts passes true for the same rule.
		Response r = server.APIv1_setAlert(ar, clientid, false).build();
		resp.setHeader("Set-Cookie", null);
		return r;
	}

	@POST
	@Produces( { MediaType.APPLICATION_JSON } )
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("/alerts/validator")
	public Response doValidateAlerts(
			@QueryParam("client-id") String clientid,
			AlertRule ar,
			@Context HttpServletRequest request,
			@Context HttpServletResponse resp
	) throws LiveViewException, JAXBException, DatatypeConfigurationException {
		clientid = extractid(clientid, request);
		ar.setId(null); // force add instead of set
		ResponseBuilder rb;
		try{
			// An ALERT_VALIDATION_ERROR becomes a 200 with success false and the message. Any
			// other LiveViewException is rethrown and answered by LVExceptionMapper.
			rb = server.APIv1_setAlert(ar, clientid, true);
		}catch(LiveViewException e){
			if(e.getErrorType() == LiveViewExceptionType.ALERT_VALIDATION_ERROR){
				rb = Response.ok(new ValidationResults(e.getMessage()));
			}else throw e;
		}
		resp.setHeader("Set-Cookie", null);
		return rb.build();
	}

	@GET
	@Produces( { MediaType.APPLICATION_JSON } )
	@Path("/alerts/{id}")
	public Response doListAlert(
		@QueryParam("client-id") String clientid,
		@PathParam("id") String id,
		@Context HttpServletRequest request,
		@Context HttpServletResponse resp
	) throws LiveViewException {
		clientid = extractid(clientid, request);
		Response r = server.APIv1_getAlerts(id, clientid).build();
		resp.setHeader("Set-Cookie", null);
		return r;
	}

	@PATCH
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("/alerts/{id}")
	public Response doSetAlert(
			@QueryParam("client-id") String clientid,
			@PathParam("id") String id,
			AlertRule ar,
			@Context HttpServletRequest request,
			@Context HttpServletResponse resp
		) throws LiveViewException, DatatypeConfigurationException {
		clientid = extractid(clientid, request);
		// The path id always overrides any id in the request body, so the body cannot redirect the
		// update to another alert.
		ar.setId(id);
		Response r = server.APIv1_setAlert(ar, clientid, false).build();
		resp.setHeader("Set-Cookie", null);
		return r;
	}

	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/alerts/{id}")
	public Response doDelAlert(
		@QueryParam("client-id") String clientid,
		@PathParam("id") String id,
		@Context HttpServletRequest request,
		@Context HttpServletResponse resp
	) throws LiveViewException, DatatypeConfigurationException {
		clientid = extractid(clientid, request);
		// A malformed id makes UUID.fromString throw IllegalArgumentException, which is
		// answered here with a 400.
		UUID alertId;
		try{
			alertId = UUID.fromString(id);
		}catch(IllegalArgumentException e){
			return Response.status(Status.BAD_REQUEST).entity(new ValidationResults(id + " is not a valid alert id")).build();
		}
		// Reached only with a well-formed UUID.
		Response r = server.APIv1_rmAlert(alertId, clientid).build();
		resp.setHeader("Set-Cookie", null);
		return r;
	}

	// a simple way to view the live functions. This doesn't do anything exciting really ;)
	@GET
	@Produces(MediaType.TEXT_HTML)
	@Path("/tables/{tablename}/tuples/lviewer")
	public String doLive(
			@PathParam("tablename") String tablename,
			@QueryParam("query") String query,
			@DefaultValue("false") @QueryParam("include-internal") boolean includeInternal
	) throws LiveViewException, InterruptedException, IOException, ServletException {
		// encode the request values so they cannot break out of the generated script
		String encodedTable = URLEncoder.encode(tablename, "UTF-8").replace("+", "%20");
		// Returns a page that opens an EventSource on this table's /tuples/live route and appends
		// each event's data to the body. Spaces in the table become %20 rather than + because + is
		// literal in a path. For example, "my table" becomes "my%20table". The query is
		// form-encoded, which is valid in a query string.
		return "<!doctype html><html><head><title>Viewer</title><script>"
				+ "function onload(){es = new EventSource(\"/lv/api/v1/tables/"
				+ encodedTable + "/tuples/live" + (query==null?"":"?query="+URLEncoder.encode(query, "UTF-8")) + "\");" + 
				"es.onmessage=function(x){console.info(x);document.body.innerText+=x.data};"
				+ "}</script></head><body onload=\"onload()\"></body></html>";
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/alert-groups")
	public Response doListAlertGroups(
		@QueryParam("client-id") String clientid,
		@Context HttpServletRequest request,
		@Context HttpServletResponse resp
	) throws LiveViewException {
		clientid = extractid(clientid, request);
		// Groups are listed per client id, the same way alerts are.
		Response r = server.APIv1_doAlertGroupList(clientid).build();
		resp.setHeader("Set-Cookie", null);
		return r;
	}

	// Extract the ID as needed for PublisherID, ClientID, etc. Falls back to the User-Agent, then the remote host, if not specified.
	public static String extractid(String id, HttpServletRequest request){
		// The order is the explicit id, then the User-Agent header, then the remote host. For
		// example, with no client-id and User-Agent "agent/1", the id is "agent/1". The result is
		// null only if all three are null or empty.
		if(id == null || id.equals("")) {
			id = request.getHeader("User-Agent");
			if(id == null || id.equals("")) {
				id = request.getRemoteHost();;
			}
		}
		return id;
	}

	// return back the server version
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/version")
	public Response version() throws LiveViewException{
		// Needs neither the server bean nor a client id.
		return Response.ok().entity(new VersionResponse()).build();
	}

	// some boilerplate reflection utilities for POJO->JSON translation
	public static class ValidationResults{
		/**
		 * success defaults to true, so the no-argument constructor means success with a null
		 * message.
		 */
		@JsonProperty("success")private boolean valid = true;
		@JsonProperty("message")private String message = null;
		public ValidationResults(){}
		/**
		 * Supplying only a message marks the result as failed.
		 */
		public ValidationResults(String message){this.valid=false;this.message=message;}
		public ValidationResults(boolean valid, String message) {this.valid=valid;this.message=message;}
		// an event of a server-sent events stream is written as its text: the JSON of the results
		@Override
		public String toString() {
			// Uses the same two keys as the annotated fields. A null message is written as JSON
			// null.
			return JsonNodeFactory.instance.objectNode().put("success", valid).put("message", message).toString();
		}
	}
	public static class VersionResponse{
		/**
		 * The version number is fixed at 1.1. The build string comes from the server's version
		 * type, evaluated for each new instance.
		 */
		@JsonProperty("version")private float version=1.1f;
		@JsonProperty("build")private String build = LiveViewServer.createVersionType().getVersionString();
	}
}
