package com.melnodor.liveview.server.util;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * A simple wrapper class for a {@link Set Set}. This allows listeners to be added to
 * respond to insertion and removal events. invokes the listeners right after the wrapped set
 * completes the action that triggered the event.
 * <p>
 * A read-only view of the set is also provided.
 * 
 * @see #addListener(Consumer, Consumer)
 * @see #getReadOnlyView()
 * @param <E> The type of elements in the set.
 */
public class LiveSet<E> extends AbstractCollection<E> implements Set<E> {

	/**
	 * Null in a ReadOnly view, which reads through its enclosing set instead.
	 */
	private Set<E> self;
	private List<Consumer<E>> onAdds;
	private List<Consumer<E>> onRms;
	
	private LiveSet<E>.ReadOnly ro = null;
	/**
	 * Creates a new {@link LiveSet} that wraps a {@link Collections#synchronizedSet(Set)}
	 * of type {@link HashSet}.
	 */
	public LiveSet() {
		this(Collections.synchronizedSet(new HashSet<E>()));
	}

	/**
	 * A null set creates no read-only view. ReadOnly calls this with null, so it does not build
	 * another view of itself without end.
	 */
	LiveSet(Set<E> wrapped) {
		self = wrapped;
		// Listener lists are synchronized so listeners can be added or removed from other threads.
		onAdds = Collections.synchronizedList(new ArrayList<>());
		onRms = Collections.synchronizedList(new ArrayList<>());
		if (wrapped != null)
			ro = new ReadOnly();
	}

	/**
	 * Adds a listener
	 * @param onAdd Responds to insertion
	 * @param onRemove Responds to removal
	 */
	public void addListener(Consumer<E> onAdd, Consumer<E> onRemove) {
		// Null listeners are ignored.
		if (onAdd != null)
			onAdds.add(onAdd);
		if (onRemove != null)
			onRms.add(onRemove);
	}
	
	/**
	 * Removes a listener. It does not matter if they were added in the same call or separately
	 * or even if they're null.
	 * @param onAdd
	 * @see #addListener(Consumer, Consumer)
	 */
	public void removeListener(Consumer<E> onAdd, Consumer<E> onRemove) {
		// List.remove drops only the first match, so a listener added twice must be removed twice.
		if (onAdd != null)
			onAdds.remove(onAdd);
		if (onRemove != null)
			onRms.remove(onRemove);
	}
	
	@Override
	public int size() {
		return self.size();
	}

	@Override
	public boolean isEmpty() {
		return self.isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		return self.contains(o);
	}

	@Override
	public Iterator<E> iterator() {
		// Removing through this iterator notifies the removal listeners. The inherited removeAll
		// and retainAll use it too.
		return new ProxyInterator(true, self.iterator());
	}

	@Override
	public Object[] toArray() {
		return self.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return self.toArray(a);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return self.containsAll(c);
	}
	
	@Override
	public boolean add(E e) {
		// Listeners run only when the element was not already present, after the set has changed,
		// on the calling thread. The inherited addAll goes through here as well. A copy of the
		// listeners is walked, so a listener may be added or removed meanwhile.
		if (self.add(e)) {
			for (Consumer<E> c : new ArrayList<>(onAdds)) {
				c.accept(e);
			}
			return true;
		}			
		return false;
	}

	
	@SuppressWarnings("unchecked")
	@Override
	public boolean remove(Object o) {
		// Listeners run only when something was actually removed.
		if (self.remove(o)) {
			for (Consumer<E> c : new ArrayList<>(onRms)) {
				c.accept((E)o);
			}
			return true;
		}
		return false;
	}

	@Override
	public void clear() {
		// Removes each element through the iterator, so the removal listeners hear of each.
		super.clear();
	}
	
	/**
	 * Returns a read-only view of this {@link LiveSet}. If this {@link LiveSet} is a
	 * read-only set (was created as a result of this function) this simply returns itself.
	 * Any listeners added to this read-only view are added to the underlying set.
	 * @return A read-only view of this set
	 * @see #addListener(Consumer, Consumer)
	 */
	public LiveSet<E> getReadOnlyView() {
		return ro; 
	}

	/**
	 * Keeps the last returned element so remove() can report it. Null elements fire nothing, and
	 * iterators built with removable false (the read-only view's) refuse remove().
	 */
	private class ProxyInterator implements Iterator<E> {
		private Iterator<E> iter;
		private E last;
		private boolean rm;
		
		public ProxyInterator(boolean removable, Iterator<E> iterator) {
			last = null;
			rm = removable;
			iter = iterator;
		}

		@Override
		public boolean hasNext() {
			return iter.hasNext();
		}

		@Override
		public E next() {
			return last = iter.next();
		}

		@Override
		public void remove() {
			if (!rm)
				throw new UnsupportedOperationException();
			iter.remove();
			if (last != null && rm) {
				for (Consumer<E> c : new ArrayList<>(onRms))
					c.accept(last);
				// Cleared so one next() fires its listeners at most once.
				last = null;
			}
		}
	}
	
	/**
	 * Private fields are not inherited, so self in this class resolves to the enclosing set's
	 * field, not this instance's null one.
	 */
	private class ReadOnly extends LiveSet<E> {
		public ReadOnly() {super(null);}
		
		@Override
		public void addListener(Consumer<E> onAdd, Consumer<E> onRemove) {
			LiveSet.this.addListener(onAdd, onRemove);
		}
		
		@Override
		public void removeListener(Consumer<E> onAdd, Consumer<E> onRemove) {
			LiveSet.this.removeListener(onAdd, onRemove);
		}
		
		@Override
		public int size() {
			return self.size();
		}
	
		@Override
		public boolean isEmpty() {
			return self.isEmpty();
		}
	
		@Override
		public boolean contains(Object o) {
			return self.contains(o);
		}
	
		@Override
		public Iterator<E> iterator() {
			return new ProxyInterator(false, self.iterator());
		}
	
		@Override
		public Object[] toArray() {
			return self.toArray();
		}
	
		@Override
		public <T> T[] toArray(T[] a) {
			return self.toArray(a);
		}
	
		@Override
		public boolean containsAll(Collection<?> c) {
			return self.containsAll(c);
		}
		
		@Override
		public LiveSet<E> getReadOnlyView() {
			return this;
		}

		@Override
		public boolean add(E e) {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public boolean remove(Object o) {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public void clear() {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public boolean addAll(Collection<? extends E> c) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean retainAll(Collection<?> c) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean removeAll(Collection<?> c) {
			throw new UnsupportedOperationException();
		}
	}
}
