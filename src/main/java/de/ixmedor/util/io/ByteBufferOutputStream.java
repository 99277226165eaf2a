package de.ixmedor.util.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
* A ByteArrayOutputStream alternative which uses ByteBuffers instead of byte arrays internally.
* 
* <p>Advantages over ByteArrayOutputStream is that this stream is automatically resized
* by the internal ByteBuffer instance and supports writing to direct ByteBuffers.</p>
* <p>This class can not only be used as a normal alternative stream but also as a ByteBuffer source. That is
* the usage scenario:</p>
* <ol>
* <li>write data to the stream.</li>
* <li>transfer the ByteBuffer obtained by getByteBuffer() to a
* destination, e.g. write to a FileChannel.</li>
* <li>reset() the stream and write the next data.</li>
* </ol>
* <p>As this stream is based on a ByteBuffer it is automatically resized
* as soon as its buffer capacity is exceeded. An initial capacity might be set as a constructor argument.
*
* <p>To avoid excessive reallocation of buffers
* a growing strategy is implemented to ensure a geometric capacity growth.
* The current implementation is a factor based grow policy which grows at least at a constant factor
* of 1.3.</p>
*
* WHEN TO USE THIS CLASS <br>
* <ol>
* <li>You need a variable-length response message and you know it can exceed 4096 bytes.. </li>
* <li>You don't know the response message size in advance.</li>
* <li>You need a writable ByteBuffer as source of generated data.</li>
* </ol>
*
* WHEN NOT TO USE THIS CLASS <br>
* <ol>
* <li>You know the response message size (don't need to use this stream)</li>
* <li>You don't need a writable ByteBuffer as source of data (don't need to use this stream).</li>
* </ol>
* 
* <p>Furthermore this stream is NOT THREAD SAFE !
*/
public class ByteBufferOutputStream extends OutputStream {
   /**
    * Growth strategy.
    */
   private interface ResizePolicy {
      /**
      * Returns the new capacity for the given additional demand.
      */
      int getNewSize(int additionalDemand);
   }
   private ByteBuffer buffer_;
   private boolean direct_;
   private ResizePolicy byAFactor_ = new ResizePolicy() {
      static final double FACTOR = 1.3;
      public int getNewSize(int additionalDemand) {
         // The result is always at least capacity + demand. For example, capacity 1024 and demand
         // 2000 give a minimum of 3024, reached by 1331, 1730, 2249, 2923, 3799.
         int minimum = buffer_.capacity()+additionalDemand;
         int newsize = (int)(buffer_.capacity()*FACTOR);

         while(newsize < minimum) newsize = (int)(newsize*FACTOR);

         return newsize;
      }
   };

   private ResizePolicy resizePolicy_ = byAFactor_;

   private void reallocateBuffer(int newsize) {
      ByteBuffer nbb = direct_ ?
             ByteBuffer.allocateDirect(newsize) :
             ByteBuffer.allocate(newsize);
      // Flipping limits the copy to the bytes written so far. The new buffer keeps the same
      // position and its limit is its capacity, so writing continues after the old data.
      buffer_.flip();
      nbb.put(buffer_);
      buffer_ = nbb;
   }

   /**
   * Instantiates an ByteBufferOutputStream.
   * @param size the initial size of the underlying ByteBuffer.
   * @param direct if the underlying ByteBuffer should be direct.
   */
   public ByteBufferOutputStream(int size,boolean direct) {
      direct_ = direct;
      // Any size below 16, including zero or negative, becomes 256. This also keeps the growth
      // loop from stalling.
      if (size < 16) size = 256;
      buffer_ =
         direct ? ByteBuffer.allocateDirect(size) :
                  ByteBuffer.allocate(size);
   }
   /**
   * Instantiates an ByteBufferOutputStream with an initial buffer size.
   * A direct ByteBuffer is allocated (by default).
   * @param initialSize the initial size of the underlying ByteBuffer.
   */
   public ByteBufferOutputStream(int initialSize) {
      this(initialSize,true);
   }

   /**
   * Instantiates an ByteBufferOutputStream with an initial buffer size of 1024.
   * A direct ByteBuffer is allocated.
   */
   public ByteBufferOutputStream() {
      this(1024,true);
   }

   /**
   * Writes bytes to this stream.
   * The bytes are appended to the internal ByteBuffer.
   * This call is equivalent to invoking buffer_.put(bytes,off,len),
   * although with automatic resize policy.
   * @throws IndexOutOfBoundsException if the preconditions on the off and len parameters do not hold.
   */
   public void write(byte[] src,int offset,int length) {
      if (buffer_.remaining() < length)
         reallocateBuffer(resizePolicy_.getNewSize(length));
      // The buffer is always left in write mode, so put appends at the position.
      buffer_.put(src,offset,length);
   }
   /**
   * Writes bytes to this stream.
   * The bytes are appended to the internal ByteBuffer.
   * This call is equivalent to invoking write(bytes,0,bytes.length).
   */
   public void write(byte[] src) {
      if (buffer_.remaining() < src.length)
         reallocateBuffer(resizePolicy_.getNewSize(src.length));
      buffer_.put(src);
   }
   /**
   * Writes single byte to this stream.
   * The byte is appended to the internal ByteBuffer.
   * If the internal ByteBuffer is full the capacity is increased
   * by at least 1024 byte.
   */
   public void write(int b) throws IOException {
      if (buffer_.remaining() < 1)
         reallocateBuffer(resizePolicy_.getNewSize(1024));
      // Only the low 8 bits of b are stored.
      buffer_.put((byte)(0xff&b));
   }
   /**
   * Returns the current internal ByteBuffer.
   * The ByteBuffer is still in the last writing state,
   * therefore this ByteBuffer needs a prior flip() or
   * rewind() before it is read.
   */
   public ByteBuffer getByteBuffer() {
      // This is the live buffer, not a copy. A later write that grows the stream replaces it, so
      // an earlier reference no longer sees new bytes.
      return buffer_;
   }
   /**
   * Returns a byte array with a copy of all
   * bytes written to this stream.
   */
   public byte[] toByteArray() {
      int p = buffer_.position();
      buffer_.flip();

      byte[] bytes = new byte[buffer_.limit()];
      buffer_.get(bytes);
      
      // Restoring the position and setting the limit back to capacity returns the buffer to write
      // mode, so later writes append instead of overwriting.
      buffer_.position(p);
      buffer_.limit(buffer_.capacity());
      
      return bytes;
   }
   /**
   * Clears the internal ByteBuffer.
   * The capacity remains unchanged.
   * This methods is semantically identical to
   * invoking getByteBuffer().clear().
   * After the clear the internal ByteBuffer
   * is ready so subsequent write calls
   * start with the buffer filling at the beginning.
   */
   public void reset() {
      // The capacity is not shrunk and old bytes are not zeroed. Only the position and limit are
      // reset.
      buffer_.clear();
   }
   /**
   * Returns the number of written bytes.
   * This is the equivalent to getByteBuffer().position().
   */
   public int size() {
      return buffer_.position();
   }

   public void close() {
      //do nothing
   }

   public String toString() {
      // Decodes with the platform default charset.
      return new String(toByteArray());
   }

   public String toString(String enc) throws UnsupportedEncodingException {
      return new String(toByteArray(),enc);
   }
}
