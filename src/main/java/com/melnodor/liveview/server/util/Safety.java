package com.melnodor.liveview.server.util;

import java.util.function.Consumer;

/**
 * A simple wrapper that calls an entry method on an object before an action and a leave
 * method after it, via {@link #run(Runnable) run}.
 *
 * @param <T> The object that's wrapped
 */
public class Safety<T> {
	
	private T obj;
	private Consumer<T> open;
	private Consumer<T> close;
	
	/**
	 * Constructs a {@link Safety} object that wraps an object with an entry and a leave call
	 * @param obj The wrapped object
	 * @param entry Called on the object before the action
	 * @param leave Called on the object after the action
	 */
	public Safety(T obj, Consumer<T> entry, Consumer<T> leave){this.obj = obj; open = entry; close = leave;}
	
	/**
	 * Makes the entry-call for the object, then if successful runs the inner runnable. Finally guarantees
	 * that the exit-call is made despite any exceptions.
	 * @param action The action to run between the entry and exit calls
	 */
	public void run(Runnable action) {
		// If entry throws, neither the action nor the leave call runs.
		open.accept(obj);
		try {
			action.run();
		} finally {
			// Leave runs even when the action throws. An exception from leave replaces the
			// action's exception.
			close.accept(obj);
		}
	}
}
