package de.ixmedor.util.json;

import org.json.JSONObject;
import org.json.XML;

/**
 * <p>
 * Interface for wrapping an object as a {@link JSONObject} or XML String.
 * </p>
 * 
 */
public interface JSONWrapper<T> {

  /**
   * @return the wrapped object
   */
  public T getWrapped();

  /**
   * @return the <code>String</code> name of the wrapped object, used for its
   *         envelope
   */
  public String getName();

  /**
   * Returns the wrapped object and its name in a new enclosing
   * <code>JSONObject</code>.
   * 
   * @return the wrapped object and its name enclosed in a containing
   *         <code>JSONObject</code>
   */
  default public JSONObject getWrappedInEnvelopeWithName() {
    // A null wrapped value leaves the envelope empty, since JSONObject.put with a null value
    // removes the key.
    return new JSONObject().put(getName(), getWrapped());
  }

  default public String toXMLString() {
    // The name becomes the enclosing XML tag, matching the envelope key in the JSON form.
    return XML.toString(getWrapped(), getName());
  }

  default public String toString(int indentFactor) {
    return getWrappedInEnvelopeWithName().toString(indentFactor);
  }

}
