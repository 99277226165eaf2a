package de.obvenor.korrida.common;

import de.ixmedor.util.crypt.CryptFormat;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.time.ZoneId;
import java.util.Base64;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Getters read the backing JSON via optString, so a missing field yields an empty string rather
 * than null.
 */
public abstract class User extends Base {

  private static final Log log_ = LogFactory.getLog(User.class);

  protected static Base64.Encoder base64Enc_ = Base64.getEncoder();
  /**
   * Built once in the static block and shared by all users; every stored password passes through
   * this single instance.
   */
  protected static CryptFormat crypter_;

  static {
    // If the crypter cannot be built, the JVM exits during class loading, so no User exists
    // without a working crypter.
    try {
      crypter_ = CryptFormat.builder().key(base64Enc_.encodeToString("<crypt-key>".getBytes()).toCharArray(), 256, null, 137).transformation("AES/CBC/PKCS5Padding").build();
    } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
      log_.fatal("Failed to initialize encryption.", e);
      System.exit(666);
    }
  }

  /**
   * Create empty object.
   */
  protected User() {

  }

  /**
   * A user has no owning user, hence null is handed to the base constructor.
   */
  protected User(JSONObject jo) {
    super(jo, null);
  }

  protected User(String json) {
    super(json, null);
  }

  /**
   * @param password
   *          to set.
   * @throws IOException
   * @throws JSONException
   */
  public void setPassword(String password) throws JSONException, IOException {
    // The bytes come from the platform default charset, pass through crypter_, and are stored
    // Base64 encoded under "pw". Null or empty removes the entry instead of storing an empty
    // value.
    if (password != null && !password.isEmpty())
      jo().put("pw", base64Enc_.encodeToString(crypter_.applyTo(password.getBytes())));
    else
      jo().remove("pw");
  }

  /**
   * Get name.
   *
   * @return name.
   */
  public String getName() {
    return jo().optString("name");
  }

  /**
   * Set name.
   *
   * @param name
   *          to set.
   */
  public void setName(String name) {
    jo().put("name", name);
  }

  /**
   * Get first name.
   *
   * @return first name.
   */
  public String getFirstName() {
    return jo().optString("firstName");
  }

  /**
   * Set first name.
   *
   * @param firstName
   *          to set.
   */
  public void setFirstName(String firstName) {
    jo().put("firstName", firstName);
  }

  /**
   * Get last name.
   *
   * @return last name.
   */
  public String getLastName() {
    return jo().optString("lastName");
  }

  /**
   * Set last name.
   *
   * @param lastName
   *          to set.
   */
  public void setLastName(String lastName) {
    jo().put("lastName", lastName);
  }

  /**
   * Remove password.
   */
  public void removePassword() {
    jo().remove("pw");
  }

  /**
   * Get mail address.
   *
   * @return mail address.
   */
  public String getMail() {
    return jo().optString("mail");
  }

  /**
   * Set mail address.
   *
   * @param mail
   *          to set.
   */
  public void setMail(String mail) {
    jo().put("mail", mail);
  }

  /**
   * @return organisation.
   */
  public String getOrganisation() {
    return jo().optString("organisation");
  }

  /**
   * @param value
   *          to set.
   */
  public void setOrganisation(String value) {
    jo().put("organisation", value);
  }

  /**
   * @return street.
   */
  public String getStreet() {
    return jo().optString("street");
  }

  /**
   * @param value
   *          to set.
   */
  public void setStreet(String value) {
    jo().put("street", value);
  }

  /**
   * @return house.
   */
  public String getHouse() {
    return jo().optString("house");
  }

  /**
   * @param value
   *          to set.
   */
  public void setHouse(String value) {
    jo().put("house", value);
  }

  /**
   * @return street with house.
   */
  public String getStreetAndHouse() {
    // An empty street yields "" even when a house number is set; otherwise street and house are
    // joined by a single space.
    String s = jo().optString("street");
    if (s.isEmpty())
      return "";
    String h = jo().optString("house");
    return h.isEmpty() ? s : s + " " + h;
  }

  /**
   * @return city.
   */
  public String getCity() {
    return jo().optString("city");
  }

  /**
   * @param value
   *          to set.
   */
  public void setCity(String value) {
    jo().put("city", value);
  }

  /**
   * @return zipCode.
   */
  public String getZipCode() {
    return jo().optString("zipCode");
  }

  /**
   * @param value
   *          to set.
   */
  public void setZipCode(String value) {
    jo().put("zipCode", value);
  }

  /**
   * @return zipCode with city.
   */
  public String getZipCodeAndCity() {
    // A missing city yields "" whatever the zip code; otherwise the zip code comes first,
    // separated by a space.
    String c = jo().optString("city");
    if (c.isEmpty())
      return "";
    String z = jo().optString("zipCode");
    return z.isEmpty() ? c : z + " " + c;
  }

  /**
   * @return phone.
   */
  public String getPhone() {
    return jo().optString("phone");
  }

  /**
   * @param value
   *          to set.
   */
  public void setPhone(String value) {
    jo().put("phone", value);
  }

  /**
   * @return home page URL.
   */
  public String getHomeURL() {
    return jo().optString("homeURL");
  }

  /**
   * @param value
   *          to set.
   */
  public void setHomeURL(String value) {
    jo().put("homeURL", value);
  }

  /**
   * @return logo URL.
   */
  public String getLogoURL() {
    return jo().optString("logoURL");
  }

  /**
   * @param value
   *          to set.
   */
  public void setLogoURL(String value) {
    jo().put("logoURL", value);
  }

  /**
   * @return time zone or null if unspecified.
   */
  public ZoneId getZone() {
    String s = jo().optString("zone");
    return !s.isEmpty() ? ZoneId.of(s) : null;
  }

  /**
   * @return standard page size.
   */
  public int getStandardPageSize() {
    // optInt gives 0 for a missing or non-numeric value, so 0 means unset and maps to 1500.
    // Storing 0 explicitly also reads back as 1500.
    int val = jo().optInt("standardPageSize");
    return val != 0 ? val : 1500;
  }

  /**
   * @param val
   *          to set.
   */
  public void setStandardPageSize(int val) {
    jo().put("standardPageSize", val);
  }

  /**
   * Get login token.
   *
   * @return login token.
   */
  public String getLoginToken() {
    return jo().optString("loginToken");
  }

  /**
   * Set login token.
   *
   * @param token
   *          to set.
   */
  public void setLoginToken(String token) {
    jo().put("loginToken", token);
  }

  /**
   * Remove login token.
   */
  public void removeLoginToken() {
    jo().remove("loginToken");
  }

  /**
   * Valid marker for licence.
   */
  protected static final String licFullEver = "fullever";

  /**
   * Test marker for licence.
   */
  protected static final String licTestEver = "testever";

  /**
   * Blocked marker for licence.
   */
  protected static final String licBlocked = "blocked";

  /**
   * @return licence.
   */
  public String getLicence() {
    return jo().optString("licence");
  }

  /**
   * @param value
   *          to set.
   */
  public void setLicence(String value) {
    jo().put("licence", value);
  }

  /**
   * @return true if user has test licence.
   */
  public boolean hasTestLicence() {
    // Exact, case-sensitive match on the stored marker; licBlocked is not consulted by these
    // checks.
    return licTestEver.equals(jo().optString("licence"));
  }

  /**
   * @return true if user has unlimited full licence.
   */
  public boolean hasUnlimitedFullLicence() {
    return licFullEver.equals(jo().optString("licence"));
  }

  /**
   * @return expired licence end string.
   */
  public String getExpiredLicence() {
    return jo().optString("expiredLicence");
  }

  /**
   * @return user locale or null if unspecified.
   */
  public Locale getLocale() {
    String s = jo().optString("locale");
    int sep = s.indexOf('_');
    // Splits at the first underscore: "de_AT" yields language "de" and country "AT", a value
    // without underscore a language-only locale.
    return s.isEmpty() ? null : sep >= 0 ? new Locale(s.substring(0, sep), s.substring(sep + 1)) : new Locale(s);
  }

  /**
   * @return language of user locale or null if unspecified.
   */
  public String getLanguage() {
    Locale loc = getLocale();
    return loc != null ? loc.getLanguage() : null;
  }

  /**
   * @param value
   *          expired licence end string to set.
   */
  public void setExpiredLicence(String value) {
    jo().put("expiredLicence", value);
  }


  /**
   * @return default correction style.
   */
  public String getCorrectionStyle() {
    return jo().optString("corrStyle");
  }

  /**
   * @param value
   */
  public void setCorrectionStyle(String value) {
    jo().put("corrStyle", value);
  }

  /**
   * @return default comment holder.
   */
  public String getCommentHolder() {
    return jo().optString("commentHolder");
  }

  /**
   * @param value
   */
  public void setCommentHolder(String value) {
    jo().put("commentHolder", value);
  }

  /**
   * @return customer locale (language).
   */
  public Locale getCustomerLocale() {
    String s = jo().optString("customerLocale");
    if (s.isEmpty())
      return null;
    int sep = s.indexOf('_');
    // a locale without country is stored without separator
    return sep >= 0 ? new Locale(s.substring(0, sep), s.substring(sep + 1)) : new Locale(s);
  }

  /**
   * @param loc
   */
  public void setCustomerLocale(Locale loc) {
    // loc must not be null here; unlike setCustomerZone there is no null path that removes the
    // entry.
    jo().put("customerLocale", loc.toString());
  }

  /**
   * @return customer zone (time zone).
   */
  public ZoneId getCustomerZone() {
    // Reads through the inherited optString with the parent lookup off, unlike the other getters,
    // which use jo() directly.
    String s = optString("customerZone", false);
    return !s.isEmpty() ? ZoneId.of(s) : null;
  }

  /**
   * @param zone
   */
  public void setCustomerZone(ZoneId zone) {
    // A null zone stores null, which removes the key in org.json.
    jo().put("customerZone", zone != null ? zone.toString() : null);
  }

  /**
   * @param lic
   *          to set.
   */
  public void setLicensee(Licensee lic) {
    jo().put("licensee", lic.jo());
  }

  /**
   * @return licensee.
   */
  public Licensee getLicensee() {
    // With no licensee stored, a new empty one is created and written into this user's JSON, so
    // the first call changes the record.
    JSONObject jl = jo().optJSONObject("licensee");
    if (jl != null)
      return new Licensee(jl);
    Licensee lic = new Licensee();
    setLicensee(lic);
    return lic;
  }
}
