/*
 * Byte format with no effect: both decorate methods return the given stream unchanged, so data
 * passes through as it is. Its single shared instance is reached through instance().
 */
package de.ixmedor.util.format;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Format without any effect. {@link #equals} with other instances of this
 * class returns {@value true}.
 */
class NoFormat extends Bytes2BytesFormatSingle {

    @Override
    protected OutputStream decorate(final OutputStream out) throws IOException {
        return out;
    }

    @Override
    protected InputStream decorate(final InputStream in) throws IOException {
        return in;
    }

    private NoFormat() {
        fileExtension_ = "";
    }

    private static final NoFormat instance_ = new NoFormat();

    static NoFormat instance() {
        return instance_;
    }

    @Override
    public boolean equals(Object other) {
        // Equality depends only on the class, so any NoFormat equals any other.
        return other instanceof NoFormat;
    }

    @Override
    public String toString() {
        return "NoFormat";
    }
}
