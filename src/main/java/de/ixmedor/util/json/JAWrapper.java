package de.ixmedor.util.json;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

/**
 * Holder class for JSON array indicating what the array is all about as standalone variable.
 */
public class JAWrapper implements JSONWrapper<JSONArray>, Serializable {

	/**
	 * serializable ID
	 */
	private static final long serialVersionUID = -6747077167938670126L;

	private final String name_;

	// make transient for serialization to omit transient root members etc.
	protected transient JSONArray ja_;

	/**
	 * The array field is transient, so its JSON text follows the default fields as a
	 * length-prefixed UTF-8 byte block. The read order must match writeObject.
	 */
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		in.defaultReadObject();
		int len = in.readInt();
		byte[] bytes = new byte[len];
		in.readFully(bytes);
		ja_ = new JSONArray(new String(bytes, "utf-8"));
	}

	private void writeObject(ObjectOutputStream out) throws ClassNotFoundException, IOException {
		out.defaultWriteObject();
		// Members with transient names (leading "_" or "transient_") are left out, so a
		// deserialized copy lacks them.
		byte[] bytes = JSON.stringifyOmittingTransientFields(ja_).getBytes("utf-8");
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	public JAWrapper() {
		ja_ = new JSONArray();
		// The default name is the runtime class's simple name in lower case, e.g. "jawrapper", so
		// each subclass gets its own.
		name_ = getClass().getSimpleName().toLowerCase();
	}

	public JAWrapper(String name) {
		ja_ = new JSONArray();
		name_ = name;
	}

	public JAWrapper(JSONArray ja) {
		// The given array is wrapped, not copied, so later changes on either side are shared.
		ja_ = ja;
		name_ = getClass().getSimpleName().toLowerCase();
	}

	/**
	 * @param ja wrapped array
	 * @param name name of wrapping root member for array
	 */
	public JAWrapper(JSONArray ja, String name) {
		ja_ = ja;
		name_ = name;
	}

	@Override
	public JSONArray getWrapped() {
		return ja_;
	}

	/**
	 * @return name of wrapping root member for wrapped JSON array
	 */
	@Override
	public String getName() {
		return name_;
	}

	@Override
	public String toString() {
		// Renders as a single-member object: name "item" with [1,2] gives {"item":[1,2]}.
		return new JSONObject().put(name_, ja_).toString();
	}

	/**
	 * @return JSON string representation omitting transient fields as far as feasible
	 */
	public String toStringExcludingTransientFields() {
		return JSON.stringifyOmittingTransientFields(new JSONObject().put(name_, ja_));
	}

	/**
	 * @param root name of the XML root element
	 * @return XML representation
	 */
	public String toXMLStringWithRoot(String root) {
		return XML.toString(getWrappedInEnvelopeWithName(), root);
	}

	/**
	 * @return XML representation with &lt;name&gt;List as root element. See also
	 * {@link #toXMLStringWithRoot(String)}.
	 */
	public String toXMLStringWithRoot() {
		// For name "item" the root element is "itemList".
		return toXMLStringWithRoot(name_ + "List");
	}

	@Override
	public boolean equals(Object other) {
		// Equal only with the same name and arrays holding the same elements, in any order.
		if (other != null && other instanceof JAWrapper && name_.equals(((JAWrapper) other).name_))
			return JSON.areEqual(ja_, ((JAWrapper) other).ja_);
		return false;
	}

	@Override
	public int hashCode() {
		// Uses the same order-free form as equals, so equal wrappers hash alike.
		return Objects.hash(name_, JSON.prepareForEQCheck(ja_, false));
	}

	@Override
	public Object clone() {
		// Deep copy by string round trip, transient members included. The result is a plain
		// JAWrapper even when this is a subclass.
		return new JAWrapper(new JSONArray(ja_.toString()), name_);
	}
}
