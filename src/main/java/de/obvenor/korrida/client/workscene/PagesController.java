/*
 * Keeps the page list and the page-attribute editor of the open project in step with the embedded
 * navigator and the corrections controller. Picking a list entry fills the key-value pane, sets
 * the Save/Reset/Delete buttons, loads the page into the navigator and hands it to the corrections
 * controller. Navigator events run the other way: they select the entry whose URL is shown, or
 * create a page through the service when text is selected on an unknown page. user_, project_ and
 * selectedPage_ are shared by every handler, and setSubordinates must run before any project or
 * selection reaches this controller.
 */
package de.obvenor.korrida.client.workscene;

import de.ixmedor.util.config.Props;
import de.ixmedor.util.localize.Localizer;
import de.obvenor.javafx.utils.GUILocalizer;
import de.obvenor.javafx.utils.GridPaneConstraints;
import de.obvenor.javafx.utils.InfoAlert;
import de.obvenor.javafx.utils.KeyValuePane;
import de.obvenor.javafx.utils.Mediator;
import de.obvenor.javafx.utils.Mediatus;
import de.obvenor.javafx.utils.YesNoDialog;
import de.obvenor.korrida.client.CPage;
import de.obvenor.korrida.client.CProject;
import de.obvenor.korrida.client.CUser;
import de.obvenor.korrida.client.CorrectionLoader;
import de.obvenor.korrida.client.KorridaClient;
import de.obvenor.korrida.client.corrstyle.CorrStyleManager;
import de.obvenor.korrida.common.KorridaServiceIF;
import de.obvenor.korrida.common.exceptions.PageNotFoundException;
import de.obvenor.korrida.common.exceptions.ProjectNotFoundException;
import de.obvenor.korrida.common.exceptions.UserHasNoLicenceException;
import de.obvenor.korrida.common.exceptions.UserNotFoundException;
import de.obvenor.korrida.common.exceptions.UserNotLoggedInException;
import de.obvenor.korrida.common.exceptions.WrongLoginTokenException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Locale;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mediator for its key-value pane, its three buttons, the navigator and the corrections
 * controller. It is also a Mediatus, reporting "ListViewSelected", "PageSaved", "PageDeleted",
 * "PageSavedNew" and "TimeModified" to mediator_.
 */
public class PagesController implements Mediator, Mediatus {
    private final Props props_;
    /**
     * Set only by setSubordinates and dereferenced without null checks by the selection listener
     * and the event handlers.
     */
    private Navigator navigator_;
    private CorrectionsController correctionsController_;

    private final KorridaServiceIF service_;
    private final Mediator mediator_;
    /**
     * user_ and project_ are null while no project is open. selectedPage_ normally follows the
     * list selection, and is null when nothing is selected.
     */
    private CUser user_;
    private CProject project_;
    private CPage selectedPage_;
    private final ListView<CPage> pageListView_;
    private final KeyValuePane kvp_;
    private final Button buSave_;
    private final Button buReset_;
    private final Button buDelete_;

    /**
     * Only checks that java.net.URL can parse the string, so a string without a protocol such as
     * "foo/bar" is rejected; nothing is fetched.
     */
    private boolean isWellformedURL(String url) {
        try {
            new URL(url);
            return true;
        }
        catch (MalformedURLException x ) {
            return false;
        }
    }
    /**
     * With unsaved edits, Delete is off and Reset is on. Save is on only for a non-empty,
     * well-formed Source URL on a selected page whose URL no other page of the project uses.
     * Without edits, Save and Reset are off and only Delete can be on, if a page is selected.
     */
    private void adjustEnablements() throws JSONException, UserNotFoundException, IOException, UserNotLoggedInException,
                                            WrongLoginTokenException, ProjectNotFoundException, UserHasNoLicenceException {
        if(kvp_.isModified()) {
            String url = kvp_.getValue("Source", String.class).trim();
            if(url.isEmpty() || !isWellformedURL(url))
                buSave_.setDisable(true);
            else {
                // The null check short-circuits, so project_ is only consulted when a page is
                // selected.
                buSave_.setDisable(selectedPage_ == null || project_.hasPageWithURLAndNotID(url, selectedPage_.getID()));
            }
            buReset_.setDisable(false);
            buDelete_.setDisable(true);
        }
        else {
            buSave_.setDisable(true);
            buReset_.setDisable(true);
            buDelete_.setDisable(selectedPage_ == null);
        }
    }
    
