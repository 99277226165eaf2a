/*
 * Checks User's JSON-backed data. It covers when licensee data allow ordering a licence, how
 * licence strings map to the test and unlimited-full flags, how locale strings are read back as
 * Locale objects, and how the pw field is written.
 */
package de.obvenor.korrida.common;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class UserTest {

  private static User user(String json) {
    return new User(json) {};
  }

  @Test
  void licenseeDataAllowOrderingOnlyWhenComplete() {
    User u = user("{}");
    Licensee lic = u.getLicensee();
    assertFalse(lic.dataAllowLicenseOrdering());
    lic.setFirstName("Eva"); lic.setLastName("Muster"); lic.setStreet("Hauptstr."); lic.setHouse("1");
    lic.setZipCode("12345"); lic.setCity("Berlin"); lic.setCountry("Deutschland"); lic.setMail("eva@example.org");
    assertTrue(lic.dataAllowLicenseOrdering());
    // the licensee created on demand belongs to the user and is saved with it
    assertTrue(user(u.serialize()).getLicensee().dataAllowLicenseOrdering());

    // A pending mail confirmation key blocks ordering until setMailConfirmed is called. An
    // enterprise licensee also needs a company, and clearing any required field, such as the city,
    // blocks ordering again.
    lic.setConfirmMailKey("k1");
    assertFalse(lic.dataAllowLicenseOrdering());
    lic.setMailConfirmed();
    lic.setEnterprise(true);
    assertFalse(lic.dataAllowLicenseOrdering());
    lic.setCompany("Muster GmbH");
    assertTrue(lic.dataAllowLicenseOrdering());
    lic.setCity("");
    assertFalse(lic.dataAllowLicenseOrdering());
  }

  @Test
  void licenceFlagsLocalesAndPassword() throws Exception {
    User u = user("{licence:'testever', locale:'de_DE', customerLocale:'fr'}");
    assertTrue(u.hasTestLicence());
    assertFalse(u.hasUnlimitedFullLicence());
    u.setLicence("fullever");
    assertFalse(u.hasTestLicence());
    assertTrue(u.hasUnlimitedFullLicence());
    // A licence that holds a zoned date-time counts as neither a test licence nor an unlimited
    // full licence.
    u.setLicence("2030-01-01T00:00+01:00[Europe/Berlin]");
    assertFalse(u.hasTestLicence() || u.hasUnlimitedFullLicence());

    // Locale strings are read by their underscore parts: de_DE gives Locale.GERMANY, fr gives
    // Locale.FRENCH and en gives Locale.ENGLISH. A user without a locale field gives null.
    assertEquals(Locale.GERMANY, u.getLocale());
    assertEquals(Locale.FRENCH, u.getCustomerLocale());
    u.jo().put("locale", Locale.ENGLISH.toString());  // a locale without country, as the default locale may be
    assertEquals(Locale.ENGLISH, u.getLocale());
    assertNull(user("{}").getLocale());

    // the same password is always stored the same way, so it can be compared; an empty one removes it
    User v = user("{}");
    // The stored form is read straight from the user's JSON through jo(), not through a getter, so
    // the assertions see exactly what is saved.
    u.setPassword("secret1");
    v.setPassword("secret1");
    assertEquals(u.jo().getString("pw"), v.jo().getString("pw"));
    assertNotEquals("secret1", v.jo().getString("pw"));
    v.setPassword("secret2");
    assertNotEquals(u.jo().getString("pw"), v.jo().getString("pw"));
    v.setPassword("");
    assertFalse(v.jo().has("pw"));
  }
}
