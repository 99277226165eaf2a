package de.obvenor.javafx.utils;

import de.ixmedor.util.config.Props;

import java.util.LinkedList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

/**
 * A base for generating key/value CRUD dialogs. The content of the dialog is a KeyValuePane,
 * which is supplied by the subclass.
 */
public abstract class KeyValuePaneDialog extends Dialog<ButtonType> {
	protected KeyValuePane kvp_;
	protected final Props props_;
	protected List<DialogButtonEnabler> buttonEnablers_ = new LinkedList<DialogButtonEnabler>();

	/**
	 * constructor
	 */
	public KeyValuePaneDialog(String titleID, double width, double height, Props props) {
		// Registers as a Dialog, so the localized text becomes the window title under
		// "DialogTitle_" + titleID.
		GUILocalizer.register(this, "DialogTitle_" + titleID);

		this.setWidth(width);
		this.setHeight(height);

		this.props_ = props;
		this.setResizable(true);

		// Called from this constructor, before a subclass's own field initializers have run. Those
		// fields are not yet set inside supplyKeyValuePane().
		this.getDialogPane().setContent(this.kvp_ = this.supplyKeyValuePane(new Mediator() {
			@Override
			public void handle(String event, Mediatus mediatus) {
				// Only modification and validity changes reach the enablers. Plain "changed"
				// events are skipped.
				if (!"changed".equals(event)) {
					for (DialogButtonEnabler enabler : buttonEnablers_) {
						enabler.act();
					}
				}
			}
		}));
	}

	/**
	 * constructor
	 */
	public KeyValuePaneDialog(String titleID, double width, double height) {
		this(titleID, width, height, null);
	}

	protected abstract KeyValuePane supplyKeyValuePane(Mediator mediator);

	/**
	 * Add a given button as a possible dialog button type with a given text, which can be any ID
	 * that can be used for the purpose of looking up a localized text.
	 *
	 * @param bt
	 *            the buttontype to add
	 * @param textID
	 *            the ID, which the localizer can look up
	 * @param ena
	 *            this bean enables or disables this button depending on whether the input in this
	 *            pane is allowed to be used
	 */
	public void useButton(ButtonType bt, String textID, DialogButtonEnabler ena) {
		this.getDialogPane().getButtonTypes().add(bt);

		// The button exists only after its type has been added to the dialog pane.
		Button bu = (Button) this.getDialogPane().lookupButton(bt);
		GUILocalizer.register(bu, "Button_" + textID);

		if (ena != null) {
			buttonEnablers_.add(ena);
		}

		// Consuming the action in a filter stops the dialog from closing with this button's
		// result.
		bu.addEventFilter(ActionEvent.ACTION, event -> {
			if (!isActionAllowed(bt)) {
				event.consume();
			}
		});
	}

	/**
	 * Add a given button as a possible dialog button type with a given text, which can be any ID
	 * that can be used for the purpose of looking up a localized text.
	 *
	 * @param bt
	 *            the buttontype to add
	 * @param textID
	 *            the ID, which the localizer can look up
	 */
	public void useButton(ButtonType bt, String textID) {
		useButton(bt, textID, null);
	}

	/**
	 * Settles the values of the pane and lets the button enablers update their buttons, e.g. after
	 * loading contents into the dialog.
	 */
	public void settleValues() {
		// Settles first, so the enablers see the unmodified state.
		this.kvp_.settle();

		for (DialogButtonEnabler dba : buttonEnablers_) {
			dba.act();
		}
	}

	/*
	 * To be overridden, if validation should only work with selected buttons.
	 */
	protected boolean isActionAllowed(ButtonType clickedType) {
		return true;
	}
}
