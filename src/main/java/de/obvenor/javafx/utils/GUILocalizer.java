/*
 * Creates JavaFX controls whose texts and tooltips come from Localizer keys and keeps them updated
 * when the locale or the resource bundles change. register() localizes an object at once and
 * records its text and tooltip keys in a weak map. The static initializer hooks a handler that
 * replays localize() over every recorded entry. The factory methods only build a key from a prefix
 * and call register(), while the choice box helpers fill boxes from Localizer data and chain a
 * second box to the first one's selection.
 */
package de.obvenor.javafx.utils;

import de.ixmedor.util.localize.Localizer;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.scene.text.Text;
import javafx.util.StringConverter;

public abstract class GUILocalizer
{
    /**
     * Keys are held weakly, so controls no longer referenced elsewhere drop out of the
     * re-localization pass. The value array holds the text key at index 0 and the tooltip key at
     * index 1.
     */
    private static WeakHashMap<Object, String[]> localizables_ = new WeakHashMap<>();
    
    static
    {
        Runnable r = ()->
        {
            for(Map.Entry<Object, String[]> me : localizables_.entrySet())
                localize(me.getKey(), me.getValue()[0], me.getValue()[1]);
        };

    	Localizer.addLocaleChangeHandler(()-> r.run());
    	// Locale changes re-localize on the calling thread, while bundle modifications are queued
    	// onto the JavaFX application thread via Platform.runLater.
    	Localizer.addBundleModifiedHandler(()-> Platform.runLater(r));
    }

    /**
     * Text goes to the first matching type in this order. Labeled comes first, so buttons and
     * labels get their text set, while a TextInputControl only receives prompt text. Any other
     * type is reported on stderr and left unchanged.
     */
    private static void localize(Object o, String textID, String tooltipID)
    {
        if(textID != null)
        {
        	String text = Localizer.localize(textID);
	        if(o instanceof Labeled)
	            ((Labeled)o).setText(text);
	        else if(o instanceof Text)
	            ((Text)o).setText(text);
	        else if(o instanceof Tab)
	            ((Tab)o).setText(text);
	        else if(o instanceof MenuItem)
	            ((MenuItem)o).setText("opensDialog".equals(((MenuItem)o).getUserData()) ? text + "..." : text);
	        else if(o instanceof Dialog)
	            ((Dialog)o).setTitle(text);
	        else if(o instanceof TextInputControl)
	            ((TextInputControl)o).setPromptText(text);
	        else
	            System.err.println("Not a localizable object, has type: " + o.getClass().getName());
        }

        if(tooltipID != null)
        {
            // When this lookup returns null the tooltip is left as it is. Only Control subclasses
            // can carry one, so a Tab, MenuItem or Text never gets a tooltip.
            String ttText = Localizer.localize(tooltipID, (String)null);
            if(ttText != null)
            {
                if(o instanceof Control)
                {
                	Tooltip tt = ((Control)o).getTooltip();
                	if(tt != null)
                        tt.setText(ttText);
                	else	// No tooltip yet, create one
                        ((Control)o).setTooltip(new Tooltip(ttText));
                }
            }
        }
    }
    
    /**
     * The tooltip key is always the text key plus "_tt", so label("Name") uses "Label_Name" and
     * "Label_Name_tt". Registering the same object again replaces its keys. The method returns o
     * so calls can be chained inline.
     */
    public static <T> T register(T o, String textID)
    {
        localize(o, textID, textID + "_tt");

        localizables_.put(o, new String[] {textID, textID + "_tt"});

        return o;
    }

    public static Label label(String key)
    {
        return register(new Label(), "Label_" + key);
    }

    public static Text text(String key)
    {
        return register(new Text(), "Text_" + key);
    }

    public static Button button(String key)
    {
        return register(new Button(), "Button_" + key);
    }

    public static Button button(String key, EventHandler<ActionEvent> h)
    {
        Button bu = new Button();
        bu.setOnAction(h);
        return register(bu, "Button_" + key);
    }

    public static Button button(String key, Mediator mediator)
    {
        Button bu = new Button();
        // The mediator receives "ButtonAction_" plus the key, e.g. "ButtonAction_Save" for
        // button("Save", m).
        bu.setOnAction(e -> mediator.handle("ButtonAction_" + key));
        return register(bu, "Button_" + key);
    }

    public static Menu menu(String key)
    {
        return register(new Menu(), "Menu_" + key);
    }

    public static MenuItem menuItem(String key)
    {
        return register(new MenuItem(), "MenuItem_" + key);
    }

    public static MenuItem menuItem(String key, EventHandler<ActionEvent> h, boolean opensDialog)
    {
        MenuItem mi = new MenuItem();
        if(opensDialog)
            mi.setUserData("opensDialog");
        mi.setOnAction(h);
        return register(mi, "MenuItem_" + key);
    }

    public static MenuItem menuItem(String key, EventHandler<ActionEvent> h)
    {
        MenuItem mi = new MenuItem();
        mi.setOnAction(h);
        return register(mi, "MenuItem_" + key);
    }

