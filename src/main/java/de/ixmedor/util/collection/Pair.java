/*
 * A mutable, serializable pair of two public values, either of which may be null, compared and
 * hashed by both values.
 */
package de.ixmedor.util.collection;

import java.io.Serializable;
import java.util.Objects;

public class Pair<T, U> implements Serializable
{
	private static final long serialVersionUID = 1L;
	public T t_;
	public U u_;
	
	public Pair
	(final T t,
	 final U u)
	{
		t_ = t;
		u_ = u;
	}
	
	public Pair() {}

	@Override
	public String toString()
	{
		// Nulls print as empty text, so a pair of null and "x" shows as ":x".
		return (t_ != null? t_.toString(): "") + ":" +
				(u_ != null? u_.toString(): "");
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Pair)) return false;
		Pair<T, U> other = (Pair<T, U>)o;
		return
				((t_ == null && other.t_ == null) ||
					(t_ != null && t_.equals(other.t_))) &&
				((u_ == null && other.u_ == null) ||
					(u_ != null && u_.equals(other.u_)));
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(t_, u_);
	}
}
