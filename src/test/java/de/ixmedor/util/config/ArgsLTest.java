/*
 * Tests ArgsL parsing of options, flags, defaults and positional arguments, its refusal of
 * malformed command lines, and its usage text. A shared fixture defines typed, patterned, optional
 * and multi-value options plus two flags, and each test builds it afresh with combined flags
 * allowed or not.
 */
package de.ixmedor.util.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ArgsLTest {

    /**
     * combined decides whether flags may be joined behind one prefix, as in "-xv".
     */
    private static ArgsL args(boolean combined) {
        ArgsL a = new ArgsL('-', combined);
        // Integer option with default 3; get returns that default when the option isn't given.
        a.option("n", 3, "a count");
        a.option("name", String.class, "a name");
        // Optional single value that must match the pattern, so only "encrypt" and "decrypt" pass.
        a.option("mode", String.class, "(en|de)crypt", ArgsL.Optionality.OPTIONAL, ArgsL.Cardinality.SINGLE, "a mode");
        a.option("p", String.class, ArgsL.Optionality.OPTIONAL, ArgsL.Cardinality.MULTIPLE, "packages");
        // Multi-value option whose values must be lowercase letters, with "none" as its default.
        a.option("t", "[a-z]+", "none", ArgsL.Cardinality.MULTIPLE, "tags");
        a.option("x", "flag x");
        a.option("v", "flag v");
        return a;
    }

    @Test
    void evalReadsValuesFlagsDefaultsAndPositionals() throws Exception {
        ArgsL a = args(true);
        // Covers a quoted value, the "name=value" form, positionals placed between options and the
        // combined flags "-xv".
        assertTrue(a.eval("-name", "\"my file\"", "-p", "a", "-mode=decrypt", "first", "-p", "b", "-xv", "second"));
        assertEquals("my file", a.get("name"));
        assertEquals(3, (Integer) a.get("n"));
        assertEquals("decrypt", a.get("mode"));
        assertEquals(List.of("a", "b"), a.getAll("p"));
        assertEquals(Boolean.TRUE, a.get("x"));
        assertEquals(Boolean.TRUE, a.get("v"));
        assertEquals("first", a.get(0));
        assertEquals("second", a.get(1));
        // An index past the last positional gives null, not an exception.
        assertNull(a.get(2));

        ArgsL b = args(false);
        // An empty string is accepted both as a value of "-p" and as a positional.
        assertTrue(b.eval("-n", "7", "-name", "one", "-name", "two", "-p", "\"c d\"", "-p", "", ""));
        assertEquals(7, (Integer) b.get("n"));
        assertEquals("one", b.get("name"), "a second value of a single-value option is ignored");
        assertEquals(List.of("c d", ""), b.getAll("p"));
        // The default of a multi-value option comes back as a one-element list.
        assertEquals(List.of("none"), b.getAll("t"));
        assertEquals("", b.get(0));
        assertEquals(Boolean.FALSE, b.get("x"));
        // A flag that isn't given reads as FALSE, also as a list.
        assertEquals(List.of(Boolean.FALSE), b.getAll("x"));
        assertNull(b.get("mode"));
        // Asking for an option that was never defined throws, unlike an unset optional one, which
        // gives null.
        assertThrows(UndefinedOptionException.class, () -> b.get("nope"));
    }

    @Test
    void evalRefusesMalformedCommandLines() {
        assertFalse(args(false).eval("-name"), "value missing at the end");
        assertFalse(args(false).eval("-name", "-x"), "value missing before the next option");
        assertFalse(args(false).eval("-x=1"), "value given to a flag");
        assertFalse(args(false).eval("-zz=1"), "unknown option with a value");
        assertFalse(args(false).eval("-=1"), "misplaced separator");
        assertFalse(args(true).eval("-xq"), "unknown letter among combined flags");
        assertFalse(args(false).eval("-n", "many"), "value not of the option's type");
        assertFalse(args(false).eval("-mode=encode"), "value not matching the option's pattern");
        assertFalse(args(false).eval("-t", "Tag1"), "value of a multi-value option not matching its pattern");

        ArgsL m = new ArgsL('-', false);
        m.option("input", String.class, ArgsL.Optionality.MANDATORY, ArgsL.Cardinality.SINGLE, "input");
        assertFalse(m.eval("-x"), "mandatory option missing");
    }

    @Test
    void usageStatesOnceWhatAnOptionTakes() {
        String usage = args(false).usage();
        // The text of a multi-value option states its cardinality, type and pattern in one
        // sentence.
        assertTrue(usage.matches("(?s).*tags\\n +Takes one or more values of type String conforming.*"), usage);
        // Equal first and last index show the default is printed once.
        assertEquals(usage.indexOf("default: none"), usage.lastIndexOf("default: none"), usage);
    }
}
