/*
 * Combines several bundle sources into one and queries them in the order passed to the
 * constructor. The supported-language and supported-locale queries merge the answers of every
 * source. Each bundle lookup returns from the first source that reports a bundle for the request.
 * If none does, the lookup falls back from locale to language to base name, and throws
 * MissingResourceException when no source has even a base bundle.
 */
package de.ixmedor.util.localize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Composite resource bundle source given a specific base name will handle {@link #getSupportedLanguages(String)}, 
 * {@link #getSupportedLocales(String)}, {@link #hasBundleFor(String)} and {@link #getBundle(String)} by looking for 
 * "the first, then the next one" of its deputies.<br>
 * 
 *
 */
public class CompositeResourceBundleSource implements ResourceBundleSource {

	/**
	 * The array order is the precedence order; the first source that has a bundle wins.
	 */
	private final ResourceBundleSource[] sources_;
	
	public CompositeResourceBundleSource(ResourceBundleSource... sources) {
		sources_ = sources;
	}

	@Override
	public Set<String> getSupportedLanguages(String baseName) {
		Set<String> set = new HashSet<String>();
		for (ResourceBundleSource s: sources_)
			set.addAll(s.getSupportedLanguages(baseName));
		// The result is an immutable empty set when no source reports anything, and a mutable set
		// otherwise.
		return set.isEmpty() ? Collections.emptySet() : set;
	}

	@Override
	public Set<Locale> getSupportedLocales(String baseName) {
		Set<Locale> set = new HashSet<Locale>();
		for (ResourceBundleSource s: sources_)
			set.addAll(s.getSupportedLocales(baseName));
		return set.isEmpty() ? Collections.emptySet() : set;
	}

	@Override
	public boolean hasBundleFor(String baseName, Locale locale) {
		for (ResourceBundleSource s: sources_)
			if (s.hasBundleFor(baseName, locale)) return true;
		return false;
	}

	@Override
	public boolean hasBundleFor(String baseName, String language) {
		for (ResourceBundleSource s: sources_)
			if (s.hasBundleFor(baseName, language)) return true;
		return false;
	}

	@Override
	public boolean hasBundleFor(String baseName) {
		for (ResourceBundleSource s: sources_)
			if (s.hasBundleFor(baseName)) return true;
		return false;
	}

	@Override
	public ResourceBundle getBundle(String baseName, Locale locale) {
		for (ResourceBundleSource s: sources_) {
			// hasBundleFor is checked first so that a source without the bundle is skipped rather
			// than asked to throw.
			if (s.hasBundleFor(baseName, locale)) return s.getBundle(baseName, locale);
		}
		try {
			// Example: for de_AT, when no source has a de_AT bundle, this asks for "de", and that
			// lookup in turn asks for the base bundle.
			return getBundle(baseName, locale.getLanguage());
		} catch (MissingResourceException e) {
			throw new MissingResourceException("Failed to get ResourceBundle for base name: " + baseName + ", locale: " + locale + ".", "", "");
		}
	}

	@Override
	public ResourceBundle getBundle(String baseName, String language) {
		for (ResourceBundleSource s: sources_) {
			if (s.hasBundleFor(baseName, language)) return s.getBundle(baseName, language);
		}
		try {
			return getBundle(baseName);
		} catch (MissingResourceException e) {
			// The rethrown exception names the language originally asked for, not the base-name
			// failure below it.
			throw new MissingResourceException("Failed to get ResourceBundle for base name: " + baseName + ", language: " + language + ".", "", "");
		}
	}

	@Override
	public ResourceBundle getBundle(String baseName) {
		for (ResourceBundleSource s: sources_) {
			if (s.hasBundleFor(baseName)) return s.getBundle(baseName);
		}
		// Reached at the end of every fallback chain when no source has a bundle for the base
		// name.
		throw new MissingResourceException("Failed to get ResourceBundle for base name: " + baseName + ".", "", "");
	}
}
