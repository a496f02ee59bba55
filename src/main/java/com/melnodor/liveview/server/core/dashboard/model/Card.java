package com.melnodor.liveview.server.core.dashboard.model;

import com.melnodor.liveview.server.core.dashboard.Content;
import com.melnodor.liveview.server.core.dashboard.Storage;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Instances of this class hold a data set, visualizations and actions.<br>
 * <br>
 * This class is <i>de-facto</i> reflection neutral.
 *
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@Storage(name = "dbcards")
@Content(enabled = true)
public class Card extends BaseMetaData {

	/**
	 * Setters store shallow copies of the passed collections, but getters return the live ones.
	 * Changing a returned map or list therefore changes this card.
	 */
	private Map<String, Object> dataSet;

	private List<Object> visualizations;
	
	private Map<String, Object> actions;

	/**
	 * Returns the data set of this card.
	 *
	 * @return Data set of this card.
	 */
	public final Map<String, Object> getData() {
		return dataSet;
	}

	/**
	 * Replaces the data set of this card with a copy of the passed one.
	 *
	 * @param cardData Data set to be set, or <code>null</code> to reset it.
	 */
	public final void setData(Map<String, Object> cardData) {
		// The copy keeps later changes to the caller's map from reaching the card. The values
		// themselves are still shared.
		this.dataSet = cardData == null ? null : new HashMap<String, Object>(cardData);
	}

	/**
	 * Adds an object into this card object's data set.
	 *
	 * @param key The identifier of the data object.
	 * @param data The data object for the passed key.
	 */
	public final void addData(String key, Object data) {
		// Created lazily, so getData() stays null until the first add or set.
		if (dataSet == null) {
			dataSet = new HashMap<String, Object>();
		}
		dataSet.put(key, data);
	}

	/**
	 * Removes data object associated with the passed key from
	 * this card's data set.
	 *
	 * @param key The identifier of the data object.
	 */
	public final void removeData(String key) {
		// Nothing to remove while no data set exists.
		if (dataSet != null) {
			dataSet.remove(key);
		}
	}

	/**
	 * Returns data object identified by the passed key.
	 *
	 * @param key The identifier of the data object.
	 *
	 * @return JSON data object identified by the passed key,
	 * 	       <code>null</code> otherwise
	 */
	public final Object getData(String key) {
		return dataSet == null ? null : dataSet.get(key);
	}

	/**
	 * Returns visualization set of this card.
	 *
	 * @return visualization set.
	 */
	public final List<Object> getVisualizations() {
		return visualizations;
	}

	/**
	 * Sets the visualization set of this card.
	 *
	 * @param plots a list of JSON objects representing one visualization each.
	 */
	public final void setVisualizations(List<Object> plots) {
		// Same shallow copy as setData. The list keeps the caller's order.
		this.visualizations = plots == null ? null : new LinkedList<Object>(plots);
	}

	/**
	 * Adds a visualization to this card.
	 *
	 * @param plot JSON object representing a query visualization.
	 */
	public final void addVisualization(Object plot) {
		if (visualizations == null) {
			visualizations = new LinkedList<Object>();
		}
		visualizations.add(plot);
	}

	/**
	 * Removes the visualization from the list of this card.
	 *
	 * @param plot JSON object representing the visualization.
	 */
	public final void removeVisualization(Object plot) {
		// Removes only the first element equal to the passed one.
		if (visualizations != null) {
			visualizations.remove(plot);
		}
	}

	/**
	 * Returns the action definitions of this card.
	 * 
	 * @return Map of action definitions or <code>null</code>
	 * 			if none exist
	 */
	public Map<String, Object> getActions() {
		return actions;
	}
	
	/**
	 * Sets a copy of the passed action definitions.
	 * 
	 * @param actions Map of action definitions.
	 */
	public void setActions(Map<String, Object> actions) {
		// Same shallow copy rule as setData.
		this.actions = actions == null ? null : new HashMap<String, Object>(actions);
	}
}
