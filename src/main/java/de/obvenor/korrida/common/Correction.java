/*
 * Abstract correction entity whose JSON carries the original text, its corrected form and a JSON
 * array under "air", with the owning Page as parent, so inherited lookups climb through page,
 * project and user.
 */
package de.obvenor.korrida.common;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Correction extends Base {
    public Correction(Page page) {
        super(page);
    }
    public Correction(JSONObject jo, Page page) {
        super(jo, page);
    }
    public Correction(String json, Page page) {
        super(json, page);
    }

    public String              getOriginal() {
        return jo().optString("original");
    }
    public void                setOriginal(String orig) {
        jo().put("original", orig);
    }
    public String              getCorrected() {
        return jo().optString("corrected");
    }
    public void                setCorrected(String corr) {
        jo().put("corrected", corr);
    }
    /**
     * Uses getJSONArray, so a missing or non-array "air" throws JSONException instead of yielding
     * a default the way the string getters do.
     */
    public JSONArray           getAbstractIntegratedRepresentation() {
        return jo().getJSONArray("air");
    }
    public void                setAbstractIntegratedRepresentation(JSONArray ja) {
        jo().put("air", ja);
    }
}
