/*
 * Shows a dialog where a user's buyer data can be edited and saved, and a license portion can be
 * chosen, priced and bought through the service. The constructor builds two key-value panes, one
 * for buyer data and one for the wanted license. showFor must be called next: it loads license
 * portions and EU countries, copies the user's licensee into the panes and blocks until the dialog
 * closes. Mediators on the panes recompute the price text via LicenseOrder and enable or disable
 * the save and buy buttons on every change. Saving writes the pane back into the licensee first,
 * and buying sends the price text shown in the license pane.
 */
package de.obvenor.korrida.client.workscene;

import static de.obvenor.javafx.utils.KeyValuePane.item;

import de.ixmedor.util.localize.Localizer;
import de.obvenor.javafx.utils.CompositeMediator;
import de.obvenor.javafx.utils.GUILocalizer;
import de.obvenor.javafx.utils.GridPaneConstraints;
import de.obvenor.javafx.utils.KeyValuePane;
import de.obvenor.javafx.utils.KeyValueValidator;
import de.obvenor.javafx.utils.Mediator;
import de.obvenor.javafx.utils.Mediatus;
import de.obvenor.javafx.utils.YesNoDialog;
import de.obvenor.korrida.client.CUser;
import de.obvenor.korrida.client.KorridaClient;
import de.obvenor.korrida.common.KorridaServiceIF;
import de.obvenor.korrida.common.LicensePortion;
import de.obvenor.korrida.common.Licensee;

import java.io.IOException;
import java.text.MessageFormat;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.geometry.HPos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.util.StringConverter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog to assign the current licensee, buy or extend the license 
 * 
 */
public class LicenseDialog extends Dialog<ButtonType>
{
	private final KorridaServiceIF service_;//Service used to load license portions, save buyer data and buy licenses; may be null
	/**
	 * Dialog-pane buttons that useButton added with enableWhenModified set; each starts disabled.
	 */
	private final List<Button> buttonsToEnableWhenModified_=new LinkedList<>();  
	private KeyValuePane kvpBuyerData_,kvpLicense_;
	private Button buSaveBuyerData_,buOrderLicense_;
	/**
	 * Country names filled by fillEUCountrySet; isCountryInEU matches against them exactly and
	 * case-sensitively.
	 */
	private Set<String> euCountries_=new HashSet<>();
	private ChoiceBox<BuyerType> cbBuyerType_;
	private ChoiceBox<LicensePortion> cbLicensePortion_;
	private CUser user_;//The current user whose licensee data is to edit or extend the license of
			
	/**
	 * Checked by the ACTION filter of each button added through useButton, where false consumes
	 * the click so the dialog stays open; it returns true for every button.
	 */
	private boolean isActionAllowed(ButtonType bt)
	{
		return true;
	}

	/**
	 * Adds months to the user's current license end, or to the present moment when the stored
	 * licence string does not parse as a ZonedDateTime. For example, an unparsable value with
	 * addition 3 gives now plus three months.
	 */
	private ZonedDateTime calculateLicenseEndWithAddedMonths(int addition)
	{
		ZonedDateTime zlic;

		try
		{
			zlic=ZonedDateTime.parse(user_.getLicence());
		}
		catch (DateTimeParseException e)
		{
			zlic=ZonedDateTime.now();
		}
		// plusMonths clamps the day to the target month's length, so the 31st plus one month lands
		// on the last day of a shorter month.
		return zlic.plusMonths(addition);
	}
	
	/**
	 * The button type must be added to the dialog pane before lookupButton can return the Button
	 * created for it; the button is then localized under "Button_" plus textID.
	 */
	private void useButton(ButtonType bt,String textID,boolean enableWhenModified)
	{
		getDialogPane().getButtonTypes().add(bt);
		Button bu=(Button)this.getDialogPane().lookupButton(bt);
		GUILocalizer.register(bu,"Button_"+textID);
		if (enableWhenModified)
		{
			bu.setDisable(true);
			buttonsToEnableWhenModified_.add(bu);
		}
		// An event filter runs before the dialog's own action handling, so consuming the event
		// here keeps the dialog from closing.
		bu.addEventFilter(ActionEvent.ACTION, event ->
		{
			if (!isActionAllowed(bt)) event.consume();
		});
	}
	
