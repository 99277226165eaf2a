/*
 * A Forest whose nodes hold their values through soft references, so the garbage collector may
 * clear a value under memory pressure while the node stays in the tree. Both createNode overrides
 * return SoftRefNode, so nodes made by the forest and by other nodes hold values the same way.
 */
package de.ixmedor.util.collection;

import java.lang.ref.SoftReference;

public class SoftForest<V> extends Forest<V>
{
	private class SoftRefNode extends Node<V>
	{
		private SoftReference<V> value_;

		SoftRefNode(String name, String[] path)
		{
			super(name, path);
		}

		@Override
		public void setValue(V value)
		{
			// Each call wraps the value anew; once the collector clears it, getValue returns null
			// as if nothing had been set.
			value_ = new SoftReference<>(value);
		}
		
		@Override
		public V getValue() {return value_ == null? null: value_.get();}

		@Override
		Node<V> createNode(String name, String[] path)
		{
			return new SoftRefNode(name, path);
		}

		@Override
		public String toString()
		{
			return name_ + ":" +
			(value_ == null || value_.get() == null? "empty":
				value_.get().toString());
		}
	}

	@Override
	protected Node<V> createNode(String name, String[] path)
	{
		return new SoftRefNode(name, path);
	}
}
