/*
 * Loads resource bundles from the files of one directory only, through a class loader that has
 * just that directory as its URL and a null parent, so bundles on the application class path are
 * not seen. Every lookup goes through ResourceBundle.getBundle with that loader, plus the given
 * control when one was supplied.
 */
package de.ixmedor.util.localize;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Load {@link ResourceBundle}s from a certain directory only, using a
 * {@link URLClassLoader} for that directory with "parent" set to
 * <code>null</code>.
 *
 */
public class ResourceBundleDirectorySource implements ResourceBundleSource {
	
	private final ResourceBundle.Control control_;
	private final ClassLoader classLoader_;

	public ResourceBundleDirectorySource(File directory, ResourceBundle.Control control)
			throws MalformedURLException {
		
		control_ = control;
		classLoader_ = new URLClassLoader(new URL[] { directory.toURI().toURL() }, null);
	}
	
	public ResourceBundleDirectorySource(File directory)
			throws MalformedURLException {
		// A null control means the standard ResourceBundle loading rules apply.
		this(directory, null);
	}

	@Override
	public ResourceBundle getBundle(String baseName, Locale locale) {
		
		return control_ != null ? 
			ResourceBundle.getBundle(baseName, locale, classLoader_, control_) :
			ResourceBundle.getBundle(baseName, locale, classLoader_);
	}

	@Override
	public ResourceBundle getBundle(String baseName, String language) {
		
		return control_ != null ? 
			ResourceBundle.getBundle(baseName, new Locale(language), classLoader_, control_) :
			ResourceBundle.getBundle(baseName, new Locale(language), classLoader_);
	}

	@Override
	public ResourceBundle getBundle(String baseName) {
		
		// An empty language stands for the root locale, so this asks for the base bundle of the
		// name.
		return control_ != null ? 
			ResourceBundle.getBundle(baseName, new Locale(""), classLoader_, control_) :
			ResourceBundle.getBundle(baseName, new Locale(""), classLoader_);
	}
	
	/**
	 * ResourceBundle caches bundles per class loader, so passing this loader to
	 * ResourceBundle.clearCache drops bundles read from this directory.
	 */
	public ClassLoader getClassLoader() {
		return classLoader_;
	}
}
