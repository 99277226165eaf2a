package de.ixmedor.util.json;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * We want a List<E> semantics in the following sense.
 * 
 * <ul>
 * <li>If a scalar value (or null) was added, the single existing scalar is
 * updated directly.</li>
 * <li>If an array with a single element was added, the single existing scalar
 * is updated directly.</li>
 * <li>If the size of an array was reduced to one element, its value is mapped
 * to the one of the scalar.</li>
 * <li>Only if we increase or decrease the size of the array to more than one
 * element, it's access as array its modified.</li>
 * </ul>
 *
 * @param <I>
 *            internal type (should be one of JSONObject, JSONArray, String,
 *            Boolean, Integer, Long or Double)
 * @param <E>
 *            external type
 */
public class ListOverAggregate<I,E> extends JAWrapper implements List<E>, Serializable {

	private static final long serialVersionUID = -21420431543779037L;

	/**
	 * ADDED and REPLACED let the observer rewrite the container entry, while REMOVED can also
	 * delete it once the list is empty.
	 */
	public enum Change {
		/**
		 * added one or more elements at the end or indicated position
		 */
		ADDED,
		/**
		 * removed one or more elements at the end or indicated position
		 */
		REMOVED,
		/**
		 * modified collection, replacing element(s) at begin, end or indicated
		 * position(s)
		 */
		REPLACED
	}

	/**
	 * Observer of a {@link ListOverAggregate}, notified upon modifications of
	 * the list.
	 */
	private interface LOAObserverIF<I,E> {
		/**
		 * Tell observer to observe an object of type
		 * {@link ListOverAggregate}
		 * 
		 * @param li
		 *            the object that's to be observed.
		 */
		void observe(ListOverAggregate<I,E> li);
		/**
		 * receive notification of an modification at the observed object
		 * 
		 * @param arg
		 *            details of the change
		 */
		void update(Change arg);
		/**
		 * Checks whether this object has been modified.
		 * 
		 * @return true if so, else otherwise
		 */
		boolean isModified();
	}

	/**
	 * The real observer used during normal runtime.
	 *
	 * @param <I>
	 *            internal representation type
	 * @param <E>
	 *            external representation type
	 */
	private static class LOAObserver<I,E> implements Serializable, LOAObserverIF<I,E> {

		private static final long serialVersionUID = -2861598828242024337L;

		/**
		 * reference to the observed object
		 */
		private ListOverAggregate<I,E> li_;
		/**
		 * reference to container providing the observed object as a name/value
		 * pair
		 */
		private JSONManipulator jim_;
		/**
		 * the path removed from the container once the list gets empty, or null
		 * to remove the entry with the list's name instead
		 */
		private String containerPath_;
		/**
		 * the name the observed list has in the JSON structure
		 */
		private String name_;
		/**
		 * flag indicating whether the container has been modified
		 */
		private boolean modified_;
		/**
		 * the last size of the (wrapped) JSONArray during observation
		 */
		private int lastSize_;

		/**
		 * Creates a new observer.
		 * 
		 * @param container
		 *            JSON object containing the list
		 */
		private LOAObserver(JSONObject container) {
			// No container path is set here, so emptying the list removes the entry under the
			// list's name.
			jim_ = JSONManipulator.builder().concerning(container).build();
		}

		/**
		 * Creates a new observer.
		 * 
		 * @param jim
		 *            container in form of a {@linkplain JSONManipulator modifier}
		 *            providing the array
		 * @param containerPath
		 *            the path to the object in the {@linkplain JSONManipulator
		 *            modifier} to which this list is wired
		 */
		private LOAObserver(JSONManipulator jim, String containerPath) {
			// With a path set, emptying the list removes that path rather than the entry under the
			// list's name.
			jim_ = jim;
			containerPath_ = containerPath;
		}

		@Override
		public void observe(ListOverAggregate<I,E> li) {
			li_ = li;
			name_ = li.getName();
			// Recording the initial size lets the first ADDED tell a container that already holds
			// an array (size two or more) from one holding a scalar or nothing.
			lastSize_ = li.size();
		}

