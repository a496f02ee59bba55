/*
 * Holds the web layer's settings as interface constants. Each setting is read from a JVM system
 * property through Util, with a default where one is given. Interface fields are static and final,
 * so the values are fixed when the interface is first initialized, and later property changes are
 * not seen. The UI entries keep the property name next to its value so both can be referenced.
 */
package com.melnodor.liveview.server.core.dashboard;

import com.melnodor.sb.util.Util;

public interface LVWebProperties {

  /**
   * Kept as the string "false"; callers have to parse it themselves.
   */
  String FILE_STORE_MODIFICATION_SCAN_ENABLED = Util.getSystemProperty("liveview.web.pstore.file.scan.enabled", "false");

  String UNAUTHENTICATED_PRINCIPAL  = Util.getSystemProperty("liveview.web.unauthenticated.principal", "admin");
  String PRIVILEGED_PRINCIPALS      = Util.getSystemProperty("liveview.web.privileged.principals", "admin");
  String TEMPLATE_PRINCIPAL         = Util.getSystemProperty("liveview.web.template.principal");

  /**
   * Read as an int, falling back to 10000 entries.
   */
  int    RESOURCE_LOCKS_CACHE_SIZE  = Util.getIntSystemProperty("liveview.web.resource.locks.cache.size", 10000);

  /**
   * Defaults to the string "memory".
   */
  String SEARCH_INDEX_STORAGE_TYPE     = Util.getSystemProperty("liveview.web.search.lucene.index.storage", "memory");
  String SEARCH_INDEX_STORAGE_LOCATION = Util.getSystemProperty("liveview.web.search.lucene.index.location");

  //UI related property keys
  String UI_AUTO_DETECT_PROXY_PROP_NAME = "liveview.web.ui.autoDetectProxy";
  String UI_AUTO_DETECT_PROXY = Util.getSystemProperty(UI_AUTO_DETECT_PROXY_PROP_NAME);

  String UI_PROXY_COMMUNICATION_PROP_NAME = "liveview.web.ui.proxy";
  String UI_PROXY_COMMUNICATION = Util.getSystemProperty(UI_PROXY_COMMUNICATION_PROP_NAME);

  String UI_GEO_ANALYTICS_CUSTOMER_ID_PROP_NAME = "liveview.web.ui.geoAnalyticsCustomerId";
  String UI_GEO_ANALYTICS_CUSTOMER_ID = Util.getSystemProperty(UI_GEO_ANALYTICS_CUSTOMER_ID_PROP_NAME);

  String UI_GEO_ANALYTICS_API_KEY_PROP_NAME = "liveview.web.ui.geoAnalyticsApiKey";
  String UI_GEO_ANALYTICS_API_KEY = Util.getSystemProperty(UI_GEO_ANALYTICS_API_KEY_PROP_NAME);

}
