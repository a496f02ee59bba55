package com.melnodor.liveview.server.core.dashboard.model;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * One page of search hits, with the total number of hits and whether pages exist before and
 * after this one.
 *
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class SearchHitsPage {

	private List<SearchHit> hits = new ArrayList<SearchHit>();

	private boolean hasNext;

	private boolean hasPrev;

	private int total;

	public SearchHitsPage() {
	}

	public void addSearchHit(SearchHit hit) {
		hits.add(hit);
	}

	public List<SearchHit> getHits() {
		return hits;
	}

	public boolean isHasNext() {
		return hasNext;
	}

	public void setHasNext(boolean hasNext) {
		this.hasNext = hasNext;
	}

	public boolean isHasPrev() {
		return hasPrev;
	}

	public void setHasPrev(boolean hasPrev) {
		this.hasPrev = hasPrev;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
