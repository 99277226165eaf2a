/*
 * Shows a form for editing a user's account details, filled from a CUser by showFor and written
 * back into that same object when the dialog closes with any button other than Cancel.
 * supplyKeyValuePane lays out the fields. The OK button stays disabled until the pane is modified
 * and valid. isActionAllowed also blocks OK when a mandatory field is blank, or when a new
 * password is given without a current password that the service confirms. showFor sets userID_ so
 * that this check knows which user to ask about.
 */
package de.obvenor.korrida.client.workscene;

import de.obvenor.javafx.utils.KeyValuePane;
import de.obvenor.javafx.utils.KeyValuePaneDialog;
import de.obvenor.javafx.utils.KeyValueValidator;
import de.obvenor.javafx.utils.Mediator;
import de.obvenor.korrida.client.CUser;
import de.obvenor.korrida.client.KorridaClient;
import de.obvenor.korrida.common.KorridaServiceIF;

import java.io.IOException;
import java.util.Optional;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ButtonType;
import javafx.scene.control.PasswordField;

import org.json.JSONException;

public class UserAccountDialog extends KeyValuePaneDialog
{
	/**
	 * Used only to verify the current password before a password change is accepted.
	 */
	private final KorridaServiceIF service_;
	/**
	 * Set from the shown user at the start of showFor; isActionAllowed relies on it, so showFor
	 * must run before the dialog is confirmed.
	 */
	private       int              userID_;

	@Override
	protected KeyValuePane supplyKeyValuePane(Mediator mediator)
	{
		EventHandler<ActionEvent> noop = e -> { };

		// The login name is added disabled and read-only, and both password items use a JavaFX
		// PasswordField so their text is masked.
		return new KeyValuePane(2, 40, false, mediator)
			.add(KeyValuePane .item("LoginName").maxLength( 30).disabled().readonly().handlingAction(noop), 2)
			.add(KeyValuePane .item("FirstName").maxLength( 30).handlingAction(noop))
			.add(KeyValuePane .item( "LastName").maxLength( 30).handlingAction(noop))
			.add(KeyValuePane .item("Organisation").maxLength(100).handlingAction(noop), 2)
			.add(KeyValuePane .item("Street").maxLength( 50).handlingAction(noop))
			.add(KeyValuePane .item("House").maxLength( 50).handlingAction(noop))
			.add(KeyValuePane .item("ZipCode").maxLength( 10).handlingAction(noop))
			.add(KeyValuePane .item("City").maxLength( 50).handlingAction(noop))
			.add(KeyValuePane .item("EMailAddress").maxLength(100).handlingAction(noop).validate(KeyValueValidator.emptyOrEmail_), 2)
			.add(KeyValuePane .item("Phone").maxLength( 30).handlingAction(noop), 2)
			.add(KeyValuePane .item("Homepage").maxLength(120).handlingAction(noop), 2)
			.add(KeyValuePane .item("LogoURL").maxLength(200).handlingAction(noop).validate(KeyValueValidator.emptyOrURL_), 2)
			.add(KeyValuePane .item("Password",    new PasswordField()).maxLength(30).handlingAction(noop))
			.add(KeyValuePane .item("NewPassword", new PasswordField()).maxLength(30).handlingAction(noop));
	}

