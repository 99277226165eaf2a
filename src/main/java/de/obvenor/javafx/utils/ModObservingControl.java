package de.obvenor.javafx.utils;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.Control;

/**
 * Gives full access to the underlying control and uses the change listeners of the control to
 * store the modification and validity status.
 */
public abstract class ModObservingControl<T> implements Mediatus {
	private Control control_;

	protected T originalValue_;
	protected boolean modified_;
	protected boolean valid_ = true;
	protected boolean ignoreChangeEvents_;
	protected String unmodStyle_ = "-fx-control-inner-background: -fx-control-unmod-background; ";
	protected String modStyle_ = "-fx-control-inner-background: -fx-control-mod-background; ";
	protected String validStyle_ = "-fx-text-fill: -fx-text-inner-color;";
	protected String invalidStyle_ = "-fx-text-fill: #ff3333;";

	protected KeyValueValidator<T> validator_;

	/**
	 * Hook run before each observed change; returning false drops the event with no state update
	 * or mediator call.
	 */
	protected boolean isValidChange(@SuppressWarnings("unused") T oldVal,
			@SuppressWarnings("unused") T newVal) {
		return true;
	}

	/**
	 * Recomputes validity but does not restyle; the style follows on the next change, settle,
	 * reset or setValue.
	 */
	public void setValidator(KeyValueValidator<T> validator) {
		validator_ = validator;

		valid_ = validator_ == null /* always valid when no validator */
				|| validator_.isValid(getValue());
	}

	/**
	 * Checks the current value directly, whereas valid_ is refreshed only on events.
	 */
	public boolean hasValidValue() {
		return validator_ == null || validator_.isValid(getValue());
	}

	private void setStyle() {
		if (modified_) {
			if (valid_) {
				control_.setStyle(modStyle_ + validStyle_);
			} else {
				control_.setStyle(modStyle_ + invalidStyle_);
			}
		} else {
			if (valid_)
				control_.setStyle(unmodStyle_ + validStyle_);
			else
				control_.setStyle(unmodStyle_ + invalidStyle_);
		}
	}

	private ChangeListener<? super T> createChangeListener(Mediator mediator) {
		return (o, oldVal, newVal) -> {
			if (ignoreChangeEvents_ || !isValidChange(oldVal, newVal))
				return;

			String chg = "";

			// check if modified value
			if (!originalValue_.equals(newVal) != modified_) { // comparing against negation
				modified_ = !modified_;
				chg += modified_ ? "ToModified" : "ToUnmodified";
			}

			// check if valid value
			if (validator_ != null && validator_.isValid(newVal) != valid_) {
				valid_ = !valid_;
				chg += valid_ ? "ToValid" : "ToInvalid";
			}

			// Plain "changed" means no state flipped; otherwise suffixes combine, e.g.
			// "changedToModifiedToInvalid".
			if (chg.isEmpty()) {
				mediator.handle("changed", this);
			} else {
				setStyle();
				mediator.handle("changed" + chg, this);
			}
		};
	}

	/**
	 * Each call adds another listener, so calling it twice notifies the mediator twice per change.
	 */
	final void setMediator(Mediator mediator) {
		addChangeListener(createChangeListener(mediator));
	}

	protected abstract void addChangeListener(ChangeListener<? super T> listener);

	public ModObservingControl(Control control) {
		control_ = control;
	}

	public Control getObservedControl() {
		return control_;
	}

	public final boolean isModified() {
		return modified_;
	}

	public void setDisable(boolean value) {
		control_.setDisable(value);
	}

	/**
	 * set the current value into the original value without further listener notification
	 */
	public void settle() {
		if (modified_) {
			originalValue_ = getValue();
			modified_ = false;
			valid_ = validator_ == null || validator_.isValid(originalValue_);
			setStyle();
		}
	}

	/**
	 * reset value into the original value without further listener notification
	 */
	public void reset() {
		if (modified_) {
			setValue(originalValue_);
			modified_ = false;
			valid_ = validator_ == null || validator_.isValid(originalValue_);
			setStyle();
		}
	}

	public void setModUnmodStyles(String modStyle, String unmodStyle) {
		modStyle_ = modStyle;
		unmodStyle_ = unmodStyle;
	}

	/**
	 * clear() the value to some null-ish state without further listener notification
	 */
	public abstract void clear();

	public abstract T getValue();

	/*
	 * set the value into the underlying control
	 */
	protected abstract void setValueIntoControl(T value);

	/**
	 * set the value into the control without further listener notification
	 */
	public final void setValue(T value) {
		// Keeps the control's own listener from treating this programmatic set as a user change.
		ignoreChangeEvents_ = true;
		setValueIntoControl(value);
		originalValue_ = value;
		modified_ = false;
		valid_ = validator_ == null || validator_.isValid(value);
		setStyle();
		ignoreChangeEvents_ = false;
	}

	public void requestFocus() {
		control_.requestFocus();
	}
}
