/*
 * Checks that ResourceLoader finds resources through the thread's context class loader. Each test
 * puts a temporary folder, and in the second a jar as well, on a URLClassLoader and sets it as the
 * context loader. It then checks the stream, file and URL lookups, where the first name in a list
 * that exists wins and null comes back when none does. The previous loader is put back in a
 * finally block so later code in the same thread is unaffected.
 */
package de.ixmedor.util.loader;

import static org.junit.jupiter.api.Assertions.*;

import de.ixmedor.util.io.IO;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourceLoaderTest {

  @Test
  void resourcesAreFoundThroughTheContextLoaderByTheFirstNameThatExists(@TempDir Path dir) throws Exception {
    Path json = Files.writeString(dir.resolve("rl-test.json"), "{\"a\":1}");
    Thread t = Thread.currentThread();
    ClassLoader before = t.getContextClassLoader();
    // The new loader has the previous context loader as its parent, so resources already on the
    // class path stay reachable; try-with-resources closes it after the checks.
    try (URLClassLoader cl = new URLClassLoader(new URL[] { dir.toUri().toURL() }, before)) {
      t.setContextClassLoader(cl);
      assertEquals("{\"a\":1}", IO.readText(ResourceLoader.getResourceAsStream("rl-test.json")));
      assertEquals(json.toFile(), ResourceLoader.getResourceFile("rl-test.json"));
      // Of the three candidate names only the middle one exists, so the URL returned must be that
      // of the second name.
      assertEquals(json.toUri().toURL(), ResourceLoader.getResource(new String[] { "rl-missing.json", "rl-test.json", "rl-missing2.json" }, null));
      assertNull(ResourceLoader.getResourceAsStream(new String[] { "rl-missing.json", "rl-missing2.json" }));
    }
    finally {
      // Restoring in finally matters because the context loader belongs to the thread, which the
      // test runner may go on to use for other tests.
      t.setContextClassLoader(before);
    }
    // With the temporary loader gone the same name is no longer found, which shows the lookup goes
    // through the loader current at call time.
    assertNull(ResourceLoader.getResourceAsStream("rl-test.json"));
    // a name relative to the given class
    assertNotNull(ResourceLoader.getResourceAsStream("ResourceLoader.class", ResourceLoader.class));
    // Without a class the name is looked up from the class path root, where ResourceLoader.class
    // does not sit under that bare name.
    assertNull(ResourceLoader.getResourceAsStream("ResourceLoader.class"));
  }

  @Test
  void resourceFilesAreFilesThatExist(@TempDir Path dir) throws Exception {
    // The folder name holds a space, which the file URL escapes, so the equality on the next lines
    // only holds if the URL is turned back into the right File.
    Path json = Files.writeString(Files.createDirectory(dir.resolve("a folder")).resolve("rl-test.json"), "{}");
    Path jar = dir.resolve("rl-test.jar");
    // The jar gets one empty entry; closing the ZipOutputStream writes the central directory the
    // class loader needs to read the jar.
    try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
      zip.putNextEntry(new ZipEntry("rl-jar.json"));
    }
    Thread t = Thread.currentThread();
    ClassLoader before = t.getContextClassLoader();
    try (URLClassLoader cl = new URLClassLoader(new URL[] { json.getParent().toUri().toURL(), jar.toUri().toURL() }, before)) {
      t.setContextClassLoader(cl);
      assertEquals(json.toFile(), ResourceLoader.getResourceFile("rl-test.json"));
      // inside a jar a resource is no file
      assertNotNull(ResourceLoader.getResource(new String[] { "rl-jar.json" }, null));
      assertNull(ResourceLoader.getResourceFile("rl-jar.json"));
    }
    finally {
      t.setContextClassLoader(before);
    }
  }
}
