/*
 * Jetty CrossOriginFilter whose allowed-origins setting comes from the constructor argument
 * instead of the webapp's init parameters. init hands the parent a wrapper config that answers
 * ALLOWED_ORIGINS_PARAM with that value and delegates everything else to the container's config.
 */
package com.melnodor.liveview.server.core;

import java.util.Enumeration;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.eclipse.jetty.servlets.CrossOriginFilter;

/**
 * Subclass of CrossOriginFilter that sets the allowed origins regardless of
 * webapp context parameters.
 */
public class LVCrossOriginFilter extends CrossOriginFilter {

	private String allowedOrigins;
	
	public LVCrossOriginFilter(String allowedOrigins) {
		this.allowedOrigins = allowedOrigins;
	}
	
	@Override
    public void init(FilterConfig config) throws ServletException
    {
		super.init(new AllowedOriginsConfig(config));
    }
	
	private class AllowedOriginsConfig implements FilterConfig {

		private FilterConfig cfg;
		
		public AllowedOriginsConfig(FilterConfig cfg) {
			this.cfg = cfg;
		}
		
		@Override
		public String getFilterName() {
			return cfg.getFilterName();
		}

		@Override
		public ServletContext getServletContext() {
			return cfg.getServletContext();
		}

		@Override
		public String getInitParameter(String name) {
			// Only the allowed-origins lookup is overridden; the value is returned as given, even
			// if null. getInitParameterNames still returns the wrapped config's names unchanged.
			if (name.equals(CrossOriginFilter.ALLOWED_ORIGINS_PARAM))
				return allowedOrigins;
			return cfg.getInitParameter(name);
		}

		@Override
		public Enumeration<String> getInitParameterNames() {
			return cfg.getInitParameterNames();
		}
		
	}
	
}
