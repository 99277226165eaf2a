package de.obvenor.javafx.utils;

import java.util.HashMap;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.text.Text;

/**
 * A base pane for generating key/value CRUD dialogs.
 * 
 * The pane supports key over value and key to the left of value; one or more items per line.
 * 
 * Each item is specified through a Item object which contains the key and the control. The specific
 * type of control, e.g. a TextField or a CheckBox, is abstracted into the ModObservingControl
 * class.
 * 
 * Adding new items can therefore be done through the add(Item, span) method.
 */
public class KeyValuePane extends GridPane implements Mediatus, Mediator {
	// key to control
	private final Map<String, ModObservingControl<?>> controls_ = new HashMap<>();

	// currently active position within the grid
	private int row_ = 0;
	private int col_ = 0;
	/**
	 * Used by withItemSpan() to widen the item added last.
	 */
	private Node lastValueNode_;

	private final boolean keyValueOrientationVertical_;

	private final int maxItemsPerLine_;
	/**
	 * Counts items in the current line, including extra items taken by spans. Zero means the line
	 * is still empty.
	 */
	private int itemsInLine_ = 0;

	private boolean modified_;
	/**
	 * Starts as false, so isValid() reports false until setValue(), revalidate() or a "ToValid"
	 * event sets it.
	 */
	private boolean valid_;

	private final Mediator mediator_;
	/**
	 * Set while reset() and clear() run, so the control changes they cause are not published to
	 * the mediator.
	 */
	private boolean ignoreChangeEvents_;

	/**
	 * constructor
	 *
	 * @param maxItemsPerLine
	 *            how many items can there be on one line?
	 * @param keyPercent
	 *            percent width of the key labels; only used if the key is displayed to the left
	 *            of the value
	 * @param keyValueOrientationVertical
	 *            if true, key is displayed over value; otherwise to the left
	 * @param mediator
	 *            if this pane is used in conjuction with other panes, a common mediator can be
	 *            supplied in order to create cross influence between the parts of the whole
	 *            application; receives the events this pane publishes for its controls;
	 *            <em>careful:</em> May not be null.
	 */
	public KeyValuePane(int maxItemsPerLine, double keyPercent, boolean keyValueOrientationVertical,
			Mediator mediator) {
		mediator_ = mediator;

		setHgap(10);
		setVgap(10);
		setPadding(new Insets(5, 5, 5, 5));

		maxItemsPerLine_ = maxItemsPerLine;
		keyValueOrientationVertical_ = keyValueOrientationVertical;

		// Key and value shares are split across the items of a line. E.g. 2 items and keyPercent
		// 40 give keys 20% and values 30% each, for a total of 2 * (20 + 30) = 100.
		double valuePercent = (100 - keyPercent) / maxItemsPerLine;
		keyPercent = keyPercent / maxItemsPerLine;

		// Horizontal layout uses two columns per item: even index is the key, odd index is the
		// value. Vertical layout uses one column per item, with the key above the value.
		for (int i = 0; i < (keyValueOrientationVertical ? maxItemsPerLine : maxItemsPerLine * 2); i++) {
			if (!keyValueOrientationVertical) {
				ColumnConstraints kcc = new ColumnConstraints();
				// With keyPercent 0 no percent widths are set, and all columns grow alike.
				if (keyPercent == 0) {
					kcc.setHgrow(Priority.ALWAYS);
				} else {
					kcc.setPercentWidth(i % 2 == 0 ? keyPercent : valuePercent);
				}
				getColumnConstraints().add(kcc);
			} else {
				ColumnConstraints vcc = new ColumnConstraints();
				vcc.setHgrow(Priority.ALWAYS);
				getColumnConstraints().add(vcc);
			}
		}

		// This applies to row 0 only. Later rows use the GridPane defaults.
		RowConstraints rc = new RowConstraints();
		rc.setVgrow(Priority.NEVER);
		getRowConstraints().add(rc);
	}

	/**
	 * something to start with
	 */
	public KeyValuePane(Mediator mediator) {
		this(1, 40.0, false, mediator);
	}

	public KeyValuePane(String title, Mediator mediator) {
		this(1, 40.0, false, mediator);

		// The title is registered under its plain ID without the "Label_" prefix. It spans key and
		// value columns, and items start on the next row.
		add(GUILocalizer.register(new Label(), title), 0, row_++, 2, 1);
	}

