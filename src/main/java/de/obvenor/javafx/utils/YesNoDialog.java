/*
 * Builds a JavaFX confirmation dialog with localized Yes and No buttons and turns the user's
 * choice into a boolean. The constructor sets the title and text, translating each only when the
 * localizer has a matching key, then adds both buttons. The static helpers show the dialog, block
 * until it closes, and return true only for Yes.
 */
package de.obvenor.javafx.utils;

import de.ixmedor.util.localize.Localizer;

import java.util.Optional;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

public class YesNoDialog extends Dialog<ButtonType> {

    /**
     * The button type must be added first, because lookupButton finds a button only for types
     * already on the pane. Button labels are always localized, without a key check.
     */
    private void useButton(ButtonType bt, String text) {
        getDialogPane().getButtonTypes().add(bt);
        Button bu = (Button) getDialogPane().lookupButton(bt);
        bu.setText(Localizer.localize(text));
    }

    public YesNoDialog(final String title, final String text, final double height) {
        setTitle(Localizer.containsKey(title) ? Localizer.localize(title) : title);
        String txt = (Localizer.containsKey(text)) ? Localizer.localize(text) : text;
        setContentText(txt);
        useButton(ButtonType.YES, "Yes");
        useButton(ButtonType.NO, "No");
        setHeight(height);
        setResizable(false);
        getDialogPane().setContentText(txt);
    }

    public static boolean confim(final String title, final String text) {
        final Dialog<ButtonType> dialog = new YesNoDialog(title, text, 400);
        final Optional<ButtonType> result = dialog.showAndWait();
        // An empty result counts as false, the same as No.
        return result.isPresent() && (result.get() == ButtonType.YES);
    }

    public static boolean confirm(final String text) {
        // The title key AreYouSure is localized when the localizer has it; otherwise it is shown
        // as written.
        final Dialog<ButtonType> dialog = new YesNoDialog("AreYouSure", text, 400);
        final Optional<ButtonType> result = dialog.showAndWait();
        return result.isPresent() && (result.get() == ButtonType.YES);

    }
}
