/*
 * Tests Crypt and CryptFormat. It encrypts folders through the command-line entry point, with and
 * without recursion. It derives keys with PBKDF2 and runs cipher round trips over bytes and
 * streams. It checks that pooled Ciphers can be reused, and that a wrong key fails as bad padding.
 * The folder tests compare whole trees before and after, read byte for byte.
 */
package de.ixmedor.util.crypt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptTest {

	/**
	 * AES in CBC mode with PKCS5 padding; the cipher tests use this transformation throughout.
	 */
	private static final String T = "AES/CBC/PKCS5Padding";
	/**
	 * 55 ASCII bytes fill three AES blocks and part of a fourth, so padding brings them to 64
	 * bytes.
	 */
	private static final byte[] DATA = "Some text of more than one block, ending in the middle.".getBytes(StandardCharsets.UTF_8);

	/** Relative path => content (as ISO-8859-1, byte for byte) of every file below dir. */
	private static Map<String, String> files (Path dir) throws IOException {
		// A TreeMap gives a sorted, order-independent map for equality checks, and ISO-8859-1 maps
		// each byte to one char, so file contents compare exactly.
		Map<String, String> m = new TreeMap<>();
		try (var s = Files.walk(dir)) {
			for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
				m.put(dir.relativize(p).toString(), new String(Files.readAllBytes(p), StandardCharsets.ISO_8859_1));
			}
		}
		return m;
	}

	private static void crypt (String action, String password, Path input) throws Exception {
		// Always recursive, with ".enc" as the mark and file names encrypted as well as contents.
		Crypt.main(new String[] { "-action", action, "-password", password, "-input", input.toString(), "-recurse", "-mark", ".enc", "-includeNames", "fs" });
	}

	@Test
	void mainEncryptsAFolderAndDecryptsItBackOnlyWithThePassword (@TempDir Path tmp) throws Exception {
		Path docs = tmp.resolve("docs");
		Files.createDirectories(docs.resolve("sub"));
		Files.writeString(docs.resolve("a.txt"), "one\n");
		byte[] bin = new byte[3000];
		// Byte values wrap past 127, giving binary content of almost three 1000-byte chunks.
		for (int i = 0; i < bin.length; i++) bin[i] = (byte) (i * 7);
		Files.write(docs.resolve("sub/b.bin"), bin);
		Map<String, String> plain = files(docs);

		crypt("encrypt", "my secret", docs);
		Path enc = tmp.resolve("docs.enc");
		// Encryption replaces the folder "docs" with "docs.enc" rather than leaving both.
		assertFalse(Files.exists(docs));
		Map<String, String> encrypted = files(enc);
		assertEquals(2, encrypted.size());
		for (String name : encrypted.keySet()) {
			// With names included, no encrypted path shows the plain file or folder name.
			assertTrue(name.endsWith(".enc") && !name.contains("a.txt") && !name.contains("sub"), name);
			assertFalse(plain.containsValue(encrypted.get(name)));
		}

		PrintStream err = System.err;
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		// A decryption with the wrong password is reported on standard error rather than thrown,
		// so the stream is captured to check the message.
		System.setErr(new PrintStream(errors, true));
		try {
			crypt("decrypt", "other secret", enc);
		} finally {
			System.setErr(err);
		}
		assertTrue(errors.toString().contains("BadPaddingException"), errors.toString());
		// The failed decryption leaves every encrypted file unchanged.
		assertEquals(encrypted, files(enc));

		crypt("decrypt", "my secret", enc);
		assertEquals(plain, files(docs));
	}

	@Test
	void mainWithoutRecurseCryptsTheFilesOfTheFolderAndLeavesUnmarkedSubfoldersAlone (@TempDir Path tmp) throws Exception {
		Path docs = tmp.resolve("docs");
		Files.createDirectories(docs.resolve("sub"));
		Files.writeString(docs.resolve("a.txt"), "one\n");
		Files.writeString(docs.resolve("sub/b.txt"), "two\n");
		Map<String, String> plain = files(docs);

		Crypt.main(new String[] { "-action", "encrypt", "-password", "pw", "-input", docs.toString(), "-mark", ".enc" });
		Path enc = tmp.resolve("docs.enc");
		// "one\n" is 4 bytes, padded to a single 16-byte block.
		assertEquals(16, Files.size(enc.resolve("a.txt.enc")));
		// Without -recurse, the subfolder and its file are copied over untouched.
		assertEquals("two\n", Files.readString(enc.resolve("sub/b.txt")));

		// with -recurse the subfolder, never marked, keeps its name
		Crypt.main(new String[] { "-action", "decrypt", "-password", "pw", "-input", enc.toString(), "-mark", ".enc", "-recurse" });
		assertEquals(plain, files(docs));
	}

	@Test
	void keyForPasswordIsPbkdf2WithASaltDerivedFromThePassword () throws Exception {
		// RFC 6070, PBKDF2-HMAC-SHA1, c = 1, dkLen = 20
		assertEquals("0c60c80f961f0e71f3a9b524af6012062fe037a6",
			HexFormat.of().formatHex(Crypt.keyForPassword("password".toCharArray(), "salt".getBytes(), 1, 160)));
		// With a null salt the key is the same on every call; 128 bits give 16 bytes.
		byte[] k = Crypt.keyForPassword("pw".toCharArray(), null, 1000, 128);
		assertEquals(16, k.length);
		assertArrayEquals(k, Crypt.keyForPassword("pw".toCharArray(), null, 1000, 128));
		// The one-argument form uses 7893 iterations and a 128-bit key.
		assertArrayEquals(Crypt.keyForPassword("pw".toCharArray(), null, 7893, 128), Crypt.keyForPassword("pw".toCharArray()));
	}

	@Test
	void cipherRoundTripOfCryptAndOfCryptFormatWithItsPools () throws Exception {
		byte[] key = Crypt.keyForPassword("pw".toCharArray(), null, 1000, 128);
		byte[] enc = Crypt.apply(DATA, Crypt.createEncryptor(T, key));
		// 64 bytes is exactly the padded plaintext, so the ciphertext carries nothing beyond it.
		assertEquals(64, enc.length);
		assertArrayEquals(DATA, Crypt.apply(enc, Crypt.createDecryptor(T, key)));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Crypt.apply(new ByteArrayInputStream(DATA), bos, Crypt.createEncryptor(T, key));
		assertArrayEquals(enc, bos.toByteArray());
		assertArrayEquals(DATA, Crypt.apply(new ByteArrayInputStream(enc), Crypt.createDecryptor(T, key)));

		// Same password, key size, salt and iteration count as key above, so this format yields
		// the same ciphertext as Crypt.
		CryptFormat f = CryptFormat.builder().key("pw".toCharArray(), 128, null, 1000).build();
		// two streams open at once each need their own Cipher from the pool
		byte[] other = "another text".getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream b1 = new ByteArrayOutputStream(), b2 = new ByteArrayOutputStream();
		// The writes to o1 and o2 interleave, so each decorated stream must hold its own encryptor
		// until it is closed.
		OutputStream o1 = f.decorate(b1), o2 = f.decorate(b2);
		o1.write(DATA, 0, 20);
		o2.write(other);
		o1.write(DATA, 20, DATA.length - 20);
		o1.close();
		o2.close();
		// Only closing writes the final padded block, so the comparison comes after close.
		assertArrayEquals(enc, b1.toByteArray());
		// the Ciphers given back to the pools are reused
		assertArrayEquals(enc, f.applyTo(DATA));
		assertArrayEquals(DATA, f.removeFrom(enc));
		assertArrayEquals(other, f.removeFrom(b2.toByteArray()));

		// raw Ciphers are pooled per transformation, each format keeps its own key
		CryptFormat r1 = CryptFormat.builder().key(key.clone()).rawCipherPool().build();
		CryptFormat r2 = CryptFormat.builder().key(Crypt.keyForPassword("other".toCharArray())).rawCipherPool().build();
		byte[] enc2 = r2.applyTo(DATA);
		assertArrayEquals(enc, r1.applyTo(DATA));
		// Comparing hex strings gives a readable failure message if the two keys produced equal
		// ciphertext.
		assertNotEquals(HexFormat.of().formatHex(enc), HexFormat.of().formatHex(enc2));
		assertArrayEquals(DATA, r2.removeFrom(enc2));
		assertArrayEquals(DATA, r1.removeFrom(enc));
	}

	@Test
	void wrongPasswordFailsAsBadPadding () throws Exception {
		byte[] enc = Crypt.apply(DATA, Crypt.createEncryptor(T, Crypt.keyForPassword("pw".toCharArray())));
		byte[] wrongKey = Crypt.keyForPassword("other".toCharArray());
		assertThrows(BadPaddingException.class, () -> Crypt.apply(enc, Crypt.createDecryptor(T, wrongKey)));

		CryptFormat wrong = CryptFormat.builder().key(wrongKey).build();
		// CryptFormat wraps the cipher failure in an IOException whose cause is the
		// BadPaddingException.
		IOException e = assertThrows(IOException.class, () -> wrong.removeFrom(enc));
		assertInstanceOf(BadPaddingException.class, e.getCause());
		// Bad padding counts as a reason to retry with another variant of the format.
		assertTrue(wrong.warrantsRetryWithVariant(e));
		// the decryptor given back after the failure still works
		assertArrayEquals(DATA, wrong.removeFrom(wrong.applyTo(DATA)));
	}
}
