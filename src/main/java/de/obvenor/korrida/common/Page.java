/*
 * Abstract page entity stored in Base's JSON with its owning Project as parent. Plain getters read
 * only the page's own keys, while the includeParent overloads use Base.optString to fall back on
 * the project and beyond when the page's value is empty; locale and zone strings are parsed into
 * Locale and ZoneId on read.
 */
package de.obvenor.korrida.common;

import java.time.ZoneId;
import java.util.Locale;

import org.json.JSONObject;

public abstract class Page extends Base {
    private final Project project_;

    protected Page(Project project) {
        super(project);
        project_ = project;
    }
    protected Page(JSONObject jo, Project project) {
        super(jo, project);
        project_ = project;
    }
    protected Page(String json, Project project) {
        super(json, project);
        project_ = project;
    }

    public String  getName() {
        return jo().optString("name");
    }
    /**
     * Treats a stored empty name as no name, whereas hasKey counts any present key, even an empty
     * one.
     */
    public boolean hasName() {
        return ! jo().optString("name").isEmpty();
    }
    public void    setName(String name) {
        jo().put("name", name);
    }
    public String  getKey() {
        return jo().optString("key");
    }
    public void    setKey(String key) {
        jo().put("key", key);
    }
    public boolean hasKey() {
        return jo().has("key");
    }

    public String  getURL() {
        return jo().optString("url");
    }
    public void    setURL(String url) {
        jo().put("url", url);
    }
    public String  getCorrectionURL() {
        return jo().optString("correctionURL");
    }
    public void    setCorrectionURL(String url) {
        jo().put("correctionURL", url);
    }

    public String  getTitle() {
        return jo().optString("title");
    }
    public void    setTitle(String title) {
        jo().put("title", title);
    }

    public String  getCorrectionStyle() {
        return jo().optString("corrStyle");
    }
    public String  getCorrectionStyle(boolean includeParent) {
        return optString("corrStyle", includeParent);
    }
    public void    setCorrectionStyle(String value) {
        jo().put("corrStyle", value);
    }

    public String  getCommentHolder() {
        return jo().optString("commentHolder");
    }
    /**
     * Searches up the parent chain whatever includeParent is, and returns "C" when every level
     * holds only an empty value.
     */
    public String  getCommentHolder(boolean includeParent) {
        String name = optString("commentHolder", true);
        return name.isEmpty() == false
               ? name
               : "C";
    }
    public void    setCommentHolder(String value) {
        jo().put("commentHolder", value);
    }

    /**
     * Splits at the first underscore: "de_DE" gives language de and country DE, "de" gives a
     * language-only Locale, and an empty result gives null.
     */
    public Locale  getCustomerLocale(boolean includeParent) {
        String s = optString("customerLocale", includeParent);
        int sep = s.indexOf('_');
        return s.isEmpty() == false
               ? sep >= 0 ? new Locale(s.substring(0, sep), s.substring(sep + 1)) : new Locale(s)
               : null;
    }
    public Locale  getCustomerLocale() {
        return getCustomerLocale(false);
    }
    public void    setCustomerLocale(Locale loc) {
        // org.json's put with a null value removes the key, so passing null clears the setting;
        // the getter then returns null, or the parent's value when inheriting.
        jo().put("customerLocale", loc != null ? loc.toString() : null);
    }
    /**
     * ZoneId.of throws DateTimeException for an unparsable zone string.
     */
    public ZoneId  getCustomerZone(boolean includeParent) {
        String s = optString("customerZone", includeParent);
        return s.isEmpty() == false
               ? ZoneId.of(s)
               : null;
    }
    public ZoneId  getCustomerZone() {
        String s = optString("customerZone", false);
        return s.isEmpty() == false
               ? ZoneId.of(s)
               : null;
    }
    public void    setCustomerZone(ZoneId zone) {
        jo().put("customerZone", zone != null ? zone.toString() : null);
    }
}
