package net.quaratix.util.io;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.LinkedList;

/**
 * Bridges the gap between using the mid-level Serializer API for object I/O and
 * the low-level java.nio.channels API.
 *
 * This wrapper generically encodes framing information as a magic number and
 * size of a message. The use of the magic number is to identify the sender
 * of a message as a valid one, as a security measure.
 *
 * The format is:
 * {magic_num:int}{length:int}[:determined_by_length:byte]
 */
public class
ObjectChannelIO {

    private static final long serialVersionUID = -6552668677924821751L;
    
    
    /**
     * Holds the two header ints, magic number then length. It is shared by read and write, so
     * concurrent calls on one instance would interfere.
     */
    private ByteBuffer headerB_ = ByteBuffer.allocate(8);
    private ByteBuffer objectB_;
    private JavaSerializer<Object> serializer_;
    private final int magicNumber_;
    
    
    /**
     * Ensures the proper size for the expected object; the buffer is 
     * allocated in multiples of 1024 bytes.
     */
    private void allocObjectBuffer(int needed) {
        // Always allocates more than needed. 1000 gives 0 + 1 = 1 block (1024 bytes); 1024 gives 1
        // + 1 = 2 blocks (2048 bytes).
        int blocks = (needed >> 10) + 1;
        objectB_ = ByteBuffer.allocate(blocks * 1024);
    }
    
    /**
     * Creates an ObjectChannelIO wrapper.
     * 
     * @param classLoader May be null. If it is null the JavaSerializer falls 
     * back to the classloader that loaded JavaSerializer.
     * @param initialSize Initial size of the buffer allocated to read objects from.
     * @param magicNumber 
     *        Magic number should be negotiated between the clients and this
     * instance should be tied to that number.
     */
    public ObjectChannelIO(
             ClassLoader classLoader,
             int initialSize,
             int magicNumber) 
     {
         allocObjectBuffer(initialSize);
         magicNumber_ = magicNumber;
         // Compression is always on, so both ends must frame and serialize with this class.
         serializer_ = new JavaSerializer<Object>(true, 
             classLoader
             );
     }
    
    /**
     * Reads a message from a readable byte channel, and returns the
     * deserialized object. If there's a mismatch in the client-generated-
     * magic number an exception is thrown, and no deserialization is attempted.
     * 
     * @throws IOException The channel has been closed. Or, clients are
     * dropping.
     * @throws ClassNotFoundException The object could not be deserialized.
     * @throws SecurityException The magic number for the connection is wrong.
     * @throws ClosedChannelException The channel was closed.
     * @throws BufferUnderflowException Some unexpected amount of data was read from the channel.
     */
    public Object read(ReadableByteChannel channel) 
    throws IOException, ClassNotFoundException, SecurityException, ClosedChannelException, BufferUnderflowException
    {
        headerB_.clear();
        // This is a single read with only end of stream checked. If fewer than 8 bytes arrive,
        // getInt below throws BufferUnderflowException.
        if (channel.read(headerB_) < 0) 
            throw new ClosedChannelException();
        
        headerB_.flip();
        // The magic number is checked before the length is used, so a mismatched sender causes no
        // allocation and no deserialization.
        if (headerB_.getInt() != magicNumber_)
            throw new SecurityException("Illegal connection attempt by outsider.");
        
        int quantity = headerB_.getInt();
        
        //ensure enough room...
        if (quantity > objectB_.capacity()) 
            allocObjectBuffer(quantity);
        else 
            objectB_.clear();
        
        // The buffer may be larger than this message. The limit stops reading at the frame
        // boundary, leaving any following message in the channel.
        objectB_.limit(quantity);
        do {
            if (channel.read(objectB_) < 0)
                throw new ClosedChannelException();
        } while (objectB_.position() < objectB_.limit());
        
        return serializer_.read(objectB_);
    }
    
    
    /**
     * Writes an object in a message that can be identified as coming from a
     * client with the correct magic number.
     * @param o The object to write.
     * @throws IOException Likely due to write attempt to a closed channel, though
     *   IOException clearly could happen at any time.
     */
    public void write(final Object o, WritableByteChannel channel) throws IOException {
        // Serialize first so that the length is known before the header is written.
        byte[] bytes = serializer_.writeToBytes(o);
        int quantity = bytes.length;
        
        headerB_.clear();
        headerB_.putInt(magicNumber_);
        headerB_.putInt(quantity);
        headerB_.flip();
        
        ByteBuffer out = ByteBuffer.wrap(bytes);
        // The header is written once, without a loop; only the body write is repeated until
        // nothing remains.
        channel.write(headerB_);
        do {
            channel.write(out);
        } while (out.hasRemaining());
    }
    
    
    /**
     * Get the names of classes not found during the deserialization of the last object.
     */
    public LinkedList<String> getNamesOfNotFoundClasses() { 
        return serializer_.getNamesOfNotFoundClasses(); 
    }
    
}
