/*
 * Shows help in an HTML window, loading a German or English help page by the current locale's
 * language and reloading it whenever the locale changes.
 */
package de.obvenor.korrida.client.workscene;

import de.ixmedor.util.localize.Localizer;
import de.obvenor.javafx.utils.HTMLWindow;
import de.obvenor.korrida.common.KorridaServiceIF;

public class HelpWindow extends HTMLWindow {

	private final KorridaServiceIF service_;

	public HelpWindow(double width, double height, String css, KorridaServiceIF service) {
		super("Help", width, height, css);
		service_ = service;
		switch (Localizer.getLocale().getLanguage()) {
		case "de":
			load("https://www.help-site.example/help.htm");
			break;
		default:
			load("https://www.help-site.example/en/help.htm");
		}
		// Repeats the constructor's choice so an open window follows language switches; every
		// language other than German gets the English page.
		Localizer.addLocaleChangeHandler(() -> {
			switch (Localizer.getLocale().getLanguage()) {
			case "de":
				load("https://www.help-site.example/help.htm");
				break;
			default:
				load("https://www.help-site.example/en/help.htm");
			}
		});
	}
}