	/**
	 * Builds a new grid on every call but always adds the same list view; a JavaFX node has one
	 * parent, so a second call moves the list.
	 */
	public Pane getListPane() {
		GridPane grid = new GridPane();
		grid.setVgap(10);
		grid.setPadding(new Insets(5, 5, 5, 5));
        GridPaneConstraints.setForColumns(grid, Priority.ALWAYS);
        // Row 0 holds the fixed-height heading and row 1 the list, which takes all spare height.
        GridPaneConstraints.setForRows(grid, Priority.NEVER, Priority.ALWAYS);
		
		grid.add(GUILocalizer.label("Pages"), 0, 0);
		grid.add(pageListView_, 0, 1);
		return grid;
	}
	
	public Pane getFieldsPane() {
		GridPane grid = new GridPane();
        GridPaneConstraints.setForColumns(grid, Priority.ALWAYS);
        // Heading, growing attribute pane, then the right-aligned button bar.
        GridPaneConstraints.setForRows(grid, Priority.NEVER, Priority.ALWAYS, Priority.NEVER);
		grid.setVgap(10);
		grid.setPadding(new Insets(5, 5, 5, 5));
		
		grid.add(GUILocalizer.label("PageAttributes"), 0, 0);
		grid.add(kvp_, 0, 1);
		HBox hbox = new HBox();
		hbox.setSpacing(10);
		hbox.getChildren().addAll(buSave_, buReset_, buDelete_);
		hbox.setAlignment(Pos.CENTER_RIGHT);
		grid.add(hbox, 0, 2);
		return grid;
	}
	
	/**
	 * Writes every field from the page and then calls kvp_.settle(), the same call Save makes
	 * after storing. A null page just clears the pane.
	 */
	private void showInFieldsPane(CPage page) {
		if(page != null) {
			kvp_.setValue("Source", page.getURL());
			kvp_.setValue("Result", page.getCorrectionURL());
			kvp_.setValue("Title", page.getTitle());
			kvp_.setValue("Name", page.getName());
			kvp_.setValue("Note", page.getComment());
			Locale customerLoc = page.getCustomerLocale();
	    	// Without a locale only the language box is blanked; the country box keeps its
	    	// previous value.
	    	if(customerLoc != null) {
	    		kvp_.setValue("CustomerLocaleLanguage", customerLoc.getDisplayLanguage(customerLoc));
	    		kvp_.setValue("CustomerLocaleCountry", customerLoc);
	    	}
	    	else
	    		kvp_.setValue("CustomerLocaleLanguage", "");
	        ZoneId customerZone = page.getCustomerZone();
	        if(customerZone != null) {
	        	String s = customerZone.toString();
		        // The zone id is split at its first '/': "Europe/Berlin" gives region "Europe" and
		        // place "Berlin", and "America/Argentina/Cordoba" gives "America" and
		        // "Argentina/Cordoba".
		        kvp_.setValue("CustomerZoneRegion", s.substring(0, s.indexOf('/')));
		        kvp_.setValue("CustomerZonePlace", s.substring(s.indexOf('/')+1));
	        }
	        else
		        kvp_.setValue("CustomerZoneRegion", "");
	        kvp_.setValue("CorrectionStyle", page.getCorrectionStyle());
			kvp_.setValue("CommentHolder", page.getCommentHolder());
			kvp_.setValue("CreatedTime", Localizer.formatZonedDateTime(page.getCreationTime()));
			kvp_.setValue("LastModifiedTime", Localizer.formatZonedDateTime(page.getLastModifiedTime()));
			kvp_.settle();
		}
		else {
			kvp_.clear();
		}
	}
	/**
	 * Touches only the modification time, so other pending field values stay as they are.
	 */
	private void showLastModifiedTimeInFieldsPane(CPage page) {
		kvp_.setValue("LastModifiedTime", Localizer.formatZonedDateTime(page.getLastModifiedTime()));
	}

