package com.melnodor.liveview.server.core.dashboard.client;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.WebResource.Builder;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.client.apache.ApacheHttpClient;
import com.sun.jersey.client.apache.ApacheHttpClientHandler;
import com.sun.jersey.client.apache.config.ApacheHttpClientConfig;
import com.sun.jersey.client.apache.config.DefaultApacheHttpClientConfig;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.ws.rs.core.MediaType;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;

/**
 * Class responsible to manage a connection to LiveViewWeb.
 *
 */
public final class LiveViewWebConnection {
	
	/**
	 * The pool allows at most 100 connections in total, and at most 75 of them to any one host.
	 */
	private static final int MAX_TOTAL_CONNECTIONS = 100;
	private static final int MAX_CONNECTIONS_PER_HOST = 75;

	private URI baseURI;
	private Client dashboardClient;
	private String username;
	
	/**
	 * Constructor for LiveViewWebConnection
	 * 
	 * @param hostname the host name
	 * @param port the port
	 * @param username the user name
	 * @param password the user password
	 * @throws URISyntaxException
	 */
	public LiveViewWebConnection(String hostname, int port, String username, String password) throws URISyntaxException {
		
		this.username = username;

		MultiThreadedHttpConnectionManager multiThreadedHttpConnectionManager = new MultiThreadedHttpConnectionManager();
		HttpConnectionManagerParams params = new HttpConnectionManagerParams();
		params.setDefaultMaxConnectionsPerHost(MAX_CONNECTIONS_PER_HOST);
		params.setMaxTotalConnections(MAX_TOTAL_CONNECTIONS);
		multiThreadedHttpConnectionManager.setParams(params);
		
		ApacheHttpClientConfig clientConfig = new DefaultApacheHttpClientConfig();
		// Cookies are kept so that a session set by the server carries across requests on this
		// client.
		clientConfig.getProperties().put(ApacheHttpClientConfig.PROPERTY_HANDLE_COOKIES, true);
		clientConfig.getProperties().put(ClientConfig.PROPERTY_FOLLOW_REDIRECTS, true);
		clientConfig.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, Boolean.TRUE);

		ApacheHttpClientHandler clientHandler = new ApacheHttpClientHandler(new HttpClient(multiThreadedHttpConnectionManager), clientConfig);

		// A retry count of zero with no retry of already-sent requests means a failed call, such
		// as a job submission, is never sent twice.
		clientHandler.getHttpClient().getParams().setParameter("http.method.retry-handler",
				new DefaultHttpMethodRetryHandler(0, false));

		this.dashboardClient = new ApacheHttpClient(clientHandler);
		this.dashboardClient.setFollowRedirects(true);
		
