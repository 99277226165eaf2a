package de.obvenor.javafx.utils;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.ChoiceBox;

/**
 * Stores a modification state for a choice box.
 */
public class ModObservingChoiceBox<T> extends ModObservingControl<T> {
	private ChoiceBox<T> choiceBox_;

	/**
	 * NOTE: list needs to be complete at construction time
	 */
	public ModObservingChoiceBox(ChoiceBox<T> choiceBox) {
		super(choiceBox);
		choiceBox_ = choiceBox;

		// To enable checking modification, we initialize at least to the first item

		if (!choiceBox_.getItems().isEmpty()) {
			T v = choiceBox_.getValue();
			if (v == null) {
				// setValue records the first item as the original without notifying listeners.
				setValue(v = choiceBox_.getItems().get(0));
			}

			originalValue_ = v;
		}
	}

	@Override
	public T getValue() {
		return choiceBox_.getValue();
	}

	@Override
	protected void setValueIntoControl(T value) {
		choiceBox_.getSelectionModel().select(value);
	}

	@Override
	protected void addChangeListener(ChangeListener<? super T> listener) {
		choiceBox_.getSelectionModel().selectedItemProperty().addListener(listener);
	}

	@Override
	public void clear() {
		if (!choiceBox_.getItems().isEmpty()) {
			// Clearing selects the first item rather than null; with no items it does nothing.
			setValue(choiceBox_.getItems().get(0));
		}
	}
}
