/*
 * Reads and writes whole files through a FileChannel, moving bytes, and text in the default
 * charset, between files and memory. Each method opens its own stream and closes it in a finally
 * block.
 */
package net.quaratix.util.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utilities for streaming operations using the NIO API.
 */
public abstract class NIO
{
    private static Log log_ = LogFactory.getLog(NIO.class);
    
    public static byte[] readBytes(File f) throws IOException {
       FileInputStream in = null;
       try {
            in = new FileInputStream(f);
            FileChannel chan = in.getChannel();
            // The buffer is sized to the file length at the time of the call, and reading repeats
            // until it is full because one channel read may return fewer bytes; the whole backing
            // array is then returned.
            ByteBuffer bb = ByteBuffer.allocate((int)f.length());
        
            do { chan.read(bb); } while (bb.position() < bb.limit());
        
            return bb.array();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException x) {
                    // A failure on close is only logged, so the bytes already read are still
                    // returned.
                    log_.error("Error closing stream", x);
                }
            }
        }
    }
    
    public static String readText(File f) throws IOException {
        return new String(readBytes(f));
    }
    
    public static void writeBytes(byte[] bytes, File f) throws IOException {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(f);
            
            FileChannel chan = out.getChannel();
            ByteBuffer bb = ByteBuffer.wrap(bytes);
            
            // One write may take only part of the buffer, so it repeats until nothing remains.
            do { chan.write(bb); } while (bb.hasRemaining());
            
        } finally {
            if (out != null) {
                // Errors on close are dropped.
                try { out.close(); } catch (IOException x) {}
            }
        }
    }
    
    public static void writeText(String text, File f) throws IOException {
        writeBytes(text.getBytes(), f);
    }
    
}