	/**
	 * Registers the key under "Label_" + name. A required key gets a trailing "*".
	 */
	private void addLabel(String name, boolean required) {
		Label label = GUILocalizer.label(name);

		Node o;
		if (required) {
			HBox box = new HBox();
			box.getChildren().addAll(label, new Text("*"));
			o = box;
		} else
			o = label;

		add(o, col_, row_);

		// Vertical keys sit on the bottom edge of their cell, just above the value. Horizontal
		// keys are top right aligned, next to their value.
		if (keyValueOrientationVertical_) {
			GridPane.setValignment(o, VPos.BOTTOM);
		} else {
			GridPane.setValignment(o, VPos.TOP);
			GridPane.setHalignment(o, HPos.RIGHT);
		}
	}

	/**
	 * Vertical layout puts the value under its key in the same column. Horizontal layout puts it
	 * in the next column, so each item uses two columns.
	 */
	private void addValueNode(Node node) {
		if (keyValueOrientationVertical_) {
			add(node, col_, row_ + 1);
		} else {
			add(node, ++col_, row_);
		}
		col_++; // move on to the next item

		GridPane.setValignment(node, VPos.TOP);
		GridPane.setHalignment(node, HPos.LEFT);

		GridPane.setHgrow(node, Priority.ALWAYS);

		// Wraps to a new line once the line holds maxItemsPerLine items.
		if (++itemsInLine_ == maxItemsPerLine_)
			newLine();

		// Set after a possible newLine(), so it still refers to the node just added.
		lastValueNode_ = node;
	}

	/**
	 * the last added item expands over the given number of items
	 *
	 * @param itemSpan
	 *            over how many items does the last added item span?
	 * @return this
	 */
	public KeyValuePane withItemSpan(int itemSpan) {
		if (this.lastValueNode_ == null)
			throw new IllegalStateException(
					"Cannot define a column span: no item has been added yet.");

		// A span of 1 or less changes nothing.
		if (itemSpan < 2) // lower than 2, no point in going any further than here
			return this;

		// temp column span value
		// two cells make up an item: one key label, one value node
		// this spans over all.
		int colSpan = keyValueOrientationVertical_ ? itemSpan : itemSpan * 2 - 1;
		// Horizontal: itemSpan 2 gives colSpan 3, i.e. this value cell plus the next item's key
		// and value cells. Vertical: itemSpan 2 gives colSpan 2.
		GridPane.setColumnSpan(lastValueNode_, colSpan);

		col_ += colSpan - 1; // set col_ to the next free value
		itemsInLine_ += itemSpan - 1; // this item takes how much space?

		// Uses >= because a span can push the count past the maximum. The line is closed then as
		// well.
		if (itemsInLine_ >= maxItemsPerLine_)
			this.newLine();

		return this;
	}

	/**
	 * generic class for adding new keyed items
	 */
	public static class Item<T> {
		private String key_;
		private ModObservingControl<T> control_;
		private boolean required_;
		private Mediator mediator_;

		public Item(String key, ModObservingControl<T> control) {
			key_ = key;
			control_ = control;
		}

		/**
		 * sets the prompt text of a text input component.
		 *
		 * @param t
		 *            the prompt text
		 * @throws IllegalArgumentException
		 *             if the underlying control is not a text input control
		 */
		public Item<T> promptText(String t) {
			// Only text input wrappers support prompt text. Other control types fail at once
			// rather than silently ignoring it.
			if (!(control_ instanceof ModObservingTextInputControl)) {
				throw new IllegalArgumentException(
						"promptText() does not apply to control of type " + control_.getClass());
			}
			((ModObservingTextInputControl) control_).setPromptText(t);
			return this;
		}

		public Item<T> validate(KeyValueValidator<T> validator) {
			control_.setValidator(validator);
			return this;
		}

		public Item<T> disabled() {
			control_.setDisable(true);
			return this;
		}

		/**
		 * makes the underlying text input component readonly
		 *
		 * @throws IllegalArgumentException
		 *             if the underlying control is not a text input control
		 */
		public Item<T> readonly() {
			if (!(control_ instanceof ModObservingTextInputControl)) {
				throw new IllegalArgumentException(
						"readonly() does not apply to control of type " + control_.getClass());
			}
			((ModObservingTextInputControl) control_).setEditable(false);
			return this;
		}

		/**
		 * make a given item required. Can be used with all control types.
		 */
		public Item<T> required() {
			required_ = true;
			return this;
		}

