package de.obvenor.korrida.client;

import com.sun.javafx.application.ParametersImpl;

import de.obvenor.javafx.utils.KeyValuePane;
import de.obvenor.javafx.utils.ModObservingControl;
import de.obvenor.korrida.client.loginscene.LoginController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Control;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import korrida.stub.KorridaServerStub;

import org.json.JSONObject;

/**
 * Runs the real client against the server stand-in in this JVM, over QuaraTix on free loopback ports,
 * and lets tests act on its JavaFX thread and answer its dialogs.
 */
public final class ClientHarness {

	/**
	 * Both are set once per JVM and shared by every test class. Only the first start's bundle
	 * folder takes effect: later calls return the running client whatever folder they pass.
	 */
	private static KorridaClient client_;
	private static Stage stage_;

	private ClientHarness() {
	}

	/** The client, started once (with the stand-in) with its login window showing. */
	public static KorridaClient client() throws Exception {
		return client(new File("src/main/resources"));
	}

	/** The client, started once with the stand-in serving the bundles of the given folder. */
	public static synchronized KorridaClient client(File bundleFolder) throws Exception {
		// The method is synchronized and checks for null, so the toolkit, the server and the
		// client are started only once.
		if (client_ == null) {
			// WebView locks its data folder under the home folder: a home of its own lets test JVMs run side by side
			System.setProperty("user.home", Files.createTempDirectory("korrida-home").toString());
			// Platform.startup throws IllegalStateException when JavaFX is already running in this
			// JVM. That case is ignored so the running toolkit is reused.
			try { Platform.startup(() -> {}); } catch (IllegalStateException alreadyStarted) { }
			// Without this, closing the last window would end the JavaFX thread, which every later
			// fx call needs.
			Platform.setImplicitExit(false);
			// Passing 0 for both ports lets free ports be chosen at start. The QuaraTix port is
			// read back below.
			KorridaServerStub.start(0, 0, bundleFolder);
			JSONObject props = new JSONObject(Files.readString(Path.of("src/main/resources/korrida.json")));
			// The client reads its port from the props file, so it must get the port actually
			// bound, not the one in korrida.json.
			props.getJSONObject("quaratix").put("port", KorridaServerStub.getQuaraTixPort());
			Path p = Files.createTempFile("korrida", ".json");
			Files.writeString(p, props.toString());
			KorridaClient c = new KorridaClient();
			// The client is not started through Application.launch, so its parameters are
			// registered by hand. This lets getParameters() in init see --props.
			ParametersImpl.registerParameters(c, new ParametersImpl(new String[] {"--props=" + p}));
			c.init();
			// A Stage may only be created and shown on the JavaFX thread.
			stage_ = fx(() -> { Stage s = new Stage(); c.start(s); return s; });
			// Assigned last, so a failure above leaves client_ null and the next call tries again.
			client_ = c;
		}
		return client_;
	}

	public static Stage stage() {
		return stage_;
	}

	/** Runs on the JavaFX thread and waits for the result. */
	public static <T> T fx(Callable<T> c) throws Exception {
		FutureTask<T> task = new FutureTask<>(c);
		Platform.runLater(task);
		// A task that opens a modal dialog with showAndWait does not return until the dialog
		// closes, so it would time out here after 60 seconds. Use later for such actions.
		return task.get(60, TimeUnit.SECONDS);
	}

	public static void fxRun(Runnable r) throws Exception {
		fx(() -> { r.run(); return null; });
	}

