package com.melnodor.liveview.server.persistence.notifications;

import com.melnodor.liveview.server.dtmmarket.DTMarket;
import com.melnodor.liveview.server.util.Dtm;
import com.melnodor.liveview.server.util.LiveSet;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service to register and notify purposes regarding the
 * persistent resources of the LiveView application.
 */
public final class PersistentStoreNotificationService {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(PersistentStoreNotificationService.class);

	/**
	 * Keeps the attached service
	 */
	private static PersistentStoreNotificationService instance;
	
	/**
	 * Attached listeners for the different kind of resources
	 */
	private Map<String, NotificationListener> listeners = Collections.synchronizedMap(new HashMap<>());

	/**
	 * Returns the service, creating it on the first call
	 *
	 * @return The defacto service for notifications
	 */
	public static final synchronized PersistentStoreNotificationService getInstance() {
		// Synchronized so that the constructor, which registers the market provider, runs only
		// once.
		if (instance == null) {
			instance = new PersistentStoreNotificationService();
		}

		return instance;
	}

	/**
	 * Creates an instance of this service
	 */
	private PersistentStoreNotificationService() {
		// With DTM disabled no provider is added. Registered listeners then never receive
		// anything, and notify() does nothing.
		if (Dtm.isEnabled()) {
			DTMarket dtMarket = DTMarket.getInstance();
			// Inform the provider query
			dtMarket.informProvider(PersistentStoreNotificationProvider.class);
			// Create the provider builder
			PersistentStoreNotificationProviderBuilder pStoreNotificationProviderBuilder = new PersistentStoreNotificationProviderBuilder(
				new NotificationListener() {
					@Override
					public void onNotification(Notification notification) {
						if (LOGGER.isTraceEnabled()) {
							LOGGER.trace("Received {}", notification);
						}
						// Notifications for a resource type with no registered listener are
						// silently dropped.
						NotificationListener notificationListener = listeners.get(notification.getResourceType());
						if (notificationListener != null) {
							notificationListener.onNotification(notification);
						}
					}
				}
			);
			// Add the provider to the market
			dtMarket.addProvider(pStoreNotificationProviderBuilder);
			LOGGER.info("Cluster wide notifications enabled");
		} else {
			LOGGER.warn("Cluster wide notifications disabled");
		}
	}

	/**
	 * Registers the given listener linked to the
	 * specified resource type
	 *
	 * @param resourceType The resource type
	 * @param listener The listener
	 */
	public void addNotificationListener(String resourceType, NotificationListener listener) {
		// One listener per resource type. Registering again for the same type replaces the
		// previous listener.
		listeners.put(resourceType, listener);
	}

	/**
	 * Unregisters the listener attached to the given
	 * resource type
	 *
	 * @param resourceType The resource type
	 */
	public void removeNotificationListener(String resourceType) {
		listeners.remove(resourceType);
	}

	/**
	 * Sends the data contained into a notification
	 * bean to different cluster nodes.
	 * <p>
	 * This notification is sent when a resource is created,
	 * updated or deleted and when a resources is imported
	 * into the LV application from an external source.
	 *
	 * @param type Type of the notification
	 * @param resourceType Type of the modified resource
	 * @param resourceId Identifier of the modified resource
	 */
	public void notify(final Notification.TYPE type, final String resourceType, final String resourceId) {
		// Does nothing when DTM is disabled, so no notification is queued for later.
		if (Dtm.isEnabled()) {
			Dtm.run(() -> {
				DTMarket dtMarket = DTMarket.getInstance();

				// Local node
				String nodeName = dtMarket.getLdm().nodeName;
				// Nodes with provider deployed
				LiveSet<PersistentStoreNotificationProvider> dtmLVWebNodes = dtMarket.getProviders(PersistentStoreNotificationProvider.class);
				// Notification creation
				Notification notification = new Notification(
					nodeName, type, resourceType, resourceId
				);

				// Skips the provider that this JVM built last, so the originating node does not
				// receive its own notification. Every other provider is called once.
				dtmLVWebNodes
				.stream()
				.filter(node ->	!node.equals(
					PersistentStoreNotificationProviderBuilder.getProvider()
				))
				.forEach(node -> {
					if (LOGGER.isTraceEnabled()) {
						LOGGER.trace("Sending {} to {}", notification, node.name );
					}
					node.notify(notification);
				});
			});
		}
	}
}
