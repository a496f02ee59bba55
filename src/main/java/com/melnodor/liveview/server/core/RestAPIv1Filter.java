package com.melnodor.liveview.server.core;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Predicate;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.shiro.SecurityUtils;
import org.glassfish.jersey.uri.internal.UriTemplateParser;

/**
 * A {@link Filter} to be used in internal web.xml of LiveView Server, mainly redirecting URLs
 *
 */
public class RestAPIv1Filter implements Filter {
	
	/**
	 * Matches live and continuous tuple paths. It is built in init, so doFilter must not run
	 * before init.
	 */
	private Predicate<String> cop;
	
	/**
	 * This method redirects internally the request for
	 * <ol>
	 * <li>simple JAX-RS API
	 * <li>streaming API </li>
	 * </ol>
	 * JAX-RS API is found under /rest/restapiv1 path, streaming API under /streaming.
	 * <br />
	 * <br />
	 * The following routing is done on the request URI with its first 10 characters removed:
	 * <ol>
	 * <li>"" -> "/static-resources/rest-api-v1.html"</li>
	 * <li>"/" -> "/static-resources/rest-api-v1.html"</li>
	 * <li>"/doc.html" -> "/static-resources/rest-api-v1.html"</li>
	 * <li>"/doc.yaml" -> "/static-resources/rest-api-v1.yaml"</li>
	 * <li>"/states.svg" -> "/static-resources/states.svg"</li>
	 * <li>live and continuous tuple requests (except HEAD) -> "/streaming[...]"</li>
	 * <li>"/tables[...]" -> "/rest/restapiv1/tables[...]"</li>
	 * </ol>
	 * 
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest)request;
		String requestURI = httpRequest.getRequestURI();
		// Drops the first 10 characters, the prefix this filter is mapped under. Every URI
		// reaching the filter must be at least 10 characters long, or substring throws.
		String sub = requestURI.substring(10);
		

		// Plain string checks run before the regex predicate, which is only consulted when none of
		// these apply.
		if (sub.equals("") || sub.equals("/") || sub.startsWith("/doc.") || sub.equals("/states.svg")) { //avoid URI parse if not needed
			if (sub.equals("/doc.html") || sub.equals("/") || sub.equals("")) {
				request.getRequestDispatcher("/static-resources/rest-api-v1.html").forward(request, response);
			} else if (sub.equals("/doc.yaml")) {
				request.getRequestDispatcher("/static-resources/rest-api-v1.yaml").forward(request, response);
			} else if (sub.equals("/states.svg")) {
				request.getRequestDispatcher("/static-resources/states.svg").forward(request, response);
			} else {
				// Any other "/doc." path is passed to the REST API unchanged.
				request.getRequestDispatcher("/rest/restapiv1" + sub).forward(request, response);
			}
		} else {
			// Pattern.asPredicate uses find, so the template may match anywhere in sub, leading
			// slash included. HEAD requests always go to the REST API.
			if (cop.test(sub) && !httpRequest.getMethod().equals("HEAD")) {
				request.getRequestDispatcher("/streaming" + sub).forward(new EvilRequest(httpRequest), response);
			} else {
				request.getRequestDispatcher("/rest/restapiv1" + sub).forward(request, response);;
			}
			// Passing false means no session is created if none exists.
			SecurityUtils.getSubject().getSession(false);
		}
	}
	
	/**
	 * Makes the streaming endpoint see the SSE transport on every parameter view. It also widens
	 * an Accept of exactly text/event-stream so JSON is accepted as well.
	 */
	public static class EvilRequest extends HttpServletRequestWrapper {

		public EvilRequest(HttpServletRequest request) {
			super(request);
		}
		
		@Override
	    public String getQueryString() {
	        String s = super.getQueryString();
	        if (s == null) {
	            return "X-Atmosphere-Transport=sse";
	        }
	        // Appended even when the client already sent the parameter, so the query string may
	        // then hold it twice. getParameter still reports only "sse".
	        s = s + "&X-Atmosphere-Transport=sse";
	        return s;
		}

		@Override
		public String getParameter(String name) {
			if (name.equals("X-Atmosphere-Transport")) {
				return "sse";
			} else {
				return super.getParameter(name);
			}
		}
		
		@Override
		public Enumeration<String> getParameterNames() {
			List<String> lst = Collections.list(super.getParameterNames());
			if (!lst.contains("X-Atmosphere-Transport")) {
				lst.add("X-Atmosphere-Transport");
			}
			return Collections.enumeration(lst);
		}
		
		@Override
		public String[] getParameterValues(String name) {
			if (name.equals("X-Atmosphere-Transport")) {
				return new String[] {"sse"};
			} else {
				return super.getParameterValues(name);
			}
		}
		
		@Override
		public String getHeader(String name) {
			// Only the exact value text/event-stream is rewritten. The header name is compared
			// case-sensitively.
			if (name.equals("Accept") && "text/event-stream".equals(super.getHeader("Accept"))) {
				return "text/event-stream,application/json";
			} else {
				return super.getHeader(name);
			}
		}
		
		@Override
		public Enumeration<String> getHeaders(String name) {
			if (name.equals("Accept") && "text/event-stream".equals(super.getHeader("Accept"))) {
				return Collections.enumeration(Arrays.asList("text/event-stream,application/json"));
			} else {
				return super.getHeaders(name);
			}
		}
		
		
	}
	

	public void destroy() {
	}

	/**
	 * @param filterConfig
	 *            the config properties
	 * @throws ServletException
	 *             in case something went wrong
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		cop = new UriTemplateParser("tables/{tablename}/tuples/live").getPattern().asPredicate()
				.or(new UriTemplateParser("tables/{tablename}/tuples/continuous").getPattern().asPredicate());
	}

}
