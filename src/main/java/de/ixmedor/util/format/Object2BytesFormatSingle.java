package de.ixmedor.util.format;

import de.ixmedor.util.io.IO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A single {@link Format} which is able to "apply" object data by
 * serializing it to an OutputStream and to reconstruct the object data from
 * an InputStream.
 * 
 * @param <T>
 */
public abstract class Object2BytesFormatSingle<T> extends
        Object2BytesFormat<T> {

    @Override
    public Object2BytesFormat<T> combineWith(Bytes2BytesFormatSingle... others) {
        // With no formats given, this itself is returned rather than a combined wrapper with an
        // empty tail.
        return others.length == 0 ? this : new Object2BytesFormatCombined<T>(
                this, others);
    }

    /**
     * Transforms the data represented by this {@link Object2BytesFormatSingle}
     * to fout. If fout equals this format, the bytes are simply transferred
     * from in to out; if fout is combined with this format as head, only its
     * tail-formats are applied; otherwise the object is reconstructed and
     * applied to fout.
     * 
     * @param fout
     *            target format
     * @param in
     *            input-stream for T
     * @param out
     *            output-stream for T in fout-format.
     * @throws IOException
     * @throws ClassNotFoundException
     */
    @SuppressWarnings("unchecked")
    @Override
    public final void transformTo(final Format fout, final InputStream in,
            final OutputStream out) throws IOException, ClassNotFoundException {
        // Any other kind of target, such as a pure byte format, is rejected below.
        if (fout instanceof Object2BytesFormatSingle) {
            Object2BytesFormatSingle<T> other = (Object2BytesFormatSingle<T>) fout;
            // The plain copy relies on equal formats producing identical byte layouts.
            if (this.equals(other)) {
                // just transfer the bytes. T is not needed
                IO.transferBytes(in, out);
            } else
                other.applyTo(this.removeFrom(in), out);
        } else if (fout instanceof Object2BytesFormatCombined) {
            Object2BytesFormatCombined<T> other = (Object2BytesFormatCombined<T>) fout;
            // The input is already in the target head's layout, so only the other's tail formats
            // still need to be applied.
            if (this.equals(other.head_)) {
                // speeding up transformation by using the optimized
                // transformation on the tail_-Formats
                new Bytes2BytesFormatCombined(other.tail_).applyTo(in, out);
            } else
                other.applyTo(this.removeFrom(in), out);
        } else
            throw new IllegalArgumentException(
                    "Cannot transform data from format " + this
                            + " to format " + fout);
    }
}
