package de.ixmedor.util.localize;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Load {@link ResourceBundle}s via the caller's class loader. The logic is decided upon by
 * {@link ResourceBundle#getBundle(String)}, {@link ResourceBundle#getBundle(String, Locale)} or their controlled friends
 * {@link ResourceBundle#getBundle(String, Locale, ResourceBundle.Control)}.
 * 
 *
 */
public class ResourceBundleMainSource implements ResourceBundleSource {

	/**
	 * When null, lookups use the JDK's default bundle loading control.
	 */
	private ResourceBundle.Control control_;

	ResourceBundleMainSource(ResourceBundle.Control control) {
			
		control_ = control;
	}
	
	ResourceBundleMainSource() {
		// nothing to do
	}

	@Override
	public ResourceBundle getBundle(String baseName, Locale locale) {
		
		return control_ != null ? 
			ResourceBundle.getBundle(baseName, locale, control_) :
			ResourceBundle.getBundle(baseName, locale);
	}

	@Override
	public ResourceBundle getBundle(String baseName, String language) {
		
		// The language alone becomes a locale with no country or variant, for example "de" rather
		// than de_DE.
		return control_ != null ? 
			ResourceBundle.getBundle(baseName, new Locale(language), control_) :
			ResourceBundle.getBundle(baseName, new Locale(language));
	}

	@Override
	public ResourceBundle getBundle(String baseName) {
		
		// With no locale given, the JDK looks up the default locale.
		return control_ != null ? 
			ResourceBundle.getBundle(baseName, control_) :
			ResourceBundle.getBundle(baseName);
	}	
}
