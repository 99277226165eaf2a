package de.obvenor.korrida.client.workscene;

import static org.junit.jupiter.api.Assertions.*;

import de.ixmedor.util.localize.Localizer;
import de.obvenor.korrida.common.LicensePortion;

import org.junit.jupiter.api.Test;

class LicenseOrderTest {

	private static LicenseOrder order(String country, boolean inEU, boolean enterprise) {
		// Every order uses the same portion at a net price of 9.99.
		return new LicenseOrder(new LicensePortion(12, 9.99), country, inEU, enterprise);
	}

	@Test
	void priceVatAndNoteDependOnCountryAndBuyerType() {
		// German private buyer: gross price with 19% VAT, rounded to cents
		LicenseOrder o = order("Deutschland", true, false);
		// The German and English country names both count as domestic.
		assertFalse(o.useNetAndGross());
		assertEquals(19.0, o.getVATPercent());
		// 9.99 × 1.19 = 11.8881, rounded to 11.89.
		assertEquals(11.89, o.getSinglePrice(), 1e-9);
		assertEquals(Localizer.localize("Incl19PercVAT"), o.note_);

		// German enterprise: net, VAT and gross shown separately, no single price
		o = order("Germany", true, true);
		assertTrue(o.useNetAndGross());
		assertEquals(9.99, o.getNetPrice(), 1e-9);
		// The VAT is not rounded: 9.99 × 0.19 = 1.8981. The gross is still 11.89.
		assertEquals(1.8981, o.getVAT(), 1e-9);
		assertEquals(11.89, o.getGrossPrice(), 1e-9);
		assertThrows(IllegalStateException.class, o::getSinglePrice);
		assertNull(o.note_);

		// private buyer elsewhere in the EU pays the gross price, an EU enterprise the net price (reverse charge)
		o = order("Frankreich", true, false);
		assertEquals(11.89, o.getSinglePrice(), 1e-9);
		assertNull(o.note_);
		o = order("Frankreich", true, true);
		assertFalse(o.useNetAndGross());
		assertEquals(9.99, o.getSinglePrice(), 1e-9);
		assertEquals(Localizer.localize("VATReversed"), o.note_);

		// outside the EU: net price, no VAT at all
		o = order("Schweiz", false, false);
		assertEquals(9.99, o.getSinglePrice(), 1e-9);
		assertNull(o.getVATPercent());
		assertThrows(IllegalStateException.class, o::getGrossPrice);
		assertNull(o.note_);
		// A Swiss enterprise gets a fixed note, compared as a literal rather than through the
		// Localizer.
		assertEquals("Nicht im Inland steuerbare Leistung", order("Schweiz", false, true).note_);
	}
}
