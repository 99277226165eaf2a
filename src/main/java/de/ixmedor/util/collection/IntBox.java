package de.ixmedor.util.collection;

import java.io.Serializable;

/**
 * An int wrapper class for primitive ints, even purer than
 * java.lang.Integer and one as mutable as any normal Java type.
 * <p>
 * This is convenient because there simply are situations when you need the
 * int <i>i_</i> to be a data holder used both as a source and as a return
 * value, so that it is simply convenient to wrap it in an <i>IntBox</i> and
 * preserve its reference through the whole invocation chain.
 * </p>
 * <p>
 * Some more contextual info is given in the JavaDoc of <i>BooleanBox</i>.
 * </p>
 */
public class IntBox implements Serializable, Cloneable, Comparable<IntBox> {
	private static final long serialVersionUID = 1L;

	/**
	 * The "public" side of this toy code.
	 */
	public int i_;

	/**
	 * Constructor.
	 * @param i the value to set initially
	 */
	public IntBox(int i) {
		i_ = i;
	}

	/**
	 * Default constructor, initialized <i>i_</i> with default <i>0</i>.
	 */
	public IntBox() {
	}
	
	@Override
	public String toString() {
		return String.valueOf(i_);
	}

	@Override
	public IntBox clone() {
		return new IntBox(i_);
	}

	public int compareTo(IntBox h) {
		// Compares instead of subtracting: Integer.MIN_VALUE - 1 wraps to Integer.MAX_VALUE and
		// would reverse the order.
		return i_ > h.i_ ? 1 : i_ < h.i_ ? -1 : 0;
	}

	@Override
	public int hashCode() {
		// Same as Integer.hashCode, so equal values hash alike. Mutating i_ inside a hash
		// collection makes the box unfindable there.
		return i_;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof IntBox && i_ == ((IntBox)o).i_;
	}
}
