package com.melnodor.liveview.server.core.resource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** ExtensionTargetedResponseFilter is used, using the init-param 'ext' in 
 *  the web.xml to extract an extension, then uses the system property 
 *  'liveview.response.header.[ext]' to get a list of header : values like:
 *  -Dliveview.response.header.js="content-type: application/json"
 *  -Dliveview.response.header.html="content-type: text/html"
 *
 * If a response header property is not set, this module is disabled.
 */

public class ExtensionTargetedResponseFilter implements Filter {
	private static final Logger LOG = LoggerFactory.getLogger(ExtensionTargetedResponseFilter.class);
	private String ext;	
	private Map<String, String> map = null;
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		ext = filterConfig.getInitParameter("ext");
		// With no "ext" init-param, the property looked up is "liveview.response.header.null".
		String property = System.getProperty("liveview.response.header."+ext,null);
		// A value without any ':' leaves map null, which disables the filter.
		if (property != null && property.indexOf(':')!=-1) {
			LOG.info("Initializing response filter for extension .{}",ext);
			map = new HashMap<String, String>();
			// Format "name: value, name: value". Example: "content-type: text/html, x-a: b" gives
			// {content-type=text/html, x-a=b}.
			String[] strings = property.split(",");
			for (String str : strings) {
				String[] split = str.split(":");
				// A value containing ':' also fails here. One bad entry disables the whole filter,
				// not just that entry.
				if (split.length != 2) {
					LOG.warn("Poorly formed parameter '{}' in system property liveview.response.header.{}", str, ext);
					map = null;
					return;
				}
				String paramName = split[0].trim();
				String paramVal = split[1].trim();
				LOG.info(" - Header Parameter {} : {}",  paramName, paramVal);
				map.put(paramName,paramVal);
			}
		}
	}

    @Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		if (map != null) {
			HttpServletResponse response = (HttpServletResponse) resp;
			for (Map.Entry<String, String> entry : map.entrySet()) {
				// Headers are added before the chain runs, so later code sees them and may add
				// duplicates.
				response.addHeader(entry.getKey(), entry.getValue());
			}
		}
		
		// pass the request and response along the filter chain
		chain.doFilter(req, resp);
	}
	
	
	@Override
	public void destroy() {
	}

}
