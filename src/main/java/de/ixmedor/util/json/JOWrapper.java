/*
 * Wraps a JSON object under a root member name, which defaults to the lowercased simple class
 * name, so subclasses get a name like their class. The wrapped object is held by reference and
 * shared with callers of getWrapped. It is serialized by hand as length-prefixed UTF-8 JSON text
 * with transient fields omitted, after default fields such as the name. Equality and hashing
 * combine the name with a JSON content comparison.
 */
package de.ixmedor.util.json;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Base class for JSON holders (typically, wrapping a JSON object).
 */
public class JOWrapper implements JSONWrapper<JSONObject>, Serializable {

	final private static long serialVersionUID = 2700556199392135505L;

	private final String name_;

	// make transient for serialization to omit transient root members etc.
	protected transient JSONObject jo_;

	/**
	 * Reads in the same order writeObject wrote: default fields, then a byte count, then exactly
	 * that many bytes of UTF-8 JSON text.
	 */
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		in.defaultReadObject();
		int len = in.readInt();
		byte[] bytes = new byte[len];
		in.readFully(bytes);
		jo_ = new JSONObject(new String(bytes, "utf-8"));
	}

	private void writeObject(ObjectOutputStream out) throws ClassNotFoundException, IOException {
		out.defaultWriteObject();
		byte[] bytes = JSON.stringifyOmittingTransientFields(jo_).getBytes("utf-8");
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	public JOWrapper() {
		jo_ = new JSONObject();
		name_ = getClass().getSimpleName().toLowerCase();
	}

	public JOWrapper(String name) {
		jo_ = new JSONObject();
		name_ = name;
	}

	public JOWrapper(JSONObject jo) {
		jo_ = jo;
		name_ = getClass().getSimpleName().toLowerCase();
	}

	public JOWrapper(JSONObject jo, String name) {
		jo_ = jo;
		name_ = name;
	}

	@Override
	public String getName() {
		return name_;
	}

	@Override
	public JSONObject getWrapped() {
		return jo_;
	}

	@Override
	public String toString() {
		// Nests the object under the name, e.g. name "order" and {"id":1} give {"order":{"id":1}}.
		return new JSONObject().put(name_, jo_).toString();
	}

	/**
	 * @return JSON string representation omitting transient fields as far as feasible
	 */
	public String toStringExcludingTransientFields() {
		return JSON.stringifyOmittingTransientFields(new JSONObject().put(name_, jo_));
	}

	@Override
	public boolean equals(Object other) {
		if (other != null && other instanceof JOWrapper && name_.equals(((JOWrapper) other).name_))
			return JSON.areEqual(jo_, ((JOWrapper) other).jo_);
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(name_, JSON.prepareForEQCheck(jo_, false));
	}

	@Override
	public Object clone() {
		return new JOWrapper(new JSONObject(jo_.toString()), name_);
	}
}
