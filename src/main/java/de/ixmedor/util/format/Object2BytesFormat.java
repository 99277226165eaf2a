package de.ixmedor.util.format;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A {@link Format} which applies an object represented by a java-class T by
 * {@link #applyTo}ing it's content to an OutputStream or to a File and
 * {@link #removeFrom}ing an object of class T in the reverse direction from an
 * InputStream or a stored File.
 * <p>
 * An Object2BytesFormat may be created simply by using the constructor of the
 * class of the objects, or by using {@link FormatRegistry#getFormatFor} to
 * obtain and combine an {@link Object2BytesFormatSingle} with one or several
 * {@link Bytes2BytesFormatSingle}s.
 * <p>
 * Of course subclasses are free to provide any number
 * {@link Method}-implementationns for handling the data, like
 * object-references instead of byte-output/input streams.
 * 
 * @param <T>
 *            type of the object-graph
 */
public abstract class Object2BytesFormat<T> extends Format {

    /**
     * Combine this {@link Format} with an others.
     * 
     * @param others
     * @return
     */
    @Override
    public abstract Object2BytesFormat<T> combineWith(
            Bytes2BytesFormatSingle... others);

    /**
     * Applies the data of this {@link Object2BytesFormat} to the
     * {@link OutputStream} out.
     * {@link #removeFrom(InputStream) Removes} from this format by reversing
     * the process.
     * 
     * @param obj
     * @param out
     * @throws IOException
     * @see FormatRegistry
     */
    public abstract void applyTo(T obj, OutputStream out) throws IOException;

    /**
     * Applies the data of this {@link Object2BytesFormat} to the {@link File}
     * out.
     * 
     * @param obj
     * @param out
     * @throws IOException
     * @see FormatRegistry
     */
    public final void applyTo(T obj, File out) throws IOException {
        // Note: As FileOutputStreams are not buffered, we buffer the stream
        applyTo(obj, new BufferedOutputStream(new FileOutputStream(out)));
    }

    /**
     * Applies the data of this {@link Object2BytesFormat} to a new
     * byte-array.
     * 
     * @param obj
     * @return
     * @throws IOException
     * @see FormatRegistry
     */
    public final byte[] applyTo(T obj) throws IOException {
        // The whole output is held in memory, so this suits only data that fits there. The stream
        // holds no system resource and needs no closing.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        applyTo(obj, bos);
        // Copies only what has reached bos by now. applyTo must have flushed any buffering or
        // encoding streams it wrapped around bos, or the array is incomplete.
        return bos.toByteArray();
    }

    /**
     * "Removes" the given {@link InputStream} and reconstructs the original T
     * of this class, if possible, reversing {@link #applyTo}.
     * <p>
     * {@link #applyTo} and {@link #removeFrom} are the public interface for
     * clients, allowing leaving applying and removing {@link Format}s by their
     * names {@link FormatRegistry}s.<br>
     * Subclasses of {@link Object2BytesFormat} may implement such methods in
     * other ways (and constructors for convinience).
     * 
     * @param in
     * @return
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public abstract T removeFrom(InputStream in) throws IOException,
            ClassNotFoundException;

    /**
     * "Removes" the given {@link File} and reconstructs the original T of this
     * class, if possible, reversing {@link #applyTo}.
     * 
     * @param in
     * @return
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public final T removeFrom(File in) throws IOException,
            ClassNotFoundException {
        // Note: As FileInputStreams are not buffered, we buffer the stream
        return removeFrom(new BufferedInputStream(new FileInputStream(in)));
    }

    /**
     * "Removes" the content of the byte-array and reconstructs the original T
     * of this class, if possible, reversing {@link #applyTo}.<br>
     * Used by {@link FormatRegistry} for retries with variants of {@link Format}
     * s.
     * 
     * @param in
     * @return
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public final T removeFrom(byte[] in) throws IOException,
            ClassNotFoundException {
        // Reads the whole array. Because the array is kept, a retry with another variant can read
        // the same bytes again from the start, which a consumed stream would not allow.
        return removeFrom(new ByteArrayInputStream(in));
    }

    /**
     * "Removes" the content of a subset of a byte-array and reconstructs the
     * original T of this class, if possible, reversing {@link #applyTo}.
     * 
     * @param in
     * @param offset
     * @param length
     * @return
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public final T removeFrom(byte[] in, int offset, int length)
            throws IOException, ClassNotFoundException {
        // Only bytes from offset up to offset + length are read. For example, offset 4 and length
        // 10 read indices 4 to 13. ByteArrayInputStream clips the end at the array length rather
        // than failing.
        return removeFrom(new ByteArrayInputStream(in, offset, length));
    }

    /**
     * "Removes" the given {@link InputStream} and reconstructs the original T
     * of this class, if possible, reversing {@link #applyTo}. This method
     * accepts a Class<T>-hint for finding data structures, but should not
     * rely on this. "Blind" reflective access is not reliable and not portable
     * to other platforms. This method only exists for formats, which
     * are dependent on other data transferred into the stream.
     * 
     * @param in
     * @return
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public T removeFrom(InputStream in, Class<T> clazz) throws IOException,
            ClassNotFoundException {
        // The default ignores the hint and delegates to the plain variant. The final File and
        // byte[] overloads with a hint all end up here, so a subclass that needs the type
        // overriding only this method covers every input kind.
        return removeFrom(in);
    }

    /**
     * "Removes" the given {@link File} and reconstructs the original T of this
     * class, if possible, reversing {@link #applyTo}. This method accepts a
     * Class<T>-hint for finding data structures, but should not rely on this.
     * "Blind" reflective access is not reliable and not portable to other
     * platforms. This method only exists for formats, which are
     * dependent on other data transferred into the stream.
     * 
     * @param in
     * @return
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public final T removeFrom(File in, Class<T> clazz) throws IOException,
            ClassNotFoundException {
        // Note: As FileInputStreams are not buffered, we buffer the stream
        return removeFrom(new BufferedInputStream(new FileInputStream(in)),
                clazz);
    }

    /**
     * "Removes" the content of the byte-array and reconstructs the original T
     * of this class, if possible, reversing {@link #applyTo}. This method
     * accepts a Class<T>-hint for finding data structures, but should not
     * rely on this. "Blind" reflective access is not reliable and not portable
     * to other platforms. This method only exists for formats, which
     * are dependent on other data transferred into the stream.
     * 
     * @param in
     * @return
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public final T removeFrom(byte[] in, Class<T> clazz) throws IOException,
            ClassNotFoundException {
        // Goes through the overridable hint variant, not removeFrom(InputStream), so a subclass's
        // use of clazz applies to array input too.
        return removeFrom(new ByteArrayInputStream(in), clazz);
    }

    /**
     * "Removes" the content of a subset of a byte-array and reconstructs the
     * original T of this class, if possible, reversing {@link #applyTo}. This
     * method accepts a Class<T>-hint for finding data structures, but should
     * not rely on this. "Blind" reflective access is not reliable and not
     * portable to other platforms. This method only exists for
     * formats, which are dependent on other data transferred into the stream.
     * 
     * @param in
     * @param offset
     * @param length
     * @return
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public final T removeFrom(byte[] in, int offset, int length, Class<T> clazz)
            throws IOException, ClassNotFoundException {
        // Same routing as above, limited to the given range of the array.
        return removeFrom(new ByteArrayInputStream(in, offset, length), clazz);
    }

}
