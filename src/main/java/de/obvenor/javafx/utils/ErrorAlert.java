/*
 * Shows modal error dialogs that block in showAndWait until the user closes them. Each overload
 * builds its Alert through instance(), which sets the error type, a localized header, resizing and
 * the errorDialog styling. The overload then fills the content with plain text, a read-only cause
 * trace, or both stacked.
 */
package de.obvenor.javafx.utils;

import de.ixmedor.util.localize.Localizer;

import javafx.scene.control.Alert;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class ErrorAlert
{
    /**
     * The stylesheet is added by relative name, and the style class lets errordialog.css target
     * only these dialogs.
     */
    private static Alert instance(String title)
    {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setResizable(true);
        alert.setTitle(title);
        alert.setHeaderText(Localizer.localize("Error", "Error"));
        alert.setHeight(500);
        
        DialogPane dp = alert.getDialogPane();
        dp.getStylesheets().add("errordialog.css");
        dp.getStyleClass().add("errorDialog");

        return alert;
    }
    
    public static void alert(String title, String text)
    {
        Alert alert = instance(title);
        alert.setContentText(text);
        alert.showAndWait();
    }

    public static void alert(String title, Throwable t)
    {
        Alert alert = instance(title);
        TextArea ta = new TextArea();
        ta.setEditable(false);
        // Shows the top throwable and its deepest cause with at most three frames each, since the
        // deepest cause is cut as well.
        ta.setText(ErrorUtils.getCausesStringTopAndDeepest(t, 3, false));
        alert.getDialogPane().setContent(ta);
        alert.showAndWait();
    }

    public static void alert(String title, String text, Throwable t)
    {
        Alert alert = instance(title);
        VBox box = new VBox(8.0);
        box.setStyle("-fx-background-color:white");

        TextArea ta = new TextArea();
        ta.setEditable(false);
        ta.setText(ErrorUtils.getCausesStringTopAndDeepest(t, 3, false));
        Text to = new Text(text);
        box.getChildren().addAll(to, ta);
        alert.getDialogPane().setContent(box);
        alert.showAndWait();
    }
    
    /**
     * The throwable's message becomes the window title.
     */
    public static void alert(Throwable t)
    {
        alert(t.getMessage(), t);
    }

    public static void alert(String text)
    {
        alert("Error", text);
    }
}
