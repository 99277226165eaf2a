/*
 * Checks that FormatRegistry, with two formats registered under one name, falls back to the second
 * when the first one's removeFrom fails and that format says a retry is warranted.
 */
package de.ixmedor.util.format;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.ixmedor.util.io.IO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class FormatRegistryTest {

    /** A text Format whose removeFrom fails, warranting a retry, if failing. */
    private static Object2BytesFormatSingle<String> text(boolean failing) {
        // UTF-8 text format whose reading either fails or returns the whole stream as a string.
        return new Object2BytesFormatSingle<String>() {
            @Override
            public void applyTo(String s, OutputStream out) throws IOException {
                out.write(s.getBytes(StandardCharsets.UTF_8));
            }

            @Override
            public String removeFrom(InputStream in) throws IOException {
                // The failing variant throws before reading anything.
                if (failing)
                    throw new IOException("Not this variant.");
                return new String(IO.readBytes(in), StandardCharsets.UTF_8);
            }

            @Override
            protected boolean warrantsRetryWithVariant(Exception e) {
                // Every exception warrants a retry, so the registry's decision rests on its own
                // order of variants alone.
                return true;
            }
        };
    }

    @Test
    void anElementaryFormatIsRetriedWithItsNextVariant() throws Exception {
        FormatRegistry r = new FormatRegistry();
        // Registered first under "txt", the failing variant is tried first.
        r.register(text(true), "txt");
        r.register(text(false), "txt");
        Object2BytesFormat<String> f = r.getFormatFor("txt");
        // "abc" can only come back if the registry moved on to the second, working variant.
        assertEquals("abc", r.removeFrom("abc".getBytes(StandardCharsets.UTF_8), f, "test"));
    }
}
