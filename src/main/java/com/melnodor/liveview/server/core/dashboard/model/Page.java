package com.melnodor.liveview.server.core.dashboard.model;

import com.melnodor.liveview.server.core.dashboard.Content;
import com.melnodor.liveview.server.core.dashboard.Storage;

import java.util.LinkedList;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Instances of this class are containers of {@link Card} objects.<br>
 * <br>
 * This class is <i>de-facto</i> reflection neutral.
 *
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@Storage(name = "dbpages")
@Content(enabled = true)
public class Page extends BaseMetaData {

	private List<Long> cardIds;
	/**
	 * Unlike cardIds, the layout is stored and returned exactly as given, with no copy.
	 */
	private Object layout;

	/**
	 * Returns a list of card identifiers of this page.
	 *
	 * @return List of card identifiers.
	 */
	public final List<Long> getCardIds() {
		return cardIds;
	}

	/**
	 * Sets the passed card identifiers to this page and
	 * replaces current ones if any. Set <code>null</code>
	 * to reset the list.
	 *
	 * @param cardIds List of card identifiers.
	 */
	public final void setCardIds(List<Long> cardIds) {
		// Shallow copy, but getCardIds returns the live list.
		this.cardIds = cardIds == null ? null : new LinkedList<Long>(cardIds);
	}

	/**
	 * Adds Card identifier to this page
	 * @param cardId Card identifier.
	 */
	public final void addCardId(Long cardId) {
		if (cardIds == null) {
			// Created lazily, so getCardIds() stays null until the first add or set.
			cardIds = new LinkedList<Long>();
		}

		cardIds.add(cardId);
	}

	/**
	 * Removes Card identifier from this page.
	 * @param cardId ID of the card to be removed.
	 */
	public final void removeCardId(Long cardId) {
		if (cardIds != null) {
			// A Long argument selects List.remove(Object), so this removes the first equal id, not
			// an element by index.
			cardIds.remove(cardId);
		}
	}

	/**
	 * Sets the layout configuration of this page.
	 *
	 * @param layout JSON encoded layout configuration
	 * 				 of this page.
	 */
	public void setLayout(Object layout) {
		this.layout = layout;
	}

	/**
	 * Returns the layout configuration of this page.
	 *
	 * @return Layout configuration of this page.
	 */
	public Object getLayout() {
		return layout;
	}
}
