package com.melnodor.liveview.server.persistence.notifications;

/**
 * Listener interface for the cluster wide persistence
 * store notifications.
 */
public interface NotificationListener {

	/**
	 * This method is called when there is a notification.
	 *
	 * @param notification The received notification
	 */
	public void onNotification(Notification notification);

}
