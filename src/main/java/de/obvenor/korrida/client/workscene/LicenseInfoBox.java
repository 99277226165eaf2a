/*
 * Shows an information alert with the user's localized licence info and licensee name, placed in a
 * padded grid on a styled dialog pane with a single OK button.
 */
package de.obvenor.korrida.client.workscene;

import de.ixmedor.util.localize.Localizer;
import de.obvenor.korrida.client.CUser;

import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Text;

/**
 * Show current user licence state
 *
 */
public class LicenseInfoBox extends Alert
{
	/**
	 * Creates the info box
	 * @param user The licensee concerned
	 */
	public LicenseInfoBox(CUser user)
	{
		
		super(Alert.AlertType.INFORMATION);
		setTitle(Localizer.localize("YourLicense"));
		setHeaderText(null);	
		
		GridPane grid=new GridPane();

		grid.setVgap(10.0);
		grid.setHgap(20.0);		
		grid.setPadding(new Insets(5.0,5.0,5.0,5.0));

		Text text=new Text(user.getLocalizedLicenceInfo()+"\n"+Localizer.localize("Licensee")+": "+user.getName());
						
		text.getStyleClass().addAll("text");			
		grid.add(text,0,0);

		DialogPane dp=new DialogPane();
		
		dp.getStylesheets().add("korrida.css");
		// The CANCEL_CLOSE role lets the window's close control dismiss the alert like OK.
		dp.getButtonTypes().add(new ButtonType("OK",ButtonBar.ButtonData.CANCEL_CLOSE));						
		dp.setContent(grid);
		// Replacing the pane discards the one the Alert created, so grid and button live only on
		// dp.
		setDialogPane(dp);				
	}

}
