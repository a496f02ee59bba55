/*
 * Looks up Spring beans by fixed names in the application context held by
 * ApplicationContextProvider. Each typed getter delegates to get.
 */
package com.melnodor.liveview.server.util;

import com.melnodor.liveview.server.alert.AlertService;
import com.melnodor.liveview.server.core.ApplicationContextProvider;
import com.melnodor.liveview.server.core.LiveViewServer;
import com.melnodor.liveview.server.dtmmarket.DTMarket;
import com.melnodor.liveview.server.table.StreamBaseConnectionPool;

public class SpringUtil {
	
	public static LiveViewServer getLiveViewServer() {
		return get(LiveViewServer.class, "liveViewServer");
	}
	
	public static DTMarket getDTMarket() {
		return get(DTMarket.class, "marketObject");
	}
	
	public static StreamBaseConnectionPool getLocalSbcp() {
		return get(StreamBaseConnectionPool.class, "localPool");
	}
	
	public static AlertService getAlertService() {
		return get(AlertService.class, "alertService");
	}
	
	/**
	 * The bean is found by name alone and cast unchecked. A bean of another type fails with
	 * ClassCastException where the result is assigned.
	 */
	public static <T> T get(Class<? extends T> type, String beanName) {
		return (T) ApplicationContextProvider.getInstance().getApplicationContext().getBean(beanName);
	}
}
