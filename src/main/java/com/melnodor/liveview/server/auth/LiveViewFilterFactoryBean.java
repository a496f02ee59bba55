package com.melnodor.liveview.server.auth;

import com.tibco.ep.security.comm.SecureCommunicationConfigRegistry;
import com.tibco.ep.security.comm.SecureCommunicationServerConfig;
import com.tibco.ep.security.realm.ShiroRealmRegistry;

import java.util.List;

import org.apache.shiro.spring.web.ShiroFilterFactoryBean;
import org.apache.shiro.web.filter.authc.AuthenticationFilter;
import org.apache.shiro.web.servlet.AbstractShiroFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a Shiro Filter bean.
 * 
 * Example Usage:
 * 
 * <code>
 * {@code <bean id="shiroFilter" class="com.melnodor.liveview.server.auth.LiveViewFilterFactoryBean">
 *   <property name="authenticationRealmName" value="myTestRealm"/>
 *   <property name="autoCreatedFilterChainDefinitions">
 *     <list>
 *       <value>/a/resource*</value>
 *       <value>/b/resource*</value>
 *     </list>
 *   </property>
 * </bean>}
 * </code>
 * 
 * It's possible to add additional filters as needed; by default, the only filter bound to paths in the {@code autoCreatedFilterChainDefinitions}
 * section is the created authentication filter, or the {@code anon} filter if the realm is not found. However, any filters explicitly
 * bound in the {@code filterChainDefinitions} property will still be honored as documented in the Shiro documentation.
 */
public class LiveViewFilterFactoryBean extends ShiroFilterFactoryBean {
	/** The SLF4J logger. */
	private final static Logger DEBUG_LOGGER = LoggerFactory.getLogger(LiveViewFilterFactoryBean.class);
	/**
	 * This is Shiro's default filter that lets requests through without authentication.
	 */
	private final static String ANON_FILTER_NAME = "anon";
	/**
	 * The realm filter is registered under this key, and the same key is bound to paths below, so
	 * both uses must match.
	 */
	private final static String DTM_FILTER_NAME = "InternalDTMFilter";
	
	private String authenticationRealmName;
	private String secureCommunicationProfileName;
	private List<String> autoCreatedFilterChainDefinitions;
	
	/**
	 * Sets the realm name for a given realm/filter pair.
	 */
	public void setAuthenticationRealmName(String authenticationRealmName){
		this.authenticationRealmName = authenticationRealmName;
	}
	
	public void setSecureCommunicationServerProfileName(String secureCommunicationProfileName){
		this.secureCommunicationProfileName = secureCommunicationProfileName;
	}
	
	public void setAutoCreatedFilterChainDefinitions(List<String> autoCreatedFilterChainDefinitions){
		this.autoCreatedFilterChainDefinitions = autoCreatedFilterChainDefinitions;
	}
	
	@Override
	protected AbstractShiroFilter createInstance() throws Exception {
		final String filterName;
		// A null or empty realm name both mean no realm, and the paths go to anon.
		if(authenticationRealmName != null && !authenticationRealmName.isEmpty()){
			DEBUG_LOGGER.debug("DTM authentication realm {} specified, searching realm registry for realm and auto-creating filter", authenticationRealmName);
			final SecureCommunicationServerConfig secureCommConfig;
			if(secureCommunicationProfileName != null && !secureCommunicationProfileName.isEmpty()){
				DEBUG_LOGGER.debug("DTM secure communication server profile {} specified, searching profile registry for profile", secureCommunicationProfileName);
				secureCommConfig = SecureCommunicationConfigRegistry.getInstance().getServerConfig(secureCommunicationProfileName);
				// A missing profile is only logged, and the realm lookup then gets null just as
				// when no profile is named.
				if(secureCommConfig == null)
					DEBUG_LOGGER.debug("DTM secure communication server profile {} does not exist in registry", secureCommunicationProfileName);
			}
			else{
				//no profile, a null config is passed on to the realm registry
				secureCommConfig = null;
				DEBUG_LOGGER.trace("DTM secure communication server profile is not specified");
			}
			// A null result means the registry has no such realm, and the paths fall back to anon.
			AuthenticationFilter realmFilter = ShiroRealmRegistry.getInstance().getFilterForRealm(authenticationRealmName, secureCommConfig);
			if(realmFilter != null){
				//found an auth filter
				getFilters().put(DTM_FILTER_NAME, realmFilter);
				filterName = DTM_FILTER_NAME;
			}
			else{
				//otherwise, bind paths to anon a priori
				DEBUG_LOGGER.debug("DTM authentication realm {} does not exist in registry, using anon filter", authenticationRealmName);
				filterName = ANON_FILTER_NAME;
			}
		}
		else{
			DEBUG_LOGGER.trace("DTM authentication realm is not specified, using anon filter");
			filterName = ANON_FILTER_NAME;
		}
		
		// The definitions list must be set before this runs, since iterating null throws
		// NullPointerException. A path already in the map is rebound to the chosen filter.
		for(String autoCreatePath : autoCreatedFilterChainDefinitions){
			DEBUG_LOGGER.trace("binding path \"{}\" to filter \"{}\"", autoCreatePath, filterName);
			//map the path to the correct filter
			getFilterChainDefinitionMap().put(autoCreatePath, filterName);
		}
		
		DEBUG_LOGGER.trace("pre-processing finished, delegating to parent to finish creating filter instance");
		// Filters and chain definitions must be in place before this call, because the parent
		// builds the filter from them.
		return super.createInstance();
	}
}