		@Override
		public void update(Change arg) {
			try {
				if (arg == Change.ADDED) {
					// A single element is stored as a bare scalar, not as a one-element array,
					// e.g. ["a"] is written as "a".
					if (li_.size() == 1) {
						jim_.put(name_, li_.getWrapped().get(0));
						lastSize_ = 1;
					} else {
						// Below two, the container holds a scalar or nothing, so the array object
						// itself must be put once; after that, appends to it need no further put.
						if (lastSize_ < 2) {
							jim_.put(name_, li_.getWrapped());
							lastSize_ = li_.size();
						}
						/* else we have no operation (NOP), because we continue
						 * to keep the JSONArray representation when at least
						 * two  elements is present.
						 */ 
					}
				} else if (arg == Change.REMOVED) {
					// An empty list never leaves an empty array behind; the entry itself is
					// removed.
					if (li_.size() == 0) {
						if (containerPath_ != null) {
							jim_.remove(containerPath_);
						} else {
							jim_.remove(name_);
						}
						lastSize_ = 0;
					} else if (li_.size() == 1) {
						jim_.put(name_, li_.getWrapped().get(0));
						lastSize_ = 1;
					} else {
						// we modified the JSONArray in-place
					}
				} else if (arg == Change.REPLACED) {
					// lastSize_ stays unchanged here because a replacement never changes the size.
					if (li_.size() == 1) {
						jim_.put(name_, li_.getWrapped().get(0));
					}
					/* else wrapped JSONArray modified in place anyway */
				}
			} catch (UnallowedJSONManipulationException e) {
				// The checked failure is rethrown unchecked since List methods cannot declare it;
				// modified_ then stays false.
				throw new IllegalStateException("Failure updating JSON container.", e);
			}
			modified_ = true;
		}

		@Override
		public boolean isModified() {
			return modified_;
		}
	}

	private final ObjectMapper<I,E> objectMapper_;

	/**
	 * reference to the observer for this object
	 */
	private transient LOAObserverIF<I,E> observer_;

