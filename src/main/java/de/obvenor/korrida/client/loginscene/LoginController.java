/*
 * Builds the client's sign-in and registration forms and passes their submission on to an outer
 * mediator. The constructor creates two KeyValuePanes that report changes back to this controller
 * through handle(String, Mediatus), which turns each button on only while its pane is valid. A
 * button press or an item action re-checks the pane's content and then sends "signin" or
 * "register" to the outer mediator, which can read the entered values through the getters.
 * getLoginPane must run before getReadyToLogIn, because it creates the tab pane that method
 * selects.
 */
package de.obvenor.korrida.client.loginscene;

import static de.ixmedor.util.localize.Localizer.localize;
import static de.obvenor.javafx.utils.KeyValuePane.item;

import de.ixmedor.util.config.Props;
import de.obvenor.javafx.utils.GUILocalizer;
import de.obvenor.javafx.utils.GridPaneConstraints;
import de.obvenor.javafx.utils.KeyValuePane;
import de.obvenor.javafx.utils.KeyValueValidator;
import de.obvenor.javafx.utils.Mediator;
import de.obvenor.javafx.utils.Mediatus;
import de.obvenor.korrida.client.KorridaClient;

import java.text.MessageFormat;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.text.Text;

/**
 * Serves as the mediator for its own two panes, which send it their change notifications, and
 * keeps the outer mediator that receives the submit events.
 */
public class LoginController implements Mediator {
   private final Props _props;
   private final Mediator _mediator;

   private final KeyValuePane _signInPane;
   private final Button       _signInButton;
   private final KeyValuePane _registerPane;
   private final Button       _registerButton;

   /**
    * Not final because getLoginPane creates it, so it stays null until that method has run.
    */
   private TabPane            _workTabs;

   private boolean hasSignInPaneValidContent() {
      return _signInPane.areAllValuesValid();
   }

   /**
    * Adds a check that the two password entries are equal, on top of each item's own validator;
    * "secret1" and "secret2" fail here even though each one passes the length rule.
    */
   private boolean hasRegisterPaneValidContent() {
      return _registerPane.areAllValuesValid()
            && _registerPane.getValue("Password", String.class).equals(_registerPane.getValue("PasswordRepeat", String.class));
   }

   /**
    * The register button and the Enter action of every register item share this method, so the
    * content is validated again on each submission, whatever state the button is in.
    */
   private void registerAction() {
      if (hasRegisterPaneValidContent())
         _mediator.handle("register");
   }

   /**
    * The repeat-password validator calls this each time it runs, so the repeat field is always
    * compared with the password text as it currently stands.
    */
   private String valueOfPasswordField() {
      return _registerPane.getValue("Password", String.class);
   }

   public LoginController(Mediator mediator, Props props) {
      _props            = props;
      _mediator         = mediator;

      EventHandler<ActionEvent> registerAction = event -> registerAction();

      // Name accepts 3 to 20 ASCII letters or digits, and each password accepts 6 to 20 characters
      // of any kind. Input length limits come from the properties and default to 30, separately
      // from those ranges.
      _registerPane = new KeyValuePane(1, 35, false, this)
            .add(item("Name")
                  .required()
                  .validate(value -> value.matches("[a-zA-Z0-9]{3,20}"))
                  .promptText(localize("UserIDConstraints"))
                  .maxLength(_props.get("name-max-length", 30))
                  .handlingAction(registerAction))

            .add(item("Password", new PasswordField())
                  .required()
                  .validate(value -> value.matches(".{6,20}"))
                  .promptText(localize("PasswordConstraints"))
                  .maxLength(_props.get("password-max-length", 30))
                  .handlingAction(registerAction))

            .add(item("PasswordRepeat", new PasswordField())
                  .required()
                  .validate(value -> value.matches(".{6,20}") && value.equals(valueOfPasswordField()))
                  .maxLength(_props.get("password-max-length", 30))
                  .handlingAction(registerAction))

            .add(item("EMailAddress")
                  .required()
                  .validate(KeyValueValidator.email_)
                  .maxLength(100)
                  .handlingAction(registerAction));

      // Starts disabled; handle(String, Mediatus) enables it once the register pane reports valid
      // content.
      _registerButton = GUILocalizer.button("Register");
      _registerButton.setDisable(true);
      _registerButton.setOnAction(registerAction);

      // SignIn
      EventHandler<ActionEvent> signInAction = event -> {
         if (hasSignInPaneValidContent())
            _mediator.handle("signin");
      };

      _signInPane = new KeyValuePane(1, 35, false, this)
            .add(item("Name")
                  .maxLength(_props.get("name-max-length", 30))
                  .validate(value -> !value.isEmpty())
                  .handlingAction(signInAction))

            .add(item("Password", new PasswordField())
                  .maxLength(_props.get("password-max-length", 30))
                  .validate(value -> !value.isEmpty())
                  .handlingAction(signInAction));

      _signInButton = GUILocalizer.button("Sign_in");
      _signInButton.setDisable(true);
      _signInButton.setOnAction(signInAction);
   }

