/*
 * Lets a user edit preferences, filled from a CUser by showFor: their own and a customer locale
 * and time zone, page presentation and standard page size, correction style and comment holder.
 * Each locale and each zone is picked with a pair of choice boxes that GUILocalizer sets up. On
 * confirmation the values are written back to the user, and the user's own locale and zone are
 * also applied to Localizer at once. OK is enabled only when the pane is modified and valid.
 */
package de.obvenor.korrida.client.workscene;

import de.ixmedor.util.config.Props;
import de.ixmedor.util.localize.Localizer;
import de.obvenor.javafx.utils.GUILocalizer;
import de.obvenor.javafx.utils.KeyValuePane;
import de.obvenor.javafx.utils.KeyValuePaneDialog;
import de.obvenor.javafx.utils.Mediator;
import de.obvenor.korrida.client.CUser;
import de.obvenor.korrida.client.corrstyle.CorrStyleManager;

import java.text.MessageFormat;
import java.time.ZoneId;
import java.util.Locale;
import java.util.Optional;

import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;

public class UserOptionsDialog extends KeyValuePaneDialog
{
	/**
	 * props goes to the base class; supplyKeyValuePane later reads the comment holder length limit
	 * from props_, falling back to 20.
	 */
	public UserOptionsDialog(String titleID, double height, Props props)
	{
		super(titleID, height, height, props);
		useButton(ButtonType.OK,     "OK", () -> getDialogPane().lookupButton(ButtonType.OK).setDisable(!kvp_.isModified() || !kvp_.isValid()));
		useButton(ButtonType.CANCEL, "Cancel");
		getDialogPane().getStylesheets().add("korrida.css");
	}

	@Override
	protected KeyValuePane supplyKeyValuePane(Mediator mediator)
	{
		ChoiceBox<String> cbLocaleLanguages = new ChoiceBox<>();
		ChoiceBox<Locale> cbLocaleCountries = new ChoiceBox<>();
		ChoiceBox<String> cbZoneRegions     = new ChoiceBox<>();
		ChoiceBox<String> cbZonePlaces      = new ChoiceBox<>();
		ChoiceBox<String> cbCustomerLocaleLanguages = new ChoiceBox<>();
		ChoiceBox<Locale> cbCustomerLocaleCountries = new ChoiceBox<>();
		ChoiceBox<String> cbCustomerZoneRegions     = new ChoiceBox<>();
		ChoiceBox<String> cbCustomerZonePlaces      = new ChoiceBox<>();
		// Each pair is set up on its own, so the own and customer settings use separate boxes and
		// never share a selection.
		GUILocalizer.setupChoiceBoxesForLocale(cbLocaleLanguages, cbLocaleCountries, false);
		GUILocalizer.setupChoiceBoxesForTimeZone(cbZoneRegions, cbZonePlaces, false);
		GUILocalizer.setupChoiceBoxesForLocale(cbCustomerLocaleLanguages, cbCustomerLocaleCountries, false);
		GUILocalizer.setupChoiceBoxesForTimeZone(cbCustomerZoneRegions, cbCustomerZonePlaces, false);

		return new KeyValuePane(2, 60, false, mediator)
			.add(KeyValuePane.item("LocaleLanguage", cbLocaleLanguages))
			.add(KeyValuePane.item("LocaleCountry",  cbLocaleCountries))
			.add(KeyValuePane.item("ZoneRegion",     cbZoneRegions))
			.add(KeyValuePane.item("ZonePlace",      cbZonePlaces))
			.add(KeyValuePane.item("PagePresentation", GUILocalizer.choiceBox("PagePresentation_", new String[] { "VisualizeSansNavi", "VisualizeWithNavi", "Source" })))
			.add(KeyValuePane.item("StandardPageSize").maxLength(6).validate(t -> t.isEmpty() || t.matches("[0-9]{1,6}")).promptText(MessageFormat.format(Localizer.localize("NDigits"), "1..6")))
			.add(KeyValuePane.item("CustomerLocaleLanguage", cbCustomerLocaleLanguages))
			.add(KeyValuePane.item("CustomerLocaleCountry",  cbCustomerLocaleCountries))
			.add(KeyValuePane.item("CustomerZoneRegion",     cbCustomerZoneRegions))
			.add(KeyValuePane.item("CustomerZonePlace",      cbCustomerZonePlaces))
			.add(KeyValuePane.item("CorrectionStyle", GUILocalizer.choiceBox("CorrStyleUser_", CorrStyleManager.getStyleNamesAsArray())))
			.add(KeyValuePane.item("CommentHolder").maxLength(props_.get("comment-holder-max-length", 20)));
	}

