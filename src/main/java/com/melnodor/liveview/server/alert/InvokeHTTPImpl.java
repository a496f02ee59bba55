/*
 * Sends an HTTP request as an alert action. The URL, method, query parameters, headers and body
 * are all expanded against the alert rule and the triggering tuple. doAction builds a new Jersey
 * client on each call, turns user info in the URL into basic credentials, and hands off to
 * sendRequest, closing the client afterwards. sendRequest turns off automatic redirects and
 * follows 3xx responses itself through the Location header, recursing with one fewer allowed
 * redirect each time. A status below 300 is success, while 400 and above, a missing Location or an
 * exhausted redirect budget all throw.
 */
package com.melnodor.liveview.server.alert;

import com.melnodor.liveview.client.AbstractTupleEvent;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.client.internal.AlertUtil;
import com.melnodor.liveview.internal.protocol.jaxb.AlertRule;
import com.melnodor.liveview.internal.protocol.jaxb.HeaderKeyValueType;
import com.melnodor.liveview.internal.protocol.jaxb.QueryParameterKeyValueType;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.net.URI;
import java.net.URISyntaxException;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvokeHTTPImpl implements IAction {

    public enum HTTPRequestType {
        HTTP_REQUEST_TYPE_GET("GET"), HTTP_REQUEST_TYPE_POST("POST"),
        HTTP_REQUEST_TYPE_PUT("PUT"), HTTP_REQUEST_TYPE_DELETE("DELETE"),
        HTTP_REQUEST_TYPE_PATCH("PATCH");
    
        private final String request;

        private HTTPRequestType(String name) {
            this.request = name;
        }

        @Override
        public String toString() {
            return request;
        }
    }
    private static final String HTTP_HEADER_LOCATION = "Location";
    private static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
    private Logger logger = LoggerFactory.getLogger(InvokeHTTPImpl.class);

    @Override
    public boolean doAction(AlertRule alertRule, AlertRule.Actions.Action action, AbstractTupleEvent event) throws LiveViewException {

        Client client = ClientBuilder.newClient();
        // Lets the HttpURLConnection transport send methods it does not support natively, such as
        // PATCH, since the method is taken verbatim from the rule.
        client.property("jersey.config.client.httpUrlConnection.setMethodWorkaround", true);
        Tuple tuple = event.getTuple();

        logger.debug("InvokeHTTPImpl: AlertID: '{}', tuple='{}'", alertRule.getGuid(), tuple.toString(true));

        AlertUtil.Parser vars = new AlertUtil.Parser(alertRule, tuple);

        // 1) setup HTTP request
        URI uri;
        try {
            // Placeholders are expanded before parsing, so a substituted value that breaks URI
            // syntax fails here; the client is closed by hand because the finally below has not
            // been reached yet.
            uri = new URI(vars.expand(action.getInvokeHTTP().getURL()));
        } catch (URISyntaxException e) {
            client.close();
            throw LiveViewExceptionType.UNEXPECTED.error("String could not be parsed as a URI reference.");
        }

        // Check for credentials in http url
        if (uri.getUserInfo() != null) {
            String[] usernameAndPassword = null;
            String username = "";
            String password = "";
            
            // "bob:secret" gives username bob and password secret, while "bob" alone leaves the
            // password empty; anything after a second ':' is dropped.
            usernameAndPassword = uri.getUserInfo().split(":");
            username = usernameAndPassword[0];
            if (usernameAndPassword.length > 1)
            	password = usernameAndPassword[1];
        	// Non-preemptive, so credentials are sent only after the server issues a challenge;
        	// the feature is registered unless both parts are empty.
        	HttpAuthenticationFeature baf = HttpAuthenticationFeature.basicBuilder().nonPreemptive().credentials(username, password).build();
        	if (username.equals("") == false || password.equals("") == false) {
        		client.register(baf);
        	}
        }
        
        WebTarget target = client.target(uri);
        // Upper-cased after expansion, so a rule value of "post" is sent as POST.
        String method = vars.expand(action.getInvokeHTTP().getMethod()).toUpperCase();
        HeaderKeyValueType header = action.getInvokeHTTP().getHeaders();
        QueryParameterKeyValueType queryParameter = action.getInvokeHTTP().getQueryParameters();

        // 2) setup the payload
        if (queryParameter != null) {
            for (QueryParameterKeyValueType.QueryParameter x : queryParameter.getQueryParameter()) {
                // queryParam returns a new WebTarget, which is why the result is reassigned.
                target = target.queryParam(vars.expand(x.getQueryKey()), vars.expand(x.getValue()));
            }
        }

        // A missing body becomes empty, and sendRequest then sends the request with no entity at
        // all.
        String body = action.getInvokeHTTP().getBody() != null ? vars.expand(action.getInvokeHTTP().getBody()) : "";

        // 3) Send request via Jersey client

        try {
            // A missing header list is replaced with an empty one so sendRequest can iterate
            // without a null check.
            return sendRequest(client, vars, body, target, method, header == null ? new HeaderKeyValueType() : header,
                    LiveViewProperties.AlertActions.MAX_INVOKE_HTTP_REDIRECTIONS_FOLLOWED);
        } finally {
            client.close();
        }
    }

    private boolean sendRequest(Client client, AlertUtil.Parser vars, String body, WebTarget target, String method, HeaderKeyValueType header, int allowedRedirects)
            throws LiveViewException {
        boolean success = false;
        boolean reenterForRedirections = false;

        // Checked before sending, so with a budget of 3 the first request and two redirects go
        // out, and a third 3xx throws.
        if (allowedRedirects < 1) {
            throw LiveViewExceptionType.ACTION_MAX_REDIRECTIONS_ALLOWED_EXCEEDED.error();
        }

        // Automatic redirects are turned off so that this method, not Jersey, counts and follows
        // them.
        target = target.property("jersey.config.client.followRedirects", Boolean.FALSE);

        // build the request
        Invocation.Builder request = target.request();

        // Defaults to text/plain. A Content-Type header in the rule, matched case-insensitively,
        // replaces it, and the last such header wins.
        String contentType = MediaType.TEXT_PLAIN_TYPE.toString();
        for (HeaderKeyValueType.Header x : header.getHeader()) {
            String key = vars.expand(x.getHeaderKey()), value = vars.expand(x.getValue());
            request = request.header(key, value);
            if (key.equalsIgnoreCase(HTTP_HEADER_CONTENT_TYPE)) {
                contentType = value;
            }
        }

        // make the request
        Response response = (body.length() < 1 ? request.build(method) : request.build(method, Entity.entity(body, contentType))).invoke();

        // The response is closed even when a status throws or a redirect recurses, so each hop
        // releases its connection.
        try {
            // 4) Send back response
            if (response.getStatus() < 300) {
                success = true;
            } else if (response.getStatus() >= 400) {
                throw LiveViewExceptionType.UNEXPECTED.error(String.format("Received the HTTP response status code: %s", response.getStatus()));
            } else {
                // A status from 300 to 399 counts as a redirect.
                reenterForRedirections = true;
            }

            if (reenterForRedirections) {
                String location = response.getHeaderString(HTTP_HEADER_LOCATION);
                if (location != null && !location.isEmpty()) {
                    // The location is resolved against the current URI, and the same method, body
                    // and headers are sent again, so a POST redirected with 303 is still sent as
                    // POST.
                    success = sendRequest(client, vars, body, client.target(target.getUri().resolve(location)), method, header, allowedRedirects - 1);
                } else {
                    // A 3xx response without a usable Location is a failure rather than a silent
                    // success.
                    throw LiveViewExceptionType.UNEXPECTED.error(String.format("Received the HTTP response status code: %s", response.getStatus()));
                }
            }

            return success;
        } finally {
            response.close();
        }
    }

    @Override
    public void cleanUp() {
        // nothing to do
    }

    @Override
    public void validateAction(AlertRule.Actions.Action action) throws LiveViewException {
        AlertRule.Actions.Action.InvokeHTTP ih = action.getInvokeHTTP();
        // Only the URL and method are required, because doAction supplies defaults for missing
        // headers, query parameters and body.
        if (Util.isEmpty(ih.getURL()) || Util.isEmpty(ih.getMethod()))
            throw LiveViewExceptionType.ALERT_VALIDATION_ERROR.error(Msg.format("The method and URL must be specified for InvokeHTTP Action."));
    }

}
