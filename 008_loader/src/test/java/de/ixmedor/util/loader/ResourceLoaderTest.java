package de.ixmedor.util.loader;

import static org.junit.jupiter.api.Assertions.*;

import de.ixmedor.util.io.IO;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourceLoaderTest {

  @Test
  void resourcesAreFoundThroughTheContextLoaderByTheFirstNameThatExists(@TempDir Path dir) throws Exception {
    Path json = Files.writeString(dir.resolve("rl-test.json"), "{\"a\":1}");
    Thread t = Thread.currentThread();
    ClassLoader before = t.getContextClassLoader();
    try (URLClassLoader cl = new URLClassLoader(new URL[] { dir.toUri().toURL() }, before)) {
      t.setContextClassLoader(cl);
      assertEquals("{\"a\":1}", IO.readText(ResourceLoader.getResourceAsStream("rl-test.json")));
      assertEquals(json.toFile(), ResourceLoader.getResourceFile("rl-test.json"));
      assertEquals(json.toUri().toURL(), ResourceLoader.getResource(new String[] { "rl-missing.json", "rl-test.json", "rl-missing2.json" }, null));
      assertNull(ResourceLoader.getResourceAsStream(new String[] { "rl-missing.json", "rl-missing2.json" }));
    }
    finally {
      t.setContextClassLoader(before);
    }
    assertNull(ResourceLoader.getResourceAsStream("rl-test.json"));
    // a name relative to the given class
    assertNotNull(ResourceLoader.getResourceAsStream("ResourceLoader.class", ResourceLoader.class));
    assertNull(ResourceLoader.getResourceAsStream("ResourceLoader.class"));
  }
}
