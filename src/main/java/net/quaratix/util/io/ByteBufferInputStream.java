package net.quaratix.util.io;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Wraps a ByteBuffer, or a byte array to make an InputStream.
 */
public class
ByteBufferInputStream extends InputStream
{
    private ByteBuffer buffer_;
    
    /**
     * Wraps a ByteBuffer in an InputStream. The passed buffer is NOT used. A 
     * read-only buffer is created, flipped and that is used.
     */
    public ByteBufferInputStream(ByteBuffer buffer) {
        // The flip acts on the read-only view: limit becomes the source's position and position
        // becomes 0. The caller's buffer keeps its own position and limit. After writing 10 bytes
        // into a 64-byte buffer, this stream yields those 10 bytes.
        buffer_ = buffer.asReadOnlyBuffer().flip();
    }
    
    /**
     * Wraps the byte array without copying it.
     */
    public ByteBufferInputStream(byte[] array) {
        buffer_ = ByteBuffer.wrap(array);
    }
    
    /**
     * Wraps the byte array without copying it.
     */
    public ByteBufferInputStream(byte[] array, int offset, int length) {
        buffer_ = ByteBuffer.wrap(array, offset, length);
    }
    
    /*
     * Methods below this line implement the InputStream contract.
     */
    
    @Override
    public int available() {
        return buffer_.remaining();
    }
    
    @Override
    public int read() {
        // The mask maps signed bytes to 0..255 so -1 stays reserved for EOF; byte 0xFF reads as
        // 255, not -1.
        return buffer_.remaining() > 0
            ? 0xFF & buffer_.get()
            : -1 /* indicates EOF */;
    }
    
    @Override
    public int read(byte[] bytes) {
        if (buffer_.remaining() == 0) return -1 /* indicates EOF */;
        int n = Math.min(buffer_.remaining(), bytes.length);
        buffer_.get(bytes, 0, n);
        return n;
    }
    
    @Override
    public int read(byte[] bytes, int offset, int length) {
        if (buffer_.remaining() == 0) return -1 /* indicates EOF */;
        int n = Math.min(buffer_.remaining(), length);
        buffer_.get(bytes, offset, n);
        return n;
    }
    
    @Override
    public long skip(long n) {
        if (n < 0) return 0;
        // Clamped to what remains, so position never passes limit; the int cast cannot overflow
        // because remaining() is an int.
        n = Math.min(buffer_.remaining(), n);
        buffer_.position(buffer_.position() + (int)n);
        return n;
    }
    
    @Override
    public boolean markSupported() {
        return true;
    }
    
    @Override
    public void mark(int readlimit) {
        // readlimit is ignored; the mark stays valid over the whole buffer.
        buffer_.mark();
    }
    
    @Override
    public void reset() {
        buffer_.reset();
    }
    
}
