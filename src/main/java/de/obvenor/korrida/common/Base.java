/*
 * Holds an entity's data as one org.json JSONObject plus an optional parent Base, the link Page
 * and Project use to reach their owning Project and User. Typed accessors read and write fixed
 * keys, while optString and setLastModifiedTime can climb the parent chain; the object can be
 * replaced, shared, merged or copied without chosen keys.
 */
package de.obvenor.korrida.common;

import de.ixmedor.util.json.JSON;

import org.json.JSONObject;

public abstract class Base {
    private JSONObject jo_;
    private final Base parent_;

    protected Base(JSONObject jo, Base parent) {
        jo_ = jo;
        parent_ = parent;
    }
    protected Base(String json, Base parent) {
        this(new JSONObject(json), parent);
    }
    protected Base(Base parent) {
        this(new JSONObject(), parent);
    }
    protected Base() {
        this(new JSONObject(), null);
    }

    public JSONObject        jo() {
        return jo_;
    }
    /**
     * When JSON.containsKey reports the keys, the object is deep-copied by reparsing its
     * serialized text and the keys are stripped from the copy, leaving the stored object
     * untouched; otherwise the stored object itself is returned, so edits to the result change
     * this entity.
     */
    public JSONObject  joWithout(String ... keys) {
        if(JSON.containsKey(jo_, keys)) {
            JSONObject jo = new JSONObject(jo_.toString());
            for (String k : keys) {
                jo.remove(k);
            }
            return jo;
        }
        else return jo_;
    }

    public void assignFrom(Base other) {
        // Shares rather than copies the other entity's object, so later puts through either side
        // show up in both.
        jo_ = other.jo();
    }
    public void assignFrom(String json) {
        jo_ = new JSONObject(json);
    }
    public void assignFrom(JSONObject jo) {
        jo_ = jo;
    }
    public void updateWith(Base other) {
        jo_ = JSON.update(jo_, other.jo());
    }

    /**
     * An empty string counts as absent: with includeParent the lookup climbs parents until it
     * finds a non-empty value or reaches the root, e.g. page corrStyle "" and project corrStyle
     * "x" gives "x".
     */
    public String optString(String key, boolean includeParent) {
        String v = jo().optString(key);
        return !v.isEmpty() || !includeParent || parent_ == null
               ? v
               : parent_.optString(key, true);
    }

    /**
     * Indents nested levels by three spaces for reading, whereas serialize emits compact
     * single-line JSON.
     */
    public String toString() {
        return jo().toString(3);
    }
    public String serialize() {
        return jo().toString();
    }

    /**
     * optInt yields 0 when "id" is missing or not numeric.
     */
    public int getID() {
        return jo().optInt("id");
    }
    public void setID(int id) {
        jo().put("id", id);
    }

    public String getCreationTime() {
        return jo().optString("creationTime");
    }
    public       void setCreationTime(String value) {
        jo().put("creationTime", value);
    }

    public String getLastModifiedTime() {
        return jo().optString("lastModifiedTime");
    }
    public String setLastModifiedTime(String value) {
        String old = jo().optString("lastModifiedTime");
        jo().put("lastModifiedTime", value);
        return old;
    }
    /**
     * Writes the same value on this entity and, recursively, on every ancestor up to the root.
     */
    public void setLastModifiedTime(String value, boolean includeParent) {
        jo().put("lastModifiedTime", value);
        if(includeParent && parent_ != null) parent_.setLastModifiedTime(value, true);
    }

    public String getComment() {
        return jo().optString("comment");
    }
    public void setComment(String c) {
        jo().put("comment", c);
    }
}