	/**
	 * @param titleID Title within locale
	 * @param width Window width
	 * @param height Window height
	 * @param service Service used to save buyer data and buy licenses
	 */
	public LicenseDialog(String titleID,double width,double height,KorridaServiceIF service)
	{
		GUILocalizer.register(this,"DialogTitle_"+titleID); 
		this.setWidth(width);
		this.setHeight(height);
		service_=service;
		this.setResizable(true);		
		useButton(ButtonType.CANCEL,"Cancel",false);
		this.getDialogPane().getStylesheets().add("korrida.css");
		// Builds every control and pane now, so kvpBuyerData_ and kvpLicense_ exist before showFor
		// fills them.
		this.getDialogPane().setContent(createDialogContentNode());
	}

	/**
	 * A ChoiceBox never parses typed text, so the converter only needs toString and its fromString
	 * returns null.
	 */
	private ChoiceBox<BuyerType> getBuyerTypeCB()
	{
		ChoiceBox<BuyerType> cb=new ChoiceBox<BuyerType>();
		cb.getItems().add(BuyerType.ENTERPRISE);
		cb.getItems().add(BuyerType.PRIVATE);
		cb.setConverter(new StringConverter<BuyerType>()
				{
				    @Override
				    public String toString(BuyerType bc) 
				    {
				    	// Any value other than ENTERPRISE, including null, is shown as a private
				    	// customer.
				    	return Localizer.localize(bc==BuyerType.ENTERPRISE ? "Enterprise" : "PrivateCustomer");
				    }
				
				    @Override
				    public BuyerType fromString(String string) 
				    {
				        return null;
				    }
				});
		return cb;
	}

	private ChoiceBox<LicensePortion> getLicensePortionCB()
	{
		ChoiceBox<LicensePortion> cb=new ChoiceBox<LicensePortion>();
		cb.setConverter(new StringConverter<LicensePortion>()
					{
						@Override
						public String toString(LicensePortion dur)
						{
							// Month count 0 is the placeholder label, 1 uses the singular text,
							// and 3, 6 and 12 fill the NMonths pattern (6 gives that pattern with
							// 6). Any other count renders as an empty label.
							switch (dur.months_)
							{
								case 0: return Localizer.localize("ChooseLicensePortion");
								case 1: return Localizer.localize("1Month");
								case 3: return MessageFormat.format(Localizer.localize("NMonths"),3);
								case 6: return MessageFormat.format(Localizer.localize("NMonths"),6);
								case 12: return MessageFormat.format(Localizer.localize("NMonths"),12);
								default: return "";
							}
						}

						@Override
						public LicensePortion fromString(String string)
						{
							return null;
						}
					});
		return cb;
	}
	
	/**
	 * Adds the zero-month placeholder first, then one LicensePortion per JSON object in the
	 * service's array. optInt and optDouble supply 0 and NaN for missing keys. Without a service
	 * only the placeholder remains.
	 */
	private void fillLicensePortionCB() throws IOException
	{
		cbLicensePortion_.getItems().add(new LicensePortion(0,0.0));//Placeholder entry labelled "choose a license portion"
		 
		if (service_==null)
		{
			System.out.println("service_ not installed");
			return;
		}
		JSONArray ja=new JSONArray(service_.getLicensePortionInfo());
		if (ja!=null) for (int i=0;i<ja.length();i++)
		{
			JSONObject jo=ja.optJSONObject(i);
			// Array entries that are not JSON objects are skipped.
			if (jo!=null) cbLicensePortion_.getItems().add(new LicensePortion(jo.optInt("months"),jo.optDouble("euros")));
		}
	}
	
