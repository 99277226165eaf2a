package de.ixmedor.util.collection;

import java.io.Serializable;

/**
 * A long wrapper class for primitive longs, even purer than
 * java.lang.Long and one as mutable as any normal Java type.
 * <p>
 * This is convenient because there simply are situations when you need the
 * long <i>i_</i> to be a data holder used both as a source and as a return
 * value, so that it is simply convenient to wrap it in a LongBox and
 * preserve its reference through the whole invocation chain.
 * </p>
 * <p>
 * Some more contextual info is given in the JavaDoc of <i>BooleanBox</i>.
 * </p>
 */
public class LongBox implements Serializable, Cloneable, Comparable<LongBox> {
	private static final long serialVersionUID = 1L;

	/**
	 * The "public" side of this toy code.
	 */
	public long i_;

	/**
	 * Constructor.
	 * @param i the value to set initially
	 */
	public LongBox(long i) {
		i_ = i;
	}

	/**
	 * Default constructor, initialized <i>i_</i> with default <i>0</i>.
	 */
	public LongBox() {
	}
	
	@Override
	public String toString() {
		return String.valueOf(i_);
	}

	@Override
	public LongBox clone() {
		return new LongBox(i_);
	}

	public int compareTo(LongBox h) {
		// Compares instead of subtracting and narrowing, since the long difference can overflow or
		// lose its sign as an int.
		return i_ > h.i_ ? 1 : i_ < h.i_ ? -1 : 0;
	}

	@Override
	public int hashCode() {
		// Keeps only the low 32 bits, so 1L<<32 hashes to 0 like 0L. Equal values still hash
		// alike.
		return (int)i_;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof LongBox && i_ == ((LongBox)o).i_;
	}
}
