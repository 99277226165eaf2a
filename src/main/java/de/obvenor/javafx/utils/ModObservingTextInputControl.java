package de.obvenor.javafx.utils;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;

/**
 * Stores a modification state for a text field.
 */
public class ModObservingTextInputControl extends ModObservingControl<String> {
	private TextInputControl textInputControl_;
	private Integer maxLength_;

	@Override
	protected boolean isValidChange(String oldVal, String newVal) {
		// Text beyond maxLength_ is reverted to the old text, and the flag keeps the revert out of
		// the listener. With a limit of 5, typing a sixth character snaps back.
		if (maxLength_ != null && newVal.length() > maxLength_) {
			ignoreChangeEvents_ = true;
			textInputControl_.setText(oldVal);
			ignoreChangeEvents_ = false;
			return false;
		}

		return true;
	}

	@Override
	protected void addChangeListener(ChangeListener<? super String> listener) {
		textInputControl_.textProperty().addListener(listener);
	}

	/**
	 * constructor without mediator
	 */
	public ModObservingTextInputControl(TextInputControl textInputControl) {
		super(textInputControl);

		textInputControl_ = textInputControl;
		// The baseline is empty text, whatever the control already shows.
		originalValue_ = "";
	}

	/**
	 * constructor with mediator;
	 */
	public ModObservingTextInputControl(TextInputControl textInputControl, Mediator mediator) {
		this(textInputControl);

		setMediator(mediator);
	}

	/**
	 * constructor with mediator and max length
	 */
	public ModObservingTextInputControl(TextInputControl textInputControl, Integer maxLength,
			Mediator mediator) {
		this(textInputControl, mediator);
		// Set after the mediator is attached; this is harmless because maxLength_ is read only
		// inside the listener.
		maxLength_ = maxLength;
	}

	/**
	 * constructor with mediator and action handler for a text field; the handler is ignored for
	 * other controls.
	 */
	public ModObservingTextInputControl(TextInputControl textInputControl, Mediator mediator,
			EventHandler<ActionEvent> h) {
		this(textInputControl, mediator);
		if (h != null && textInputControl instanceof TextField) {
			((TextField) textInputControl).setOnAction(h);
		}
	}

	/**
	 * constructor with max length, mediator and action handler for a text field; the handler is
	 * ignored for other controls.
	 */
	public ModObservingTextInputControl(TextInputControl textInputControl, Integer maxLength,
			Mediator mediator, EventHandler<ActionEvent> h) {
		this(textInputControl, mediator, h);
		maxLength_ = maxLength;
	}

	@Override
	public String getValue() {
		// Trimmed here, but the change listener compares the raw text, so whitespace still counts
		// there.
		return textInputControl_.getText().trim();
	}

	@Override
	protected void setValueIntoControl(String value) {
		textInputControl_.setText(value);
	}

	@Override
	public void clear() {
		setValue("");
	}

	public void setEditable(boolean value) {
		textInputControl_.setEditable(value);
	}

	public void setMaxLength(int len) {
		maxLength_ = len;
	}

	public void setPromptText(String t) {
		textInputControl_.setPromptText(t);
	}

	public boolean isEmpty() {
		return getValue().isEmpty();
	}
}
