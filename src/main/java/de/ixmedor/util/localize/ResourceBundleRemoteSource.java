/*
 * Serves resource bundles by asking a wrapped source for each bundle's properties text and parsing
 * that text into a new PropertyResourceBundle. Existence checks and supported-language or
 * supported-locale queries go straight to the wrapped source. When caching is on, each parsed
 * bundle is kept under a string key until clearCache is called.
 */
package de.ixmedor.util.localize;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;

public class ResourceBundleRemoteSource implements ResourceBundleSource {

	private final ResourceBundleSource rbs_;
	/**
	 * Stays null when caching is off, so every method tests it before use.
	 */
	private Map<String, ResourceBundle> cache_;

	public ResourceBundleRemoteSource(ResourceBundleSource rbs, boolean cache) {
		rbs_ = rbs;
		if (cache) {
			cache_ = new HashMap<>();
		}
	}

	/**
	 * The anonymous subclass reports the requested locale because a bundle parsed from a reader
	 * carries none of its own.
	 */
	private ResourceBundle fromText(String text, final Locale loc) {
		try {
			return new PropertyResourceBundle(new StringReader(text)) {

				@Override
				public Locale getLocale() {
					return loc;
				}

			};
		} catch (IOException e) {
			// Turning a parse failure into MissingResourceException lets the default hasBundleFor
			// methods treat it as an absent bundle and return false.
			throw new MissingResourceException("Failed to construct PropertyResourceBundle from text.", "", "");
		}
	}

	public void clearCache() {
		if (cache_ != null) {
			cache_.clear();
		}
	}

	@Override
	public boolean hasBundleFor(String baseName, Locale locale) {
		return rbs_.hasBundleFor(baseName, locale);
	}

	@Override
	public boolean hasBundleFor(String baseName, String language) {
		return rbs_.hasBundleFor(baseName, language);
	}

	@Override
	public boolean hasBundleFor(String baseName) {
		return rbs_.hasBundleFor(baseName);
	}

	@Override
	public ResourceBundle getBundle(String baseName, Locale locale) {
		if (cache_ != null) {
			// Locale de_DE with base name "msg" gives the key "msg_de_DE".
			String key = baseName + "_" + locale.getLanguage() + "_" + locale.getCountry();
			ResourceBundle b = cache_.get(key);
			if (b != null) {
				return b;
			}
			// On a miss the text is fetched and parsed once, then stored, so later calls for the
			// same key skip the wrapped source.
			cache_.put(key, b = fromText(rbs_.getBundleText(baseName, locale), locale));
			return b;
		} else {
			return fromText(rbs_.getBundleText(baseName, locale), locale);
		}
	}

	@Override
	public ResourceBundle getBundle(String baseName, String language) {
		if (cache_ != null) {
			// Language "de" gives "msg_de", which differs from the key of a locale with that
			// language and an empty country, "msg_de_".
			String key = baseName + "_" + language;
			ResourceBundle b = cache_.get(key);
			if (b != null) {
				return b;
			}
			cache_.put(key, b = fromText(rbs_.getBundleText(baseName, language), new Locale(language)));
			return b;
		} else {
			return fromText(rbs_.getBundleText(baseName, language), new Locale(language));
		}
	}

	@Override
	public ResourceBundle getBundle(String baseName) {
		if (cache_ != null) {
			String key = baseName;
			ResourceBundle b = cache_.get(key);
			if (b != null) {
				return b;
			}
			// The bundle gets a locale with empty language and country.
			cache_.put(key, b = fromText(rbs_.getBundleText(baseName), new Locale("", "")));
			return b;
		} else {
			return fromText(rbs_.getBundleText(baseName), new Locale("", ""));
		}
	}

	@Override
	public Set<String> getSupportedLanguages(String baseName) {
		return rbs_.getSupportedLanguages(baseName);
	}

	@Override
	public Set<Locale> getSupportedLocales(String baseName) {
		return rbs_.getSupportedLocales(baseName);
	}

}
