/*
 * Checks JavaSerializer file handling. An object written to one file must be readable after the
 * same serializer writes a second file. A file with an invalid header must fail with IOException
 * on every read, not only the first.
 */
package net.quaratix.util.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SerializerTest {

	@Test
	void writingToASecondFileCompletesTheFirst(@TempDir Path dir) throws Exception {
		File first = dir.resolve("first").toFile();
		JavaSerializer<Object> s = new JavaSerializer<>(true, false, null);
		s.write("one", first);
		s.write("two", dir.resolve("second").toFile());
		// A separate serializer reads the first file, so the check cannot lean on anything the
		// writer still holds.
		assertEquals("one", new JavaSerializer<>(true, false, null).read(first));
	}

	@Test
	void fileWithABadHeaderFailsEachTimeItIsRead(@TempDir Path dir) throws Exception {
		File bad = Files.write(dir.resolve("bad"), new byte[] { 1, 2, 3 }).toFile();
		JavaSerializer<Object> s = new JavaSerializer<>(true, false, null);
		assertThrows(IOException.class, () -> s.read(bad));
		assertThrows(IOException.class, () -> s.read(bad));
	}
}
