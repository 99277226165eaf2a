package de.ixmedor.util.localize;

/**
 * Handler for "resource bundle has changed" events.<br>
 * 
 *
 */
public interface BundleModifiedHandler {

	/**
	 * Take action upon receipt of a notification that a resource bundle file
	 * with the current base name and the current primary locale language has
	 * changed in the resources directory.
	 */
	void handle();

}