		/**
		 * sets a max length of a text input component.
		 *
		 * @throws IllegalArgumentException
		 *             if the underlying control is not a text input control
		 */
		public Item<T> maxLength(Integer value) {
			if (!(control_ instanceof ModObservingTextInputControl)) {
				throw new IllegalArgumentException(
						"maxLength() does not apply to control of type " + control_.getClass());
			}
			((ModObservingTextInputControl) control_).setMaxLength(value);
			return this;
		}

		/**
		 * handles an action within a text field component.
		 *
		 * @throws IllegalArgumentException
		 *             if the underlying control is not a text field
		 */
		public Item<T> handlingAction(EventHandler<ActionEvent> h) {
			// Checks the observed control, not the wrapper. Only a TextField qualifies, so other
			// text inputs are rejected.
			if (!(control_.getObservedControl() instanceof TextField)) {
				throw new IllegalArgumentException(
						"handlingAction() does not apply to control of type "
								+ control_.getClass());
			}
			((TextField) control_.getObservedControl()).setOnAction(h);
			return this;
		}

		/**
		 * The extra mediator is combined with the pane in add(), so the pane still sees every
		 * event.
		 */
		public Item<T> mediator(Mediator mediator) {
			mediator_ = mediator;
			return this;
		}
	}

	/**
	 * shorthand for Item creation
	 */
	public static <T> Item<T> item(String key, ChoiceBox<T> cb) {
		return new Item<>(key, new ModObservingChoiceBox<>(cb));
	}

	public static Item<Boolean> item(String key, CheckBox cb) {
		return new Item<>(key, new ModObservingCheckBox(cb));
	}

	public static Item<String> item(String key, TextInputControl c) {
		return new Item<>(key, new ModObservingTextInputControl(c));
	}

	public static Item<String> item(String key) {
		return item(key, new TextField());
	}

	public KeyValuePane add(Item<?> item, Integer spans) {
		// The mediator is wired first, so events from the control reach the pane, and the extra
		// mediator if one was given.
		item.control_.setMediator(item.mediator_ != null ? new CompositeMediator(this, item.mediator_) : this);

		addLabel(item.key_, item.required_);

		// A duplicate key replaces the earlier control in the map. Both controls stay in the grid.
		controls_.put(item.key_, item.control_);

		addValueNode(item.control_.getObservedControl());

		if (spans != null)
			withItemSpan(spans);

		return this;
	}

	public KeyValuePane add(Item<?> item) {
		return add(item, null);
	}

	/**
	 * Will continue in a new line.
	 *
	 * @return this pane
	 */
	public KeyValuePane newLine() {
		// Calling this on an empty line does nothing, so repeated calls never leave blank rows.
		if (itemsInLine_ == 0) { // don't start a new line if there's no item in the current one
			return this;
		}

		// Vertical lines use two grid rows, one for keys and one for values.
		if (keyValueOrientationVertical_)
			row_ += 2; // create two rows for each items row if key and value go in two lines
		else
			row_++;

		col_ = 0;
		itemsInLine_ = 0;

		return this;
	}

	// read access to the controls

	/**
	 * @return the value inside a control, casted into the requested type
	 */
	public <T> T getValue(String key, Class<T> clazz) {
		// clazz only fixes T and nothing is checked here. A type mismatch surfaces as a
		// ClassCastException where the caller uses the result.
		@SuppressWarnings("unchecked")
		ModObservingControl<T> c = (ModObservingControl<T>) controls_.get(key);
		if (c == null)
			throw new IllegalArgumentException("Not a known key: " + key);

		return c.getValue();
	}

	public boolean hasValue(String key) {
		Object o = getValue(key, Object.class);
		// Null and "" count as no value. Any other object counts, e.g. Boolean.FALSE.
		return o != null && (!(o instanceof String) || !((String) o).isEmpty());
	}

	public void requestFocus(String key) {
		ModObservingControl<?> c = controls_.get(key);
		if (c == null)
			throw new IllegalArgumentException("Not a known key: " + key);

		c.requestFocus();
	}

	// write access to the controls

	public <T> void setValue(String key, T value) {
		@SuppressWarnings("unchecked")
		ModObservingControl<T> c = (ModObservingControl<T>) controls_.get(key);
		if (c == null)
			throw new IllegalArgumentException("Not a known key: " + key);

		c.setValue(value);

		// The flags are recomputed here but not published to the mediator.
		this.valid_ = this.areAllValuesValid();
		this.modified_ = !this.areAllUnmodified();
	}

