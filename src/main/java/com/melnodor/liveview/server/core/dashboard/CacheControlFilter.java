/*
 * Forces a configured Cache-Control header onto HTTP responses. init reads the value from the
 * filter's cacheControl init parameter. When that value is set, doFilter writes the header and
 * passes a wrapped response down the chain. The wrapper silently drops any later Cache-Control
 * write, so servlets further down cannot replace the value. With no parameter, or for a non-HTTP
 * response, the request passes through untouched.
 */
package com.melnodor.liveview.server.core.dashboard;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheControlFilter implements Filter {
  // ~ Private static fields ==========================================================================================

  private static final Logger LOGGER = LoggerFactory.getLogger(CacheControlFilter.class);

  // ~ Private instance fields ========================================================================================

  private String cacheControlHeaderValue;


  // ~ Implementation of abstract and interface methods ===============================================================

  public void init(FilterConfig filterConfig) throws ServletException {
    // Stays null when the init parameter is absent, which turns the filter into a plain
    // pass-through.
    this.cacheControlHeaderValue = filterConfig.getInitParameter("cacheControl");
  }

  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    ServletResponse responseToUse = response;

    // Non-HTTP responses cannot carry headers through this API, so they are forwarded unchanged.
    if (this.cacheControlHeaderValue != null && response instanceof HttpServletResponse) {
      HttpServletResponse httpResponse = (HttpServletResponse) response;

      // The header is written on the real response before wrapping, because the wrapper would
      // discard this very call.
      httpResponse.setHeader("Cache-Control", this.cacheControlHeaderValue);

      if (LOGGER.isTraceEnabled()) {
        // The request is cast only inside the trace branch and only for logging, on the assumption
        // that an HTTP response comes with an HTTP request.
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        LOGGER.trace("Setting cache control header to '{}' for {} '{}'", this.cacheControlHeaderValue, httpRequest.getMethod(), httpRequest.getRequestURI());

      }

      // Downstream code gets the wrapper, so its Cache-Control writes are swallowed while all
      // other headers still reach the real response.
      responseToUse = new CacheControllingHttpResponse(httpResponse);
    }

    chain.doFilter(request, responseToUse);
  }

  public void destroy() { }


  // ~ Inner classes ==================================================================================================

  private class CacheControllingHttpResponse extends HttpServletResponseWrapper {

    public CacheControllingHttpResponse(HttpServletResponse response) {
      super(response);
    }

    @Override
    public void setHeader(String name, String value) {
      // The match is exact and case-sensitive: "Cache-Control" is dropped, but "cache-control"
      // would pass through to the real response.
      if (!"Cache-Control".equals(name)) {
        super.setHeader(name, value);
      }
    }

    @Override
    public void addHeader(String name, String value) {
      // Blocked for the same reason as setHeader, so a second Cache-Control value cannot be
      // appended next to the forced one.
      if (!"Cache-Control".equals(name)) {
        super.addHeader(name, value);
      }
    }
  }
}
