/*
 * Lends objects from a Source so that any one object is used either by several readers at once or
 * by a single writer alone. A caller takes an object with getObject and must return it with
 * doneWithObject using the same intention. Both methods synchronize on the identity map of objects
 * in use, and a release wakes waiting callers with notifyAll.
 */
package de.ixmedor.util.collection;

import java.util.IdentityHashMap;
import java.util.Map;

public class ObjectLenderNReaders1Writer<T, X extends Exception>
{
	private static class UseInfo
	{
		// -1 for writer, +1 for each reader
		private int state_;

		private UseInfo(UseIntention ui)
		{
			state_ = ui == UseIntention.READ? 1: -1;
		}

		private boolean hasReader()
		{
			return state_ > 0;
		}

		private void oneReaderMore()
		{
			if (state_ < 0)
				throw new IllegalStateException(
						"Not allowed to read while in write use.");
			++state_;
		}

		private int oneReaderLess()
		{
			if (state_ < 1)
				throw new IllegalStateException("Not in read use.");
			return --state_;
		}
	}

	public static enum UseIntention {READ, WRITE}

	/**
	 * Keyed by identity, so equal but distinct objects are tracked apart; an object has an entry
	 * only while in use.
	 */
	private Map<T, UseInfo> useMonitor_ = new IdentityHashMap<T, UseInfo>();

	public static interface Source<I, V, T extends Exception>
	{
		V getObject(final I id) throws T;
		boolean contains(final I id) throws T;
	}

	public <I> T getObject(I id, UseIntention intention, Source<I, T, X> src)
	throws X
	{
		synchronized (useMonitor_)
		{
			// The object is fetched once, under the lock, so other callers stay blocked while the
			// source is queried.
			final T o = src.getObject(id);
			if (o == null) return null;
			do
			{
				final UseInfo uinfo = useMonitor_.get(o);
				if (uinfo == null)
				{
					useMonitor_.put(o, new UseInfo(intention));
					return o;
				}
				if (intention == UseIntention.READ && uinfo.hasReader())
				{
					uinfo.oneReaderMore();
					return o;
				}
				try
				{
					// Releases the lock until some object is released; after waking, the same
					// object is checked again, and null is returned once the source no longer
					// contains the id.
					useMonitor_.wait();
				}
				catch (InterruptedException e)
				{
					// Keeps the interrupt flag set and returns null without recording a use.
					Thread.currentThread().interrupt();
					return null;
				}
			}
			while (src.contains(id));
			return null;
		}
	}

	public void doneWithObject(T o, UseIntention intention)
	{
		synchronized (useMonitor_)
		{
			final UseInfo uinfo = useMonitor_.get(o);
			if (uinfo == null)
				throw new IllegalStateException("Missing use info.");
			// A writer's release drops the entry at once; a reader's drops it only when the count
			// reaches zero, so 2 readers falling to 1 still blocks writers.
			if (intention == UseIntention.WRITE || uinfo.oneReaderLess() == 0)
			{
				useMonitor_.remove(o);
				useMonitor_.notifyAll();
			}
		}
	}
}
