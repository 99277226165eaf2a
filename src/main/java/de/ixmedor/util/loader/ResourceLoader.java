package de.ixmedor.util.loader;

import de.ixmedor.util.io.IO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

/**
 * Utility functions for resources loading and class file bytes loading.
 *
 */
public final class ResourceLoader {

  /*
   * Returns list of class loaders from most to least narrow preference: the
   * context class loader if present, the system class loader if it differs from
   * it, and the ByteCodeClassLoader instance for the system class loader, which
   * also provides byte codes registered with it.
   */
  public static List<ClassLoader> getClassLoaders() {
    // Order is the lookup preference. The system loader is skipped only when it is the same object
    // as the context loader, and the ByteCodeClassLoader only when it is the context loader, so
    // one loader is not asked twice in those cases.
    List<ClassLoader> li = new LinkedList<ClassLoader>();
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    if (cl != null) {
      li.add(cl);
    }
    ClassLoader sl = ClassLoader.getSystemClassLoader();
    if (sl != null && sl != cl) {
      li.add(sl);
    }
    ClassLoader bcl = ByteCodeClassLoader.instance();
    if (bcl != cl) {
      li.add(bcl);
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
    // Both breaks leave the name loop. The first name that any loader resolves wins, so an earlier
    // name found only by a wide loader beats a later name in a narrow one.
    loop:
    for (String name : names) {
      if (clazz != null && (u = clazz.getResource(name)) != null) {
        break;
      }
      for (ClassLoader cl : cls) {
        if ((u = cl.getResource(name)) != null) {
          break loop;
        }
      }
    }
    // null when no name resolves, including for an empty names array.
    return u;
  }

  /**
   * Same as getResource but constructs a file from the found URL if it is a
   * file URL with a file part that is not empty.
   *
   * @param names
   * @param clazz
   * @return
   */
  public static File getResourceFile(String[] names, Class<?> clazz) {
    URL u = getResource(names, clazz);
    // Only "file:" URLs become a File; resources inside jars or other schemes give null.
    if (u != null && "file".equals(u.getProtocol())) {
      String fn = u.getFile();
      if (!fn.isEmpty()) {
        try {
          // toURI decodes escapes such as "%20" into spaces. The raw path from getFile is the
          // fallback only when the URL is not a valid URI.
          return new File(u.toURI());
        } catch (URISyntaxException e) {
          return new File(fn);
        }
      }
    }
    return null;
  }

  /**
   * Same as {@link #getResourceFile(String[], Class)} but considers only
   * class loaders returned by {@link #getClassLoaders()} .
   *
   * @param names
   * @return
   */
  public static File getResourceFile(String[] names) {
    return getResourceFile(names, null);
  }

  /**
   * Same as {@link #getResourceFile(String[], Class)} but uses given name.
   *
   * @param name
   * @return
   */
  public static File getResourceFile(String name) {
    return getResourceFile(new String[] { name }, null);
  }

  /**
   * Returns the resource input stream for the first name that is found. For
   * each name the given class is asked first if it is not null, then the class
   * loaders returned by getClassLoaders.
   *
   * @param names
   * @param clazz
   * @return
   */
  public static InputStream getResourceAsStream(String[] names, Class<?> clazz) {
    List<ClassLoader> cls = getClassLoaders();
    InputStream in = null;
    for (String name : names) {
      if (clazz != null && (in = clazz.getResourceAsStream(name)) != null) {
        return in;
      }
      for (ClassLoader cl : cls) {
        if ((in = cl.getResourceAsStream(name)) != null) {
          return in;
        }
      }
    }
    // null when nothing is found. The caller owns and must close a returned stream.
    return in;
  }

  /**
   * Same as {@link #getResourceAsStream(String[], Class)} but considers only
   * class loaders returned by {@link #getClassLoaders()}.
   *
   * @param names
   * @return
   */
  public static InputStream getResourceAsStream(String[] names) {
    return getResourceAsStream(names, null);
  }

  /**
   * Same as {@link #getResourceAsStream(String[])} but uses given single name.
   *
   * @param name
   * @return
   */
  public static InputStream getResourceAsStream(String name) {
    return getResourceAsStream(new String[] { name }, null);
  }

  /**
   * Same as {@link #getResourceAsStream(String[], Class)} but uses given single
   * name.
   *
   * @param name
   * @param clazz
   * @return
   */
  public static InputStream getResourceAsStream(String name, Class<?> clazz) {
    return getResourceAsStream(new String[] { name }, clazz);
  }

  /**
   * Returns the resource name for the given class.
   *
   * @param c
   * @return
   */
  public static String resourceNameFor(Class<?> c) {
    // Uses the binary name, e.g. java.util.Map.Entry gives "java/util/Map$Entry.class".
    return c.getName().replace('.', '/') + ".class";
  }

  /**
   * Returns the resource name for the given class.
   *
   * @param className
   * @return
   */
  public static String resourceNameFor(String className) {
    return className.replace('.', '/') + ".class";
  }

  /**
   * Returns a byte representation of given class by use of the resource loading
   * mechanism.
   *
   * @param c
   * @return
   */
  public static byte[] getBytesOfClass(Class<?> c) throws IOException {
    // Class.getResourceAsStream resolves a name without a leading slash relative to the class's
    // package, so the absolute "/" form is tried first. The plain form serves class loaders, which
    // expect no leading slash.
    try (InputStream in = getResourceAsStream(new String[] { "/" + resourceNameFor(c), resourceNameFor(c) }, c)) {
      if (in != null) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        IO.transferBytes(in, baos);
        return baos.toByteArray();
      }
      // The stream is closed by try-with-resources whether bytes are read or not.
      return null;
    }
  }

  /**
   * Returns a byte representation for a class with the given name.
   *
   * @param binaryName
   * @return
   * @throws IOException
   */
  public static byte[] getBytesOfClass(String binaryName) throws IOException {
    // Expects the binary name, e.g. "a.B$C" becomes "a/B$C.class". Only the getClassLoaders list
    // is asked.
    try (InputStream in = getResourceAsStream(resourceNameFor(binaryName))) {
      if (in != null) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        IO.transferBytes(in, baos);
        return baos.toByteArray();
      }
      return null;
    }
  }

}
