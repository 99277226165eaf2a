/*
 * Checks that NIO writes, appends, copies and reads files through direct buffers drawn from an
 * exchangeable pool, using one reused buffer when the pool keeps one. It also checks that
 * IO.readBytes reads a whole stream whatever its chunk size.
 */
package de.ixmedor.util.io;

import static org.junit.jupiter.api.Assertions.*;

import de.ixmedor.util.pool.Pool;
import de.ixmedor.util.pool.PoolElementManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NIOTest {

	/**
	 * made counts the buffers the pool creates.
	 */
	private static Pool<ByteBuffer> pool(int chunkSize, int bound, int[] made) throws Exception {
		return Pool.<ByteBuffer>builder().bound(bound).elementManager(new PoolElementManager<ByteBuffer>() {
			@Override
			public ByteBuffer provideNewElement() {
				made[0]++;
				return ByteBuffer.allocateDirect(chunkSize);
			}

			@Override
			public void reset(ByteBuffer element) {
				// clear resets position and limit, so a returned buffer can be filled from the
				// start again.
				element.clear();
			}
		}).build();
	}

	@Test
	void filesAreWrittenAndReadInChunksOfOneReusedBuffer(@TempDir Path dir) throws Exception {
		byte[] data = new byte[2500];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 31);
		File f = dir.resolve("a.bin").toFile(), g = dir.resolve("b.bin").toFile();
		int[] made = {0};
		// 1000-byte chunks make the 2500-byte data span three chunks; a bound of 1 keeps one idle
		// buffer.
		NIO.useMemoryPool(pool(1000, 1, made));
		try {
			NIO.writeBytes(data, f);
			assertArrayEquals(data, NIO.readBytes(f));
			NIO.writeBytes(data, 100, 1500, f, true);
			byte[] all = NIO.readBytes(f);
			// 2500 bytes written, then bytes 100 to 1599 appended: 2500 + 1500 = 4000.
			assertEquals(4000, all.length);
			assertArrayEquals(Arrays.copyOfRange(data, 100, 1600), Arrays.copyOfRange(all, 2500, 4000));
			NIO.copy(f, g);
			assertArrayEquals(all, NIO.readBytes(g));
			// Writing, reading, appending and copying all used the same single buffer.
			assertEquals(1, made[0]);
		}
		finally {
			// The pool is replaced with 256 KiB buffers and a bound of 32 even if an assertion
			// failed, so other tests don't run on the small one.
			NIO.useMemoryPool(pool(256 * 1024, 32, new int[1]));
		}
		// streams are read whole whatever the chunk size
		assertArrayEquals(data, IO.readBytes(new ByteArrayInputStream(data), 7));
	}
}
