/*
 * Provides the stream handling shared by concrete serializers, which supply only write(T) and
 * read(). The public entry points take a stream, file, byte array or buffer. They build a chain of
 * optional GZIP and buffering wrappers through the prepare methods, store it in in_ or out_, and
 * then call the abstract methods on it. origIn_ and origOut_ remember which stream or file the
 * current chain was built for, so repeated calls with the same target reuse that chain;
 * closeStreams drops both. All public methods except getNamesOfNotFoundClasses are synchronized
 * because every call shares these fields.
 */
package net.quaratix.util.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Serializes objects to and back. Optionally compresses and buffers the 
 * underlying streams; subclasses supply the actual object encoding.
 */
abstract class
Serializer<T>
{   
    private static Log log_ = LogFactory.getLog(Serializer.class);
    
    private Object origIn_;
    protected InputStream in_;
    private Object origOut_;
    protected OutputStream out_;
    private boolean compressed_;
    private boolean buffered_;
    /**
     * False unless the three-argument constructor or setAutoCloseStreams sets it; when true, each
     * stream or file read or write closes its chain afterwards.
     */
    private boolean autoCloseStreams_;
    
    /**
     * Cleared each time an input chain is prepared, so it holds only the names missed since the
     * latest new input.
     */
    protected LinkedList<String> namesOfNotFoundClasses_ = 
        new LinkedList<String>();
    
    // Matches array class names such as "[Lsome.Type;".
    private static final Pattern reArrayClass_ = Pattern.compile("\\[L(.+);");
    
    /**
     * Supposed to be used when a class isn't found in the read() method. To be
     * used like:
     *
     * try {
     *     cls = Class.forName(name);
     * } catch (ClassNotFoundException x) {
     *     notFoundClass(name);
     *     throw x;
     * }
     */
    protected void notFoundClass(String name) {
        // An array class name such as "[Lcom.example.Item;" is reduced to "com.example.Item", and
        // a name already recorded is not added again.
        Matcher m = reArrayClass_.matcher(name);
        if (m.matches()) name = m.group(1);
        if (!namesOfNotFoundClasses_.contains(name))
            namesOfNotFoundClasses_.add(name);
    }
    
    
    /********************* PROTECTED (abstract methods) ***************************/
    
    abstract void write(T o) throws IOException;
    abstract T read() throws IOException, ClassNotFoundException;

    /****** PRIVATE (inner classes and related data) *************************/
    
    /**
     * Write-to-bytes strategy.
     */
    private abstract class
    WriteToBytesStrategy {
        
        /**
         * Writes an object or primitive-type to a byte-array via the out_ 
         * stream.
         */
        abstract protected byte[] writeToBytes(T o) throws IOException;
    }
    
    /**
     * Writes to a reusable direct byte buffer output stream.
     */
    private class
    WriteToBytesUsingDirectByteBuffer extends WriteToBytesStrategy {
        
        /**
         * One 4096-byte direct buffer is shared by every writeToBytes call on this serializer and
         * grows as needed.
         */
        private ByteBufferOutputStream stream_ = new ByteBufferOutputStream(
            4096
            , 
            true );
        
        protected byte[] writeToBytes(T o) throws IOException {
            // Rewinds the shared buffer so that each call starts with empty output.
            stream_.reset();
            prepOutputStream(stream_);
            
            try {
                write(o);
            } finally {
                // Closing the chain finishes any compressed data and flushes buffers into stream_,
                // whose own close does nothing, so the bytes are complete and still readable
                // afterwards. It also clears out_ and origOut_, so the next write to a stream
                // rebuilds its chain.
                closeStreams();
            }
            
            return stream_.toByteArray();
        }
    }
    
    
    
    private Serializer<T>.WriteToBytesStrategy 
        writeToBytesStrategy_ = 
            new Serializer<T>.WriteToBytesUsingDirectByteBuffer();
    
    
    /********************* PRIVATE (misc) *****************************************/
    
    synchronized void closeStreams() {
        try { 
            // Each direction is closed in its own try, so a failure closing one does not skip the
            // other.
            if (in_ != null) {
                in_.close();
                in_ = null;
                origIn_ = null;
            }
        } catch (IOException x) {
            /* ignore */
        }
        
        try { 
            if (out_ != null) {
                out_.close();
                out_ = null;
                origOut_ = null;
            }
        } catch (IOException x) {
            /* ignore */
        }
    }
    
    
    
    protected synchronized OutputStream prepOutputStream(OutputStream stream) 
    throws IOException 
    {
        // Compression sits next to the target and buffering outside it, so written data is
        // buffered before being compressed.
        if (compressed_) stream = new GZIPOutputStream(stream);
        if (buffered_) stream = new BufferedOutputStream(stream);
        out_ = stream;
        return stream;
    }
    
    protected synchronized OutputStream 
    prepOutputStream(OutputStream stream, int size) 
    throws IOException {
        // The size is passed to both wrappers as their internal buffer size.
        if (compressed_) stream = new GZIPOutputStream(stream, size);
        if (buffered_) stream = new BufferedOutputStream(stream, size);
        out_ = stream;
        return stream;
    }
    
    
    protected synchronized InputStream prepInputStream(InputStream stream) 
    throws IOException {
        namesOfNotFoundClasses_.clear();
        // Wrapped in the reverse order of output, with buffering of the raw bytes under the
        // decompressor. When compressed, GZIPInputStream reads the gzip header here, so input
        // without one fails at this point.
        if (buffered_) stream = new BufferedInputStream(stream);
        if (compressed_) stream = new GZIPInputStream(stream);
        in_ = stream;
        return stream;
    }
    
    
    /********************** PROTECTED (c)(t)ors ******************************/

    protected
    Serializer(boolean compressed) {
        compressed_ = compressed;
    }
    
    protected
    Serializer(boolean compressed, boolean buffered) {
        compressed_ = compressed;
        buffered_ = buffered;
    }
    
    protected
    Serializer(boolean compressed, boolean buffered, boolean autoCloseStreams) {
        compressed_ = compressed;
        buffered_ = buffered;
        autoCloseStreams_ = autoCloseStreams;
    }
    
    
    /********************** PUBLIC **********************************/
    
    public synchronized void 
    write(T o, OutputStream stream) 
    throws IOException {
        // A new target gets a fresh chain, and a chain built for a file is closed first because
        // its file stream was opened here; passing the same stream again continues on the existing
        // chain.
        if (stream != origOut_) {
            if (origOut_ instanceof File) out_.close();
            origOut_ = stream;
            prepOutputStream(stream);
        }
        try {
            write(o);
        } finally {
            if (autoCloseStreams_) closeStreams();
        }
    }
    
    /**
     * Writes an object to a file.
     */
    public synchronized void 
    write(T o, final File f) 
    throws IOException {
        if (f != origOut_) {
            if (origOut_ instanceof File) out_.close();
            // origOut_ is cleared before preparing and set to the file only after success, so a
            // failed open leaves no file recorded and the next call tries again.
            origOut_ = null;
            prepOutputStream(new FileOutputStream(f));
            origOut_ = f;
        }
        try {
            write(o);
        } finally {
            if (autoCloseStreams_) closeStreams();
        }
    }
    
    /**
     * Writes an object or primitive to a byte array; used in channel/IO 
     * operations where byte arrays are natural input.
     */
    public synchronized byte[] writeToBytes(T o) throws IOException {
        return writeToBytesStrategy_.writeToBytes(o);
    }
    
    public synchronized T read(InputStream stream) throws IOException, ClassNotFoundException {
        if (stream != origIn_) {
            if (origIn_ instanceof File) in_.close();
            origIn_ = stream;
            prepInputStream(stream);
        }
        try {
            return this.read();
        } finally {
            if (autoCloseStreams_) closeStreams();
        }
    }
    
    public synchronized T read(File f) throws IOException, ClassNotFoundException {
        if (f != origIn_) {
            if (origIn_ instanceof File) in_.close();
            origIn_ = null;
            InputStream stream = new FileInputStream(f);
            try {
                prepInputStream(stream);
            } catch (IOException x) {
                // If preparing the chain fails, for example on a bad header, the opened file is
                // closed before the error is passed on.
                stream.close();
                throw x;
            }
            origIn_ = f;
        }
        try {
            return this.read();
        } finally {
            if (autoCloseStreams_) closeStreams();
        }
    }
    
    
    public synchronized T read(byte[] bytes) throws IOException, ClassNotFoundException {
        // Byte-array reads always build a new chain and close it afterwards, whatever
        // autoCloseStreams_ says, so nothing carries over to the next call.
        prepInputStream(new ByteBufferInputStream(bytes));
        try {
            return this.read();
        } finally {
            closeStreams();
        }
    }
    
    /**
     * Gets an object or primitive from a byte array.
     */
    public synchronized T read(byte[] bytes, int offset, int length) 
    throws IOException, ClassNotFoundException {
        prepInputStream(new ByteBufferInputStream(bytes, offset, length));
        try {
            return this.read();
        } finally {
            closeStreams();
        }
    }
    
    /**
     * Gets an object or primitive from a byte buffer. Reads the content 
     * written so far, through a flipped read-only view of the buffer.
     */
    public synchronized T read(ByteBuffer buffer) 
    throws IOException, ClassNotFoundException {
        // The stream reads through a flipped read-only view, so it gets the bytes from the start
        // up to the buffer's position and leaves the caller's buffer unchanged.
        prepInputStream(new ByteBufferInputStream(buffer));
        try {
            return this.read();
        } finally {
            closeStreams();
        }
    }
    
    public synchronized void setCompressed(boolean value) {
        // Takes effect on the next chain that is prepared; a chain already being reused for the
        // same target keeps its current setting.
        compressed_ = value;
    }
    
    public synchronized void setAutoCloseStreams(boolean value) {
        autoCloseStreams_ = value;
    }
    
    /**
     * Returns the live list, which the next prepared input clears.
     */
    public LinkedList<String> getNamesOfNotFoundClasses() { 
        return namesOfNotFoundClasses_; 
    }
    
}
