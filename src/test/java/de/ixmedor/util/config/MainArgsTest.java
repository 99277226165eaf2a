/*
 * Checks that MainArgs, whose use is deprecated and hence suppressed, splits the value "a+b" at
 * the plus sign into an array for an option set with true.
 */
package de.ixmedor.util.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

@SuppressWarnings("deprecation")
class MainArgsTest {

    @Test
    void valueWithSeparatorBecomesArray() {
        MainArgs ma = new MainArgs(new String[] {"-list", "a+b"});
        ma.set("list", true, "values");
        assertArrayEquals(new String[] {"a", "b"}, ma.getStringArray("list"));
    }
}