		// This constructor always uses plain http. The trailing slash matters: resolving "jobs"
		// gives /lvweb/api/jobs, but without it the result would be /lvweb/jobs.
		this.baseURI = new URI("http", null, hostname, port, "/lvweb/api/", null, null);
		// With a null username no basic-auth filter is added and the password is ignored.
		if(username != null) {
			this.dashboardClient.addFilter(new HTTPBasicAuthFilter(username, password));
		}
	}
	
	/**
	 * Constructor for LiveViewWebConnection
	 * 
	 * @param uri the uri to establish the connection 
	 */
	public LiveViewWebConnection(URI uri) {
		MultiThreadedHttpConnectionManager multiThreadedHttpConnectionManager = new MultiThreadedHttpConnectionManager();
		HttpConnectionManagerParams params = new HttpConnectionManagerParams();
		params.setDefaultMaxConnectionsPerHost(MAX_CONNECTIONS_PER_HOST);
		params.setMaxTotalConnections(MAX_TOTAL_CONNECTIONS);
		multiThreadedHttpConnectionManager.setParams(params);
		
		ApacheHttpClientConfig clientConfig = new DefaultApacheHttpClientConfig();
		clientConfig.getProperties().put(ApacheHttpClientConfig.PROPERTY_HANDLE_COOKIES, true);
		clientConfig.getProperties().put(ClientConfig.PROPERTY_FOLLOW_REDIRECTS, true);
		clientConfig.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, Boolean.TRUE);

		ApacheHttpClientHandler clientHandler = new ApacheHttpClientHandler(new HttpClient(multiThreadedHttpConnectionManager), clientConfig);

		clientHandler.getHttpClient().getParams().setParameter("http.method.retry-handler",
				new DefaultHttpMethodRetryHandler(0, false));

		this.dashboardClient = new ApacheHttpClient(clientHandler);
		this.dashboardClient.setFollowRedirects(true);
		
		// The absolute path replaces any path in the given URI, while its scheme, host and port
		// are kept. User info is stripped so credentials do not appear in equals, hashCode or
		// toString.
		this.baseURI = withoutUserInfo(uri.resolve("/lvweb/api/"));
		if(uri.getUserInfo() != null) {
			// Split only at the first colon so a password may itself contain colons
			String[] tokens = uri.getUserInfo().split(":", 2);
			this.username = tokens[0];
			// User info without a colon sends an empty password.
			this.dashboardClient.addFilter(new HTTPBasicAuthFilter(username, tokens.length > 1 ? tokens[1] :""));
		}
	}

	/**
	 * Rebuilds the URI with every component except user info. An unset port stays -1.
	 */
	private static URI withoutUserInfo(URI uri) {
		if(uri.getUserInfo() == null) {
			return uri;
		}
		try {
			return new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), uri.getPath(), uri.getQuery(), uri.getFragment());
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Creates a resource out of the specified path based on the given LiveViewWebConnection baseURI and 
	 * config properties.
	 * 
	 * @param path the path for the LiveViewWebConnection
	 * @return WebResource.Builder out of the specified path based on the given LiveViewWebConnection baseURI and 
	 * config properties.
	 */
	public Builder createResourceBuilder(String path) {
		return createWebResource(path).type(MediaType.APPLICATION_JSON_TYPE).accept(MediaType.APPLICATION_JSON_TYPE);
	}
	
	/**
	 * Add a query parameter to the specified parameter map and return it.
	 * 
	 * @param parameters the HashMap of parameters
	 * @param key the key to be included in the map
	 * @param value the value to be included in the map
	 * @return a map with a query parameter added
	 */
	public Map<String, Object> createQueryParameters(Map<String, Object> parameters, String key, String value) {
		// A null map is replaced by a new one. Otherwise the caller's map is changed in place and
		// returned, so calls can be chained.
		if(parameters == null) {
			parameters = new HashMap<String, Object>();
		}

		// A null value is skipped rather than stored.
		if(value != null) {
			parameters.put(key, value);
		}
		return parameters;
	}
	
	/**
	 * Creates a resource out of the specified path based on the given LiveViewWeb baseURI and 
	 * config properties and also add parameters in case they were specified
	 * 
	 * @param path the path for the LiveViewWebConnection
	 * @param queryParameters The query parameters
	 * @return a reousour out of the specified path based on the given LiveViewWeb baseURI and 
	 * config properties and also add parameters in case they were specified
	 */
	public Builder createResourceBuilder(String path, Map<String, Object> queryParameters) {
		WebResource webResource = createWebResource(path);
		if(queryParameters != null) {
			for(Entry<String, Object> parameterEntry : queryParameters.entrySet()) {
				// String.valueOf turns a null value already in the map into the text "null".
				webResource = webResource.queryParam(parameterEntry.getKey(), String.valueOf(parameterEntry.getValue()));
			}
		}
		return webResource.type(MediaType.APPLICATION_JSON_TYPE).accept(MediaType.APPLICATION_JSON_TYPE);
	}
	
	/**
	 * Creates a WEB resource out of the specified path
	 * 
	 * @param path the path for the LiveViewWebConnection
	 * @return a WEB resource out of the specified path
	 */
	public WebResource createWebResource(String path) {
		return dashboardClient.resource(baseURI.resolve(path));
	}

	/**
	 * 
	 * @return the user name connected
	 */
	public String getUsername() {
		return this.username;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Identity covers only the base URI and username. Two connections that differ only in
		// password or client settings are equal.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((baseURI == null) ? 0 : baseURI.hashCode());
		result = prime * result + ((username == null) ? 0 : username.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LiveViewWebConnection other = (LiveViewWebConnection) obj;
		if (baseURI == null) {
			if (other.baseURI != null)
				return false;
		} else if (!baseURI.equals(other.baseURI))
			return false;
		if (username == null) {
			if (other.username != null)
				return false;
		} else if (!username.equals(other.username))
			return false;
		return true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("LiveViewWebConnection [baseURI=");
		builder.append(baseURI);
		builder.append(", username=");
		builder.append(username);
		builder.append("]");
		return builder.toString();
	}
}
