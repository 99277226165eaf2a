/*
 * Collects written bytes in one growing ByteBuffer, either heap or direct, kept in write mode so
 * that its position always equals the number of bytes written. Each write first checks the
 * remaining room. When there is not enough, it asks the resize policy for a larger capacity and
 * copies the existing bytes into a fresh buffer before appending. toByteArray copies the written
 * bytes out without disturbing later writes, and reset rewinds the buffer for reuse.
 */
package net.quaratix.util.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Appends bytes written to it into a ByteBuffer which resizes when it runs out 
 * of room.
 */
public class
ByteBufferOutputStream extends OutputStream {
    
    private interface ResizePolicy {
        int getNewSize(int additional);
    }
    
    private ByteBuffer buffer_;
    private boolean direct_;
    
    /**
     * byAFactor_ extends a buffer by a given factor until the new capacity is
     * at least the current capacity plus the additional size.
     */
    private ResizePolicy byAFactor_ = new ResizePolicy() {
        private static final double FACTOR = 1.3;
        // Grows geometrically from the current capacity until the size covers the capacity plus
        // the requested extra; for example, capacity 1024 and 2000 extra give a minimum of 3024
        // and the steps 1331, 1730, 2249, 2923, 3799, so 3799 is returned.
        public int getNewSize(int additional) {
            int minimum = buffer_.capacity() + additional;
            int newsize = (int)(buffer_.capacity() * FACTOR);
            while (newsize < minimum)
                newsize *= FACTOR;
            return newsize;
        }
    };
    
    
    /******************** Behavior Settings ***********************************/
    
    private ResizePolicy resizePolicy_ = byAFactor_;
    
    
    /********************* PRIVATE (helper methods) ***************************/
    
    private void reallocateBuffer(int newsize) {
        ByteBuffer nbb = direct_
            ? ByteBuffer.allocateDirect(newsize)
            : ByteBuffer.allocate(newsize);
        // Flipping limits the old buffer to the bytes already written, so the put copies exactly
        // those and leaves the new buffer positioned right after them, ready to append.
        buffer_.flip();
        nbb.put(buffer_);
        buffer_ = nbb;
    }
    
    
    /************************ (P)UBLIC (c)(t)ors ***************************/
    
    public ByteBufferOutputStream(int size, boolean direct) {
        direct_ = direct;
        // Sizes below 16 fall back to 256 rather than being used as given.
        if (size < 16) size = 256;
        buffer_ = direct
            ? ByteBuffer.allocateDirect(size)
            : ByteBuffer.allocate(size);
    }
    
    public ByteBufferOutputStream(int size) {
        this(size, true);
    }
    
    public ByteBufferOutputStream() {
        this(1024, true);
    }
    
    /************************ (P)UBLIC (m)ethods ***************************/
    
    @Override
    public void write(byte[] src, int offset, int length) {
        if (buffer_.remaining() < length)
            reallocateBuffer(resizePolicy_.getNewSize(length));
        buffer_.put(src, offset, length);
    }
    
    @Override
    public void write(byte[] src) {
        if (buffer_.remaining() < src.length)
            reallocateBuffer(resizePolicy_.getNewSize(src.length));
        buffer_.put(src);
    }
    
    @Override
    public void write(int b) throws IOException {
        // A single byte that does not fit still asks for room for 1024 more, so writing byte by
        // byte does not reallocate on every call.
        if (buffer_.remaining() < 1)
            reallocateBuffer(resizePolicy_.getNewSize(1024));
        buffer_.put((byte)(0xFF & b));
    }
    
    /**
     * Returns the live buffer, still in write mode; each reallocation replaces it with a new
     * object.
     */
    public ByteBuffer getByteBuffer() {
        return buffer_;
    }
    
    public byte[] toByteArray() {
        // Flips to read the written bytes, then restores the position and a full limit so later
        // writes continue where they stopped; with 10 bytes written the array has length 10 and
        // the position is back at 10.
        int p = buffer_.position();
        buffer_.flip();
        byte[] bytes = new byte[buffer_.limit()];
        buffer_.get(bytes);
        buffer_.position(p);
        buffer_.limit(buffer_.capacity());
        return bytes;
    }
    
    public void reset() {
        // Only rewinds the position and limit; the old bytes stay in the buffer until later writes
        // overwrite them.
        buffer_.clear();
    }
    
    public int size() {
        return buffer_.position();
    }
    
    @Override
    public void close() {
        // NO cleanup required!
    }
    
    @Override
    public String toString() {
        // Decodes with the platform default charset.
        return new String(toByteArray());
    }
    
    public String toString(String enc) throws UnsupportedEncodingException {
        return new String(toByteArray(), enc);
    }
    
}
