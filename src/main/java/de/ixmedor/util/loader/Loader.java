package de.ixmedor.util.loader;

import de.ixmedor.util.io.IO;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

/**
 * Utility functions for resources and classes loading.
 *
 */
public final class Loader {

  /**
   * Returns context class loader if available, system class loader otherwise.
   *
   * @return
   */
  public static ClassLoader getClassLoader() {
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    // The context class loader may be null, for example on threads that never had one set.
    return (cl != null) ? cl : ClassLoader.getSystemClassLoader();
  }

  /*
   * Returns list of class loaders from most to least narrow preference.
   */
  public static List<ClassLoader> getClassLoaders() {
    List<ClassLoader> li = new LinkedList<ClassLoader>();
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    if (cl != null) {
      li.add(cl);
    }
    ClassLoader sl = ClassLoader.getSystemClassLoader();
    // Skips the system loader when it is the context loader, so that no loader is asked twice.
    if (sl != null && sl != cl) {
      li.add(sl);
    }
    return li;
  }

  /**
   * Returns resource URL for the first given name that is found. For each name
   * the given class is asked first if it is not null, then the class loaders
   * returned by getClassLoaders.
   *
   * @param names
   * @param clazz
   * @return
   */
  public static URL getResource(String[] names, Class<?> clazz) {
    List<ClassLoader> cls = getClassLoaders();
    URL u = null;
    loop:
    for (String name : names) {
      // Class.getResource resolves a relative name against the class's package and a leading "/"
      // from the root. Class loaders take names without the slash.
      if (clazz != null && (u = clazz.getResource(name)) != null) {
        // Ends the search over all names.
        break;
      }
      for (ClassLoader cl : cls) {
        if ((u = cl.getResource(name)) != null) {
          break loop;
        }
      }
    }
    // Null if no name is found, including when names is empty.
    return u;
  }

  /**
   * Returns the resource input stream for the first name whose resource URL is
   * found by {@link #getResource(String[], Class)}, null if none is found.
   *
   * @param names
   * @param clazz
   * @return
   */
  public static InputStream getResourceAsStream(String[] names, Class<?> clazz) throws IOException {
    URL res = getResource(names, clazz);
    return (res != null) ? res.openStream() : null;
  }

  /**
   * Same as {@link #getResourceAsStream(String[], Class)} but considers only
   * class loaders returned by {@link #getClassLoaders()}.
   *
   * @param names
   * @return
   */
  public static InputStream getResourceAsStream(String[] names) throws IOException {
    return getResourceAsStream(names, null);
  }

  /**
   * Same as {@link #getResourceAsStream(String[], Class)} but uses given single
   * name.
   *
   * @param name
   * @param clazz
   * @return
   */
  public static InputStream getResourceAsStream(String name, Class<?> clazz) throws IOException {
    return getResourceAsStream(new String[] { name }, clazz);
  }

  /**
   * Same as {@link #getResourceAsStream(String[])} but uses given single name.
   *
   * @param name
   * @return
   */
  public static InputStream getResourceAsStream(String name) throws IOException {
    return getResourceAsStream(new String[] { name }, null);
  }

  /**
   * Returns a byte representation of given class by use of the resource loading
   * mechanism.
   *
   * @param c
   * @return
   */
  public static byte[] getBytesOfClass(Class<?> c) throws IOException {
    // The "/" form suits the class lookup and the plain form suits the class loaders. Each name is
    // tried against both in turn.
    try (InputStream in = getResourceAsStream(new String[] { "/" + classResourceName(c), classResourceName(c) }, c)) {
      // Returns null when no resource is found. The stream is closed by the try block.
      return (in != null) ? IO.readBytes(in) : null;
    }
  }

  /**
   * Returns a byte representation for a class with the given name.
   *
   * @param binaryName
   * @return
   * @throws ClassNotFoundException
   * @throws IOException
   */
  public static byte[] getBytesOfClass(String binaryName) throws ClassNotFoundException, IOException {
    // Class.forName with a single argument also initializes the class.
    return getBytesOfClass(Class.forName(binaryName));
  }

  /**
   * Returns the class resource name for the given class.
   *
   * @param c
   * @return
   */
  private static String classResourceName(Class<?> c) {
    return c.getName().replace('.', '/') + ".class";
  }

  /**
   * Define a class from the given byte code and name.
   * 
   * @param name
   * @param bytes
   */
  public static Class<?> getClassForBytes(String name, final byte[] bytes) throws ClassNotFoundException {
    // Each call creates a new loader whose parent is the system loader. If the parent can already
    // load the name, the given bytes are never used.
    ClassLoader lo = new ClassLoader() {
      @Override
      protected Class<?> findClass(String name) {
        return defineClass(name, bytes, 0, bytes.length);
      }
    };
    return lo.loadClass(name);
  }

}