	/**
	 * resets the values to their "pristine" state.
	 */
	public void reset() {
		ignoreChangeEvents_ = true;
		for (ModObservingControl<?> c : controls_.values()) {
			c.reset();
		}
		// Only the modification flag is reset. valid_ keeps its last value.
		modified_ = false;
		ignoreChangeEvents_ = false;
	}

	/**
	 * clears the values to their "cleared" state.
	 */
	public final void clear() {
		ignoreChangeEvents_ = true;
		for (ModObservingControl<?> c : controls_.values()) {
			c.clear();
		}
		modified_ = false;
		ignoreChangeEvents_ = false;
	}

	/**
	 * settles the content of this pane and resets the modification status to false.
	 */
	public void settle() {
		// Runs without event suppression, so changes caused by settling are still published.
		for (ModObservingControl<?> c : controls_.values()) {
			c.settle();
		}
		modified_ = false;
	}

	private boolean areAllUnmodified() {
		for (ModObservingControl<?> c : controls_.values()) {
			if (c.isModified())
				return false;
		}

		return true;
	}

	public boolean areAllValuesValid() {
		for (ModObservingControl<?> c : controls_.values()) {
			// A disabled control never makes the pane invalid.
			if (!c.getObservedControl().isDisable() && !c.hasValidValue())
				return false;
		}

		return true;
	}

	public boolean isModified() {
		return modified_;
	}

	public boolean isValid() {
		return valid_;
	}

	public void disable(String... controlKeys) {
		for (String key : controlKeys) {
			ModObservingControl<?> c = controls_.get(key);
			if (c == null)
				throw new IllegalArgumentException("Not a known control: " + key);
			c.getObservedControl().setDisable(true);
		}
		revalidate();
	}

	public void enable(String... controlKeys) {
		for (String key : controlKeys) {
			ModObservingControl<?> c = controls_.get(key);
			if (c == null)
				throw new IllegalArgumentException("Not a known control: " + key);
			c.getObservedControl().setDisable(false);
		}
		revalidate();
	}

	public void enable(boolean value, String... controlKeys) {
		for (String key : controlKeys) {
			ModObservingControl<?> c = controls_.get(key);
			if (c == null)
				throw new IllegalArgumentException("Not a known control: " + key);
			c.getObservedControl().setDisable(!value);
		}
		revalidate();
	}

	// a disabled control does not count for validity: publish the change its enabling or disabling makes
	private void revalidate() {
		// Publishes only when validity actually flips. Unchanged validity sends nothing.
		if (valid_ != areAllValuesValid()) {
			valid_ = !valid_;
			mediator_.handle(valid_ ? "ToValid" : "ToInvalid", this);
		}
	}

	/**
	 * for things that don't have a sender
	 */
	@Override
	public void handle(String event) {
		mediator_.handle(event);
	}

	private String evalModificationChange(String event) {
		// Matched as substrings, because one event may carry several changes. "ToUnmodified" does
		// not contain "ToModified", so the two branches never overlap.
		if (event.indexOf("ToModified") > -1) {
			// Only the first modification is published. Later ones return "".
			if (!this.modified_) {
				this.modified_ = true;
				return "ToModified";
			}
		} else if (event.indexOf("ToUnmodified") > -1) {
			// "ToUnmodified" is published only once every control is unmodified again. One control
			// returning to its pristine state while another is still modified sends nothing.
			if (areAllUnmodified()) {
				this.modified_ = false;
				return "ToUnmodified";
			}
		}

		return "";
	}

	private String evalValidityChange(String event) {
		if (event.indexOf("ToValid") > -1) {
			if (areAllValuesValid()) {
				this.valid_ = true;
				return "ToValid";
			}
		} else if (event.indexOf("ToInvalid") > -1) {
			// "ToInvalid" is published only on the valid-to-invalid flip.
			if (this.valid_) {
				this.valid_ = false;
				return "ToInvalid";
			}
		}

		return "";
	}

	@Override
	public void handle(String event, Mediatus mediatus) {
		if (ignoreChangeEvents_)
			return;

		// this pane publishes its own modification and validity changes, or "changed" otherwise
		String chg = evalModificationChange(event) + evalValidityChange(event);
		if (!chg.isEmpty()) {
			mediator_.handle(chg, this);
		} else {
			mediator_.handle("changed", this);
		}
	}
}
