/*
 * Adapts a check box to the modification tracking of its base class, using the selected state as
 * the value and listening to the selected property.
 */
package de.obvenor.javafx.utils;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.CheckBox;

/**
 * Stores a modification state for a check box.
 */
public class ModObservingCheckBox extends ModObservingControl<Boolean> {
	private CheckBox checkBox_;

	public ModObservingCheckBox(CheckBox checkBox) {
		super(checkBox);
		checkBox_ = checkBox;
		// The state at construction becomes the baseline that later changes are compared against.
		originalValue_ = checkBox_.isSelected();
	}

	@Override
	public Boolean getValue() {
		return checkBox_.isSelected();
	}

	@Override
	protected void setValueIntoControl(Boolean value) {
		checkBox_.setSelected(value);
	}

	@Override
	protected void addChangeListener(ChangeListener<? super Boolean> listener) {
		checkBox_.selectedProperty().addListener(listener);
	}

	@Override
	public void clear() {
		setValue(Boolean.FALSE);
	}
}
