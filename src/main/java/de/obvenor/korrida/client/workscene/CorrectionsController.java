/*
 * Drives the corrections panel of one page, with a list of the page's corrections, a read-only
 * area for the original text, an editable and validated area for the corrected text, and Save,
 * Save-as-new, Reset and Delete buttons. setPage binds the list to the page's correction list and
 * leavePage empties it again; choosing a list entry or calling setSelectedText fills both areas.
 * Button events arrive through handle(String), call the service with the user's ID and login
 * token, merge the reply into the page and report to the outer mediator. After each change,
 * adjustEnablements recomputes which controls are active.
 */
package de.obvenor.korrida.client.workscene;

import de.ixmedor.util.config.Props;
import de.obvenor.javafx.utils.GUILocalizer;
import de.obvenor.javafx.utils.GridPaneConstraints;
import de.obvenor.javafx.utils.Mediator;
import de.obvenor.javafx.utils.Mediatus;
import de.obvenor.javafx.utils.ModObservingTextInputControl;
import de.obvenor.korrida.client.CCorrection;
import de.obvenor.korrida.client.CPage;
import de.obvenor.korrida.client.CProject;
import de.obvenor.korrida.client.CUser;
import de.obvenor.korrida.client.KorridaClient;
import de.obvenor.korrida.client.corrstyle.CorrStyle;
import de.obvenor.korrida.client.corrstyle.CorrStyleManager;
import de.obvenor.korrida.common.KorridaServiceIF;
import de.obvenor.korrida.common.exceptions.PageNotFoundException;
import de.obvenor.korrida.common.exceptions.ProjectNotFoundException;
import de.obvenor.korrida.common.exceptions.UserHasNoLicenceException;
import de.obvenor.korrida.common.exceptions.UserNotFoundException;
import de.obvenor.korrida.common.exceptions.UserNotLoggedInException;
import de.obvenor.korrida.common.exceptions.WrongLoginTokenException;

import java.io.IOException;

import javafx.collections.FXCollections;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

import org.json.JSONException;
import org.json.JSONObject;

public class CorrectionsController implements Mediator, Mediatus {
	private final Props props_;
	private final KorridaServiceIF service_;
	private final Mediator mediator_;
	private CUser user_;
	private CProject project_;
	private CPage page_;
	private final ListView<CCorrection> correctionListView_;
	private final TextArea origArea_;
	private final ModObservingTextInputControl editArea_;
	private CCorrection selectedCorrection_;
	private Button buSave_;
	private Button buSaveAsNew_;
	private Button buReset_;
	private Button buDelete_;

	/**
	 * The pale yellow background marks text that is not yet in its stored state; unmodStyle_ is
	 * the plain white look.
	 */
	private String modStyle_ = "-fx-control-inner-background: rgb(255,255,224);";
	private String unmodStyle_ = "-fx-control-inner-background: white;";

	/**
	 * Controls are enabled only when a page is set and the original area holds text. Save needs a
	 * selected correction and a modified, valid edit. Save-as-new needs no selection, valid text,
	 * and no correction on the page with the same original text. Reset needs a modification, and
	 * Delete needs a selection with no pending edit. Example: after setSelectedText with text not
	 * yet corrected, the selection is null, so Save stays off and Save-as-new turns on if the text
	 * passes the validator.
	 */
	private void adjustEnablements() throws UserNotFoundException, IOException, UserNotLoggedInException,
			WrongLoginTokenException, ProjectNotFoundException, PageNotFoundException, JSONException,
			UserHasNoLicenceException {
		if (page_ != null && !origArea_.getText().isEmpty()) {
			editArea_.setDisable(false);
			buSave_.setDisable(selectedCorrection_ == null || !editArea_.isModified() || !editArea_.hasValidValue());
			buSaveAsNew_.setDisable(selectedCorrection_ != null
					|| page_.hasCorrectionWithOriginalText(origArea_.getText()) || !editArea_.hasValidValue());
			buReset_.setDisable(!editArea_.isModified());
			buDelete_.setDisable(selectedCorrection_ == null || editArea_.isModified());
		} else {
			editArea_.setDisable(true);
			buSave_.setDisable(true);
			buSaveAsNew_.setDisable(true);
			buReset_.setDisable(true);
			buDelete_.setDisable(true);
		}
	}

