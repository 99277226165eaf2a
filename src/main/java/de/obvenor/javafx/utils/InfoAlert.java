/*
 * Shows a blocking information dialog with plain text. instance() sets the type, a localized
 * "Info" header, resizing and the infodialog.css styling, matching ErrorAlert but without its
 * throwable variants.
 */
package de.obvenor.javafx.utils;

import de.ixmedor.util.localize.Localizer;

import javafx.scene.control.Alert;
import javafx.scene.control.DialogPane;

public class InfoAlert
{
    private static Alert instance(String title)
    {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setResizable(true);
        alert.setTitle(title);
        alert.setHeaderText(Localizer.localize("Info", "Info"));
        alert.setHeight(500);
        
        DialogPane dp = alert.getDialogPane();
        dp.getStylesheets().add("infodialog.css");
        dp.getStyleClass().add("infoDialog");

        return alert;
    }
    
    public static void alert(String title, String text)
    {
        Alert alert = instance(title);
        alert.setContentText(text);
        alert.showAndWait();
    }

    /**
     * The title defaults to the literal "Info", which is not localized.
     */
    public static void alert(String text)
    {
        alert("Info", text);
    }
}
