package net.quaratix.util.loader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Extends <code>ClassLoader</code> to load classes from a map of bytecodes. Do not use for fugitive apps - it keeps references.
 *
 */
public class ByteCodeClassLoader extends ClassLoader
{
    private static Log            log_                            = LogFactory.getLog (ByteCodeClassLoader.class);
    private Map<String, byte[]>   byteCodes_                      = new HashMap<String, byte[]> ();
    /**
     * Keyed by parent identity, so each parent gets exactly one loader, and a null parent is a
     * valid key. Entries are never removed, so loaders and their parents stay reachable.
     */
    private static                IdentityHashMap<ClassLoader, ByteCodeClassLoader> loaders_ =
                                      new IdentityHashMap<ClassLoader, ByteCodeClassLoader> ();
    /**
     * Holds the same arrays as byteCodes_, keyed by ResourceLoader.resourceNameFor of the class
     * name, for getResourceAsStream.
     */
    private Map<String, byte[]>   resourceNames2ByteCodes_        = new HashMap<String, byte[]> ();

    private ByteCodeClassLoader (ClassLoader parent)
    {
        super (parent);
    }

    /**
     * Runs only after the parent failed to load the class. Once a class is defined, loadClass
     * finds it first, so new bytes added under that name later do not redefine it.
     */
    @Override
    protected Class<?> findClass (String name) throws ClassNotFoundException
    {
        byte[] code = byteCodes_.get (name);
        if (code == null) // otherwise will throw NPE
        {
            log_.debug ("Byte code for " + name + " not available.");
            throw new ClassNotFoundException (name);
        }
        return defineClass (name, code, 0, code.length);
    }

    /**
     * Creates or returns the loader with supplied parent loader. Use <code>addByteCode</code> later with this loader.
     * @param parent Parent classloader (or <code>null</code>).
     */
    public static synchronized ByteCodeClassLoader instance (ClassLoader parent)
    {
        ByteCodeClassLoader loader = loaders_.get (parent);
        if (loader == null)
        {
            loader = new ByteCodeClassLoader (parent);
            loaders_.put (parent, loader);
        }
        return loader;
    }

    /**
     * Returns instance or creates instance for system loader as parent.
     * @return Loader.
     */
    public static synchronized ByteCodeClassLoader instance ()
    {
        return instance (ClassLoader.getSystemClassLoader());
    }

    /**
     * Add class (binary class name) with supplied bytes.
     * @param name Name of class.
     * @param byteCode byte[] with bytecodes for the class.
     */
    public synchronized void addByteCode (String name, byte [] byteCode)
    {
        byteCodes_.put (name, byteCode);
        resourceNames2ByteCodes_.put (ResourceLoader.resourceNameFor (name), byteCode);
    }

    /**
     * In-memory bytecode takes precedence over the parent's resources. Each call gets a fresh
     * stream over the same array.
     */
    @Override
    public InputStream getResourceAsStream (String name)
    {
        byte[] code = resourceNames2ByteCodes_.get (name);
        return code != null ? new ByteArrayInputStream (code) : super.getResourceAsStream (name);
    }

    /**
     * The order follows the HashMap and is unspecified. The output ends with a comma.
     */
    @Override
    public String toString ()
    {
        StringBuilder b = new StringBuilder ();
        b.append ("Loaded classes: ");
        for (String key : byteCodes_.keySet ())
            b.append (key).append (",");
        return b.toString ();
    }

}
