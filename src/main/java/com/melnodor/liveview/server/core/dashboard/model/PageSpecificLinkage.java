package com.melnodor.liveview.server.core.dashboard.model;

import com.melnodor.liveview.server.core.dashboard.Content;
import com.melnodor.liveview.server.core.dashboard.Storage;
import com.melnodor.liveview.server.core.dashboard.SystemField;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Instances of this class define data linkages specific to a given page across two
 * instances of {@link Card}s representing their source and target.<br>
 * <br>
 * This class is <i>de-facto</i> reflection neutral.
 *
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@Storage(name = "dblinkages")
@Content(enabled = true)
public class PageSpecificLinkage extends Linkage {

	/**
	 * Page dependents are found by searching the "pageId" condition against this field, so its
	 * name must stay in step with that search.
	 */
	@SystemField
	private Long pageId;

	/**
	 * Default constructor.
	 */
	public PageSpecificLinkage() {
		super();
	}

	/**
	 * Return identifier of the page where this linkage is defined.
	 * 
	 * @return page identifier.
	 */
	public Long getPageId() {
		return pageId;
	}

	/**
	 * Sets the page identifier where this linkage is defined.
	 * 
	 * @param page parent page identifier.
	 */
	public void setPageId(Long page) {
		this.pageId = page;
	}
}
