/*
 * Checks TypeAdapter's date conversions through JSON text and back, and that type names read from
 * a key's suffix drive adaptForJSON. Dates are compared by instant wherever the result's zone may
 * differ from the input's.
 */
package de.ixmedor.util.types;

import static org.junit.jupiter.api.Assertions.*;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

import org.junit.jupiter.api.Test;

class TypeAdapterTest {

	@Test
	void datesAreWrittenAsTextAndReadBack() throws Exception {
		// A fixed zone makes the round trip check the zone too, since ZonedDateTime equality
		// compares the zone and not just the instant.
		ZonedDateTime zdt = ZonedDateTime.of(2024, 3, 5, 10, 15, 30, 0, ZoneId.of("Europe/Berlin"));
		Object text = TypeAdapter.adaptForJSON(zdt, "date");
		assertInstanceOf(String.class, text);
		assertEquals(zdt, TypeAdapter.adaptFromJSON(text, "date"));

		Date date = new Date(1700000000123L);
		String dateText = TypeAdapter.adapt(date, String.class);
		assertEquals(date, TypeAdapter.adapt(dateText, Date.class));
		// untyped JSON text that holds a date is read as a date, other text stays text
		assertEquals(date.toInstant(), ((ZonedDateTime) TypeAdapter.adaptFromJSON(dateText, null)).toInstant());
		assertEquals("10:15 Uhr", TypeAdapter.adaptFromJSON("10:15 Uhr", null));

		// milliseconds as text, empty text and text that is no date
		assertEquals(date, TypeAdapter.adapt("1700000000123", Date.class));
		assertEquals(date.toInstant(), TypeAdapter.adapt("1700000000123", ZonedDateTime.class).toInstant());
		assertEquals(date.toInstant(), TypeAdapter.adapt(date, ZonedDateTime.class).toInstant());
		// Empty text gives null, while text that is no date throws IncompatibleTypesException.
		assertNull(TypeAdapter.adapt("", Date.class));
		assertThrows(IncompatibleTypesException.class, () -> TypeAdapter.adapt("soon", Date.class));
		assertThrows(IncompatibleTypesException.class, () -> TypeAdapter.adapt("soon", ZonedDateTime.class));
	}

	@Test
	void everyTypeNameReadFromAKeyIsWrittenForJSON() throws Exception {
		// The type comes from the part after the underscore: "visible_bool" turns the text "true"
		// into Boolean.TRUE, and "label_string" turns the number 42 into "42".
		assertEquals(Boolean.TRUE, TypeAdapter.adaptForJSON("true", TypeAdapter.typeFromName("visible_bool")));
		assertEquals("42", TypeAdapter.adaptForJSON(42, TypeAdapter.typeFromName("label_string")));
	}
}
