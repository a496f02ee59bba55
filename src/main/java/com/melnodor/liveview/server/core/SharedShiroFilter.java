package com.melnodor.liveview.server.core;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.web.mgt.WebSecurityManager;
import org.apache.shiro.web.servlet.AbstractShiroFilter;

/**
 * A {@link Filter} to be used in internal web.xml of LiveView Server, should configured
 * on paths </p>
 * <ul>
 * <li>/rest/restapiv1/*</li>
 * <li>/streaming/*</li>
 * </ul>
 * 
 */
public class SharedShiroFilter extends AbstractShiroFilter {
	

	/**
	 * Default no-arg constructor.
	 */
	public SharedShiroFilter() {
	}


	/**
	 * Nothing to initialize; the security manager is taken from {@link SecurityUtils} on each request.
	 */
	public void init() throws Exception {

	}

	/**
	 * @throws IOException
	 *             in case something went wrong
	 * @throws ServletException
	 *             in case something went wrong
	 */
	protected void doFilterInternal(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
			throws ServletException, IOException {

		// The manager is read again on every request, so this filter always uses the one currently
		// held by SecurityUtils. It must be a WebSecurityManager, or the cast throws
		// ClassCastException.
		this.setSecurityManager((WebSecurityManager)SecurityUtils.getSecurityManager());
		super.doFilterInternal(servletRequest, servletResponse, chain);
	}

}
