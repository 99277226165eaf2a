/*
 * Checks that IO.writeBytes and IO.writeText report a failing flush as an IOException and still
 * close the stream or writer they were given.
 */
package de.ixmedor.util.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.junit.jupiter.api.Test;

class IOTest {

	@Test
	void aFailingFlushIsReportedAndTheTargetClosedAnyway() {
		// One entry per target, set by its close method; arrays are used so the anonymous classes
		// can change them.
		boolean[] closed = {false, false};
		OutputStream out = new OutputStream() {
			@Override public void write(int b) {}
			@Override public void flush() throws IOException { throw new IOException("disk full"); }
			@Override public void close() { closed[0] = true; }
		};
		Writer w = new Writer() {
			@Override public void write(char[] c, int off, int len) {}
			@Override public void flush() throws IOException { throw new IOException("disk full"); }
			@Override public void close() { closed[1] = true; }
		};
		// Both flush methods throw, so each call must fail while still reaching close.
		assertThrows(IOException.class, () -> IO.writeBytes("some bytes".getBytes(), out));
		assertThrows(IOException.class, () -> IO.writeText("some text", w));
		assertTrue(closed[0] && closed[1]);
	}
}