    /**
     * Create a localized ChoiceBox with the values given.
     * @param keyPrefix The keyprefix, e.g. "Languages_"
     * @param values The values, e.g. "EN", "DE", "FR", "ES"
     * @return the new ChoiceBox
     */
    public static ChoiceBox<String> choiceBox(String keyPrefix, String... values)
    {
        ChoiceBox<String> cb = new ChoiceBox<>();
        for(String v : values)
            cb.getItems().add(v);

        // Items stay raw codes and only their displayed text is localized: with prefix
        // "Languages_", the value "DE" shows the text for "Languages_DE".
        cb.setConverter(new StringConverter<String>()
        {
            @Override
            public String toString(String value)
            {
                return Localizer.localize(keyPrefix + value);
            }

            @Override
            public String fromString(String s)
            {
                return s;
            }
        });

        // The weak reference keeps the registered handlers from holding the box alive; once the
        // box is collected, the handler does nothing.
        WeakReference<ChoiceBox<String>> cbRef = new WeakReference<>(cb);
        Runnable r = ()->
        {
            ChoiceBox<String> box = cbRef.get();
            if(box == null)
                return;
        	// Force an update of the displayed items after the localization changed, keeping the selection
            int p = box.getSelectionModel().getSelectedIndex();
            ObservableList<String> items = box.getItems();
            // Setting each item to itself fires list change events, so the box redraws its items
            // through the converter. The selected index is read before and selected again
            // afterwards so the selection is kept.
            for(int i=0;i<items.size();i++)
            	items.set(i, items.get(i));
            box.getSelectionModel().select(p);
        };

        Localizer.addLocaleChangeHandler(()-> r.run());
        Localizer.addBundleModifiedHandler(()-> Platform.runLater(r));

        return cb;
    }

    /**
     * Setup two ChoiceBoxes to select Locales. Choosing the language in <code>cbLanguages</code>
     * will populate (as well as select the first entry in) <code>cbCountries</code>
     * @param cbLanguages ChoiceBox for the languages, will be populated here
     * @param cbCountries ChoiceBox for the countries, will be cleared and populated when a language is selected
     */
    public static void setupChoiceBoxesForLocale(ChoiceBox<String> cbLanguages, ChoiceBox<Locale> cbCountries, boolean withEmpty)
    {
        // The empty entry comes first, ahead of the languages supplied by Localizer.
        if(withEmpty)
            cbLanguages.getItems().add("");

        Map<String, List<Locale>> lang2Countries = Localizer.getLanguagesWithRBs2Locales();

        for(String lang : lang2Countries.keySet())
            cbLanguages.getItems().add(lang);

        cbCountries.setConverter(new StringConverter<Locale>()
		{
			@Override
			public String toString(Locale loc)
			{
				// Each country is named in the language of its own locale, and a null locale shows
				// as an empty string.
				return loc != null ? loc.getDisplayCountry(loc) : "";
			}

			@Override
			public Locale fromString(String string)
			{
				// Text is never converted back; this converter only serves display.
				return null;
			}
		});

        cbLanguages.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>()
		{
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue)
			{
				cbCountries.getItems().clear();
				// A language without locales, such as the empty entry, leaves the country box
				// empty unless withEmpty adds Localizer.emptyLocale(). The first country is
				// selected whenever any exist.
				List<Locale> locs = lang2Countries.get(newValue);
				if(locs != null && !locs.isEmpty())
					for(Locale loc : locs)
						cbCountries.getItems().add(loc);
				else if(withEmpty)
					cbCountries.getItems().add(Localizer.emptyLocale());
				
				if(!cbCountries.getItems().isEmpty())
					cbCountries.getSelectionModel().select(0);
			}
		});
    }

    /**
     * Setup two ChoiceBoxes to select Time Zones. Choosing a region in <code>cbRegions</code>
     * will populate <code>cbPlaces</code>
     * @param cbRegions ChoiceBox for the regions, will be populated here
     * @param cbPlaces ChoiceBox for the cities, will be emptied and populated with the cities of the 
     * selected region during operation
     */
    public static void setupChoiceBoxesForTimeZone(ChoiceBox<String> cbRegions, ChoiceBox<String> cbPlaces, boolean withEmpty)
    {
        // Same chaining as for locales: region keys fill cbRegions, and each selection refills
        // cbPlaces with that region's places. A region without places gets a single empty entry
        // when withEmpty is set.
        if(withEmpty)
            cbRegions.getItems().add("");

        Map<String, Set<String>> regions2Places = Localizer.getZoneRegions2Places();

        for(String region : regions2Places.keySet())
            cbRegions.getItems().add(region);

        cbRegions.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>()
		{
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue)
			{
				cbPlaces.getItems().clear();
				Set<String> places = regions2Places.get(newValue);
				if(places != null && !places.isEmpty())
				{
					for(String place : places)
						cbPlaces.getItems().add(place);
					cbPlaces.getSelectionModel().select(0);
				}
				else if(withEmpty)
					cbPlaces.getItems().add("");
				
				if(!cbPlaces.getItems().isEmpty())
					cbPlaces.getSelectionModel().select(0);
			}
		});
    }
}
