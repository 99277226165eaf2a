package de.ixmedor.util.loader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class loader that also knows byte codes registered via addByteCode. Classes
 * are defined from the registered byte code, and the byte code is also served
 * as resource under the resource name of the class.
 */
public class ByteCodeClassLoader extends ClassLoader {
        /**
         * Log instance for this class.
         */
        private static Log log_ = LogFactory.getLog(ByteCodeClassLoader.class);
        /**
         * Map from class names to byte code.
         */
        private Map<String, byte[]> byteCodes_ = new HashMap<String, byte[]>();
        /**
         * Map of class loaders from super class loaders to instances of this class.
         */
        private static IdentityHashMap<ClassLoader, ByteCodeClassLoader> loaders_ = new IdentityHashMap<ClassLoader, ByteCodeClassLoader>();
        /**
         * Map from resource names to byte code.
         */
        private Map<String, byte[]> resourceNames2ByteCodes_ = new HashMap<String, byte[]>();

        /**
         * Private used constructor.
         */
        private ByteCodeClassLoader(ClassLoader parent) {
                // loadClass asks the parent first, so findClass only runs for names the parent
                // cannot resolve.
                super(parent);
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
                // loadClass returns an already defined class before reaching here, so registering
                // new byte code for a defined name does not change that class.
                byte[] code = byteCodes_.get(name);
                if (code == null) {
                        log_.debug("Byte code for " + name + " not available.");
                        throw new ClassNotFoundException(name);
                }
                return defineClass(name, code, 0, code.length);
        }

        /**
         * Maps super class loaders to instances of this class.
         *
         */
        public static synchronized ByteCodeClassLoader instance(ClassLoader parent) {
                // IdentityHashMap compares loaders by reference, so there is exactly one instance
                // per distinct parent object.
                ByteCodeClassLoader lo = loaders_.get(parent);
                if (lo == null) {
                        lo = new ByteCodeClassLoader(parent);
                        loaders_.put(parent, lo);
                }
                return lo;
        }

        /**
         * Returns instance for system class loader.
         *
         * @return
         */
        public static synchronized ByteCodeClassLoader instance() {
                return instance(ClassLoader.getSystemClassLoader());
        }

        /**
         * Registers given byte code as definition of class name.
         *
         * @param name
         * @param byteCode
         */
        public synchronized void addByteCode(String name, byte[] byteCode) {
                byteCodes_.put(name, byteCode);
                // The byte code is also registered under the resource name so that
                // getResourceAsStream serves it.
                resourceNames2ByteCodes_.put(ResourceLoader.resourceNameFor(name), byteCode);
        }

        @Override
        public synchronized InputStream getResourceAsStream(String name) {
                byte[] code = resourceNames2ByteCodes_.get(name);
                // Each call gets a fresh stream over the shared array. Unknown names go to the
                // normal lookup.
                return (code != null) ? new ByteArrayInputStream(code) : super.getResourceAsStream(name);
        }

        @Override
        public synchronized String toString() {
                StringBuilder b = new StringBuilder();
                b.append("Loaded classes: ");
                for (String key : byteCodes_.keySet()) {
                        // Leaves a trailing comma after the last name.
                        b.append(key).append(",");
                }
                return b.toString();
        }
}
