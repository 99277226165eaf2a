/*
 * Encodes objects with standard Java serialization on top of the optionally compressed and
 * buffered streams that Serializer prepares. Each prepare method lets the base class build its
 * wrapper chain, then puts an object stream on top and stores it in the shared in_ or out_ field,
 * which write and read cast back. On input, classes are resolved through a chosen class loader,
 * and names that cannot be resolved are recorded through notFoundClass so callers can list them
 * after a read. closeStreams resets the object stream before the base class closes the whole
 * chain.
 */
package net.quaratix.util.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Serializes Objects to/from bytes. This is good for passing objects
 * accross connections or RMIs. All objects serialized using an instance of
 * this class should implement Serializable.
 */
public class
JavaSerializer<T> extends Serializer<T>
{
    /**
     * Both constructors set this to the given loader or, when that is null, to the loader of this
     * class.
     */
    private ClassLoader classLoader_;
    
    // Primitive type names cannot be resolved through Class.forName.
    private static Map<String, Class<?>> primitives_ = 
        new HashMap<String, Class<?>>();
    
    static {
        primitives_.put("int", int.class);
        primitives_.put("short", short.class);
        primitives_.put("long", long.class);
        primitives_.put("char", char.class);
        primitives_.put("float", float.class);
        primitives_.put("double", double.class);
        primitives_.put("boolean", boolean.class);
        primitives_.put("byte", byte.class);
    }
    
    /******** PROTECTED (abstract method implementations) *******************/
    
    @SuppressWarnings("unchecked")
    @Override
    synchronized void write(T o) throws IOException {
        ((ObjectOutputStream)out_).writeObject(o);
        ((ObjectOutputStream)out_).flush();
    }
    
    /**
     * End of stream comes back as a null result rather than an exception, so a null return can
     * mean either that there is no more data or that a null was serialized.
     */
    @SuppressWarnings("unchecked")
    @Override
    synchronized T read() throws IOException, ClassNotFoundException {
        try {
            return (T)((ObjectInputStream)in_).readObject();
        } catch (EOFException x) {
            // End of stream reached: there is no object to return.
            return null;
        }
    }
    
    @Override
    synchronized void closeStreams() {
        try { 
            // reset discards the object stream's table of objects already written; an IOException
            // from it is ignored so that the closing in the base class still runs.
            if (out_ != null) ((ObjectOutputStream)out_).reset();
        } catch (IOException x) {
            /* ignore */
        }
        super.closeStreams();
    }
    
    
    /************************* (P)UBLIC (c)(t)ors ***********************/
    
    JavaSerializer(boolean compress, ClassLoader classLoader) {
        super(compress);
        classLoader_ = 
            classLoader != null 
            ? classLoader 
            : JavaSerializer.class.getClassLoader();
    }
    
    public JavaSerializer(
            boolean compressed, 
            boolean buffered, 
            ClassLoader classLoader)
    {
        super(compressed, buffered);
        classLoader_ = 
            classLoader != null 
            ? classLoader 
            : JavaSerializer.class.getClassLoader();
    }
    
    
    /*********************** (P)ROTECTED (m)ethods ***********************/
    
    @Override
    protected synchronized OutputStream prepOutputStream(OutputStream stream) 
    throws IOException {
        // The base call first sets out_ to the compressed or buffered chain; this assignment then
        // replaces it with the object stream, whose constructor writes the serialization header at
        // once.
        return out_ = new ObjectOutputStream(super.prepOutputStream(stream));
    }
    
    
    @Override
    protected synchronized InputStream prepInputStream(InputStream stream)
    throws IOException {
        // The base call clears the recorded missing class names and builds the chain before the
        // object stream reads and checks the serialization header from it.
        stream = super.prepInputStream(stream);
        if (classLoader_ == null) {
            return in_ = new ObjectInputStream(stream);
        } else {
            return in_ = new ObjectInputStream(stream) {
                private boolean flag_ = false;
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc)
                throws IOException, ClassNotFoundException {
                    Class<?> pc = primitives_.get(desc.getName());
                    if (pc != null) return pc;
                    try {
                        // Passing true initializes the class as it loads, and loading goes through
                        // classLoader_ instead of the caller's own loader.
                        return Class.forName(
                            desc.getName(), 
                            true, 
                            classLoader_);
                    } catch (ClassNotFoundException cnfex) {
                        JavaSerializer.this.notFoundClass(desc.getName());
                        // flag_ belongs to this one object stream, so each newly prepared input
                        // throws again on its first missing class.
                        if (!flag_) {
                            flag_ = true;
                            throw cnfex;
                        } else {
                            // Only the first missing class is rethrown;
                            // later ones resolve to null.
                            return null;
                        }
                    } catch (NoClassDefFoundError ncdfe) {
                        // Thrown instead of ClassNotFoundException for a
                        // missing dependent class; convert it.
                        Throwable t = ncdfe.getCause();
                        if (t instanceof ClassNotFoundException) {
                            JavaSerializer.this.notFoundClass(
                                    ((ClassNotFoundException)t).getMessage());
                            // The cause's message is what gets recorded as the missing name; when
                            // the cause is not a ClassNotFoundException, a bare one is thrown and
                            // nothing is recorded.
                            throw (ClassNotFoundException)t;
                        } else throw new ClassNotFoundException();
                    }
                }
            };
        }
    }
    
}
