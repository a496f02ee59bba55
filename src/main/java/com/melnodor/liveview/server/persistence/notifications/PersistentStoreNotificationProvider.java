package com.melnodor.liveview.server.persistence.notifications;

import com.kabira.platform.annotation.ByReference;
import com.kabira.platform.annotation.Managed;
import com.melnodor.liveview.server.dtmmarket.TransientPanicable;

/**
 * Represents a Kabira provider to load the notification element of
 * the DTM market
 */
@Managed
public class PersistentStoreNotificationProvider implements
		TransientPanicable {

	/**
	 * A reference to the listener that subscribing apps
	 * can use to take the notification and to process it
	 */
	@ByReference
	public NotificationListener notificationListener;
	/**
	 * Name of the provider
	 */
	public String name;
	
	@Override
	public void tryPanic(boolean isScan) {
		// A provider without a listener cannot deliver anything, so it is reported as invalid
		// here.
		if (notificationListener == null) {
			throw new IllegalStateException("Invalid persistent store notification provider");
		}
	}
	
	/**
	 * Notifies the listener of this provider of the given notification.
	 * 
	 * @param notification Notification to be sent
	 */
	public void notify(Notification notification) {
		// Runs the listener on the caller's thread, and any exception it throws reaches the
		// caller.
		notificationListener.onNotification(notification);
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("LVWebPStoreNotificationProvider [name=").append(name);
		builder.append("]");
		return builder.toString();
	}
	
}
