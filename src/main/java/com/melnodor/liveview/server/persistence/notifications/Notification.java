package com.melnodor.liveview.server.persistence.notifications;

import java.io.Serializable;

/**
 * Bean to hold the notifications sent among cluster nodes of
 * the LiveView application.
 * <p>
 * The notifications are sent when a resource is created, updated
 * or deleted and when a resources is imported into the LV
 * application from an external source.
 *
 */
public final class Notification implements Serializable {
	/**
	 * Changing this value makes Notification instances serialized with the old value fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 972803239805306491L;

	/**
	  * Enum to represents the state (CREATED, UPDATED, DELETED,IMPORTED) of the resources under notification.
	  * 
	  */
	public enum TYPE {
		/**
		 * States enumerated as
		 * <li>CREATE</li>
		 * <li>UPDATE</li> 
		 * <li>DELETE</li>
		 * <li>IMPORT</li>
		 * 
		 */
		CREATE, UPDATE, DELETE, IMPORT
	}
	/**
	 * Fields are set only by the constructor and never validated, so any of them may be null.
	 * Because there are no setters, a notification does not change after creation.
	 */
	private String originator;
	private TYPE type;
	private String resourceType;
	private String resourceId;

	/**
	 * Constructs a notification with the given information.
	 *
	 * @param originator The node who originated this notification
	 * @param type Type of the notification , enum variable which represents the status of the resource
	 * @param resourceType Name of the resource type , For ex: datasrc , avps ...etc
	 * @param resourceId Identifier of the modified resource
	 */
	public Notification(String originator,
			TYPE type, String resourceType, String resourceId) {
		this.originator = originator;
		this.type = type;
		this.resourceType = resourceType;
		this.resourceId = resourceId;
	}

	/**
	 * The charged node
	 *
	 * @return The charged node
	 */
	public String getOriginator() {
		return originator;
	}

	/**
	 * The action done over the resource
	 *
	 * @return The action done over the resource
	 */
	public TYPE getType() {
		return type;
	}

	/**
	 * The type of the modified resource
	 *
	 * @return The type of the modified resource
	 */
	public String getResourceType() {
		return resourceType;
	}

	/**
	 * The identifier of the modified resource
	 *
	 * @return The identifier of the modified resource
	 */
	public String getResourceId() {
		return resourceId;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Null fields print as "null", for example "Notification [type=DELETE, originator=null,
		// resourceType=datasrc, resourceId=null]".
		builder.append("Notification [type=").append(type);
		builder.append(", originator=").append(originator);
		builder.append(", resourceType=").append(resourceType);
		builder.append(", resourceId=").append(resourceId);
		builder.append("]");
		return builder.toString();
	}

}