	/**
	 * Does nothing when no page is selected.
	 */
	public void showTimesInFieldsPane() {
		if(selectedPage_ != null) {
			kvp_.setValue("CreatedTime", Localizer.formatZonedDateTime(selectedPage_.getCreationTime()));
			kvp_.setValue("LastModifiedTime", Localizer.formatZonedDateTime(selectedPage_.getLastModifiedTime()));
		}
	}
	
	/**
	 * Selects the page with the newest modification time and returns true, or returns false for an
	 * empty project and leaves the selection alone. The selection change runs the list listener,
	 * which loads the page. Ties keep the earliest index because isAfter is strict: for 10:00,
	 * 12:00, 12:00 index 1 wins.
	 */
	private boolean selectLastModifiedPage() throws JSONException, UserNotFoundException, IOException,
	                                                UserNotLoggedInException, WrongLoginTokenException,
	                                                ProjectNotFoundException, UserHasNoLicenceException {
		List<CPage> pages = project_.getPageList();
        if(pages.isEmpty())
        	return false;
        else if(pages.size() == 1) {
        	// A single page needs no time parsing.
        	pageListView_.getSelectionModel().select(0);
            pageListView_.scrollTo(0);
            return true;
        }
        int latestI = 0;
        ZonedDateTime latestT = null;
        int i = -1;
        for(CPage p : pages) {
        	// Times are ISO zoned date-time strings; a string that does not parse throws
        	// DateTimeParseException out of this method.
        	ZonedDateTime t = ZonedDateTime.parse(p.getLastModifiedTime());
        	// ++i == 0 seeds latestT with the first page, so isAfter never gets null.
        	if(++i == 0 || t.isAfter(latestT)) {
        		latestI = i;
            	latestT = t;
        	}
        }
        pageListView_.getSelectionModel().select(latestI);
        pageListView_.scrollTo(latestI);
        return true;
 	}
	
	public void letListRequestFocus() {
        pageListView_.requestFocus();
	}
	
	/**
	 * The user's presentation setting picks the URL. "Source" gives the original page and
	 * "VisualizeWithNavi" the correction URL. Any other value gives the correction URL with
	 * "&navi=false" appended. Needs user_ and selectedPage_ to be non-null.
	 */
	private String selPageVisualizationURL() {
		switch(user_.getPagePresentation()) {
		case "Source":
			return selectedPage_.getURL();
		case "VisualizeWithNavi":
			return selectedPage_.getCorrectionURL();
		default: // VisualizeSansNavi
			return selectedPage_.getCorrectionURL() + "&navi=false";
		}
	}
	
