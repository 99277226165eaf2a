package de.ixmedor.util.collection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An abstract base class for a "scrollable result list" implementation with a
 * large set of records stored in a remote data source such as a database.
 * <p>
 * The upper object bound needs to be defined by the instantiating code
 * receiving the iterator. The lower bound will be handled by this iterator
 * (configured via the <i>lowerBound</i> parameter of the
 * 3-args-constructor), moving iterator over the result.
 * </p>
 * <p>
 * <i>remove()</i> is not supported by this class.
 * </p>
 */
public abstract class LazyCollectingIterator<T, K> implements Iterator<T> {

	/**
	 * Shared by all subclasses. It records fetch failures before they are rethrown.
	 */
	private static Log log_ = LogFactory.getLog(LazyCollectingIterator.class);

	/** the portion chunk with <i>number_</i> records from the remote data source */
	private List<T> portion_;

	/** wrapper for the current portion */
	private Iterator<T> it_;

	private K lowerBound_, upperBound_;

	/** max number of items per portion */
	private int number_;

	/**
	 * Set once fillPortion returns an empty portion and never reset. After that, fillPortion is
	 * not called again.
	 */
	private boolean done_;

	/**
	 * Fills a portion.
	 * <p>
	 * This is the only place that requires interaction with the remote data
	 * source, which should return the items in the collection lying between
	 * <i>lowerBound</i> and <i>upperBound</i>, at most <i>limit</i> of them. 
	 * </p>
	 * 
	 * @param portion the portion to append the records to.
	 * @param lowerBound lower bound of {@code K}, {@code null} would
	 *        mean, start at the beginning of your collection
	 * @param upperBound upper bound of {@code K}, {@code null} means
	 *        reach for the end of your collection.
	 * @param limit max size of the portion, not more than this size will be added
	 * @return the new lower bound for the next portion.
	 * @throws Exception on errors accessing the data source
	 */
	protected abstract K fillPortion(List<T> portion, K lowerBound, K upperBound,
			int limit) throws Exception;

	/**
	 * Constructs a new collecting iterator, specifying the maximum number of elements
	 * returned within a portion in a lower bound and an upper bound.
	 * 
	 * @param lowerBound the lower bound at which the present portion starts.
	 * @param upperBound the bound at which the current portion ends.
	 * @param number the maximum number of elements to fetch from the remote source.
	 */
	public LazyCollectingIterator(K lowerBound, K upperBound, int number) {
		lowerBound_ = lowerBound;
		upperBound_ = upperBound;
		number_ = number;

		// The portion starts empty, so the first hasNext() triggers the first fetch. number is
		// also the initial capacity, so a negative value throws IllegalArgumentException.
		portion_ = new ArrayList<T>(number);
		it_ = portion_.iterator();
	}

	/**
	 * Constructs a new collecting iterator, specifying just the max number of
	 * elements returned within a portion.
	 * 
	 * 
	 * @param number the maximum number of elements to fetch from the remote source.
	 */
	public LazyCollectingIterator(int number) {
		// Both bounds stay null, which per fillPortion means from the beginning to the end of the
		// collection.
		number_ = number;

		portion_ = new ArrayList<T>(number);
		it_ = portion_.iterator();
	}

	/**
	 * Tasks a boolean indicating whether the this iterator has a next element.
	 * @return <code>true</code> if this iterator has a next element,
	 * 			<code>false</code> otherwise.
	 * @throws IllegalStateException if a portion cannot be fetched.
	 */
	public final boolean hasNext() {
		// The remote source is contacted only when the current portion is exhausted.
		if (!it_.hasNext()) {
			if (done_) return false;
			try {
				// fillPortion appends, so the old records must be cleared first.
				portion_.clear();
				// The returned bound replaces the lower bound, so the next fetch continues after
				// the last record delivered.
				lowerBound_ = fillPortion(portion_, lowerBound_, upperBound_, number_);
				// A fresh iterator is needed because the list was modified. The old ArrayList
				// iterator is fail-fast.
				it_ = portion_.iterator();
				// Only an empty portion ends iteration. A short portion does not, so one extra
				// fetch follows the last records.
				if (portion_.isEmpty()) {
					done_ = true;
					return false;
				}
			}
			catch (Exception e) {
				log_.error("Error getting a next portion.", e);
				// Iterator.hasNext cannot declare checked exceptions, so the failure is wrapped.
				throw new IllegalStateException("Error getting a next portion.", e);
			}
		}
		return true;
	}

	/**
	 * Tasks the next element of the collection.
	 * @return the next element if <code>hasNext()</code> would be <code>true</code>
	 * 		before this operation.
	 */
	public final T next() {
		// next() never fetches. At the end of a portion it only succeeds if hasNext() was called
		// first to load the next one.
		return it_.next();
	}

	/**
	 * Remove is currently not implement for this iterator.
	 * @throws UnsupportedOperationException if this method is called.
	 */
	public final void remove() {
		throw new UnsupportedOperationException();
	}
}