	/** Runs on the JavaFX thread without waiting, for actions that show a modal dialog. */
	public static void later(Runnable r) {
		Platform.runLater(r);
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 50 ms on the calling thread, for at most 60 seconds.
		long end = System.currentTimeMillis() + 60_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Timed out waiting.");
			Thread.sleep(50);
		}
	}

	private static DialogPane showingDialog() {
		// Returns the first showing dialog in Window.getWindows order. With several dialogs open,
		// that order decides which one is answered.
		for (Window w : Window.getWindows())
			if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
				return (DialogPane) w.getScene().getRoot();
		return null;
	}

	/**
	 * Waits for a dialog, returns its title and texts, and closes it with the button of the given
	 * button data (OK_DONE when null).
	 */
	public static String answerDialog(ButtonType answer) throws Exception {
		final DialogPane[] dp = new DialogPane[1];
		// Looks up the dialog on the JavaFX thread. Any exception, such as a timeout while that
		// thread is busy, counts as no dialog yet.
		waitFor(() -> { try { return (dp[0] = fx(ClientHarness::showingDialog)) != null; } catch (Exception e) { return false; } });
		return fx(() -> {
			List<String> texts = new ArrayList<>();
			texts.add(((Stage) dp[0].getScene().getWindow()).getTitle());
			collectTexts(dp[0], texts);
			// With no answer given, picks the first button with OK_DONE data, otherwise the
			// dialog's first button.
			ButtonType bt = answer != null ? answer : dp[0].getButtonTypes().stream()
				.filter(t -> t.getButtonData() == ButtonType.OK.getButtonData()).findFirst().orElse(dp[0].getButtonTypes().get(0));
			((Button) dp[0].lookupButton(bt)).fire();
			return String.join("\n", texts);
		});
	}

	public static String answerDialog() throws Exception {
		return answerDialog(null);
	}

	public static void collectTexts(Node n, List<String> texts) {
		// A Labeled with null text adds nothing. A Text with null text adds null.
		if (n instanceof Labeled && ((Labeled) n).getText() != null)
			texts.add(((Labeled) n).getText());
		else if (n instanceof Text)
			texts.add(((Text) n).getText());
		else if (n instanceof TextInputControl)
			texts.add(((TextInputControl) n).getText());
		if (n instanceof Parent)
			for (Node c : ((Parent) n).getChildrenUnmodifiable())
				collectTexts(c, texts);
	}

	/** Acts like the user typing or choosing values in a pane's controls (key, value, key, value, ...). */
	@SuppressWarnings("unchecked")
	public static void type(KeyValuePane kvp, Object... keyValues) throws Exception {
		// The keys of KeyValuePane's private controls_ map are the names passed in keyValues.
		Map<String, ModObservingControl<?>> controls = field(kvp, "controls_");
		fxRun(() -> {
			// keyValues is read in pairs. An odd count throws ArrayIndexOutOfBoundsException, and
			// an unknown key throws NullPointerException.
			for (int i = 0; i < keyValues.length; i += 2) {
				Control c = controls.get(keyValues[i]).getObservedControl();
				// Any control that is not a text input is cast to ChoiceBox, so the value must be
				// one of its items, such as a Locale for a country.
				if (c instanceof TextInputControl t)
					t.setText((String) keyValues[i + 1]);
				else
					((ChoiceBox<Object>) c).setValue(keyValues[i + 1]);
			}
		});
	}

	/** A private field of the program's own classes, as the program holds it. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object o, String name) throws ReflectiveOperationException {
		// getDeclaredField sees only a class's own fields, hence the walk up the superclasses. A
		// subclass field shadows a same-named one above it.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Registers a new user through the login window and signs in; logs out a user signed in before. */
	public static CUser signInNewUser(String name, String password) throws Exception {
		KorridaClient c = client();
		// A non-null user_ means someone is signed in. Logging out first brings back the login
		// window.
		if (field(c, "user_") != null)
			fxRun(() -> c.handle("logout"));
		LoginController lc = field(c, "loginController_");
		KeyValuePane reg = field(lc, "_registerPane");
		fxRun(() -> {
			reg.setValue("Name", name);
			reg.setValue("Password", password);
			reg.setValue("PasswordRepeat", password);
			reg.setValue("EMailAddress", name + "@example.org");
		});
		// Register shows a modal dialog, so fx would block here until it timed out.
		later(() -> c.handle("register"));
		// Closes the confirmation of the registration with its OK button.
		answerDialog();
		return signIn(name, password);
	}

	/** Signs in through the login window; logs out a user signed in before. */
	public static CUser signIn(String name, String password) throws Exception {
		KorridaClient c = client();
		if (field(c, "user_") != null)
			fxRun(() -> c.handle("logout"));
		KeyValuePane si = field(field(c, "loginController_"), "_signInPane");
		fxRun(() -> {
			si.setValue("Name", name);
			si.setValue("Password", password);
		});
		later(() -> c.handle("signin"));
		// Signing in is done once the stage shows the work scene.
		waitFor(() -> { try { return stage_.getScene() == field(c, "workScene_"); } catch (ReflectiveOperationException e) { return false; } });
		return field(c, "user_");
	}
}
