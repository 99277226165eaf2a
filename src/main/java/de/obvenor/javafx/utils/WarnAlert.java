/*
 * Shows resizable warning alerts with a localized header and a warning stylesheet; the
 * one-argument form uses a fixed title.
 */
package de.obvenor.javafx.utils;

import de.ixmedor.util.localize.Localizer;

import javafx.scene.control.Alert;
import javafx.scene.control.DialogPane;

public class WarnAlert {
	private static Alert instance(String title) {
		Alert alert = new Alert(Alert.AlertType.WARNING);
		alert.setResizable(true);
		alert.setTitle(title);
		alert.setHeaderText(Localizer.localize("Warning", "Warning"));
		alert.setHeight(500.0);

		DialogPane dp = alert.getDialogPane();
		// The stylesheet and style class let CSS target these warning dialogs.
		dp.getStylesheets().add("warndialog.css");
		dp.getStyleClass().add("warnDialog");

		return alert;
	}

	public static void alert(String title, String text) {
		Alert alert = instance(title);

		alert.setContentText(text);
		// Blocks until the user closes the alert.
		alert.showAndWait();
	}

	public static void alert(String text) {
		alert("Warning", text);
	}
}
