package de.ixmedor.util.json;

/** functional interface 
 * allowing to determine whether a certain JSON object property (aka name) 
 * shall be skipped from persistence */
public interface TransientFieldIdentifier {

	/**
	 * Checks whether the property name is transient, i.e., will not be persisted.
	 * 
	 * @param name a property name of a JSON object
	 * @return true if transient
	 */
	boolean isTransient(String name);

}
