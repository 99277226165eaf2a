/*
 * Shows the current user's projects in a list and lets the user edit, save, copy, reset or delete
 * the selected one through the service. Selecting a list entry copies that project into a
 * key/value form and hands it to the subordinate pages controller. Form edits come back through
 * handle(event, mediatus) and only recompute which buttons are enabled. Button clicks arrive
 * through handle(event) and write to the server. setSubordinate must be called before setUser or
 * any selection, because the selection listener and setUser call the pages controller without a
 * null check.
 */
package de.obvenor.korrida.client.workscene;

import de.ixmedor.util.config.Props;
import de.ixmedor.util.localize.Localizer;
import de.obvenor.javafx.utils.GUILocalizer;
import de.obvenor.javafx.utils.GridPaneConstraints;
import de.obvenor.javafx.utils.KeyValuePane;
import de.obvenor.javafx.utils.Mediator;
import de.obvenor.javafx.utils.Mediatus;
import de.obvenor.javafx.utils.YesNoDialog;
import de.obvenor.korrida.client.CProject;
import de.obvenor.korrida.client.CUser;
import de.obvenor.korrida.client.KorridaClient;
import de.obvenor.korrida.client.PageLoader;
import de.obvenor.korrida.client.corrstyle.CorrStyleManager;
import de.obvenor.korrida.common.KorridaServiceIF;
import de.obvenor.korrida.common.exceptions.PageNotFoundException;
import de.obvenor.korrida.common.exceptions.ProjectExistsException;
import de.obvenor.korrida.common.exceptions.ProjectNotFoundException;
import de.obvenor.korrida.common.exceptions.UserHasNoLicenceException;
import de.obvenor.korrida.common.exceptions.UserNotFoundException;
import de.obvenor.korrida.common.exceptions.UserNotLoggedInException;
import de.obvenor.korrida.common.exceptions.WrongLoginTokenException;

import java.io.IOException;
import java.text.MessageFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Locale;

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
 * Mediator for its buttons, its form and the pages controller, and Mediatus toward the outer
 * mediator, to which it reports saves, list clicks and time changes with itself as source.
 */