	/**
	 * Returns the first item with the given month count, or null when none matches. showFor uses 0
	 * to preselect the placeholder.
	 */
	private LicensePortion getLicensePortion(int months)
	{
		for (LicensePortion d:cbLicensePortion_.getItems()) if (d.months_==months) return d;
		return null; 
	}
	
	/**
	 * Rebuilds the set from a JSON object: each key and every string in its array are added,
	 * trimmed. With no service the set stays empty, so every country counts as outside the EU.
	 */
	private void fillEUCountrySet() throws JSONException, IOException
	{
		euCountries_.clear();
		
		if (service_==null) return;
		JSONObject jo=new JSONObject(service_.getEUCountryInfo());
		for (String name:JSONObject.getNames(jo))
		{
			euCountries_.add(name.trim());
			JSONArray ja=jo.optJSONArray(name);
			for (int i=0;i<ja.length();i++) euCountries_.add(ja.optString(i).trim());
		}
	}
	
	private boolean isCountryInEU(String country)
	{
		return euCountries_.contains(country);
	}
	
	private void adjustEnablementOfSaveBuyerDataButton()
	{
		// Saving is possible only while the buyer pane holds unsaved modifications.
		buSaveBuyerData_.setDisable(!kvpBuyerData_.isModified());
	}

	private void adjustEnablementOfOrderButton()
	{
		LicensePortion lipo=cbLicensePortion_.getSelectionModel().getSelectedItem();
		
		// Buying needs a real portion rather than the placeholder, buyer data with no unsaved
		// changes, and valid buyer fields. The user must therefore save edits before ordering.
		buOrderLicense_.setDisable(lipo.months_==0 || kvpBuyerData_.isModified() || !kvpBuyerData_.isValid());
	}
	
	/**
	 * Copies the pane into the licensee and sends the serialized user with its login token. The
	 * user is then reassigned from the reply's "user" object. An "info" value is a key prefix:
	 * prefix+"Title" and prefix+"Text", formatted with the licensee's mail, are shown. If the call
	 * fails, an error is shown and the method returns before settle.
	 */
	private void saveBuyerData()
	{
		JSONObject jo;

		setBuyerDataToLicensee(user_.getLicensee());
		try
		{
			jo=new JSONObject(service_.saveUser(user_.serialize(),user_.getLoginToken()));
		}
		catch (Exception e)
		{
			KorridaClient.error("ErrorSavingLicenseeData",e);
			return;
		}
		user_.assignFrom(jo.optJSONObject("user"));
		if (jo.has("info"))
		{
			String inf=jo.optString("info");
			KorridaClient.info(inf+"Title",MessageFormat.format(Localizer.localize(inf+"Text"),user_.getLicensee().getMail()));
		}
		kvpBuyerData_.settle();
		// The order button depends on isModified, so it is rechecked after settle.
		adjustEnablementOfOrderButton();
	}
	
	/**
	 * After a yes/no confirmation, buys the selected portion and passes the displayed price string
	 * and the user's locale. The reply's "user" object carries the new licence end, which is
	 * reported with the duration. The dialog closes only on success. Any exception shows an error
	 * and leaves it open.
	 */
	private void buyLicense()
	{
		if (!YesNoDialog.confim("YesNoBuyLicenseTitle","YesNoBuyLicenseText")) return;
		try
		{
			JSONObject jo;
			LicensePortion lipo=cbLicensePortion_.getSelectionModel().getSelectedItem();

			jo=new JSONObject(service_.buyLicense(user_.getID(),lipo.months_,kvpLicense_.getValue("LicensePrice",String.class),user_.getLocale()));
			user_.assignFrom(jo.optJSONObject("user"));//New licence end as result of the call	

			KorridaClient.handleWarningInResponse(jo.optString("warning"),user_);
			
			// One month uses the singular text, and other counts fill NMonths (12 gives that
			// pattern with 12).
			String duration= lipo.months_==1 ? Localizer.localize("1Month") : MessageFormat.format(Localizer.localize("NMonths"),lipo.months_);
			
			KorridaClient.info(Localizer.localize("LicensePurchaseConfirmationInfoTitle"),
								MessageFormat.format(Localizer.localize("LicensePurchaseConfirmationInfoText"),duration,Localizer.formatZonedDateTime(user_.getLicence()))			  
		            		  );					
			this.close();			
		}
		catch (Exception e)
		{
			KorridaClient.error("ErrorSavingLicenseeData",e);
			return;
		}
	}
	