    public PagesController(KorridaServiceIF service, Mediator mediator, Props props) {
        props_ = props;
        service_ = service;
        mediator_ = mediator;

        pageListView_ = new ListView<>();
        pageListView_.setCellFactory((ListView<CPage> plv) -> new PageCell());
        // selectedPage_ is assigned first because showInFieldsPane, adjustEnablements and
        // selPageVisualizationURL all read it. Exceptions are reported through KorridaClient.error
        // rather than escaping the JavaFX listener.
        pageListView_.getSelectionModel().selectedItemProperty().addListener(
            (ObservableValue<? extends CPage> ov, CPage oldPage, CPage newPage) -> {
            	try {
          			selectedPage_ = newPage;
                    showInFieldsPane(newPage);
                    if(newPage != null) {
                    	adjustEnablements();
                    	navigator_.loadURL(selPageVisualizationURL());
                    	// The address field shows the source URL even when the loaded URL is a
                    	// correction view.
                    	navigator_.setAddressFieldText(selectedPage_.getURL());
                   		correctionsController_.setPage(user_, project_, selectedPage_);
                    }
                    else {
                    	correctionsController_.leavePage();
                    }
            	}
            	catch(Exception x) {
             		KorridaClient.error(x);
            	}
          }
        );
        // Fires on every mouse release, even when the selection did not change.
        pageListView_.setOnMouseReleased(e -> mediator_.handle("ListViewSelected", this));

        TextArea cta = new TextArea();
        cta.setPrefRowCount(3);

        ChoiceBox<String> cbCustomerLocaleLanguages = new ChoiceBox<>();
        ChoiceBox<Locale> cbCustomerLocaleCountries = new ChoiceBox<>();
        GUILocalizer.setupChoiceBoxesForLocale(cbCustomerLocaleLanguages, cbCustomerLocaleCountries, true);

		ChoiceBox<String> cbCustomerZoneRegions = new ChoiceBox<>();
		ChoiceBox<String> cbCustomerZonePlaces = new ChoiceBox<>();
		GUILocalizer.setupChoiceBoxesForTimeZone(cbCustomerZoneRegions, cbCustomerZonePlaces, true);

		// this is the pane's mediator, so each edit arrives in handle(event, kvp_) and re-runs
		// adjustEnablements. Keys must match those read in showInFieldsPane and Save. Length
		// limits come from props, defaulting to 4096, 4096 and 20.
		kvp_ = new KeyValuePane(2, 40, false, this)
				.add(KeyValuePane.item("Source").readonly(), 2)
				.add(KeyValuePane.item("Result").readonly(), 2)
				.add(KeyValuePane.item("Title").readonly(), 2)
				.add(KeyValuePane.item("Name").maxLength(props_.get("name-max-length", 4096)), 2)
    			.add(KeyValuePane.item("Note", cta).maxLength(props_.get("note-max-length", 4096)), 2)
                .add(KeyValuePane.item("CustomerLocaleLanguage", cbCustomerLocaleLanguages))
                .add(KeyValuePane.item("CustomerLocaleCountry", cbCustomerLocaleCountries))
                .add(KeyValuePane.item("CustomerZoneRegion", cbCustomerZoneRegions))
                .add(KeyValuePane.item("CustomerZonePlace", cbCustomerZonePlaces))
                .add(KeyValuePane.item("CorrectionStyle", GUILocalizer.choiceBox("CorrStylePage_", CorrStyleManager.getStyleNamesWithEmptyAsArray())))
                .add(KeyValuePane.item("CommentHolder").maxLength(props_.get("comment-holder-max-length", 20)))
                .add(KeyValuePane.item("CreatedTime").disabled())
				.add(KeyValuePane.item("LastModifiedTime").disabled());
        // handle(String) dispatches on "ButtonAction_Save", "ButtonAction_Reset" and
        // "ButtonAction_Delete" for these buttons.
        buSave_ = GUILocalizer.button("Save", this);
    	buReset_ = GUILocalizer.button("Reset", this);
    	buDelete_ = GUILocalizer.button("Delete", this);

    	buSave_.setDisable(true);
    	buReset_.setDisable(true);
    	buDelete_.setDisable(true);
    }
    /**
     * Must be called before setProject or any list selection.
     */
    public void setSubordinates(Navigator navigator, CorrectionsController correctionsController) {
    	navigator_ = navigator;
    	correctionsController_ = correctionsController;
    }

    /**
     * The list view is given the project's own page list, so putPage and remove on the project
     * show up as rows. With no pages no page gets selected, so navigator, corrections and fields
     * are cleared here directly.
     */
    void setProject(CUser user, CProject project)
            throws UserNotFoundException, IOException, UserNotLoggedInException, WrongLoginTokenException,
            ProjectNotFoundException, JSONException, UserHasNoLicenceException, PageNotFoundException {
    	user_ = user;
    	project_ = project;
    	pageListView_.setItems(project_.getPageList());
    	if(!selectLastModifiedPage()) {
        	selectedPage_ = null;
            navigator_.clear();
            correctionsController_.leavePage();
    		kvp_.clear();
    		adjustEnablements();
        }
    }
    /**
     * No-op without an open project. selectedPage_ is already null when adjustEnablements runs, so
     * Save and Delete end disabled whatever kvp_.isModified() reports.
     */
    void leaveProject() throws UserNotFoundException, IOException, UserNotLoggedInException, WrongLoginTokenException,
    		ProjectNotFoundException, PageNotFoundException, JSONException, UserHasNoLicenceException {
    	if(project_ != null) {
    		user_ = null;
    		project_ = null;
    		selectedPage_ = null;
    		kvp_.clear();
    		adjustEnablements();
    		pageListView_.setItems(FXCollections.emptyObservableList());
    		correctionsController_.leavePage();
    	}
    }

