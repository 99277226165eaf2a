/*
 * Shows an information dialog with the logo, slogan, version, clickable web and mail links, a
 * producer line and the user's licence details. The grid gives about one third of its width to the
 * logo column and two thirds to the text column. The links open through the HostServices passed
 * in, so the caller supplies the application's host services. A new DialogPane replaces the
 * default one and carries the stylesheet and the only button.
 */
package de.obvenor.korrida.client.workscene;

import static de.ixmedor.util.localize.Localizer.localize;

import de.obvenor.javafx.utils.GridPaneConstraints;
import de.obvenor.korrida.client.CUser;
import de.obvenor.korrida.client.KorridaClient;

import java.text.MessageFormat;

import javafx.application.HostServices;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

/**
 * Diese Klasse ist unsere About-Box.
 */
public class AboutBox extends Alert {

   public AboutBox(CUser user, HostServices hostServices) {
      super(Alert.AlertType.INFORMATION);

      setTitle(localize("AboutBoxTitle"));
      setHeaderText(null);

      GridPane grid = new GridPane();
      grid.setVgap(10);
      grid.setHgap(20);
      grid.setPadding(new Insets(5,5,5,5));
      // The two percentages give the logo column about a third of the width and the text column
      // the rest.
      GridPaneConstraints.setForColumns(grid, 33.33, 66.66);

      ImageView logoIV = new ImageView(new Image("korrida-logo.png"));
      grid.add(logoIV, 0, 0);
      GridPane.setValignment(logoIV, VPos.TOP);

      VBox vBox = new VBox();
      vBox.getStyleClass().addAll("vbox");
      vBox.getChildren().add(new Text(localize("KorridaSlogan")+"\n"));
      // The version is inserted into the localized pattern the same way as on the login screen.
      vBox.getChildren().add(new Text(MessageFormat.format(localize("VersionWithNumber"), KorridaClient.getVersion())));
      Hyperlink k = new Hyperlink();
      k.setText("korrida.example");
      k.setOnAction(event -> hostServices.showDocument("https://korrida.example"));
      vBox.getChildren().add(k);
      Hyperlink m = new Hyperlink();
      m.setText("korrida@maker.example");
      m.setOnAction(event -> hostServices.showDocument("mailto:korrida@maker.example"));
      vBox.getChildren().add(m);
      vBox.getChildren().add(new Text("\n"+localize("Producer")+":\nExample Developer // Software-Entwicklung"));
      Hyperlink tw = new Hyperlink();
      tw.setText("maker.example");
      tw.setOnAction(event -> hostServices.showDocument("https://www.maker.example"));
      vBox.getChildren().add(tw);
      // The licence text and the licensee name are read from the user passed in, so user must not
      // be null.
      vBox.getChildren().add(new Text("\n"+user.getLocalizedLicenceInfo()+"\n"+localize("Licensee")+": "+ user.getName()));
      grid.add(vBox, 1, 0);


      DialogPane dp = new DialogPane();
      dp.getStylesheets().add("korrida.css");
      // Because the OK button is marked CANCEL_CLOSE, the window's close control also dismisses
      // the dialog.
      dp.getButtonTypes().add(new ButtonType("OK", ButtonBar.ButtonData.CANCEL_CLOSE));

      dp.setContent(grid);

      // Replacing the dialog pane drops the default INFORMATION buttons, which leaves only this OK
      // button.
      setDialogPane(dp);
   }

}