	/**
	 * After de-serialization instantiates a dummy observer that accepts any
	 * action (thus not updating the container implicitly).
	 * 
	 * @param in  the stream to read from
	 * @throws ClassNotFoundException whenever a serialized JSONArray object could not be loaded from serialized stream  
	 * @throws IOException  whenever there was a problem reading from stream 
	 */
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		// observer_ is transient, so a deserialized list gets a no-op observer: changes no longer
		// reach any container and isModified() always returns false.
		in.defaultReadObject();
		observer_ = new LOAObserverIF<I,E>() {

			@Override
			public boolean isModified() {
				return false;
			}

			@Override
			public void observe(ListOverAggregate<I,E> li) {}

			@Override
			public void update(Change arg) {}
			
		};
	} 

	/**
	 * Creates a list behaviour facade over nameless value <code>o</code>. You
	 * MUST only use the {@link JSONManipulator} interface to check and
	 * manipulate {@link JSONObject} values later on.
	 * 
	 * @param o
	 *            the supposed {@link JSONArray} (or scalar) value
	 * @param name
	 *            name of the property represented
	 * @param om
	 *            mapper between internal and external representation
	 * @param jo
	 *            object containing value <code>o</code> as parameter with
	 *            <code>name</code>
	 */
	public ListOverAggregate(Object o, String name, ObjectMapper<I,E> om, JSONObject jo) {
		// Input is normalized to an array: null becomes [], a JSONArray is wrapped as is, and a
		// scalar "x" becomes ["x"].
		super(o == null? new JSONArray(): o instanceof JSONArray? (JSONArray)o: new JSONArray().put(o), name);
		objectMapper_ = om;
		observer_ = new LOAObserver<I,E>(jo);
		observer_.observe(this);
	}

	/**
	 * Creates a list behaviour facade over nameless value <code>o</code>. You
	 * MUST only use the {@link JSONManipulator} interface to check and
	 * manipulate {@link JSONObject} values later on.
	 * <p>
	 * Here the internal and external representation are the same.
	 * 
	 * @param o
	 *            the supposed {@link JSONArray} (or scalar) value
	 * @param name
	 *            the name that will be used at the wrapped JSONObject upon
	 *            later updates to this list
	 * @param jo
	 *            object containing value <code>o</code> as parameter with
	 *            <code>name</code>
	 */
	public ListOverAggregate(Object o, String name, JSONObject jo) {
		super(o == null? new JSONArray(): o instanceof JSONArray? (JSONArray)o: new JSONArray().put(o), name);
		objectMapper_ = new ObjectMapper<I,E>() {
			private static final long serialVersionUID = -572769882267112121L;

			@SuppressWarnings("unchecked")
			@Override
			public E toExternal(I internal) {
				return (E)internal;
			}

			@SuppressWarnings("unchecked")
			@Override
			public I toInternal(E external) {
				return (I)external;
			}
		};
		observer_ = new LOAObserver<I,E>(jo);
		observer_.observe(this);
	}

	/**
	 * Used when the anonymous array object is not wired to by the direct
	 * parent with <code>name</code>.
	 * 
	 * @param o
	 *            the supposed {@link JSONArray} (or scalar) value
	 * @param jim
	 *            container in form of a {@linkplain JSONManipulator modifier}
	 *            providing the array
	 * @param containerPath
	 *            the path referencing <code>o</code> in the JSON structure
	 */
	public ListOverAggregate(Object o, String name, ObjectMapper<I,E> om, JSONManipulator jim, String containerPath) {
		super(o == null? new JSONArray(): o instanceof JSONArray? (JSONArray)o: new JSONArray().put(o), name);
		objectMapper_ = om;
		observer_ = new LOAObserver<I,E>(jim, containerPath);
		observer_.observe(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.List#add(java.lang.Object)
	 */
	@Override
	public boolean add(E e) {
		// The element is stored in its internal form, and the observer is told after the array has
		// changed so it sees the new size.
		ja_.put(objectMapper_.toInternal(e));
		observer_.update(Change.ADDED);
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.List#add(int, java.lang.Object)
	 */
	@Override
	public void add(int index, E e) {
		if (index < 0 || index > ja_.length()) {
			throw new IndexOutOfBoundsException();
		}
		// Shifting runs from the end backwards so each element is copied before it is overwritten;
		// put at i + 1 == length grows the array by one. Example: [a,b,c] with index 1 becomes
		// [a,a,b,c], then [a,e,b,c].
		for (int i = ja_.length() - 1; i >= index; i -= 1) {
			ja_.put(i + 1, ja_.get(i));
		}
		ja_.put(index, objectMapper_.toInternal(e));
		observer_.update(Change.ADDED);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.List#addAll(java.util.Collection)
	 */
	@Override
	public boolean addAll(Collection<? extends E> coll) {
		if (coll.isEmpty()) {
			return false;
		}
		for (E e : coll) {
			ja_.put(objectMapper_.toInternal(e));
		}
		observer_.update(Change.ADDED);
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.List#addAll(int, java.util.Collection)
	 */
	@Override
	public boolean addAll(int index, Collection<? extends E> coll) {
		if (coll.isEmpty()) {
			return false;
		}
		if (index < 0 || index > ja_.length()) {
			throw new IndexOutOfBoundsException();
		}
		for (E e : coll) {
			// Each single add already notifies the observer; incrementing index keeps the
			// collection's order, e.g. [a,b] with addAll(1,[x,y]) gives [a,x,y,b].
			this.add(index++, e);
		}
		observer_.update(Change.ADDED);
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.List#clear()
	 */
	@Override
	public void clear() {
		if (ja_.length() != 0) {
			// Removing index 0 repeatedly empties the array; the loop stops once remove yields
			// null, which happens when no element is left.
			while (ja_.remove(0) != null) {
			}
			// A single notification after the loop is enough because REMOVED only looks at the
			// final size.
			observer_.update(Change.REMOVED);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.List#contains(java.lang.Object)
	 */
	@Override
	public boolean contains(Object o) {
		@SuppressWarnings("unchecked")
		E e = (E)o;
		// Matching is done on internal values, so the mapper must turn equal external values into
		// equal internal ones.
		I x = objectMapper_.toInternal(e);
		for (int i = 0; i < ja_.length(); i += 1) {
			if (JSON.areEqual(x, ja_.get(i), false)) {
				return true;
			}
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.List#containsAll(java.util.Collection)
	 */
	@Override
	public boolean containsAll(Collection<?> coll) {
		for (Object o : coll) {
			if (!contains(o)) {
				return false;
			}
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.List#get(int)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public E get(int index) {
		if (index < 0 || index >= ja_.length()) {
			throw new IndexOutOfBoundsException();
		}
		I internal = (I)ja_.opt(index);
		// A missing internal value is returned as null without passing it to the mapper.
		return internal != null? objectMapper_.toExternal(internal): null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.List#indexOf(java.lang.Object)
	 */
	@Override
	public int indexOf(Object o) {
		@SuppressWarnings("unchecked")
		E e = (E)o;
		I i = objectMapper_.toInternal(e);
		for (int j = 0; j < ja_.length(); j += 1) {
			if (JSON.areEqual(i, ja_.get(j), false)) {
				return j;
			}
		}
		return -1;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.List#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		return ja_.length() == 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.List#lastIndexOf(java.lang.Object)
	 */
	@Override
	public int lastIndexOf(Object o) {
		@SuppressWarnings("unchecked")
		E e = (E)o;
		I i = objectMapper_.toInternal(e);
		for (int j = ja_.length() - 1; j >= 0; j -= 1) {
			if (JSON.areEqual(i, ja_.get(j), false)) {
				return j;
			}
		}
		return -1;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.List#iterator()
	 */
	@Override
	public Iterator<E> iterator() {
		return new Iterator<E>() {

			/**
			 * position inside list or -1 if not positioned at element
			 */
			private int pos_ = -1;
			/**
			 * flag indicating whether element at current position has been removed
			 */
			private boolean removed_ = false;

			@Override
			public boolean hasNext() {
				return pos_ + 1 < ja_.length();
			}

			@SuppressWarnings("unchecked")
			@Override
			public E next() {
				if (pos_ + 1 < ja_.length()) {
					removed_ = false;
					return objectMapper_.toExternal((I)ja_.opt(++pos_));
				}
				throw new NoSuchElementException();
			}

			/* (non-Javadoc)
			 * @see java.util.Iterator#remove()
			 */
			@Override
			public void remove() {
				if (pos_ == -1) {
					throw new IllegalStateException("Not positioned on element.");
				}
				if (removed_) {
					throw new IllegalStateException("Element previously removed.");
				}
				// Stepping pos_ back keeps the next call to next() on the element that moved into
				// the freed slot, e.g. removing b from [a,b,c] makes next() return c.
				ja_.remove(pos_--);
				observer_.update(Change.REMOVED);
				removed_ = true;
			}

		};
	}

	private enum Direction {
		FORWARD,
		BACKWARD
	}

	/* (non-Javadoc)
	 * @see java.util.List#listIterator()
	 */
	@Override
	public ListIterator<E> listIterator() {
		return listIterator(0);
	}

	/* (non-Javadoc)
	 * @see java.util.List#listIterator(int)
	 */
	@Override
	public ListIterator<E> listIterator(final int pos) {
		if (pos < 0 || pos > ja_.length()) throw new IndexOutOfBoundsException("Initial index " + pos + " not in range, list.size() == " + ja_.length());
		return new ListIterator<E>() {

			// lastReturned_ is the index of the element most recently returned. After a forward
			// move the cursor sits after it, after a backward move before it, so changing
			// direction returns the same element again without moving the index.
			private int lastReturned_ = pos - 1;
			private Direction lastMove_ = Direction.FORWARD;
			private boolean removed_ = false;
			
			@Override
			public boolean hasNext() {
				if (lastMove_ == Direction.FORWARD) {
					return lastReturned_ + 1 < ja_.length();
				} else {
					// Moving backward leaves the cursor at lastReturned_ itself, so that element
					// is the next one.
					return lastReturned_ < ja_.length();
				}
			}

			@SuppressWarnings("unchecked")
			@Override
			public E next() {
				if (!hasNext()) throw new NoSuchElementException();
				if (lastMove_ == Direction.FORWARD) {
					++lastReturned_;
				} else {
					lastMove_ = Direction.FORWARD;
				}
				removed_ = false;
				return objectMapper_.toExternal((I)ja_.opt(lastReturned_));
			}

			@Override
			public int nextIndex() {
				if (hasNext()) return lastMove_ == Direction.FORWARD? lastReturned_ + 1: lastReturned_;
				return ja_.length();
			}

			@Override
			public boolean hasPrevious() {
				if (lastMove_ == Direction.BACKWARD) {
					// Moving forward leaves the cursor after lastReturned_, so that element is the
					// previous one.
					return lastReturned_ - 1 >= 0;
				} else {
					return lastReturned_ >= 0;
				}
			}

			@SuppressWarnings("unchecked")
			@Override
			public E previous() {
				if (!hasPrevious()) throw new NoSuchElementException();
				if (lastMove_ == Direction.BACKWARD) {
					--lastReturned_;
				} else {
					lastMove_ = Direction.BACKWARD;
				}
				removed_ = false;
				return objectMapper_.toExternal((I)ja_.opt(lastReturned_));
			}

			@Override
			public int previousIndex() {
				if (hasPrevious()) return lastMove_ == Direction.BACKWARD? lastReturned_ - 1: lastReturned_;
				return -1;
			}

			@Override
			public void remove() {
				if (lastReturned_ == -1) {
					throw new IllegalStateException("Not positioned on element.");
				}
				if (removed_) {
					throw new IllegalStateException("Element previously removed.");
				}
				ja_.remove(lastReturned_);
				observer_.update(Change.REMOVED);
				// Marking the move as BACKWARD puts the cursor at the freed slot, so next()
				// returns the element that moved in and previous() returns the one before it.
				lastMove_ = Direction.BACKWARD;
				removed_ = true;
			}

			@Override
			public void set(E value) {
				if (lastReturned_ == -1) {
					throw new IllegalStateException("Not positioned on element.");
				}
				if (removed_) {
					throw new IllegalStateException("Element previously removed.");
				}
				// Unlike set(int, E), this writes and notifies even when the new value equals the
				// old one.
				ja_.put(lastReturned_, objectMapper_.toInternal(value));
				observer_.update(Change.REPLACED);
			}

			@Override
			public void add(E e) {
				throw new UnsupportedOperationException();
			}
			
		};
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.List#remove(java.lang.Object)
	 */
	@Override
	public boolean remove(Object o) {
		int index = indexOf(o);
		if (index != -1) {
			ja_.remove(index);
			observer_.update(Change.REMOVED);
			return true;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.List#remove(int)
	 */
	@Override
	public E remove(int index) {
		if (index < 0 || index >= ja_.length()) {
			throw new IndexOutOfBoundsException();
		}
		@SuppressWarnings("unchecked")
		I i = (I)ja_.remove(index);
		observer_.update(Change.REMOVED);
		return objectMapper_.toExternal(i);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.List#removeAll(java.util.Collection)
	 */
	@Override
	public boolean removeAll(Collection<?> coll) {
		if (coll.isEmpty()) {
			return false;
		}
		boolean changed = false;
		for (Object o : coll) {
			// Removal repeats until no match is left, so every occurrence goes, not just the
			// first; each remove also notifies.
			while (remove(o)) {
				changed = true;
			}
		}
		if (changed) {
			observer_.update(Change.REMOVED);
			return true;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.List#retainAll(java.util.Collection)
	 */
	@Override
	public boolean retainAll(Collection<?> coll) {
		boolean changed = false;
		Iterator<E> it = iterator();
		while (it.hasNext()) {
			// Membership is tested with the external values returned by the iterator, so coll's
			// own equality applies.
			if (!coll.contains(it.next())) {
				it.remove();
				changed = true;
			}
		}
		if (changed) {
			observer_.update(Change.REMOVED);
			return true;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.List#set(int, java.lang.Object)
	 */
	@Override
	public E set(int index, E e) {
		if (index < 0 || index >= ja_.length()) {
			throw new IndexOutOfBoundsException();
		}
		// Setting null removes the element instead of storing it, so the list shrinks by one and
		// the removed value is returned.
		if (e == null) {
			return remove(index);
		}
		@SuppressWarnings("unchecked")
		I old = (I)ja_.get(index);
		I ei = objectMapper_.toInternal(e);
		// Equal values leave the array untouched and send no notification.
		if (!JSON.areEqual(ei, old)) {
			ja_.put(index, ei);
			observer_.update(Change.REPLACED);
		}
		return objectMapper_.toExternal(old);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.List#size()
	 */
	@Override
	public int size() {
		return ja_.length();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.List#subList(int, int)
	 */
	@Override
	public List<E> subList(int from, int to) {
		throw new UnsupportedOperationException();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.List#toArray()
	 */
	@Override
	public Object[] toArray() {
		Object arr[] = new Object[size()];
		for (int i = 0; i < size(); i += 1) {
			arr[i] = get(i);
		}
		return arr;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.List#toArray(T[])
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <X> X[] toArray(X[] arr) {
		int i = 0;
		while (i < size()) {
			if (i == arr.length) {
				// The copy keeps the runtime component type of the given array and is sized to the
				// list, so it grows at most once.
				arr = Arrays.copyOf(arr, size());
			}
			try {
				arr[i] = (X)get(i);
				++i;
			} catch (ClassCastException e) {
				throw new ArrayStoreException("Array of generic type X doesn't accept object of " + get(i).getClass());
			}
		}
		// A larger array gets a null right after the last element, as the List contract requires.
		if (arr.length > size()) {
			arr[size()] = null;
		}
		return arr;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		if (ja_.length() == 0) {
			return "[]";
		}
		StringBuilder b = new StringBuilder("[");
		for (int i = 0; i < ja_.length(); i += 1) {
			if (i > 0) {
				b.append(", ");
			}
			// Internal values are printed as they are, without mapping them to external values.
			b.append(ja_.get(i));
		}
		return b.append("]").toString();
	}

}
