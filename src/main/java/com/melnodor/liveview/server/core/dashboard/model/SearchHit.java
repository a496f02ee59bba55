package com.melnodor.liveview.server.core.dashboard.model;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Container for search hits needing share information
 * to be identified and transported.
 * 
 *
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class SearchHit {

	/**
	 * The resource and share information are held by reference, not copied.
	 */
	private ResourceType rType;
	private BaseModel resource;
	private Share shareInfo;

	/**
	 * Constructs a default instance
	 */
	public SearchHit() {}

	/**
	 * Constructs an instance with specified resource and
	 * its type.
	 * 
	 * @param rType Type of the resource
	 * @param resource Resource whose information has
	 * 			been hit as part of a search
	 */
	public SearchHit(ResourceType rType, BaseModel resource) {
		this.rType = rType;
		this.resource = resource;
	}

	/**
	 * Constructs an instance with specified resource and
	 * its type. Also specifies share information of
	 * specified resource.
	 * 
	 * @param rType Type of the resource
	 * @param resource Resource whose information has
	 * 			been hit as part of a search.
	 * @param shareInfo Share information associated with
	 * 			specified resource.
	 */
	public SearchHit(ResourceType rType, BaseModel resource, Share shareInfo) {
		this(rType, resource);
		this.resource = resource;
		this.shareInfo = shareInfo;
	}

	/**
	 * Returns resource associated with this
	 * instance.
	 * 
	 * @return Resource associated with this
	 * 			instance
	 */
	public BaseModel getResource() {
		return resource;
	}

	/**
	 * Sets the resource associated with this
	 * instance.
	 * 
	 * @param resource Resource to be associated
	 * 			with this instance
	 */
	public void setResource(BaseModel resource) {
		this.resource = resource;
	}

	/**
	 * Specify that the resource associated
	 * with this instance is of type
	 * {@link ResourceType}.
	 * 
	 * @param rType Type of the resource
	 * 		 associated with this instance
	 */
	public void setResourceType(ResourceType rType) {
		this.rType = rType;
	}

	/**
	 * Returns the type of the resource
	 * associated with this instance.
	 * 
	 * @return Type of the resource
	 * 			associated.
	 */
	public ResourceType getResourceType() {
		return rType;
	}

	/**
	 * Returns the share information
	 * associated with the resource.
	 * 
	 * @return Share information
	 * 		   if resource has been shared.
	 */
	public Share getShareInfo() {
		return shareInfo;
	}

	/**
	 * Associates resource identified by this
	 * instance with specified share information.
	 * 
	 * @param shareInfo Share information to
	 * 			be associated with resource
	 */
	public void setShareInfo(Share shareInfo) {
		this.shareInfo = shareInfo;
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, keeping the two consistent. With
		// every field null the result is ((1*31)*31)*31 = 29791.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((rType == null) ? 0 : rType.hashCode());
		result = prime * result + ((resource == null) ? 0 : resource.hashCode());
		result = prime * result + ((shareInfo == null) ? 0 : shareInfo.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing getClass means an instance of a subclass never equals a plain SearchHit.
		if (getClass() != obj.getClass())
			return false;
		SearchHit other = (SearchHit) obj;
		// Enum constants are singletons, so an identity check is enough here.
		if (rType != other.rType)
			return false;
		if (resource == null) {
			if (other.resource != null)
				return false;
		} else if (!resource.equals(other.resource))
			return false;
		if (shareInfo == null) {
			if (other.shareInfo != null)
				return false;
		} else if (!shareInfo.equals(other.shareInfo))
			return false;
		return true;
	}
}