	private Node createDialogContentNode()
	{
		Mediator buyerDataMediator, priceRelevantMediator;
		
		cbBuyerType_=getBuyerTypeCB();
		cbLicensePortion_=getLicensePortionCB();
		buSaveBuyerData_=GUILocalizer.button("Save");			
		// Both action buttons start disabled until a mediator re-evaluates them.
		buSaveBuyerData_.setDisable(true);
		buSaveBuyerData_.setOnAction(event->
						{
							saveBuyerData();
						}
									);
		buOrderLicense_=GUILocalizer.button("BuyLicense");
		buOrderLicense_.setDisable(true);
		buOrderLicense_.setOnAction(event->
						{
							buyLicense();
						}
									);
		// Pane-wide mediator of the buyer pane: every change re-evaluates the save and buy
		// buttons.
		buyerDataMediator=new Mediator()
		{
			@Override
			public void handle(String event, Mediatus mediatus)
			{
				adjustEnablementOfSaveBuyerDataButton();
				adjustEnablementOfOrderButton();
			}	
		};		
		// Runs for price-relevant buyer fields and for the license pane. It recomputes the price
		// text and rechecks the buy button.
		priceRelevantMediator=new Mediator()
		{
			@Override
			public void handle(String event,Mediatus mediatus)
			{
				LicensePortion lipo=cbLicensePortion_.getSelectionModel().getSelectedItem();
				
				// Enterprise pricing applies only to an enterprise buyer with a VAT or tax number.
				// An enterprise with both fields empty is priced like a private customer.
				refreshPriceInfo
				(
					cbBuyerType_.getSelectionModel().getSelectedItem()==BuyerType.ENTERPRISE && !(kvpBuyerData_.getValue("VATNo",String.class).isEmpty() && kvpBuyerData_.getValue("TaxNo",String.class).isEmpty()),
					kvpBuyerData_.getValue("Country",String.class),
					lipo
				);
				adjustEnablementOfOrderButton();
			}			
		};

		// Price-relevant buyer fields get a composite, so a change both reprices and updates the
		// buttons.
		kvpBuyerData_=getBuyerDataKVP(buyerDataMediator,new CompositeMediator(priceRelevantMediator,buyerDataMediator));
		kvpLicense_=getLicenseKVP(priceRelevantMediator);
		cbBuyerType_.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<BuyerType>()
				{
				    @Override 
				    public void changed(ObservableValue<? extends BuyerType> observable,BuyerType oldValue,BuyerType newValue)
				    {
					    // Company, VAT number and tax number are editable only for enterprise
					    // buyers.
					    kvpBuyerData_.enable(newValue==BuyerType.ENTERPRISE,"Company","VATNo","TaxNo");
				    }

				});
		 		 
		GridPane gp=new GridPane();
		GridPaneConstraints.setForColumns(gp,20.0,80.0);

		int row=0;
		// Labels and panes span both grid columns, and each button sits right-aligned in the
		// second column on its own row.
		gp.add(GUILocalizer.label("BuyerData"),0,row++,2,1);
		gp.add(kvpBuyerData_,0,row++,2,1);
		gp.add(buSaveBuyerData_,1,row++);GridPane.setHalignment(buSaveBuyerData_,HPos.RIGHT);

		gp.add(GUILocalizer.label("WantedLicense"),0,row++,2,1);
		gp.add(kvpLicense_,0,row++,2,1);
		gp.add(buOrderLicense_,1,row++);GridPane.setHalignment(buOrderLicense_,HPos.RIGHT);
		