public class ProjectsController implements Mediator, Mediatus
	{
	private final Props props_;
	private PagesController pagesController_;
	private final KorridaServiceIF service_;
	private final Mediator mediator_;
	private CUser user_;
	/**
	 * Mirrors the list view's selection; the selection listener sets it, and setUser, leaveUser
	 * and SaveAsNew also assign it directly.
	 */
	private CProject selectedProject_;
	private final ListView<CProject> projectListView_;
	/**
	 * Its item keys ("Name", "Note", "CustomerZoneRegion", ...) must match the strings used in
	 * showInFieldsPane and handle, or values go to the wrong field.
	 */
	private final KeyValuePane kvp_;
	private final Button buSave_;
	private final Button buSaveAsNew_;
	private final Button buReset_;
	private final Button buDelete_;

	/**
	 * settle() makes the values just written the form's unmodified baseline, so adjustEnablements
	 * sees no pending edit until the user types; a null project clears the form instead.
	 */
	private void showInFieldsPane(CProject project)
		{
		if (project != null)
			{
			kvp_.setValue("Name",        project.getName());
			kvp_.setValue("Result",      project.getOverviewURL());
			kvp_.setValue("Note",        project.getComment());
			final Locale customerLoc = project.getCustomerLocale();
			if (customerLoc != null)
				{
				kvp_.setValue("CustomerLocaleLanguage", customerLoc.getDisplayLanguage(customerLoc));
				kvp_.setValue("CustomerLocaleCountry", customerLoc);
				}
			else
				{
				kvp_.setValue("CustomerLocaleLanguage", "");
				}
			final ZoneId customerZone = project.getCustomerZone();
			if (customerZone != null)
				{
				final String s = customerZone.toString();
				// Splits the zone id at its first slash, so "America/Argentina/Buenos_Aires" gives
				// region "America" and place "Argentina/Buenos_Aires", matching how handle
				// rebuilds it as region + "/" + place.
				kvp_.setValue("CustomerZoneRegion", s.substring(0, s.indexOf('/')));
				kvp_.setValue("CustomerZonePlace", s.substring(s.indexOf('/') + 1));
				}
			else
				{
				kvp_.setValue("CustomerZoneRegion", "");
				}
			kvp_.setValue("CommentHolder", project.getCommentHolder());
			kvp_.setValue("CorrectionStyle", project.getCorrectionStyle());
			kvp_.setValue("CreatedTime", Localizer.formatZonedDateTime(project.getCreationTime()));
			kvp_.setValue("LastModifiedTime", Localizer.formatZonedDateTime(project.getLastModifiedTime()));
			kvp_.settle();
			}
		else
			kvp_.clear();
		}

	private void showLastModifiedTimeInFieldsPane(CProject project)
		{
		kvp_.setValue("LastModifiedTime", Localizer.formatZonedDateTime(project.getLastModifiedTime()));
		}

	/**
	 * Does nothing when no project is selected.
	 */
	public void showTimesInFieldsPane()
		{
		if (selectedProject_ != null)
			{
			kvp_.setValue("CreatedTime", Localizer.formatZonedDateTime(selectedProject_.getCreationTime()));
			kvp_.setValue("LastModifiedTime", Localizer.formatZonedDateTime(selectedProject_.getLastModifiedTime()));
			}
		}

	/**
	 * Selecting an index fires the selection listener, which fills the form and loads the project
	 * into the pages controller; returns false only for an empty list, where nothing is selected
	 * and the caller must reset state itself.
	 */
	private boolean selectLastModifiedProject() throws JSONException, UserNotFoundException, IOException, UserNotLoggedInException, WrongLoginTokenException, UserHasNoLicenceException
		{
		final List<CProject> projects = user_.getProjectList();
		if (projects.isEmpty())
			return false;
		if (projects.size() == 1)
			{
			projectListView_.getSelectionModel().select(0);
			projectListView_.scrollTo(0);
			return true;
			}
		int latestI = 0;
		ZonedDateTime latestT = null;
		// The ++i == 0 test always takes the first element, so latestT is set before isAfter is
		// first called.
		int i = -1; // index of the most recently modified project is tracked in latestI
		for (CProject p : projects)
			{
			final ZonedDateTime t = ZonedDateTime.parse(p.getLastModifiedTime());
			// Only a strictly later time replaces the current best, so ties keep the earlier
			// index: times 10:00, 12:00, 12:00 select index 1.
			if (++i == 0 || t.isAfter(latestT))
				{
				latestI = i;
				latestT = t;
				}
			}
		projectListView_.getSelectionModel().select(latestI);
		projectListView_.scrollTo(latestI);
		return true;
		}

	/**
	 * With pending edits, a blank trimmed name disables both saves; otherwise Save needs a
	 * selected project and no other project with that name, and SaveAsNew needs a name no project
	 * has. Editing project "A" while keeping the name "A" enables Save (the only match is its own
	 * ID) but disables SaveAsNew. Without edits, only Delete can be enabled, and only when a
	 * project is selected.
	 */
	private void adjustEnablements() throws UserNotFoundException, IOException, UserNotLoggedInException, WrongLoginTokenException, JSONException, UserHasNoLicenceException
		{
		if (kvp_.isModified())
			{
			final String name = kvp_.getValue("Name", String.class).trim();
			if (name.isEmpty())
				{
				buSave_.setDisable(true);
				buSaveAsNew_.setDisable(true);
				}
			else
				{
				buSave_.setDisable(selectedProject_ == null || user_.hasProjectWithNameAndNotID(name, selectedProject_.getID()));
				buSaveAsNew_.setDisable(user_.hasProjectWithName(name));
				}
			buReset_.setDisable(false);
			buDelete_.setDisable(true);
			}
		else
			{
			buSave_.setDisable(true);
			buSaveAsNew_.setDisable(true);
			buReset_.setDisable(true);
			buDelete_.setDisable(selectedProject_ == null);
			}
		}

	CProject getSelectedProject()
		{
		return selectedProject_;
		}

	public ProjectsController(KorridaServiceIF service, Mediator mediator, Props props)
		{
		service_ = service;
		mediator_ = mediator;
		props_ = props;
		projectListView_ = new ListView<>();
		projectListView_.setCellFactory(list -> new ProjectCell());
		// selectedProject_ is stored before anything else so adjustEnablements and the pages
		// controller see the new selection; a null selection (list emptied, or selection cleared
		// by a removal) makes the pages controller leave its project.
		projectListView_.getSelectionModel().selectedItemProperty().addListener((observable, oldVal, newVal) ->
			{
			try
				{
				selectedProject_ = newVal;
				showInFieldsPane(newVal);
				if (newVal != null)
					{
					adjustEnablements();
					pagesController_.setProject(user_, selectedProject_);
					}
				else
					pagesController_.leaveProject();
				}
			catch (Exception e)
				{
				// Checked exceptions cannot leave a listener, so they are reported here.
				KorridaClient.error(e);
				}
			});
		// Fires on every mouse release over the list, whether or not the selection changed.
		projectListView_.setOnMouseReleased(e -> mediator_.handle("ListViewSelected", this));
		final TextArea cta = new TextArea(); cta.setPrefRowCount(3);
		final ChoiceBox<String> cbCustomerLocaleLanguages = new ChoiceBox<>();
		final ChoiceBox<Locale> cbCustomerLocaleCountries = new ChoiceBox<>();
		GUILocalizer.setupChoiceBoxesForLocale(cbCustomerLocaleLanguages, cbCustomerLocaleCountries, true);
		final ChoiceBox<String> cbCustomerZoneRegions = new ChoiceBox<>();
		final ChoiceBox<String> cbCustomerZonePlaces = new ChoiceBox<>();
		GUILocalizer.setupChoiceBoxesForTimeZone(cbCustomerZoneRegions, cbCustomerZonePlaces, true);
		// The pane gets this controller as mediator, so its edit events reach handle(event,
		// mediatus) with kvp_ as source; the length limits come from props, defaulting to 30, 4096
		// and 20 characters.
		kvp_ = new KeyValuePane(2, 40.0, false, this).
			add(KeyValuePane.item("Name").maxLength(props_.get("name-max-length", 30)), 2).
			add(KeyValuePane.item("Result").readonly(), 2).
			add(KeyValuePane.item("Note", cta).maxLength(props_.get("note-max-length", 4096)), 2).
			add(KeyValuePane.item("CustomerLocaleLanguage", cbCustomerLocaleLanguages)).
			add(KeyValuePane.item("CustomerLocaleCountry", cbCustomerLocaleCountries)).
			add(KeyValuePane.item("CustomerZoneRegion", cbCustomerZoneRegions)).
			add(KeyValuePane.item("CustomerZonePlace", cbCustomerZonePlaces)).
			add(KeyValuePane.item("CorrectionStyle", GUILocalizer.choiceBox("CorrStyleProj_", CorrStyleManager.getStyleNamesWithEmptyAsArray()))).
			add(KeyValuePane.item("CommentHolder").maxLength(props_.get("comment-holder-max-length", 20))).
			add(KeyValuePane.item("CreatedTime").disabled()).
			add(KeyValuePane.item("LastModifiedTime").disabled());
		// Each button reports to this controller; handle(String) receives their clicks as
		// "ButtonAction_" followed by the key given here.
		buSave_ = GUILocalizer.button("Save", this);
		buSaveAsNew_ = GUILocalizer.button("SaveAsNew", this);
		buReset_ = GUILocalizer.button("Reset", this);
		buDelete_ = GUILocalizer.button("Delete", this);
		}

	/**
	 * Builds a new grid per call around the single list view: row 0 holds the fixed label and row
	 * 1 lets the list grow.
	 */
	public Pane getListPane()
		{
		final GridPane grid = new GridPane();
		grid.setVgap(10.0);
		grid.setPadding(new Insets(5.0, 5.0, 5.0, 5.0));
		GridPaneConstraints.setForColumns(grid, Priority.ALWAYS);
		GridPaneConstraints.setForRows   (grid, Priority.NEVER, Priority.ALWAYS);
		grid.add(GUILocalizer.label("Projects"), 0, 0);
		grid.add(projectListView_, 0, 1);
		return grid;
		}

	/**
	 * Three rows: label, growing form, and the right-aligned button bar.
	 */
	public Pane getFieldsPane()
		{
		final GridPane grid = new GridPane();
		GridPaneConstraints.setForColumns(grid, Priority.ALWAYS);
		GridPaneConstraints.setForRows   (grid, Priority.NEVER, Priority.ALWAYS, Priority.NEVER);
		grid.setVgap(10.0);
		grid.setPadding(new Insets(5.0, 5.0, 5.0, 5.0));
		grid.add(GUILocalizer.label("ProjectAttributes"), 0, 0);
		grid.add(kvp_, 0, 1);
		final HBox box = new HBox();
		box.setSpacing(10.0);
		box.getChildren().addAll(buSave_, buSaveAsNew_, buReset_, buDelete_);
		box.setAlignment(Pos.CENTER_RIGHT);
		grid.add(box, 0, 2);
		return grid;
		}

	public void setSubordinate(PagesController pc)
		{
		pagesController_ = pc;
		}

	/**
	 * The view shows the user's own project list, so later putProject and remove calls on that
	 * list appear in the view directly. If no project can be selected no selection event fires, so
	 * the state is reset here by hand.
	 */
	public void setUser(CUser user) throws UserNotFoundException, IOException, UserNotLoggedInException, WrongLoginTokenException, ProjectNotFoundException, PageNotFoundException,  JSONException, UserHasNoLicenceException
		{
		user_ = user;
		projectListView_.setItems(user_.getProjectList());
		if (!selectLastModifiedProject())
			{
			selectedProject_ = null;
			pagesController_.leaveProject();
			kvp_.clear();
			adjustEnablements();
			}
		}

	public void leaveUser() throws UserNotFoundException, IOException, UserNotLoggedInException, WrongLoginTokenException, JSONException, ProjectNotFoundException, PageNotFoundException, UserHasNoLicenceException
		{
		// Later calls find user_ null and do nothing.
		if (user_ != null) // prepare for multiple calls ==> set user_ to null
			{
			user_= null;
			selectedProject_ = null;
			kvp_.clear();
			adjustEnablements();
			projectListView_.setItems(FXCollections.emptyObservableList());
			pagesController_.leaveProject();
			}
		}

	@Override
	public void handle(String event)
		{
		try
			{
			switch (event)
				{
				case "ButtonAction_Save":
					{
					// Saving copies the trimmed form values into the selected project; an empty
					// language becomes a null locale and an empty region a null zone.
					selectedProject_.setName(kvp_.getValue("Name", String.class).trim());
					selectedProject_.setComment(kvp_.getValue("Note", String.class).trim());
					selectedProject_.setCommentHolder(kvp_.getValue("CommentHolder", String.class).trim());
					selectedProject_.setCorrectionStyle(kvp_.getValue("CorrectionStyle", String.class).trim());
					final Locale customerLoc = kvp_.getValue("CustomerLocaleCountry", Locale.class);
					selectedProject_.setCustomerLocale(!customerLoc.getLanguage().isEmpty() ? customerLoc : null);
					final String s = kvp_.getValue("CustomerZoneRegion", String.class);
					selectedProject_.setCustomerZone(!s.isEmpty() ? ZoneId.of(s + "/" + kvp_.getValue("CustomerZonePlace", String.class)) : null);
					// The response may carry a "warning" and a "project" object whose fields
					// replace the local copy, so server-side values such as the modification time
					// win.
					final JSONObject jo = new JSONObject(service_.saveProject(user_.getID(), selectedProject_.serialize(), user_.getLoginToken()));
					KorridaClient.handleWarningInResponse(jo.optString("warning"), user_);
					selectedProject_.assignFrom(jo.optJSONObject("project"));
					// refresh() redraws the cells so a changed name shows; settle() then makes the
					// saved values the new baseline, so adjustEnablements disables Save and Reset.
					projectListView_.refresh();
					pagesController_.reloadPage();
					showLastModifiedTimeInFieldsPane(selectedProject_);
					kvp_.settle();
					adjustEnablements();
					user_.setLastModifiedTime(selectedProject_.getLastModifiedTime(), false);
					mediator_.handle("ProjectSaved", this);
					break;
					}

				case "ButtonAction_SaveAsNew"                            :
					{
					final CProject p = new CProject(user_);
					p.setName(kvp_.getValue("Name", String.class).trim());
					p.setComment(kvp_.getValue("Note", String.class).trim());
					p.setCommentHolder(kvp_.getValue("CommentHolder", String.class).trim());
					p.setCorrectionStyle(kvp_.getValue("CorrectionStyle", String.class).trim());
					final Locale customerLoc = kvp_.getValue("CustomerLocaleCountry", Locale.class);
					if (!customerLoc.getLanguage().isEmpty())
						p.setCustomerLocale(customerLoc);
					final String r = kvp_.getValue("CustomerZoneRegion", String.class);
					if (!r.isEmpty())
						p.setCustomerZone(ZoneId.of(r + "/" + kvp_.getValue("CustomerZonePlace", String.class)));
					final JSONObject jo;
					try
						{
						jo = new JSONObject(service_.saveNewProject(user_.getID(), p.serialize(), user_.getLoginToken()));
						}
					catch (ProjectExistsException e)
						{
						KorridaClient.error("ErrorSavingNewProject", e, p.getName());
						return;
						}
					KorridaClient.handleWarningInResponse(jo.optString("warning"), user_);
					pagesController_.leaveProject();
					// The project is rebuilt from the server's response, and putProject returns
					// the index where it was inserted; selecting that index fires the listener,
					// which fills the form and reloads the pages controller with it.
					selectedProject_ = new CProject(jo.optJSONObject("project"), new PageLoader(service_, user_), user_);
					final int pos = user_.putProject(selectedProject_);
					projectListView_.scrollTo(pos);
					projectListView_.getSelectionModel().select(pos);
					adjustEnablements();
					user_.setLastModifiedTime(selectedProject_.getLastModifiedTime(), false);
					mediator_.handle("ProjectSavedNew", this);
					break;
					}

				// Button states are recomputed after the form's reset.
				case "ButtonAction_Reset":
					kvp_.reset();
					adjustEnablements();
					break;

				case "ButtonAction_Delete":
					{
					// Cancelling the confirmation leaves everything unchanged.
					if (!YesNoDialog.confirm(MessageFormat.format(Localizer.localize("ReallyRemoveProject"), selectedProject_.getName())))
						return;
					final JSONObject jo = new JSONObject(service_.removeProject(user_.getID(), selectedProject_.getID(), user_.getLoginToken()));
					KorridaClient.handleWarningInResponse(jo.optString("warning"), user_);
					pagesController_.leaveProject();
					final int pos = projectListView_.getSelectionModel().getSelectedIndex();
					// Removing from the user's list also removes the entry from the view, whose
					// selection change then reaches the listener.
					user_.getProjectList().remove(pos);
					adjustEnablements();
					// The user's modification time only changes when the response includes a
					// "time".
					if (jo.has("time"))
						user_.setLastModifiedTime(jo.optString("time"), false);
					break;
					}

				default:
					// Unknown events are only printed; any exception thrown by a branch is passed
					// to KorridaClient.error.
					System.err.println("Unknown event: " + event);
				}
			}
		catch (Exception e)
			{
			KorridaClient.error(e);
			}
		}

	@Override
	public void handle(String event, Mediatus mediatus)
		{
		// Sources are compared by identity, and events from any other source are ignored.
		if (mediatus == pagesController_) // a page has been selected OR a change to or deletion of the currently selected has been saved
			switch (event)
				{
				case "ListViewSelected":
					mediator_.handle(event, mediatus);
					break;
				// A new page is both forwarded and treated as a project modification.
				case "PageSavedNew":
					mediator_.handle(event, mediatus);
					showLastModifiedTimeInFieldsPane(selectedProject_);
					mediator_.handle("TimeModified", this);
					break;
				// Page saves and deletions change the project's modification time, so the field is
				// refreshed and "TimeModified" is passed on with this controller as source.
				case "PageSaved":
				case "PageDeleted":
					showLastModifiedTimeInFieldsPane(selectedProject_);
					mediator_.handle("TimeModified", this);
					break;
				case "TimeModified":
					showLastModifiedTimeInFieldsPane(selectedProject_);
					mediator_.handle("TimeModified", this);
					break;
				default:
					System.err.println("Unknown event: " + event);
				}
		else if (mediatus == kvp_)
			try
				{
				// Every form event, whatever its name, only re-evaluates the buttons.
				adjustEnablements();
				}
			catch (Exception e)
				{
				KorridaClient.error(e);
				}
		}

	/**
	 * Cells show only the project name; String.valueOf renders a null name as "null", and empty or
	 * reused cells get blank text.
	 */
	private static class ProjectCell extends ListCell<CProject>
		{
		@Override
		protected void updateItem(CProject item, boolean empty)
			{
			super.updateItem(item, empty);
			setText(item != null ? String.valueOf(item.getName()) : "");
			}
		}
	}
