/*
 * Checks Sealer in three ways. Sealing the same object twice gives different serialized bytes, and
 * both sealed forms open again. An object sealed with AES/CBC/PKCS5Padding under an all-zero
 * 16-byte initialization vector and the key made from the same key string also opens.
 */
package net.quaratix.util.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SealedObject;
import javax.crypto.spec.IvParameterSpec;

import org.junit.jupiter.api.Test;

class SealerTest {

	/**
	 * Serializes the SealedObject, so the comparison covers its stored ciphertext and cipher
	 * parameters.
	 */
	private static byte[] bytes(SealedObject so) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(b)) {
			out.writeObject(so);
		}
		return b.toByteArray();
	}

	@Test
	void sameObjectSealsDifferentlyAndEarlierSealedObjectsStillOpen() throws Exception {
		Sealer sealer = new Sealer("some key");
		SealedObject a = sealer.seal("text");
		SealedObject b = sealer.seal("text");
		assertFalse(Arrays.equals(bytes(a), bytes(b)));
		assertEquals("text", sealer.unseal(a));
		assertEquals("text", sealer.unseal(b));

		Cipher zeroIv = Cipher.getInstance("AES/CBC/PKCS5Padding");
		zeroIv.init(Cipher.ENCRYPT_MODE, Crypt.createSecretKey("some key".getBytes(), "AES"), new IvParameterSpec(new byte[16]));
		assertEquals("text", sealer.unseal(new SealedObject("text", zeroIv)));
	}
}