	/**
	 * Builds the controls and wires the listeners; everything starts disabled until setPage
	 * supplies a page. The edit area's length limit comes from the "correction-max-length"
	 * property, with 200 as the fallback.
	 */
	public CorrectionsController(KorridaServiceIF service, Mediator mediator, Props props) {
		props_ = props;
		service_ = service;
		mediator_ = mediator;
		correctionListView_ = new ListView<>();
		correctionListView_.setCellFactory(list -> new CorrectionCell());
		origArea_ = new TextArea();
		origArea_.setEditable(false);
		editArea_ = new ModObservingTextInputControl(new TextArea(),
				props_.get("correction-max-length", 200), this);
		// corrections must not contain angle brackets
		editArea_.setValidator(value -> value.matches("[^<>]*"));
		// Keeps the selection, both text areas and the button states in step. A new selection
		// loads its texts and notifies the mediator, while a cleared selection empties both areas.
		// Styles are reset afterwards so the highlight set by setSelectedText does not carry over.
		correctionListView_.getSelectionModel().selectedItemProperty()
				.addListener((observable, oldValue, newValue) -> {
					if (newValue != null) {
						selectedCorrection_ = newValue;
						origArea_.setText(selectedCorrection_.getOriginal());
						editArea_.setValue(selectedCorrection_.getCorrected());
						mediator_.handle("ListViewSelected", this);
					} else {
						selectedCorrection_ = null;
						origArea_.clear();
						editArea_.clear();
					}
					try {
						adjustEnablements();
					} catch (Exception e) {
						KorridaClient.error(e);
					}
					origArea_.setStyle(unmodStyle_);
					editArea_.getObservedControl().setStyle(unmodStyle_);
					editArea_.setModUnmodStyles(modStyle_, unmodStyle_);
				});
		// Also notifies the mediator on every mouse release, so clicking the entry that is already
		// selected still reaches it even though no selection change fires.
		correctionListView_.setOnMouseReleased(e -> mediator_.handle("ListViewSelected", this));
		buSave_ = GUILocalizer.button("Save", this);
		buSaveAsNew_ = GUILocalizer.button("SaveAsNew", this);
		buReset_ = GUILocalizer.button("Reset", this);
		buDelete_ = GUILocalizer.button("Delete", this);
		editArea_.setDisable(true);
		buSave_.setDisable(true);
		buSaveAsNew_.setDisable(true);
		buReset_.setDisable(true);
		buDelete_.setDisable(true);
	}

	/**
	 * Lays out three equal columns (list, original, correction), and only the middle row takes
	 * spare height; the list spans both lower rows, and the button bar sits right-aligned under
	 * the two text columns.
	 */
	public Pane getCorrectionPane() {
		GridPane grid = new GridPane();
		grid.setVgap(10);
		grid.setHgap(20);
		grid.setPadding(new Insets(5, 5, 5, 5));
		GridPaneConstraints.setForColumns(grid, 33.33, 33.33, 33.33);
		GridPaneConstraints.setForRows(grid, Priority.NEVER, Priority.ALWAYS, Priority.NEVER);
		grid.add(GUILocalizer.label("Corrections"), 0, 0);
		grid.add(correctionListView_, 0, 1, 1, 2);
		grid.add(GUILocalizer.label("OriginalText"), 1, 0);
		grid.add(origArea_, 1, 1);
		grid.add(GUILocalizer.label("Correction"), 2, 0);
		grid.add(editArea_.getObservedControl(), 2, 1);
		HBox box = new HBox();
		box.setSpacing(10);
		box.getChildren().addAll(buSave_, buSaveAsNew_, buReset_, buDelete_);
		box.setAlignment(Pos.CENTER_RIGHT);
		grid.add(box, 1, 2, 2, 1);
		GridPane.setHalignment(box, HPos.RIGHT);
		return grid;
	}

	void setPage(CUser user, CProject project, CPage page) throws UserNotFoundException, IOException,
			UserNotLoggedInException, WrongLoginTokenException, ProjectNotFoundException, PageNotFoundException,
			JSONException, UserHasNoLicenceException {
		user_ = user;
		project_ = project;
		// Drops the previous page's selection and text only when a page was shown before.
		if (page_ != null) {
			selectedCorrection_ = null;
			origArea_.clear();
			editArea_.clear();
		}
		page_ = page;
		// The view shows the page's own list, so the removal in the Delete handler appears without
		// setting the items again.
		correctionListView_.setItems(page_.getCorrectionList());
		adjustEnablements();
	}

	void leavePage() throws UserNotFoundException, IOException, UserNotLoggedInException, WrongLoginTokenException,
			ProjectNotFoundException, PageNotFoundException, JSONException, UserHasNoLicenceException {
		user_ = null;
		project_ = null;
		page_ = null;
		correctionListView_.setItems(FXCollections.emptyObservableList());
		origArea_.clear();
		editArea_.clear();
		origArea_.setStyle(unmodStyle_);
		editArea_.getObservedControl().setStyle(unmodStyle_);
		editArea_.setModUnmodStyles(modStyle_, unmodStyle_);
		adjustEnablements();
	}

	public void refreshCorrectionList() {
		correctionListView_.refresh();
	}

	boolean isModified() {
		return editArea_.isModified();
	}

