/*
 * Stand-in for the third-party com.joconner.i18n.Utf8ResourceBundleControl, which no registry here serves:
 * a ResourceBundle.Control that reads .properties bundles as UTF-8.
 */
package com.joconner.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class Utf8ResourceBundleControl extends ResourceBundle.Control {

	private final boolean fallbackToDefaultLocale_;

	/**
	 * @param fallbackToDefaultLocale whether a missing bundle is looked for under the JVM's default locale
	 *        before the base bundle
	 */
	public Utf8ResourceBundleControl(boolean fallbackToDefaultLocale) {
		fallbackToDefaultLocale_ = fallbackToDefaultLocale;
	}

	@Override
	public List<String> getFormats(String baseName) {
		return FORMAT_PROPERTIES;
	}

	@Override
	public Locale getFallbackLocale(String baseName, Locale locale) {
		return fallbackToDefaultLocale_ ? super.getFallbackLocale(baseName, locale) : null;
	}

	@Override
	public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
			throws IOException {
		URL url = loader.getResource(toResourceName(toBundleName(baseName, locale), "properties"));
		if (url == null) {
			return null;
		}
		URLConnection connection = url.openConnection();
		connection.setUseCaches(!reload);
		try (InputStream in = connection.getInputStream()) {
			return new PropertyResourceBundle(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
	}
}