	@Override
	protected boolean isActionAllowed(ButtonType bt)
	{
		// Only OK is checked; any other button falls through to the final return true. The checks
		// run in order and the first failing one reports and blocks, so a blank login name is
		// reported before a blank e-mail address.
		if (bt == ButtonType.OK)
		{
			if (kvp_.getValue("LoginName", String.class).trim().isEmpty())
			{
				KorridaClient.error("MissingMandatoryValue", "UserNameMustNotBeEmpty");
				return false;
			}
			if (kvp_.getValue("EMailAddress", String.class).trim().isEmpty())
			{
				KorridaClient.error("MissingMandatoryValue", "EMailAddressMustNotBeEmpty");
				return false;
			}
			// The current password is only demanded and verified when a new one was typed; with
			// NewPassword blank after trimming, OK is allowed without asking the service.
			if (!kvp_.getValue("NewPassword", String.class).trim().isEmpty())
			{
				if (kvp_.getValue("Password", String.class).trim().isEmpty())
				{
					KorridaClient.error("MissingMandatoryValue", "SpecifyTheCurrentPasswordAsWell");
					return false;
				}
				try
				{
					// The service answer decides directly: a match allows OK at once, a mismatch
					// shows PasswordIsWrong, and any exception from the call is reported and also
					// blocks OK.
					if (service_.isCorrectPassword(userID_, kvp_.getValue("Password", String.class).trim()))
						return true;
					KorridaClient.error("InvalidInput", "PasswordIsWrong");
					return false;
				}
				catch (Exception e)
				{
					KorridaClient.error("ErrorValidatingPassword", e);
					return false;
				}
			}
		}
		return true;
	}

	public UserAccountDialog(String titleID, double height, KorridaServiceIF service)
	{
		super(titleID, height, height);
		service_ = service;
		// The lambda recomputes OK's disabled state, so OK stays off until something changed and
		// every validator passes, such as emptyOrEmail_ on the e-mail field.
		useButton(ButtonType.OK,     "OK", () -> getDialogPane().lookupButton(ButtonType.OK).setDisable(!kvp_.isModified() || !kvp_.isValid()));
		useButton(ButtonType.CANCEL, "Cancel");
		getDialogPane().getStylesheets().add("korrida.css");
	}

	/**
	 * Returns true only when the dialog was confirmed and the trimmed NewPassword value was passed
	 * to the user without a JSONException or IOException; the profile setters before that call
	 * have already run even when false is returned.
	 */
	public boolean showFor(CUser user)
	{
		userID_ = user.getID();
		kvp_.setValue("LoginName",    user.getName());
		kvp_.setValue("FirstName",    user.getFirstName());
		kvp_.setValue("LastName",     user.getLastName());
		kvp_.setValue("Organisation", user.getOrganisation());
		kvp_.setValue("EMailAddress", user.getMail());
		kvp_.setValue("Street",       user.getStreet());
		kvp_.setValue("House",        user.getHouse());
		kvp_.setValue("ZipCode",      user.getZipCode());
		kvp_.setValue("City",         user.getCity());
		kvp_.setValue("Phone",        user.getPhone());
		kvp_.setValue("Homepage",     user.getHomeURL());
		kvp_.setValue("LogoURL",      user.getLogoURL());
		// Both password fields start empty on every showing, so isActionAllowed sees no password
		// change unless the user types one.
		kvp_.setValue("Password",    "");
		kvp_.setValue("NewPassword", "");

		Optional<ButtonType> obt = super.showAndWait();
		// An absent result counts like Cancel and leaves the user untouched.
		if (obt.isPresent() && obt.get() != ButtonType.CANCEL)
		{
			user.setName(kvp_.getValue("LoginName", String.class).trim());
			user.setFirstName(kvp_.getValue("FirstName", String.class).trim());
			user.setLastName(kvp_.getValue("LastName", String.class).trim());
			user.setOrganisation(kvp_.getValue("Organisation", String.class).trim());
			user.setMail(kvp_.getValue("EMailAddress", String.class).trim());
			user.setStreet(kvp_.getValue("Street", String.class).trim());
			user.setHouse(kvp_.getValue("House", String.class).trim());
			user.setZipCode(kvp_.getValue("ZipCode", String.class).trim());
			user.setCity(kvp_.getValue("City", String.class).trim());
			user.setPhone(kvp_.getValue("Phone", String.class).trim());
			user.setHomeURL(kvp_.getValue("Homepage", String.class).trim());
			user.setLogoURL(kvp_.getValue("LogoURL", String.class).trim());
			try {
				user.setPassword(kvp_.getValue("NewPassword", String.class).trim());
			} catch (JSONException | IOException e) {
				KorridaClient.error(e);
				return false;
			}
			return true;
		}
		else
			return false;
	}
}
