package com.melnodor.liveview.server.persistence.notifications;

import com.melnodor.liveview.server.dtmmarket.LDMServer;

/**
 * Builder class to create providers for the LV cluster
 */
public class PersistentStoreNotificationProviderBuilder implements
		LDMServer.ProviderBuilder<PersistentStoreNotificationProvider> {

	/**
	 * Listener subscribed to be notified about updates
	 */
	private NotificationListener listener;
	/**
	 * Shared by every builder instance. It holds the last provider built and is replaced on each
	 * build() call.
	 */
	private static PersistentStoreNotificationProvider psnp;
	
	/**
	 * Creates an instance of this builder with the given
	 * parameters.
	 * 
	 * @param listener Listener to be notified about updates
	 */
	public PersistentStoreNotificationProviderBuilder(NotificationListener listener) {
		// Rejecting null here means every built provider has a listener, which tryPanic requires.
		if(listener == null){
			throw new IllegalArgumentException();
		}
		this.listener = listener;
	}
	
	@Override
	public PersistentStoreNotificationProvider build(LDMServer srv) {
		PersistentStoreNotificationProvider node = new PersistentStoreNotificationProvider();
		node.name = srv.nodeName;
		node.notificationListener = this.listener;
		
		psnp = node;
		
		return node;
	}

	/**
	 * Return the attached provider
	 *
	 * @return the attached provider
	 */
	public static PersistentStoreNotificationProvider getProvider() {
		// Null until build() has run at least once.
		return psnp;
	}

	@Override
	public Class<PersistentStoreNotificationProvider> getExtender() {
		return PersistentStoreNotificationProvider.class;
	}

}
