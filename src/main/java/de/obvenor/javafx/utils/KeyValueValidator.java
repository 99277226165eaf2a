/*
 * Declares a single-method validity check and ready-made string checks; the variants that allow
 * empty input delegate to the strict ones.
 */
package de.obvenor.javafx.utils;

import java.net.MalformedURLException;
import java.net.URL;

public interface KeyValueValidator<T> {
	// exactly one "@" and neither starting nor ending with "." or "@"
	KeyValueValidator<String> email_ = s -> s.split("@").length == 2
			&& !s.matches("([.@].*)|(.*[.@])");

	KeyValueValidator<String> emptyOrEmail_ = s -> (s.isEmpty() || email_.isValid(s));

	/**
	 * Accepts whatever the URL constructor parses, so a missing or unknown protocol fails.
	 */
	KeyValueValidator<String> url_ = u -> {
		try {
			new URL(u);
			return true;
		} catch (MalformedURLException e) {
			return false;
		}
	};

	KeyValueValidator<String> emptyOrURL_ = u -> (u.isEmpty() || url_.isValid(u));

	KeyValueValidator<String> nonEmpty_ = s -> !s.isEmpty();

	boolean isValid(T value);
}
