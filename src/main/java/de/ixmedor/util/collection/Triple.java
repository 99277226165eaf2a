/*
 * A mutable, serializable holder of three public values, any of which may be null, compared and
 * hashed by all three.
 */
package de.ixmedor.util.collection;

import java.io.Serializable;
import java.util.Objects;

public class Triple<A, B, C> implements Serializable
{
	private static final long serialVersionUID = 1L;
	public A a_;
	public B b_;
	public C c_;
	
	public Triple(A a, B b, C c)
	{
		a_ = a;
		b_ = b;
		c_ = c;
	}

	public Triple(){}

	@Override
	public String toString()
	{
		// Unlike Pair, a null prints as the word null, so the values 1, null and 2 show as
		// "1:null:2".
		return String.valueOf(a_) + ":" +
			   String.valueOf(b_) + ":" +
			   String.valueOf(c_);
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Triple)) return false;
		Triple<A, B, C> other = (Triple<A, B, C>)o;
		return
			((a_ == null && other.a_ == null) || (a_ != null && a_.equals(other.a_))) &&
			((b_ == null && other.b_ == null) || (b_ != null && b_.equals(other.b_))) &&
			((c_ == null && other.c_ == null) || (c_ != null && c_.equals(other.c_)));
	}

	@Override
	public int hashCode()
	{
		// Hashes the same three fields that equals compares, so equal triples get equal hash
		// codes.
		return Objects.hash(a_, b_, c_);
	}
}