		return gp;
	}

	/**
	 * Builds the buyer pane with mGeneral for all fields. Buyer type, country, VAT number and tax
	 * number also get mPriceRelevantControls because they change the price. Name, company and
	 * address fields are required and non-empty with length limits, the e-mail is validated as an
	 * address, and current license and its end are read-only.
	 */
	private KeyValuePane getBuyerDataKVP(Mediator mGeneral,Mediator mPriceRelevantControls)
	{
		return new KeyValuePane(2,40.0,false,mGeneral)
						.add(item("BuyingAs",cbBuyerType_).required().mediator(mPriceRelevantControls)).newLine()						  
						.add(item("FirstName").required().validate(KeyValueValidator.nonEmpty_).maxLength(30).handlingAction(event->{}))
						.add(item("LastName").required().validate(KeyValueValidator.nonEmpty_).maxLength(30).handlingAction(event->{}))
						.add(item("Company").required().validate(KeyValueValidator.nonEmpty_).maxLength(100).handlingAction(event->{}),2)
							
						.add(item("Street").required().validate(KeyValueValidator.nonEmpty_).maxLength(50).handlingAction(event->{}))
						.add(item("House").required().validate(KeyValueValidator.nonEmpty_).maxLength(50).handlingAction(event->{}))
						.add(item("ZipCode").required().validate(KeyValueValidator.nonEmpty_).maxLength(10).handlingAction(event->{}))
						.add(item("City").required().validate(KeyValueValidator.nonEmpty_).maxLength(50).handlingAction(event->{}))
						.add(item("Country").required().mediator(mPriceRelevantControls)).newLine()

						.add(item("EMailAddress").required().maxLength(100).handlingAction(event->{}).validate(KeyValueValidator.email_),2)
						.add(item("VATNo").maxLength(50).handlingAction(event->{}).mediator(mPriceRelevantControls))
						.add(item("TaxNo").maxLength(30).handlingAction(event->{}).mediator(mPriceRelevantControls)).newLine()
									
						.add(item("CurrentLicense").readonly())
						.add(item("LicenseEnds").readonly())
			   ;  		  		
	}
	
	private KeyValuePane getLicenseKVP(Mediator mediator)
	{
		TextField licEnd=new TextField();
		// Shows the license end for the selected portion, then forwards to the given price
		// mediator, so end date and price refresh together.
		Mediator lm=new Mediator()	
				{
					@Override
					public void handle(String event, Mediatus mediatus)
					{
						LicensePortion lp=cbLicensePortion_.getSelectionModel().getSelectedItem();
						 
						// The placeholder clears the field; a three-month portion shows the
						// current end plus three months.
						licEnd.setText(lp.months_==0 ? "" : Localizer.formatZonedDateTime(calculateLicenseEndWithAddedMonths(lp.months_)));
						mediator.handle(event,mediatus);								
					}
				};

		return new KeyValuePane(2,40.0,false,lm)
						.add(item("LicensePortion",cbLicensePortion_).required()) 
						.add(item("LicenseEnds",licEnd).readonly())
						.add(item("LicensePrice").readonly(),2)
						;
	}
	
	/**
	 * Empty for the placeholder. A German enterprise gets the net-plus-VAT pattern: net 10.00 at
	 * 19 percent shows VAT 1.90 and gross 11.90. Others get one price in euro from getSinglePrice,
	 * with LicenseOrder's note in parentheses when it has one.
	 */
	private void refreshPriceInfo(boolean isEnterprise,String country,LicensePortion lipo)
	{
		if (lipo.months_==0)
		{
			kvpLicense_.setValue("LicensePrice","");
			return;
		}
		LicenseOrder lo=new LicenseOrder(lipo,country,isCountryInEU(country),isEnterprise);
		StringBuilder b;

		b=new StringBuilder();
		if (lo.useNetAndGross()) 
				b.append(MessageFormat.format
								(
									Localizer.localize("NetPlusVATMakesGross"),
									Localizer.formatAsMoney(lo.getNetPrice()),
									lo.getVATPercent(),
									Localizer.formatAsMoney(lo.getVAT()),
									Localizer.formatAsMoney(lo.getGrossPrice())
								)
						 );
		else 
		{
			b.append(Localizer.formatAsMoney(lo.getSinglePrice())).append(" Euro");
			if (lo.note_!=null) b.append(" (").append(lo.note_).append(")");
		}
		kvpLicense_.setValue("LicensePrice",b.toString());
	}
	
	private void setBuyerDataToLicensee(Licensee lic)
	{
		// Only the ENTERPRISE buyer type sets the enterprise flag. Values of disabled fields are
		// copied as they stand.
		lic.setEnterprise(kvpBuyerData_.getValue("BuyingAs",BuyerType.class)==BuyerType.ENTERPRISE);
		lic.setFirstName(kvpBuyerData_.getValue("FirstName",String.class));
		lic.setLastName(kvpBuyerData_.getValue("LastName",String.class));
		lic.setCompany(kvpBuyerData_.getValue("Company",String.class));
		lic.setStreet(kvpBuyerData_.getValue("Street",String.class));
		lic.setHouse(kvpBuyerData_.getValue("House",String.class));
		lic.setZipCode(kvpBuyerData_.getValue("ZipCode",String.class));
		lic.setCity(kvpBuyerData_.getValue("City",String.class));
		lic.setCountry(kvpBuyerData_.getValue("Country",String.class));
		lic.setMail(kvpBuyerData_.getValue("EMailAddress",String.class));
		lic.setVatNo(kvpBuyerData_.getValue("VATNo",String.class));
		lic.setTaxNo(kvpBuyerData_.getValue("TaxNo",String.class));
	}
	
	/**
	 * Show the dialog for a user
	 * @param user The user whose licensee data is shown and whose license may be bought
	 * @return true when the dialog was closed with a button other than Cancel
	 * @throws IOException If the license portions or EU countries could not be loaded
	 */
	public boolean showFor(CUser user) throws IOException
	{
		Optional<ButtonType> obt;
		Licensee lic;

		// Stored first because the save, buy and license-end code all read user_.
		user_=user;
		// Portions and EU countries are fetched on each call, and an IOException from the service
		// reaches the caller.
		fillLicensePortionCB();
		fillEUCountrySet();		
		lic=user.getLicensee();
		kvpBuyerData_.setValue("BuyingAs",lic.isEnterprise() ? BuyerType.ENTERPRISE : BuyerType.PRIVATE);	 
		kvpBuyerData_.setValue("FirstName",lic.getFirstName());
		kvpBuyerData_.setValue("LastName",lic.getLastName());
		kvpBuyerData_.setValue("Company",lic.getCompany());
		kvpBuyerData_.setValue("Street",lic.getStreet());
		kvpBuyerData_.setValue("House",lic.getHouse());
		kvpBuyerData_.setValue("ZipCode",lic.getZipCode());
		kvpBuyerData_.setValue("City",lic.getCity());
		kvpBuyerData_.setValue("Country",lic.getCountry());
		kvpBuyerData_.setValue("EMailAddress",lic.getMail());
		kvpBuyerData_.setValue("VATNo",lic.getVatNo());
		kvpBuyerData_.setValue("TaxNo",lic.getTaxNo());
		kvpBuyerData_.setValue("CurrentLicense",user.getLocalizedLicenseType());
		kvpBuyerData_.setValue("LicenseEnds",user.getLocalizedLicenseEnd());
		// Preselecting the placeholder leaves price and license end empty and keeps the buy button
		// disabled.
		kvpLicense_.setValue("LicensePortion",getLicensePortion(0));
		 
		obt=super.showAndWait();
		// An empty result or Cancel yields false.
		return obt.isPresent() && obt.get()!=ButtonType.CANCEL;
	}
	
}
