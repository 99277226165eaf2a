/*
 * Defines how bundles are looked up by base name, by locale or by language. Implementers supply
 * only the three getBundle methods. The default methods build existence checks, scans for
 * supported languages and locales, and a properties-style text form on top of getBundle.
 */
package de.ixmedor.util.localize;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;

public interface ResourceBundleSource {

	default Set<String> getSupportedLanguages(String baseName) {
		Set<String> set = new HashSet<>();
		// Makes one getBundle call for every ISO language code.
		for (String lang : Locale.getISOLanguages()) {
			if (hasBundleFor(baseName, lang)) {
				set.add(lang);
			}
		}
		// An empty result comes back as the immutable empty set, and a non-empty one as the
		// mutable HashSet.
		return set.isEmpty() ? Collections.emptySet() : set;
	}

	default Set<Locale> getSupportedLocales(String baseName) {
		Set<Locale> set = new HashSet<>();
		for (Locale loc : Locale.getAvailableLocales()) {
			// language-only locales are skipped
			if (!loc.getCountry().isEmpty() && hasBundleFor(baseName, loc)) {
				set.add(loc);
			}
		}
		return set.isEmpty() ? Collections.emptySet() : set;
	}

	default boolean hasBundleFor(String baseName, Locale locale) {
		try {
			ResourceBundle rb = getBundle(baseName, locale);
			// A fallback bundle with a different locale counts as absent, so asking for fr_CA and
			// receiving fr gives false.
			return rb.getLocale().equals(locale);
		} catch (MissingResourceException e) {
			return false;
		}
	}

	default boolean hasBundleFor(String baseName, String language) {
		try {
			ResourceBundle rb = getBundle(baseName, language);
			// Only the language is compared, so a bundle for de_AT satisfies a request for "de".
			return rb.getLocale().getLanguage().equals(language);
		} catch (MissingResourceException e) {
			return false;
		}
	}

	default boolean hasBundleFor(String baseName) {
		try {
			return getBundle(baseName) != null;
		} catch (MissingResourceException e) {
			return false;
		}
	}

	default String stringify(ResourceBundle rb) {
		StringBuilder b = new StringBuilder();
		Enumeration<String> en = rb.getKeys();
		while (en.hasMoreElements()) {
			String k = en.nextElement();
			// A line break inside a value becomes a backslash followed by n, which keeps each
			// entry on one line. quoteReplacement is needed so the backslash is written as-is.
			b.append(k).append("=").append(rb.getString(k).replaceAll("\n", Matcher.quoteReplacement("\\n"))).append("\n");
		}
		return b.toString();
	}

	public ResourceBundle getBundle(String baseName, Locale locale);

	public ResourceBundle getBundle(String baseName, String language);

	public ResourceBundle getBundle(String baseName);

	/**
	 * This text is what ResourceBundleRemoteSource parses back into a bundle.
	 */
	default String getBundleText(String baseName, Locale locale) {
		return stringify(getBundle(baseName, locale));
	}

	default String getBundleText(String baseName, String language) {
		return stringify(getBundle(baseName, language));
	}

	default String getBundleText(String baseName) {
		return stringify(getBundle(baseName));
	}

}
