package com.melnodor.liveview.server.core.dashboard.model;

import com.melnodor.liveview.server.core.dashboard.Content;
import com.melnodor.liveview.server.core.dashboard.Storage;

import java.util.LinkedList;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Instances of this class are containers of {@link Page} objects.<br>
 * <br>
 * This class is <i>de-facto</i> reflection neutral.
 *
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@Storage(name = "dbdashboards")
@Content(enabled = true)
public class Dashboard extends BaseMetaData {

	/**
	 * Insertion order is kept and duplicate ids are allowed. Nothing here requires defaultPageId
	 * to be one of these ids.
	 */
	private List<Long> pageIds;
	private Long defaultPageId;

	/**
	 * Returns a list of page identifiers of this dash board.
	 *
	 * @return List of page identifiers.
	 */
	public final List<Long> getPageIds() {
		return pageIds;
	}

	/**
	 * Sets the passed page identifiers to this dash board and
	 * replaces current page identifiers if any. Set <code>null</code>
	 * to reset the page identifiers.
	 *
	 * @param pageIds List of page identifiers.
	 */
	public final void setPageIds(List<Long> pageIds) {
		// Shallow copy, so later changes to the caller's list do not reach this dashboard.
		this.pageIds = pageIds == null ? null : new LinkedList<Long>(pageIds);
	}

	/**
	 * Adds page identifiers to this dash board
	 * @param pageId Page identifier.
	 */
	public final void addPageId(Long pageId) {
		// Created lazily, so getPageIds() stays null until the first add or set.
		if (pageIds == null) {
			pageIds = new LinkedList<Long>();
		}

		pageIds.add(pageId);
	}

	/**
	 * Removes page identifier from this dash board.
	 * @param pageId ID of the page to be removed.
	 */
	public final void removePageId(Long pageId) {
		if (pageIds != null) {
			// A Long argument selects List.remove(Object), so this removes the first equal id, not
			// an element by index.
			pageIds.remove(pageId);
		}
	}

	/**
	 * Returns the page identifier that has be set as default
	 * for this dashboard.
	 *
	 * @return Page identifier of default page of this dash board.
	 */
	public final Long getDefaultPageId() {
		return defaultPageId;
	}

	/**
	 * Sets specified page identifier as default for this
	 * dash board.
	 *
	 * @param defaultPage Page identifier to be set as
	 * 					  default page of this dashboard
	 */
	public final void setDefaultPageId(Long defaultPage) {
		this.defaultPageId = defaultPage;
	}
}
