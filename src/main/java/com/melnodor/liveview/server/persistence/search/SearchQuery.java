package com.melnodor.liveview.server.persistence.search;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Set of search conditions to be done over a resource.
 * <p>
 * This queries can be centralized or sent to every
 * cluster node.
 *
 */
public class SearchQuery implements Serializable {
	/**
	 * Changing this value makes SearchQuery instances serialized with the old value fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1764332527317836843L;

	private List<SearchCondition> conditions = new LinkedList<SearchCondition>();
	
	/**
	 * All the existing conditions into this query
	 *
	 * @return All the existing conditions into this query
	 */
	public List<SearchCondition> getConditions(){
		// Returns the live list, not a copy, so changes made through it change this query.
		return conditions;
	}
	
	/**
	 * Adds a condition to the query with the given parameters.
	 * @see {@link com.melnodor.liveview.server.persistence.search.SearchCondition}
	 *
	 * @param condName Name of the field
	 * @param condOperator Operator to be applied. One of the available supported operators
	 * @param condValue Value to be used for the filter.
	 * @return Created condition index
	 */
	public int addCondition(String condName,
			SearchCondition.OPERATOR condOperator, Object condValue) {
		conditions.add(new SearchCondition(
			condName, condOperator, condValue
		));
		// The index is the position at the time of adding. Removing an earlier condition shifts
		// later ones down, so stored indexes go stale: after adding A (0) and B (1) and removing
		// 0, B is at 0.
		return conditions.size() - 1;
	}

	/**
	 * Removes the conditions found at the given index.
	 *
	 * @param index The condition index to be removed.
	 */
	public void removeCondition(int index) {
		// An index outside 0..size-1 throws IndexOutOfBoundsException.
		conditions.remove(index);
	}

	/**
	 * Removes all stored conditions.
	 */
	public void clear() {
		conditions.clear();
	}

	/**
	 * Adds an ordered bunch of conditions to this query
	 *
	 * @param searchConditions The conditions to be added
	 */
	public void addConditions(List<SearchCondition> searchConditions) {
		// Keeps the order of the given list and appends after any existing conditions. A null list
		// throws NullPointerException.
		this.conditions.addAll(searchConditions);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SearchQuery [parameters=").append(conditions);
		builder.append("]");
		return builder.toString();
	}
}
