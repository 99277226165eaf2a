package net.quaratix.util.loader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import de.ixmedor.util.io.IO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Various methods to locate resources on various class loaders.
 *
 */
public abstract class ResourceLoader
{
  private static Log log_ = LogFactory.getLog(ResourceLoader.class);

  /**
   * @return List of class loaders.
   */
  public static List<ClassLoader> getClassLoaders()
  {
    // Order is context loader, system loader, then ByteCodeClassLoader.instance(). A loader
    // identical to the context loader is not added twice.
    List<ClassLoader> loaders = new LinkedList<ClassLoader>();
    ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
    if (contextLoader != null)
      loaders.add(contextLoader);
    ClassLoader systemLoader = ClassLoader.getSystemClassLoader ();
    if (systemLoader != null && systemLoader != contextLoader)
      loaders.add(systemLoader);
    ClassLoader byteCodeLoader = ByteCodeClassLoader.instance();
    if (byteCodeLoader != contextLoader)
      loaders.add(byteCodeLoader);
    return loaders;
  }

  /**
   * Try various names and various class loaders to load URL. Looks relatively to <code>Class</code>.
   * @param names Array of names.
   * @param clazz <code>Class</code> whose classloader acts as parent.
   * @return URL or <code>null</code> if failed to load.
   */
  public static URL getResource(String[] names, Class<?> clazz)
  {
    List<ClassLoader> loaders = getClassLoaders();
    URL in = null;
    // Names are tried in order. For each name, clazz is asked first, then every loader, and the
    // first hit wins. A later name is tried only after all sources have missed the earlier one.
    for (String name : names)
    {
      if (clazz != null)
        if ((in = clazz.getResource(name)) != null)
          return in;
      for (ClassLoader cl : loaders)
        if ((in = cl.getResource(name)) != null)
          return in;
    }
    // Always null here, including when names is empty.
    return in;
  }

  /**
   * Try various names and various class loaders to load resource. Looks relatively to <code>Class</code>.
   * @param names Array of names.
   * @param clazz <code>Class</code> whose classloader acts as parent.
   * @return InputStream or <code>null</code> if failed to load.
   */
  public static InputStream getResourceAsStream(String[] names, Class<?> clazz)
  {
    List<ClassLoader> loaders = getClassLoaders();
    InputStream in = null;
    for (String name : names)
    {
      if (clazz != null)
        if ((in = clazz.getResourceAsStream(name)) != null)
          return in;
      for (ClassLoader cl : loaders)
        if ((in = cl.getResourceAsStream(name)) != null)
          return in;
    }
    return in;
  }

  /**
   * Try various names and various class loaders to load resource.
   * @param names Array of names.
   * @return InputStream or <code>null</code> if failed to load.
   */
  public static InputStream getResourceAsStream(String[] names)
  {
    return getResourceAsStream(names, null);
  }

  /**
   * Try various names and various class loaders to load resource.
   * @param name Name.
   * @return InputStream or <code>null</code> if failed to load.
   */
  public static InputStream getResourceAsStream(String name)
  {
    return getResourceAsStream(new String[]{name}, null);
  }

  /**
   * Try various names and various class loaders to load resource.
   * @param name Name.
   * @param clazz <code>Class</code> whose classloader acts as first parent.
   * @return InputStream or <code>null</code> if failed to load.
   */
  public static InputStream getResourceAsStream(String name, Class<?> clazz)
  {
    return getResourceAsStream(new String[]{name}, clazz);
  }

  /**
   * Return suitable resource name (binary name postfixed with ".class").
   * @param c Class.
   * @return Resource name.
   */
  public static String resourceNameFor(Class<?> c)
  {
    // Produces a root-relative path, e.g. java.lang.String gives "java/lang/String.class"; a
    // nested class keeps its '$'.
    return c.getName().replace('.', '/') + ".class";
  }

  /**
   * Returns resource name for binary name. Appends .class etc.
   * @param className Binary name.
   * @return Resource name.
   */
  public static String resourceNameFor(String className)
  {
    return className.replace('.', '/') + ".class";
  }

  /**
   * Return bytes of class. Uses available class loaders and supplied class as parent.
   * @param c Class.
   * @return Bytes of class or <code>null</code> if not found.
   */
  public static byte[] getBytesOfClass(Class<?> c)
  {
    // The name has no leading '/', so the lookup through c resolves it against c's package. The
    // class loaders resolve it from the root.
    InputStream in = getResourceAsStream(resourceNameFor(c), c);
    // Null when no source yields the resource.
    if (in == null)
      return null; // Should not happen.
    ByteArrayOutputStream baos = new ByteArrayOutputStream ();
    try {
      IO.transferBytes(in, baos);
    } catch (IOException e) {
      log_.error("Failed to read class bytes.", e);
      return null;
    }
    return baos.toByteArray();
  }

  /**
   * Return bytes of class. Uses available class loaders.
   * @param binaryName Binary class name.
   * @return Bytes of class or <code>null</code> if not found.
   */
  public static byte[] getBytesOfClass(String binaryName) throws ClassNotFoundException
  {
    // Only the class loaders are asked; no class takes part.
    InputStream in = getResourceAsStream(resourceNameFor (binaryName));
    if (in == null)
      return null;
    ByteArrayOutputStream baos = new ByteArrayOutputStream ();
    try {
      IO.transferBytes(in, baos);
    } catch (IOException e) {
      log_.error("Failed to read class bytes.", e);
      return null;
    }
    return baos.toByteArray();
  }


}
