package de.ixmedor.util.localize;

/**
 * Handler for "locale has changed" events.<br>
 * Object implementing this interface must be registered via
 * {@link Localizer#addLocaleChangeHandler(LocaleChangeHandler)} to receive
 * notifications of locale changes.<br>
 *
 */
public interface LocaleChangeHandler {

	/**
	 * Take action upon receipt of a "locale has changed" notification.
	 */
	void handle();

}
