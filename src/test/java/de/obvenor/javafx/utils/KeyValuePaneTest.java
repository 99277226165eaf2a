/*
 * Tests KeyValuePane and its validators on the JavaFX thread through fx, which starts the toolkit
 * once and waits for each task. The first test follows one pane through edits and checks validity,
 * the modified state and the events its Mediator gets. The second checks that controls made by
 * GUILocalizer can be collected once dropped, while a control still referenced follows a locale
 * change.
 */
package de.obvenor.javafx.utils;

import static org.junit.jupiter.api.Assertions.*;

import de.ixmedor.util.localize.Localizer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

class KeyValuePaneTest {

	private static <T> T fx(Callable<T> c) throws Exception {
		// Platform.startup throws IllegalStateException when the toolkit is already running, which
		// happens from the second call on, so that case is ignored.
		try { Platform.startup(() -> {}); } catch (IllegalStateException alreadyStarted) { }
		// Without this the toolkit may shut down once no window is open, and later runLater calls
		// would never run.
		Platform.setImplicitExit(false);
		FutureTask<T> task = new FutureTask<>(c);
		Platform.runLater(task);
		// Waits at most 10 seconds; an exception thrown in the task comes back as an
		// ExecutionException and fails the test.
		return task.get(10, TimeUnit.SECONDS);
	}

	@Test
	void typedValuesAreValidatedLimitedAndTrackedAsModified() throws Exception {
		assertTrue(KeyValueValidator.email_.isValid("eva@example.org"));
		// Each rejected address breaks one rule: no @, two @, nothing before or after the @, a
		// leading dot, or a trailing dot in the domain.
		for (String bad : new String[] {"eva", "eva@@example.org", "eva@x@y", "@example.org", "eva@", ".eva@example.org", "eva@example."})
			assertFalse(KeyValueValidator.email_.isValid(bad), bad);

		List<String> events = new ArrayList<>();
		TextField name = fx(TextField::new), mail = fx(TextField::new);
		KeyValuePane kvp = fx(() -> {
			// The mediator only records event names, so the test can check which state changes
			// were reported and in what order.
			KeyValuePane p = new KeyValuePane(1, 35, false, new Mediator() {
				@Override
				public void handle(String event, Mediatus mediatus) { events.add(event); }
			});
			p.add(KeyValuePane.item("Name", name).required().validate(KeyValueValidator.nonEmpty_).maxLength(5))
			 .add(KeyValuePane.item("EMailAddress", mail).validate(KeyValueValidator.email_));
			// Values given through setValue become the original values, which is why the pane is
			// not modified right after construction.
			p.setValue("Name", "eva");
			p.setValue("EMailAddress", "eva@example.org");
			return p;
		});
		assertTrue(kvp.isValid());
		assertFalse(kvp.isModified());

		fx(() -> { mail.setText("eva@"); return null; });
		// Making the mail text invalid changes validity and the modified state at once, and both
		// are reported as one combined event.
		assertEquals(List.of("ToModifiedToInvalid"), events);
		assertFalse(kvp.isValid());
		assertTrue(kvp.isModified());

		// longer than allowed: the text is refused
		assertEquals("eva", fx(() -> { name.setText("evelyn"); return name.getText(); }));

		fx(() -> { mail.setText("eva@example.org"); return null; });
		// Returning the field to its original value reports the reverse pair in one event.
		assertEquals("ToUnmodifiedToValid", events.get(events.size() - 1));
		assertTrue(kvp.isValid());
		assertFalse(kvp.isModified());

		// values are read trimmed; reset brings back the value set last, settle makes the current one the original
		assertEquals("ada", fx(() -> { name.setText(" ada "); return kvp.getValue("Name", String.class); }));
		assertTrue(kvp.isModified());
		assertEquals("eva", fx(() -> { kvp.reset(); return name.getText(); }));
		assertFalse(kvp.isModified());
		// settle makes "ada" the new original, so writing "eva" afterwards counts as a change.
		fx(() -> { name.setText("ada"); kvp.settle(); return null; });
		assertFalse(kvp.isModified());
		fx(() -> { name.setText("eva"); return null; });
		assertTrue(kvp.isModified());
		// one field back to its original value: the pane stays modified while another one is
		fx(() -> { mail.setText("ada@example.org"); mail.setText("eva@example.org"); return null; });
		assertTrue(kvp.isModified());
	}

	@Test
	void discardedControlsAreFreedAndLiveOnesFollowTheLocale() throws Exception {
		// live is held strongly for the locale check at the end; the label and the choice box made
		// next are reachable only through weak references.
		Label live = fx(() -> GUILocalizer.label("City"));
		WeakReference<Label> label = fx(() -> new WeakReference<>(GUILocalizer.label("City")));
		WeakReference<ChoiceBox<String>> box = fx(() -> new WeakReference<>(GUILocalizer.choiceBox("PagePresentation_", "Source")));
		// Up to 50 rounds of System.gc() with 20 ms pauses; the loop ends early once both
		// references are cleared.
		for (int i = 0; i < 50 && (label.get() != null || box.get() != null); i++) {
			System.gc();
			Thread.sleep(20);
		}
		assertNull(label.get());
		assertNull(box.get());

		Locale loc0 = fx(Localizer::getLocale);
		try {
			// Picks US or GERMANY, whichever has a different language from the current locale, so
			// the label's text must change.
			fx(() -> { Localizer.setLocale(loc0.getLanguage().equals("de") ? Locale.US : Locale.GERMANY); return null; });
			// The label made for "City" shows the text of the key "Label_City".
			assertEquals(Localizer.localize("Label_City"), live.getText());
			assertNotEquals(Localizer.localize("Label_City", loc0), live.getText());
		} finally {
			fx(() -> { Localizer.setLocale(loc0); return null; });
		}
	}
}