	/**
	 * page_ must be set. A non-negative position means a correction with exactly this original
	 * text exists, and selecting it lets the listener load it. At -1 the text is offered as a new
	 * correction, and the same colour is used for the modified and unmodified states so it stays
	 * highlighted until saved or deselected.
	 */
	void setSelectedText(String text) throws UserNotFoundException, IOException, UserNotLoggedInException,
			WrongLoginTokenException, ProjectNotFoundException, PageNotFoundException, JSONException,
			UserHasNoLicenceException {
		int pos = page_.getPositionOfCorrectionWithOriginalText(text);
		if (pos > -1) {
			correctionListView_.scrollTo(pos);
			correctionListView_.getSelectionModel().select(pos);
			adjustEnablements();
		} else {
			selectedCorrection_ = null;
			correctionListView_.getSelectionModel().clearSelection();
			origArea_.setText(text);
			origArea_.setStyle(modStyle_);
			editArea_.setValue(text);
			editArea_.getObservedControl().setStyle(modStyle_);
			editArea_.setModUnmodStyles(modStyle_, modStyle_);
			adjustEnablements();
		}
	}

	@Override
	public void handle(String event) {
		try {
			switch (event) {
			// Copies the edit into the selected correction, sends it, and then overwrites local
			// fields with the correction returned by the server.
			case "ButtonAction_Save":
				selectedCorrection_.setCorrected(editArea_.getValue());
				JSONObject jo = new JSONObject(service_.saveCorrection(user_.getID(), project_.getID(), page_.getID(),
						selectedCorrection_.serialize(), user_.getLoginToken()));
				KorridaClient.handleWarningInResponse(jo.optString("warning"), user_);
				selectedCorrection_.assignFrom(jo.optJSONObject("correction"));
				correctionListView_.refresh();
				page_.setLastModifiedTime(selectedCorrection_.getLastModifiedTime(), true);
				editArea_.settle();
				adjustEnablements();
				mediator_.handle("CorrectionSaved", this);
				break;
			// Builds a correction from both areas and resets their colours before the call. The
			// server's reply becomes the selected correction and is inserted into the page;
			// selecting the returned position makes the listener reload the areas.
			case "ButtonAction_SaveAsNew":
				CCorrection c = new CCorrection(page_);
				c.setOriginal(origArea_.getText());
				c.setCorrected(editArea_.getValue());
				origArea_.setStyle(unmodStyle_);
				editArea_.getObservedControl().setStyle(unmodStyle_);
				editArea_.setModUnmodStyles(modStyle_, unmodStyle_);
				jo = new JSONObject(service_.saveNewCorrection(user_.getID(), project_.getID(), page_.getID(),
						c.serialize(), user_.getLoginToken()));
				KorridaClient.handleWarningInResponse(jo.optString("warning"), user_);
				selectedCorrection_ = new CCorrection(jo.optJSONObject("correction"), page_);
				int pos = page_.addCorrection(selectedCorrection_);
				correctionListView_.scrollTo(pos);
				correctionListView_.getSelectionModel().select(pos);
				page_.setLastModifiedTime(selectedCorrection_.getLastModifiedTime(), true);
				adjustEnablements();
				mediator_.handle("CorrectionSavedNew", this);
				break;
			case "ButtonAction_Reset":
				editArea_.reset();
				adjustEnablements();
				break;
			case "ButtonAction_Delete":
				jo = new JSONObject(service_.removeCorrection(user_.getID(), project_.getID(), page_.getID(),
						selectedCorrection_.getID(), user_.getLoginToken()));
				KorridaClient.handleWarningInResponse(jo.optString("warning"), user_);
				// The selection index is valid for page_.getCorrectionList() because the list view
				// shows that same list.
				pos = correctionListView_.getSelectionModel().getSelectedIndex();
				page_.getCorrectionList().remove(pos);
				// The page's modification time changes only when the reply carries a time.
				if (jo.has("time"))
					page_.setLastModifiedTime(jo.optString("time"), true);
				adjustEnablements();
				mediator_.handle("CorrectionDeleted", this);
				break;
			default:
				System.err.println("Unknown event: " + event);
			}
		} catch (Exception e) {
			KorridaClient.error(e);
		}
	}

	/**
	 * The edit area was given this controller as its mediator, so its notifications only need a
	 * recount of the button states.
	 */
	@Override
	public void handle(String event, Mediatus mediatus) {
		try {
			adjustEnablements();
		} catch (Exception e) {
			KorridaClient.error(e);
		}
	}

	/**
	 * Draws each correction as a single-line node limited to 50, in the page's correction style
	 * with the page's comment holder attached; cells without an item get no graphic.
	 */
	private class CorrectionCell extends ListCell<CCorrection> {
		protected void updateItem(CCorrection item, boolean empty) {
			super.updateItem(item, empty);
			if (item == null) {
				setGraphic(null);
			} else {
				CorrStyle style = CorrStyleManager.getStyleOrDefault(page_.getCorrectionStyle(true));
				style.setCommentHolder(page_.getCommentHolder(true));
				setGraphic(style.toNodeSingleLineLimited(item.getAbstractIntegratedRepresentation(), 50));
			}
		}
	}
}
