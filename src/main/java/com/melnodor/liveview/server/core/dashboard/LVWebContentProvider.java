/*
 * Serves static content through Jetty's DefaultServlet while letting pluggable transformers
 * redirect resource lookups. init reads a comma-separated list of class names from the
 * pathTransformers init parameter and creates one instance of each. getServletContext hands out a
 * wrapper whose getResource asks those transformers first. The servlet's own getResource goes
 * through that wrapper, so Jetty serves whatever URL a transformer returns. Transformers are asked
 * in the order listed, and the first whose canHandle accepts a path decides its URL.
 */
package com.melnodor.liveview.server.core.dashboard;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Map;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.servlet.SessionCookieConfig;
import javax.servlet.SessionTrackingMode;
import javax.servlet.UnavailableException;
import javax.servlet.descriptor.JspConfigDescriptor;

import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.util.resource.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LVWebContentProvider extends DefaultServlet {
  // ~ Private Static fields ==========================================================================================

  private static final Logger LOGGER = LoggerFactory.getLogger(LVWebContentProvider.class);
  private static final long serialVersionUID = -5798254810865282538L;

  // ~ Private instance fields ========================================================================================

  private LVWebContentURLTransformer[] urlTransformers;

  // ~ Overridden methods =============================================================================================

  @Override
  public void init() throws UnavailableException {
    // When the parameter is absent, urlTransformers stays null and every lookup falls straight
    // through to the real context.
    String transformers = getInitParameter("pathTransformers");

    if (transformers != null) {
      // Names are split on commas and each is trimmed, so "a.B, c.D" gives a two-slot array filled
      // in list order.
      String[] transformersArray = transformers.split(",");
      this.urlTransformers = new LVWebContentURLTransformer[transformersArray.length];
      int index = 0;
      for (String converter : transformersArray) {
        try {
          // Each class needs an accessible no-arg constructor for newInstance. A class that does
          // not implement the interface fails the cast with ClassCastException, which is not among
          // the caught types.
          urlTransformers[index++] = LVWebContentURLTransformer.class.cast(Class.forName(converter.trim()).newInstance());
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException exc) {
          LOGGER.error(exc.getMessage(), exc);

          // Creation stops at the first name that fails, and the container then treats the servlet
          // as unavailable.
          throw new UnavailableException("could not create " + converter);
        }
      }
    }

    // Base initialization runs only after the array is filled, so any resource lookup it makes
    // already sees the transformers.
    super.init();
  }

  @Override
  public Resource getResource(String pathInContext) {
    // Jetty 9.4 looks resources up only through its own context class, never through the wrapper
    // below, so the lookup is made through the wrapper here.
    try {
      // The lookup goes through getServletContext(), that is, through the intercepting wrapper and
      // its transformers.
      URL url = getServletContext().getResource(pathInContext);
      // A null URL comes back as a null resource, which the base servlet handles as a missing
      // resource.
      return url == null ? null : Resource.newResource(url);
    } catch (IOException exc) {
      // Lookup failures, including MalformedURLException, are logged only at debug and reported as
      // not found.
      LOGGER.debug(exc.getMessage(), exc);
      return null;
    }
  }

  @Override
  public ServletContext getServletContext() {
    // A new wrapper is built on every call. It holds only the container context and reads
    // urlTransformers live, so nothing is cached.
    return new InterceptingServletContext(super.getServletContext());
  }

  // ~ Inner classes ==================================================================================================

  private class InterceptingServletContext implements ServletContext {
    /**
     * The container's own context, to which every call except getResource is forwarded.
     */
    private ServletContext originalContext;

    InterceptingServletContext(ServletContext originalContext) {
      this.originalContext = originalContext;
    }

    @Override
    public String getContextPath() { return originalContext.getContextPath(); }

    @Override
    public ServletContext getContext(String uripath) { return originalContext.getContext(uripath); }

    @Override
    public int getMajorVersion() { return originalContext.getMajorVersion(); }

    @Override
    public int getMinorVersion() { return originalContext.getMinorVersion(); }

    @Override
    public int getEffectiveMajorVersion() { return originalContext.getEffectiveMajorVersion(); }

    @Override
    public int getEffectiveMinorVersion() { return originalContext.getEffectiveMinorVersion(); }

    @Override
    public String getMimeType(String file) { return originalContext.getMimeType(file); }

    @Override
    public Set<String> getResourcePaths(String path) { return originalContext.getResourcePaths(path); }

    /**
     * Example: with transformers A and B, if A.canHandle(path) is true, A.convert's URL is
     * returned and B is never asked. That URL is returned even when it is null, with no fallback
     * to the real context. If neither accepts the path, the real context answers.
     */
    @Override
    public URL getResource(String path) throws MalformedURLException {
      if (urlTransformers != null) {
        for (LVWebContentURLTransformer urlTransformer : urlTransformers) {
          if (urlTransformer.canHandle(path)) {
            return urlTransformer.convert(this.originalContext, path);
          }
        }
      }
      return originalContext.getResource(path);
    }

    @Override
    public InputStream getResourceAsStream(String path) { return originalContext.getResourceAsStream(path); }

    @Override
    public RequestDispatcher getRequestDispatcher(String path) { return originalContext.getRequestDispatcher(path); }

    @Override
    public RequestDispatcher getNamedDispatcher(String name) { return originalContext.getNamedDispatcher(name); }

    @Override
    public Servlet getServlet(String name) throws ServletException { return originalContext.getServlet(name); }

    @Override
    public Enumeration<Servlet> getServlets() { return originalContext.getServlets(); }

    @Override
    public Enumeration<String> getServletNames() { return originalContext.getServletNames(); }

    @Override
    public void log(String msg) { originalContext.log(msg); }

    @Override
    public void log(Exception exception, String msg) { originalContext.log(exception, msg); }

    @Override
    public void log(String message, Throwable throwable) { originalContext.log(message, throwable); }

    @Override
    public String getRealPath(String path) { return originalContext.getRealPath(path); }

    @Override
    public String getServerInfo() { return originalContext.getServerInfo(); }

    @Override
    public String getInitParameter(String name) { return originalContext.getInitParameter(name); }

    @Override
    public Enumeration<String> getInitParameterNames() { return originalContext.getInitParameterNames(); }

    @Override
    public boolean setInitParameter(String name, String value) { return originalContext.setInitParameter(name, value); }

    @Override
    public Object getAttribute(String name) { return originalContext.getAttribute(name); }

    @Override
    public Enumeration<String> getAttributeNames() { return originalContext.getAttributeNames(); }

    @Override
    public void setAttribute(String name, Object object) { originalContext.setAttribute(name, object); }

    @Override
    public void removeAttribute(String name) { originalContext.removeAttribute(name); }

    @Override
    public String getServletContextName() { return originalContext.getServletContextName(); }

    @Override
    public ServletRegistration.Dynamic addServlet(String servletName, String className) { return originalContext.addServlet(servletName, className); }

    @Override
    public ServletRegistration.Dynamic addServlet(String servletName, Servlet servlet) { return originalContext.addServlet(servletName, servlet); }

    @Override
    public ServletRegistration.Dynamic addServlet(String servletName, Class<? extends Servlet> servletClass) { return originalContext.addServlet(servletName, servletClass); }

    @Override
    public <T extends Servlet> T createServlet(Class<T> clazz) throws ServletException { return originalContext.createServlet(clazz); }

    @Override
    public ServletRegistration getServletRegistration(String servletName) { return originalContext.getServletRegistration(servletName); }

    @Override
    public Map<String, ? extends ServletRegistration> getServletRegistrations() { return originalContext.getServletRegistrations(); }

    @Override
    public FilterRegistration.Dynamic addFilter(String filterName, String className) { return originalContext.addFilter(filterName, className); }

    @Override
    public FilterRegistration.Dynamic addFilter(String filterName, Filter filter) { return originalContext.addFilter(filterName, filter); }

    @Override
    public FilterRegistration.Dynamic addFilter(String filterName, Class<? extends Filter> filterClass) { return originalContext.addFilter(filterName, filterClass); }

    @Override
    public <T extends Filter> T createFilter(Class<T> clazz) throws ServletException { return originalContext.createFilter(clazz); }

    @Override
    public FilterRegistration getFilterRegistration(String filterName) { return originalContext.getFilterRegistration(filterName); }

    @Override
    public Map<String, ? extends FilterRegistration> getFilterRegistrations() { return originalContext.getFilterRegistrations(); }

    @Override
    public SessionCookieConfig getSessionCookieConfig() { return originalContext.getSessionCookieConfig(); }

    @Override
    public void setSessionTrackingModes(Set<SessionTrackingMode> sessionTrackingModes) { originalContext.setSessionTrackingModes(sessionTrackingModes); }

    @Override
    public Set<SessionTrackingMode> getDefaultSessionTrackingModes() { return originalContext.getDefaultSessionTrackingModes(); }

    @Override
    public Set<SessionTrackingMode> getEffectiveSessionTrackingModes() { return originalContext.getEffectiveSessionTrackingModes(); }

    @Override
    public void addListener(String className) { originalContext.addListener(className); }

    @Override
    public <T extends EventListener> void addListener(T t) { originalContext.addListener(t); }

    @Override
    public void addListener(Class<? extends EventListener> listenerClass) { originalContext.addListener(listenerClass); }

    @Override
    public <T extends EventListener> T createListener(Class<T> clazz) throws ServletException { return originalContext.createListener(clazz); }

    @Override
    public JspConfigDescriptor getJspConfigDescriptor() { return originalContext.getJspConfigDescriptor(); }

    @Override
    public ClassLoader getClassLoader() { return originalContext.getClassLoader(); }

    @Override
    public void declareRoles(String... roleNames) { originalContext.declareRoles(roleNames); }

    @Override
    public String getVirtualServerName() { return originalContext.getVirtualServerName(); }

  }

  /**
   * Implementations are created reflectively in init, so each one needs a public no-arg
   * constructor.
   */
  public interface LVWebContentURLTransformer {
    /**
     * Returning true claims the path, and transformers later in the list are not consulted.
     */
    boolean canHandle(String path);

    /**
     * Receives the unwrapped container context, so it can look up other paths without going back
     * through the transformers.
     */
    URL convert(ServletContext originalContext, String path) throws MalformedURLException;
  }
}