	public boolean showFor(CUser user)
	{
		Locale loc = user.getLocale();
		// The language box gets the language's name in that same locale, so Locale.GERMANY gives
		// "Deutsch"; the country box receives the Locale itself.
		kvp_.setValue("LocaleLanguage", loc.getDisplayLanguage(loc));
		kvp_.setValue("LocaleCountry", loc);

		String zone = user.getZone().toString();
		// The zone id is split at its first '/': "Europe/Berlin" gives region "Europe" and place
		// "Berlin", and "America/Argentina/Salta" gives "America" and "Argentina/Salta". On OK the
		// parts are joined again with '/'.
		kvp_.setValue("ZoneRegion", zone.substring(0, zone.indexOf('/')));
		kvp_.setValue("ZonePlace",  zone.substring(zone.indexOf('/') + 1));

		Locale customerLoc = user.getCustomerLocale();
		kvp_.setValue("CustomerLocaleLanguage", customerLoc.getDisplayLanguage(customerLoc));
		kvp_.setValue("CustomerLocaleCountry", customerLoc);

		String customerZone = user.getCustomerZone().toString();
		kvp_.setValue("CustomerZoneRegion", customerZone.substring(0, customerZone.indexOf('/')));
		kvp_.setValue("CustomerZonePlace",  customerZone.substring(customerZone.indexOf('/') + 1));

		String cs = user.getCorrectionStyle();
		// Blank stored values fall back to the manager's default style here and to "C" for the
		// comment holder below.
		kvp_.setValue("CorrectionStyle", !cs.isEmpty() ? cs : CorrStyleManager.getDefaultStyle().getName());

		String ch = user.getCommentHolder();
		kvp_.setValue("CommentHolder", !ch.isEmpty() ? ch : "C");

		kvp_.setValue("PagePresentation", user.getPagePresentation());
		kvp_.setValue("StandardPageSize", String.valueOf(user.getStandardPageSize()));

		settleValues();

		Optional<ButtonType> obt = super.showAndWait();
		// Closing without a button or with Cancel returns false and changes nothing on the user.
		if (obt.isPresent() && obt.get() != ButtonType.CANCEL)
		{
			loc = kvp_.getValue("LocaleCountry", Locale.class);
			user.setLocale(loc);
			// Only the user's own locale and zone reach Localizer; the customer locale and zone
			// are stored on the user alone.
			Localizer.setLocale(loc);
			ZoneId zid = ZoneId.of(kvp_.getValue("ZoneRegion", String.class) + "/" + kvp_.getValue("ZonePlace", String.class));
			user.setZone(zid);
			Localizer.setZone(zid);

			customerLoc = kvp_.getValue("CustomerLocaleCountry", Locale.class);
			// A chosen customer locale with an empty language code is stored as null rather than
			// as that locale.
			user.setCustomerLocale(!customerLoc.getLanguage().isEmpty() ? customerLoc : null);
			zid = ZoneId.of(kvp_.getValue("CustomerZoneRegion", String.class) + "/" + kvp_.getValue("CustomerZonePlace", String.class));
			user.setCustomerZone(zid);

			user.setCorrectionStyle(kvp_.getValue("CorrectionStyle", String.class));
			user.setCommentHolder(kvp_.getValue("CommentHolder", String.class));
			user.setPagePresentation(kvp_.getValue("PagePresentation", String.class));
			String s = kvp_.getValue("StandardPageSize", String.class);
			// A cleared page size field is saved as 0.
			user.setStandardPageSize(s.isEmpty() ? 0 : Integer.parseInt(s));
			return true;
		}
		return false;
	}
}
