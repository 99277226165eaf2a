/*
 * Pairs one object-to-bytes head with an ordered list of byte-to-byte tail formats. Writing wraps
 * the output stream with every tail format before the head serializes into it. Reading wraps the
 * input stream the same way before the head rebuilds the object. When transforming to another
 * object format, equal heads let only the byte layers be converted; otherwise the object is
 * rebuilt and written again. The file extension, retry decision, text form and equality are all
 * derived from the head followed by the tail in order.
 */
package de.ixmedor.util.format;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * consists of a {@link Object2BytesFormatSingle} and a
 * {@link Bytes2BytesFormatSingle} part, which were combined with
 * {@link Format#combineWith}.
 * 
 * @param <T>
 *            type of the object-graph
 */
public final class Object2BytesFormatCombined<T> extends
        Object2BytesFormat<T> {

    /**
     * Package-visible so that Object2BytesFormatSingle.transformTo can compare its own format with
     * this head.
     */
    Object2BytesFormatSingle<T> head_;

    /**
     * Byte formats in the order they were combined.
     */
    final List<Bytes2BytesFormatSingle> tail_ = new LinkedList<Bytes2BytesFormatSingle>();

    /**
     * Copies the varargs elements into this instance's own list.
     */
    public Object2BytesFormatCombined(Object2BytesFormatSingle<T> head,
            Bytes2BytesFormatSingle... others) {
        head_ = head;
        for (Bytes2BytesFormatSingle f : others)
            tail_.add(f);
    }

    /**
     * Copies the elements rather than keeping the given list, so combineWith can build on a copy
     * of another tail without changing it.
     */
    public Object2BytesFormatCombined(Object2BytesFormatSingle<T> head,
            List<Bytes2BytesFormatSingle> tail) {
        this.head_ = head;
        for (Bytes2BytesFormatSingle f : tail)
            tail_.add(f);
    }

    @Override
    public Object2BytesFormat<T> combineWith(Bytes2BytesFormatSingle... others) {
        // An empty argument adds no layer, so the same instance is returned.
        if (others.length == 0)
            return this;
        else {
            // merge
            final Object2BytesFormatCombined<T> combi = new Object2BytesFormatCombined<T>(
                    head_, tail_);
            // Appending to the fresh copy leaves this instance as it was: combining (H, [A]) with
            // B yields (H, [A, B]) while this keeps [A].
            for (Bytes2BytesFormatSingle f : others)
                combi.tail_.add(f);
            return combi;
        }
    }

    @Override
    public void applyTo(T obj, OutputStream out) throws IOException {
        // Walks the tail backwards. For [A, B], B wraps out first and A wraps the result, so the
        // head writes into A's stream and A's output passes through B.
        for (ListIterator<Bytes2BytesFormatSingle> it = tail_
                .listIterator(tail_.size()); it.hasPrevious();)
            /*
             * Prefix formats must be applied as last by decorating OutputStream
             * out step by step.
             */
            out = it.previous().decorate(out);
        // the first part is outermost
        head_.applyTo(obj, out);
    }

    @Override
    public T removeFrom(InputStream in) throws IOException,
            ClassNotFoundException {
        // Uses the same backwards wrapping as applyTo, so for [A, B] the head reads from A's
        // stream, which reads from B's.
        for (ListIterator<Bytes2BytesFormatSingle> it = tail_
                .listIterator(tail_.size()); it.hasPrevious();)
            in = it.previous().decorate(in);
        // the first part is outermost
        return head_.removeFrom(in);
    }

    @Override
    public T removeFrom(InputStream in, Class<T> clazz) throws IOException,
            ClassNotFoundException {
        // Same layering as removeFrom(InputStream), with the class hint passed on to the head.
        for (ListIterator<Bytes2BytesFormatSingle> it = tail_
                .listIterator(tail_.size()); it.hasPrevious();)
            in = it.previous().decorate(in);
        // the first part is outermost
        return head_.removeFrom(in, clazz);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void transformTo(Format fout, InputStream in, OutputStream out)
            throws IOException, ClassNotFoundException {
        if (fout instanceof Object2BytesFormatCombined) {
            Object2BytesFormatCombined<T> other = (Object2BytesFormatCombined<T>) fout;
            // With equal heads, the object is never rebuilt; only the tail layers of the two
            // formats are converted.
            if (this.head_.equals(other.head_))
                // same head: only transform the bytes between the
                // tail_-formats of both
                new Bytes2BytesFormatCombined(this.tail_).transformTo(
                        new Bytes2BytesFormatCombined(other.tail_), in, out);
            else
                // convert via the reconstructed object
                other.applyTo(this.removeFrom(in), out);
        } else if (fout instanceof Object2BytesFormatSingle) {
            Object2BytesFormatSingle<T> other = (Object2BytesFormatSingle<T>) fout;
            // If fout is this head, removing every tail layer leaves exactly the head's bytes.
            if (this.head_.equals(fout)) {
                // speeding up transformation by using the optimized
                // transformation on the tail_-Formats
                new Bytes2BytesFormatCombined(this.tail_).removeFrom(in, out);
            } else {
                // convert by applying fout to "out"
                other.applyTo(this.removeFrom(in), out);
            }
        } else
            throw new IllegalArgumentException(
                    "Cannot transform data from format " + this
                            + " to format " + fout);
    }

    @Override
    public String getFileExtension() {
        // Computed on the first call and cached afterwards, e.g. head ".xml" with tail [".gz"]
        // gives ".xml.gz".
        if (fileExtension_ == null) {
            fileExtension_ = this.head_.getFileExtension();
            for (Bytes2BytesFormat f : this.tail_)
                fileExtension_ += f.getFileExtension();
        }
        return fileExtension_;
    }

    /**
     * The head is asked first, then each tail format in order; the first that warrants a retry
     * decides.
     */
    @Override
    protected boolean warrantsRetryWithVariant(Exception e) {
        // a retry is warranted if any of the parts warrants it
        if (head_.warrantsRetryWithVariant(e))
            return true;
        else
            for (Format f : this.tail_)
                if (f.warrantsRetryWithVariant(e))
                    return true;
        return false;
    }

    @Override
    public String toString() {
        // Builds "H ( A ( B" for head H and tail [A, B].
        String s = head_.toString();
        for (Format f : this.tail_)
            s += " ( " + f.toString();
        return s;
    }

    @Override
    public boolean equals(Object other) {

        // After the identity check, the heads must be equal and the tails equal pairwise in the
        // same order, so [A, B] does not equal [B, A].
        if (other == this)
            return true;
        else if (other instanceof Object2BytesFormatCombined) {
            @SuppressWarnings("unchecked")
            Object2BytesFormatCombined<T> o = (Object2BytesFormatCombined<T>) other;
            if (this.head_.equals(o.head_)
                    && this.tail_.size() == o.tail_.size()) {
                for (int i = 0; i < this.tail_.size(); i++)
                    if (!this.tail_.get(i).equals(o.tail_.get(i)))
                        return false;
                return true;
            } else
                return false;
        } else
            return false;
    }

}
