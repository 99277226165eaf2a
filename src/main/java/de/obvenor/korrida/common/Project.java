/*
 * Abstract project entity held in Base's JSON with its owning User as parent, mirroring Page one
 * level up. Plain getters read only the project's own keys; the includeParent overloads defer to
 * Base.optString to inherit from the user when the project's value is empty, and locale and zone
 * strings are parsed on read.
 */
package de.obvenor.korrida.common;

import java.time.ZoneId;
import java.util.Locale;

import org.json.JSONObject;

public abstract class Project extends Base {
    private final User user_;

    protected Project(User user) {
        super(user);
        user_ = user;
    }
    protected Project(JSONObject jo, User user) {
        super(jo, user);
        user_ = user;
    }
    protected Project(String json, User user) {
        super(json, user);
        user_ = user;
    }

    public String getName() {
        return jo().optString("name");
    }
    public void   setName(String name) {
        jo().put("name", name);
    }
    public String getKey() {
        return jo().optString("key");
    }
    public void   setKey(String key) {
        jo().put("key", key);
    }
    /**
     * True for any present key, including one holding an empty string.
     */
    public boolean hasKey() {
        return jo().has("key");
    }

    public String  getCorrectionStyle() {
        return jo().optString("corrStyle");
    }
    public String  getOverviewURL() {
        return jo().optString("overviewURL");
    }
    public void    setOverviewURL(String url) {
        jo().put("overviewURL", url);
    }
    public String  getCorrectionStyle(boolean includeParent) {
        return optString("corrStyle", includeParent);
    }
    public void    setCorrectionStyle(String name) {
        jo().put("corrStyle", name);
    }

    public String  getCommentHolder() {
        return jo().optString("commentHolder");
    }
    /**
     * Unlike Page.getCommentHolder it honours includeParent and adds no default, so an unset
     * holder gives "".
     */
    public String  getCommentHolder(boolean includeParent) {
        return optString("commentHolder", includeParent);
    }
    public void    setCommentHolder(String value) {
        jo().put("commentHolder", value);
    }

    public Locale getCustomerLocale(boolean includeParent) {
        String s = optString("customerLocale", includeParent);
        int sep = s.indexOf('_');
        // Same parsing as Page: "en_US" gives language en and country US, and "" gives null.
        return s.isEmpty() == false
               ? sep >= 0 ? new Locale(s.substring(0, sep), s.substring(sep + 1)) : new Locale(s)
               : null;
    }
    public Locale getCustomerLocale() {
        return getCustomerLocale(false);
    }
    public void    setCustomerLocale(Locale loc) {
        jo().put("customerLocale", loc != null ? loc.toString() : null);
    }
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
        // A null zone removes the key, since org.json's put drops null values.
        jo().put("customerZone", zone != null ? zone.toString() : null);
    }
}
