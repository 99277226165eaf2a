package net.quaratix.util;

import java.io.Serializable;

/**
 * Class for pairs of objects.
 */
public class Pair<T, U> implements Serializable {

    /**
     * Public, mutable fields; equality is identity, since equals is not overridden.
     */
    public T t_;
    public U u_;

    public Pair(T t, U u) {
        super();
        t_ = t;
        u_ = u;
    }

    /**
     * Leaves both fields null.
     */
    public Pair() {
    }

    /**
     * Serial version number for comparison for serialized objects between different program versions.
     */
    private static final long serialVersionUID = 1L;
}