    CPage getSelectedPage() {
    	return selectedPage_;
    }
    public boolean hasSelectedPage() {
    	return selectedPage_ != null;
    }
    public void reloadPage() {
    	if(selectedPage_ != null) {
	    	navigator_.loadURL(selPageVisualizationURL());
    	}
    }

    /**
     * Save copies the editable fields, trimmed, into the selected page, sends it to the service
     * and merges the returned "page" object back. It then refreshes the row, time, buttons,
     * project time, view and corrections before notifying mediator_. Any failure is reported and
     * leaves the later steps undone.
     */
    @Override
    public void handle(String event) {
        try {
			switch(event) {
			case "ButtonAction_Save":
				selectedPage_.setName(kvp_.getValue("Name", String.class).trim());
				selectedPage_.setComment(kvp_.getValue("Note", String.class).trim());
				selectedPage_.setCommentHolder(kvp_.getValue("CommentHolder", String.class).trim());
				selectedPage_.setCorrectionStyle(kvp_.getValue("CorrectionStyle", String.class).trim());
				Locale customerLoc = kvp_.getValue("CustomerLocaleCountry", Locale.class);
		        // A locale with an empty language stands for "none chosen" and is stored as null.
		        selectedPage_.setCustomerLocale(!customerLoc.getLanguage().isEmpty() ? customerLoc : null);
		        String s = kvp_.getValue("CustomerZoneRegion", String.class);
		        // Region "Europe" and place "Berlin" give ZoneId.of("Europe/Berlin"); an empty
		        // region stores no zone.
		        selectedPage_.setCustomerZone(!s.isEmpty() ?
		        		ZoneId.of(s + "/" + kvp_.getValue("CustomerZonePlace", String.class)) :
		        			null);
				JSONObject jo = new JSONObject(service_.savePage(user_.getID(), project_.getID(), selectedPage_.serialize(), user_.getLoginToken()));
				KorridaClient.handleWarningInResponse(jo.optString("warning"), user_);
				selectedPage_.assignFrom(jo.optJSONObject("page"));
				// Redraws the cells so a changed name is shown.
				pageListView_.refresh();
				showLastModifiedTimeInFieldsPane(selectedPage_);
				kvp_.settle();
				adjustEnablements();
				project_.setLastModifiedTime(selectedPage_.getLastModifiedTime(), true);
				reloadPage();
				correctionsController_.refreshCorrectionList();
				mediator_.handle("PageSaved", this);
				break;
			case "ButtonAction_Reset":
				kvp_.reset();
				adjustEnablements();
				break;
			case "ButtonAction_Delete":
				// Deletes only after the user confirms a message naming the page.
				if(YesNoDialog.confirm(MessageFormat.format(Localizer.localize("ReallyRemovePage"), selectedPage_.getName()))) {
					jo = new JSONObject(service_.removePage(user_.getID(), project_.getID(), selectedPage_.getID(), user_.getLoginToken()));
					KorridaClient.handleWarningInResponse(jo.optString("warning"), user_);
					int pos = pageListView_.getSelectionModel().getSelectedIndex();
					// Removes by the selected index from the project list, which is also the list
					// view's item list, so the row disappears.
					project_.getPageList().remove(pos);
					adjustEnablements();
					// The reply's optional "time" becomes the project's modification time.
					if(jo.has("time"))
						project_.setLastModifiedTime(jo.optString("time"), true);
					mediator_.handle("PageDeleted", this);
				}
				break;
			default:
				System.err.println("Unknown event: "+event);
			}
        }
        catch(Exception x) {
            KorridaClient.error(x);
        }
    }
    /**
     * Dispatches on the identity of the sender, so events from an unknown Mediatus are ignored.
     */
    @Override
    public void handle(String event, Mediatus mediatus) {
        try {
	        if(mediatus == navigator_) {
	        	switch(event) {
	        	case "LoadActionEvent":
	        		// When the navigator is about to load the selected page's source URL, that URL
	        		// is swapped for the presentation URL chosen by the user.
	        		if(selectedPage_ != null && navigator_.getURLToLoad().equals(selectedPage_.getURL()))
	        			navigator_.setURLToLoad(selPageVisualizationURL());
	 				break;
	        	case "PageLoaded":
	        		if(project_ == null)
	        			return;
	        		// Compared against the presentation URL, because that is what the navigator
	        		// shows for the selected page.
	        		if(selectedPage_ == null || !navigator_.getURLShown().equals(selPageVisualizationURL())) {
	        			// -1 means no page of the project has that URL. A page then found is
	        			// selected, and otherwise the current page is dropped and the pane
	        			// cleared.
	        			int pos = project_.getPositionOfPageWithURL(navigator_.getURLShown());
		        		if(pos > -1) {
		        			pageListView_.getSelectionModel().clearAndSelect(pos);
		        			pageListView_.scrollTo(pos);
		        		}
		        		else if(selectedPage_ != null) {
		        			selectedPage_ = null;
		        			kvp_.clear();
		        			correctionsController_.leavePage();
		        			pageListView_.getSelectionModel().clearSelection();
		        		}
	        		}
	        		break;
	        	case "PageReloaded":
	        		break;
	        	// With no page selected, the shown URL becomes a new page named after its title,
	        	// stored through saveNewPage, inserted into the project and selected. Otherwise
	        	// the selected text goes to the corrections controller only while it has no
	        	// unsaved edits. Under a test licence a page holding 3 corrections gets an alert
	        	// instead.
	        	case "TextSelected":
	        		if(selectedPage_ == null) {
	        			if(project_ != null) {
	    	        		CPage p = new CPage(project_);
	    	        		p.setURL(navigator_.getURLShown());
	    	        		p.setTitle(navigator_.getTitleShown());
	    	        		p.setName(navigator_.getTitleShown());
	    					JSONObject jo = new JSONObject(service_.saveNewPage(user_.getID(), project_.getID(), p.serialize(), user_.getLoginToken()));
	    					KorridaClient.handleWarningInResponse(jo.optString("warning"), user_);
	    					selectedPage_ = new CPage(jo.optJSONObject("page"), new CorrectionLoader(service_, user_, project_), project_);
							// putPage returns the position at which the page now sits in the list.
							int pos = project_.putPage(selectedPage_);
		        			pageListView_.scrollTo(pos);
							// Selecting runs the list listener, which hands the page to the
							// corrections controller before the selected text is passed on.
							pageListView_.getSelectionModel().clearAndSelect(pos);
							correctionsController_.setSelectedText(navigator_.getSelectedText());
							project_.setLastModifiedTime(selectedPage_.getLastModifiedTime(), true);
							mediator_.handle("PageSavedNew", this);
	        			}
	        			else
	        				KorridaClient.warn("PageRequiresProject", "PageRequiresProjectText");
					}
					else {
						if(!correctionsController_.isModified()) {
							if(user_.hasTestLicence() && selectedPage_.getNumberOfCorrections() >= 3)
								InfoAlert.alert(Localizer.localize("TestVersionNoMoreCorrections"),
										Localizer.localize("TestVersionNoMoreCorrectionsText"));
							else
								correctionsController_.setSelectedText(navigator_.getSelectedText());
						}
					}
	        		break;
	        	default:
	        		System.err.println("Unknown event: "+event);
	        	}
	        }
	        else if(mediatus == correctionsController_) {
	        	switch(event) {
	        	case "CorrectionSaved":
	        	case "CorrectionSavedNew":
	        	case "CorrectionDeleted":
					showLastModifiedTimeInFieldsPane(selectedPage_);
					navigator_.loadURL(selPageVisualizationURL());
					mediator_.handle("TimeModified", this);
	        		break;
	        	case "ListViewSelected":
	        		break;
	        	default:
	        		System.err.println("Unknown event: "+event);
	        	}
	        }
	        else if(mediatus == kvp_) {
	        	adjustEnablements();
	        }
		}
        catch(Exception x) {
            KorridaClient.error(x);
        }
    }

	/**
	 * Shows the page name, or the numeric ID when the page has no name; empty cells show nothing.
	 */
	private static class PageCell extends ListCell<CPage> {
		@Override
		protected void updateItem(CPage item, boolean empty) {
	    	super.updateItem(item, empty);
	    	setText(item == null ? "" :
	                item.hasName() ? item.getName() : String.valueOf(item.getID()));
		}
	}
}
