package com.melnodor.liveview.server.persistence.store.dtm.util;

import com.kabira.platform.QueryScope;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.server.dtmmarket.DTMarket;

/**
 * Utility class for DTM based persistence stores
 */
public class DTMStoreUtil {
	/**
	 * @return Current System Time In Milliseconds
	 */
	public static Long getCurrentTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Get the preferred query scope based on {@link LiveViewProperties.Cluster#PREFFERED_QUERY_SCOPE}
	 * to query DTM databases
	 *
	 * @param services services to restrict an LDM scope to; all services when empty
	 * @return the query scope to use
	 */
	public static QueryScope getPreferredQueryScope(final String... services) {
		final String queryScopeProperty = LiveViewProperties.Cluster.PREFFERED_QUERY_SCOPE;
		// Case is ignored, and any other value, including null, falls through to the cluster-wide
		// scope.
		if ("local".equalsIgnoreCase(queryScopeProperty)) {
			return QueryScope.QUERY_LOCAL;
		} else if ("ldm".equalsIgnoreCase(queryScopeProperty)) {
			// An empty services array means no restriction, so the no-argument LDM scope is used.
			if (services.length == 0) {
				return DTMarket.getInstance().getLDMScope();
			} else {
				return DTMarket.getInstance().getLDMScope(services);
			}
		}
		return QueryScope.QUERY_CLUSTER;
	}
}
