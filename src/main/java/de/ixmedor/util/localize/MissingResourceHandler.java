package de.ixmedor.util.localize;

import java.util.Locale;

/**
 * Interface for missing resource handlers.
 * 
 *
 */
public interface MissingResourceHandler {

	/**
	 * Handle a missing resource identified by a given <code>key</code> and with
	 * a given <code>locale</code>.
	 * 
	 * @param key
	 * @param locale
	 */
	void handle(String key, Locale locale);
}
