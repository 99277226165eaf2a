package de.ixmedor.util.io;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * An InputStream reading from a ByteBuffer.
 *
 */
public class ByteBufferInputStream extends InputStream {
   /**
    * All reads move this buffer's position; available() is its remaining count.
    */
   private ByteBuffer buffer_;
   /**
    * Instanciates a ByteBufferInputStream
    * with the given ByteBuffer to read from.
    * The stream reads from a read-only view of the given buffer.
    *
    * @param buffer the ByteBuffer.
    */
   public ByteBufferInputStream(ByteBuffer buffer) {
      // The given buffer should still be unchanged.
      buffer_ = buffer.asReadOnlyBuffer().flip();
   }
   /**
    * Instantiates a ByteBufferInputStream
    * with a ByteBuffer wrapper on the given byte array.
    *
    * @param bytes the byte array.
    */
   public ByteBufferInputStream(byte[] bytes) {
      buffer_ = ByteBuffer.wrap(bytes);
   }
   /**
    * Instantiates a ByteBufferInputStream
    * with a ByteBuffer wrapper on the given byte array.
    * @param bytes the byte array.
    * @param offset the offset in the array.
    * @param length the (maximum) number of bytes to access.
    * @throws IndexOutOfBoundsException if the preconditions
    * on the offset and length parameters do not
    * hold.
    */
   public ByteBufferInputStream(byte[] bytes,int offset,int length) {
      // ByteBuffer.wrap throws IndexOutOfBoundsException when offset or length fall outside the
      // array.
      buffer_ = ByteBuffer.wrap(bytes,offset,length);
   }
   /**
    * Returns the remaining bytes until this
    * stream is exhausted.
    */
   public int available() {
      return buffer_.remaining();
   }

   /**
    * Reads a byte.
    * @return the read byte (0&lt;=result&lt;=255)
    * or -1 if end of stream was reached.
    */
   public int read() {
      // Masking with 0xff maps a negative byte to 128..255, so -1 only ever signals end of stream.
      return buffer_.remaining() > 0 ? 0xff & buffer_.get() : -1;
   }
   /**
    * Reads a chunk of bytes
    * @param bytes the array to read into.
    * The whole array is filled if possible.
    * @return the number of bytes read (0&lt;=result&lt;=bytes.length) or
    * -1 if end of stream is reached.
    */
   public int read(byte[] bytes) {
      if (buffer_.remaining() == 0) return -1;
      // Never reads past the remaining bytes; a partial fill returns fewer than bytes.length.
      int n = Math.min(buffer_.remaining(),bytes.length);
      buffer_.get(bytes,0,n);
      return n;
   }
   /**
    * Reads a chunk of bytes
    * @param bytes the array to read into.
    * @param offset the offset in the array to start the write access.
    * @param length the (maximum) number of bytes to read.
    * @return the number of bytes read (0&lt;=result&lt;=length) or
    * -1 if end of stream is reached.
    *
    */
   public int read(byte[] bytes,int offset,int length) {
      if (buffer_.remaining() == 0) return -1;
      int n = Math.min(buffer_.remaining(),length);
      buffer_.get(bytes,offset,n);
      return n;
   }
   /**
    * Skip a number of bytes.
    *
    * @param n the numbers of bytes to skip
    * @return the numbers of bytes skipped,
    * which might be less than n if there are
    * not enough bytes left.
    *
    */
   public long skip(long n) {
      // Negative counts skip nothing. The cast is bounded because n cannot exceed remaining(), an
      // int.
      if (n < 0) return 0;
      n = Math.min(buffer_.remaining(),n);
      buffer_.position(buffer_.position()+(int)n);
      return n;
   }
   /** @return always true. */
   public boolean markSupported() {
      return true;
   }
   /**
    * Marks a position. The readlimit parameter
    * is ignored.
    */
   public void mark(int readlimit) {
      // The whole buffer stays in memory, so any earlier position can be returned to without a
      // read limit.
      buffer_.mark();
   }
   /**
    * Resets the position to the last
    * mark.
    */
   public void reset() {
      // Without a previous mark ByteBuffer.reset throws InvalidMarkException.
      buffer_.reset();
   }

}
