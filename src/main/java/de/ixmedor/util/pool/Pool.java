package de.ixmedor.util.pool;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A thread safe pool of reusable elements. {@link #get()} hands out an idle element or a new one
 * from the {@link PoolElementManager}; {@link #put(Object)} resets an element and keeps it for reuse
 * while fewer than <i>bound</i> elements are idle.
 */
public class Pool<T> {

	/**
	 * Creates new elements and resets returned ones; a returned element is always reset, even when
	 * it is then dropped.
	 */
	private final PoolElementManager<T> manager_;
	private final int bound_;
	private final Deque<T> idle_ = new ArrayDeque<T>();

	private Pool(PoolElementManager<T> manager, int bound, int ideal) throws PoolElementProvisionException {
		manager_ = manager;
		bound_ = bound;
		// At most bound elements are created up front, e.g. ideal 20 with bound 16 creates 16.
		for (int i = 0; i < Math.min(ideal, bound); i++) {
			idle_.push(manager.provideNewElement());
		}
	}

	public static <T> Builder<T> builder() {
		return new Builder<T>();
	}

	public T get() throws PoolElementProvisionException {
		// The lock guards only the deque, so a slow provideNewElement never blocks other callers.
		synchronized (idle_) {
			if (!idle_.isEmpty()) {
				return idle_.pop();
			}
		}
		return manager_.provideNewElement();
	}

	public void put(T element) {
		// Reset runs outside the lock; when bound elements are already idle, the reset element is
		// dropped.
		manager_.reset(element);
		synchronized (idle_) {
			if (idle_.size() < bound_) {
				idle_.push(element);
			}
		}
	}

	public static class Builder<T> {

		private int bound_ = 16;
		private int ideal_ = 0;
		private PoolElementManager<T> manager_;

		/** Most elements kept idle for reuse. */
		public Builder<T> bound(int bound) {
			bound_ = bound;
			return this;
		}

		/** Elements created when the pool is built. */
		public Builder<T> ideal(int ideal) {
			ideal_ = ideal;
			return this;
		}

		public Builder<T> elementManager(PoolElementManager<T> manager) {
			manager_ = manager;
			return this;
		}

		public Pool<T> build() throws PoolElementProvisionException {
			return new Pool<T>(manager_, bound_, ideal_);
		}
	}
}
