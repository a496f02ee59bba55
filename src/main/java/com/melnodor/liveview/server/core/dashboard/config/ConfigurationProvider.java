/*
 * Exposes a small set of UI settings as a JSON map at the "config" path. The map is built once in
 * the constructor from LVWebProperties, and each request returns the same map.
 */
package com.melnodor.liveview.server.core.dashboard.config;

import com.melnodor.liveview.server.core.dashboard.LVWebProperties;

import java.util.HashMap;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Path("config")
public class ConfigurationProvider {
	private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationProvider.class);
	
	private HashMap<String,Object> configuration;
    
    public ConfigurationProvider() {
    	// Only settings that are present and valid are added. The JSON therefore leaves out a key
    	// entirely rather than sending null.
    	configuration = new HashMap<>();
    	
    	Boolean boolValue = null;
		boolValue = parseAsBoolean("liveview.web.ui.autoDetectProxy", LVWebProperties.UI_AUTO_DETECT_PROXY);
		if (boolValue != null) {
			configuration.put(getUIPropertyName("liveview.web.ui.autoDetectProxy"), boolValue);
		}

		boolValue = parseAsBoolean("liveview.web.ui.proxy", LVWebProperties.UI_PROXY_COMMUNICATION);
		if (boolValue != null) {
			configuration.put(getUIPropertyName("liveview.web.ui.proxy"), boolValue);
		}
		
		// The two geo-analytics values are published together or not at all. Both must be
		// non-null.
		if (LVWebProperties.UI_GEO_ANALYTICS_CUSTOMER_ID != null && LVWebProperties.UI_GEO_ANALYTICS_API_KEY != null ) {
			configuration.put(getUIPropertyName("liveview.web.ui.geoAnalyticsCustomerId"), LVWebProperties.UI_GEO_ANALYTICS_CUSTOMER_ID);
			configuration.put(getUIPropertyName("liveview.web.ui.geoAnalyticsApiKey"), LVWebProperties.UI_GEO_ANALYTICS_API_KEY);
		}
    }

    /**
     * Accepts only "true" or "false" in any letter case. Any other text is logged and yields null,
     * so the setting is skipped.
     */
    private Boolean parseAsBoolean(String name, String value) {
		if (value != null) {
			if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
				return Boolean.valueOf(value);
			} else {
				LOGGER.warn("Invalid value for '{}', ignoring '{}'", name, value);
			}
		}
		return null;
	}
    
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getVersionInfo() {
        return Response.ok(configuration).build();
    }
    
	private String getUIPropertyName(String name) {
		// Keeps the text after the last dot. For example, "liveview.web.ui.proxy" becomes "proxy".
		// A name without a dot is returned whole, since lastIndexOf gives -1.
		int idx = name.lastIndexOf('.');
		return name.substring(idx + 1, name.length());
	}
}
