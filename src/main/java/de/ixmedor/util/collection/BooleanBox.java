package de.ixmedor.util.collection;

import java.io.Serializable;

/**
 * A Boolean wrapper class for primitive booleans, even purer than
 * java.lang.Boolean and one as mutable as any normal Java type.
 * <p>
 * This is convenient because there simply are situations when you need the
 * boolean <i>b_</i> to be a data holder used both as a source and as a return
 * value, so that it is simply convenient to wrap it in a BooleanBox and
 * preserve its reference through the whole invocation chain.
 * </p>
 */
public class BooleanBox implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/**
	 * The "public" side of this toy code.
	 */
	public boolean b_;

	/**
	 * Constructor.
	 * @param b the value to set initially
	 */
	public BooleanBox(boolean b) {
		b_ = b;
	}

	/**
	 * Default constructor, initialized <i>b_</i> with default <i>false</i>.
	 */
	public BooleanBox() {
	}

	@Override
	public String toString() {
		return String.valueOf(b_);
	}

	@Override
	public BooleanBox clone() {
		return new BooleanBox(b_);
	}

	/**
	 * Matches Boolean.hashCode (1231 for true, 1237 for false), so equal boxes hash alike.
	 * Changing b_ while the box sits in a hash collection makes it unfindable there.
	 */
	@Override
	public int hashCode() {
		return Boolean.valueOf(b_).hashCode();
	}

	@Override
	public boolean equals(Object o) {
		// Equality is by current value only, so two distinct boxes both holding true are equal.
		return o instanceof BooleanBox && b_ == ((BooleanBox)o).b_;
	}
}