   public Pane getLoginPane() {
      GridPane grid = new GridPane();
      grid.setAlignment(Pos.CENTER);
      grid.setHgap(5);
      grid.setVgap(10);
      grid.setPadding(new Insets(10,5,5,10));

      // row tracks the grid row. Logo and title sit in row 0 and the blank Texts in rows 1 and 2.
      // The increment to 3 followed by the decrement below puts the tab pane at row 2, spanning
      // both columns.
      int row = 0;

      ImageView kLogo = new ImageView(new Image("korrida-logo.png"));
      grid.add(kLogo, 0, row);
      GridPane.setHalignment(kLogo, HPos.LEFT);
      GridPane.setValignment(kLogo, VPos.TOP);

      // MessageFormat inserts the client version into the localized pattern.
      Text title = new Text(localize("KorridaSlogan")+"\n\n"+MessageFormat.format(localize("VersionWithNumber"), KorridaClient.getVersion()));
      title.setStyle("-fx-fill:black; -fx-stroke-width:0.2; -fx-font-weight:bold; -fx-font-size:13; ");
      grid.add(title, 1, row);
      GridPane.setHalignment(title, HPos.LEFT);
      GridPane.setValignment(title, VPos.BOTTOM);

      grid.add(new Text(""), 0, ++row);
      grid.add(new Text(""), 0, ++row);

      ++row;
      GridPane registerBox   = new GridPane();
      registerBox.add(_registerPane,  0, 0);
      registerBox.add(_registerButton, 0,1);
      registerBox.setAlignment(Pos.BOTTOM_RIGHT);
      GridPane.setHalignment(_registerButton, HPos.RIGHT);
      GridPane.setHgrow(_registerPane, Priority.ALWAYS);

      GridPane signInBox = new GridPane();
      signInBox.add(_signInPane, 0, 0);
      signInBox.add(_signInButton, 0, 1);
      signInBox.setAlignment(Pos.BOTTOM_RIGHT);
      GridPane.setHalignment(_signInButton, HPos.RIGHT);
      GridPane.setHgrow(_signInPane, Priority.ALWAYS);


      _workTabs = new TabPane();
      Tab t;

      t = new Tab(localize("Button_Sign_in"));
      t.setClosable(false);
      t.setContent(signInBox);
      _workTabs.getTabs().add(t);

      t = new Tab(localize("Button_Register"));
      t.setClosable(false);
      t.setContent(registerBox);
      _workTabs.getTabs().add(t);


      // Index 0 is the sign-in tab, because it was added first.
      _workTabs.getSelectionModel().select(0);

      grid.add(_workTabs, 0, --row, 2, 1);


      // Gives both grid columns the grow priority ALWAYS.
      GridPaneConstraints.setForColumns(grid, Priority.ALWAYS, Priority.ALWAYS);
      grid.setId("loginPane");

      return grid;
   }

   public String getLoginUserName() {
      return _signInPane.getValue("Name", String.class);
   }

   public String getLoginPassword() {
      return _signInPane.getValue("Password", String.class);
   }

   public String getRegisterUserName() {
      return _registerPane.getValue("Name", String.class);
   }

   public String getRegisterPassword() {
      return _registerPane.getValue("Password", String.class);
   }

   public String getRegisterMail() {
      return _registerPane.getValue("EMailAddress", String.class);
   }

   /**
    * Clears only the sign-in pane, so the registration fields keep their values.
    */
   public void clear() {
      _signInPane.clear();
      _signInButton.setDisable(true);
   }

   /**
    * Switches to the sign-in tab and copies the registered name and password into it. The button
    * is enabled directly instead of waiting for a validity notification, so the user can sign in
    * at once. _workTabs is null until getLoginPane runs, so calling this earlier throws
    * NullPointerException.
    */
   public void getReadyToLogIn() {
      _workTabs.getSelectionModel().select(0);
      _signInPane.setValue("Name", _registerPane.getValue("Name", String.class));
      _signInPane.setValue("Password", _registerPane.getValue("Password", String.class));
      _signInButton.setDisable(false);
      _signInButton.requestFocus();
   }

   /**
    * Focus requests go only to the sign-in pane, so key refers to one of its items, "Name" or
    * "Password".
    */
   public void requestFocus(String key) {
      _signInPane.requestFocus(key);
   }

   /**
    * @see Mediator#handle(String)
    */
   @Override public void handle(String event) {

   }

   /**
    * @see Mediator#handle(String, Mediatus)
    */
   @Override public void handle(String event, Mediatus mediatus) {
      // An identity check picks the pane that sent the notification; notifications from any other
      // source change nothing.
      if (mediatus == _signInPane) {
         _signInButton.setDisable(! _signInPane.isValid());
      } else if (mediatus == _registerPane) {
         _registerButton.setDisable(! _registerPane.isValid());
      }
   }
}
