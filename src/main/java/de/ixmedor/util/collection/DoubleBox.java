package de.ixmedor.util.collection;

import java.io.Serializable;

/**
 * A Double wrapper class for primitive doubles, even purer than
 * java.lang.Double and one as mutable as any normal Java type.
 * <p>
 * This is convenient because there simply are situations when you need the
 * double <i>d_</i> to be a data holder used both as a source and as a return
 * value, so that it is simply convenient to wrap it in a DoubleBox and
 * preserve its reference through the whole invocation chain.
 * </p>
 * <p>
 * Some more contextual info is given in the JavaDoc of <i>BooleanBox</i>.
 * </p>
 */
public class DoubleBox implements Serializable, Cloneable,
		Comparable<DoubleBox> {

	private static final long serialVersionUID = 1L;

	/**
	 * The "public" side of this toy code.
	 */
	public double d_;

	/**
	 * Constructor.
	 * @param d the value to set initially
	 */
	public DoubleBox(double d) {
		d_ = d;
	}

	/**
	 * Default constructor, initialized <i>d_</i> with default <i>0.0</i>.
	 */
	public DoubleBox() {
	}

	@Override
	public String toString() {
		return String.valueOf(d_);
	}

	@Override
	public DoubleBox clone() {
		return new DoubleBox(d_);
	}

	/**
	 * Compares instead of casting a difference, so 0.5 against 0.0 gives 1 where (int)(0.5 - 0.0)
	 * would give 0.
	 */
	public int compareTo(DoubleBox h) {
		return d_ > h.d_ ? 1 : d_ < h.d_ ? -1 : 0;
	}

	@Override
	public int hashCode() {
		// Same hash as Double.valueOf(d_). Mutating d_ while the box is in a hash collection makes
		// it unfindable there.
		return Double.valueOf(d_).hashCode();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DoubleBox && d_ == ((DoubleBox)o).d_;
	}
}
