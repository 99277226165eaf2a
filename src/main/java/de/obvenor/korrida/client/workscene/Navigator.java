/*
 * Builds and drives a browser pane: an address field and a load button above a WebView, reporting
 * page loads, load actions and text selections to a mediator. An address is normalized and stored
 * as the URL to load, announced to the mediator when it came from the field, and then loaded. When
 * the normalized address equals the page already shown, the scroll position is captured first and
 * restored once loading succeeds. On success the shown URL and title are recorded; on mouse
 * release the selection is widened to whole tokens and forwarded if it is within a configured
 * length. The address field reports its modification changes back through handle, which keeps the
 * load button enabled only while the field holds text.
 */
package de.obvenor.korrida.client.workscene;

import de.ixmedor.util.collection.Pair;
import de.ixmedor.util.config.Props;
import de.ixmedor.util.localize.Localizer;
import de.obvenor.javafx.utils.ErrorAlert;
import de.obvenor.javafx.utils.GUILocalizer;
import de.obvenor.javafx.utils.GridPaneConstraints;
import de.obvenor.javafx.utils.Mediator;
import de.obvenor.javafx.utils.Mediatus;
import de.obvenor.javafx.utils.ModObservingTextInputControl;
import de.obvenor.korrida.common.CharDefsPlainText;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebErrorEvent;
import javafx.scene.web.WebView;

/**
 * Maintains the web browser area of the application
 */
public class Navigator implements Mediator, Mediatus {
    private final Props props_;
    private ModObservingTextInputControl addressField_;
    private Button buLoad_;
    private final WebEngine webEngine_;
    private final WebView webView_;
    private String urlShown_;
    private String titleShown_;
    private String selectedText_;
    private final Mediator mediator_;
    /**
     * Set by loadURL only when the target equals the URL already shown, and null otherwise; the
     * SUCCEEDED listener restores it after the reload.
     */
    private Pair<Integer, Integer> scrollPosition_;
    /**
     * Holds the normalized address, assigned before the mediator hears LoadActionEvent, so a
     * listener can read or replace it through getURLToLoad.
     */
    private String urlToLoad_;

    
    /**
     * Trims the string, drops a trailing slash and prepends "http://"
     * if no protocol is given.
     */
    private static String normalizeURLString(String s) throws MalformedURLException {
        try {
            s = s.trim();
            if (s.endsWith("/")) {
                s = s.substring(0, s.length() - 1);
            }
            URL u = new URL(s.trim());
            return u.toString();
        } catch (MalformedURLException e) {
            if (e.getMessage().startsWith("no protocol:")) {
                return normalizeURLString("http://" + s);
            } else {
                throw e;
            }
        }
    }
    
    /**
     * Retrieve the selected text from a web engine and extend it on both sides
     * to whole tokens.
     * 
     * @param engine The engine from which the selected text is to be retrieved
     * @return The extended text selection
     */
    private static String getWholeTokenSelection(WebEngine engine) {
        // Only the first range of the selection is examined.
        final String RANGE = "window.getSelection().getRangeAt(0)";
        final String SC = RANGE + ".startContainer.textContent";
        final String EC = RANGE + ".endContainer.textContent";        
        String selection = (String)engine.executeScript("window.getSelection().toString()");
                
        selection = selection.trim();
        // A selection that is empty after trimming returns at once, before any range offsets are
        // queried.
        if (selection.isEmpty()) {
            return "";
        } else {
            String scText = (String)engine.executeScript(SC);
            int so = (Integer)engine.executeScript(RANGE + ".startOffset");
            // Start side: if the character at the start offset is not a self token, characters are
            // prepended, walking left until a self token or the container start. If isSelfToken is
            // false for letters, selecting "llo" at offset 2 of "hello world" grows to "hello".
            if (so < scText.length() && !CharDefsPlainText.isSelfToken(scText.charAt(so))) {
                while (so > 0 && !CharDefsPlainText.isSelfToken(scText.charAt(so - 1))) {
                    --so;
                    selection = scText.charAt(so) + selection;
                }
            }
            
            String ecText = (String)engine.executeScript(EC);
            int eo = (Integer)engine.executeScript(RANGE + ".endOffset");
            // End side mirrors this: it looks at the character just before the end offset and
            // appends characters from the end offset rightward until a self token or the container
            // end.
            if (eo > 0 && !CharDefsPlainText.isSelfToken(ecText.charAt(eo - 1))) {
                while (eo < ecText.length() && !CharDefsPlainText.isSelfToken(ecText.charAt(eo))) {
                    selection += ecText.charAt(eo++);                
                }
            }

            return selection;
        }
    }
    
    /**
     * Reads document.body's scroll offsets as x then y; the casts expect the script engine to
     * return Integer values.
     */
    private Pair<Integer, Integer> getScrollPosition() {
        return new Pair<> (
                (Integer)webEngine_.executeScript("document.body.scrollLeft"),
                (Integer)webEngine_.executeScript("document.body.scrollTop"));
    }
    
    private void scrollTo(int x, int y) {
        webEngine_.executeScript("window.scrollTo(" + x + ", " + y + ")");    
    }
    /**
     * Both the field's action handler and the button route to loadActionChosen. The field length
     * limit comes from props and defaults to 4096.
     */
    public Navigator(Mediator mediator, Props props) {
        mediator_ = mediator;
        props_ = props;
        
        addressField_ = new ModObservingTextInputControl(new TextField(),
            props_.get("address-field-max-length", 4096),
            this, event -> loadActionChosen());
        
        buLoad_ = GUILocalizer.button("LoadPage", e -> loadActionChosen());

        webView_ = new WebView();
        webEngine_ = webView_.getEngine();
        
        webEngine_.setOnError(new EventHandler<WebErrorEvent>() {
            @Override
            public void handle(WebErrorEvent event) {
                ErrorAlert.alert(Localizer.localize("ErrorLoadingPage"), event.getMessage());
            }
        });
        webEngine_.getLoadWorker().stateProperty().addListener(
            new ChangeListener<Worker.State>() {
                @Override
                public void changed(ObservableValue<? extends Worker.State> ov,
                                        Worker.State oldState, Worker.State newState) {
                    if (newState == Worker.State.SUCCEEDED) {
                        urlShown_ = webEngine_.getLocation();
                        titleShown_ = (String)webEngine_.executeScript("document.title"); // the title property is updated later
                        // The scroll position is restored before PageLoaded is sent, so the
                        // mediator sees the page already scrolled.
                        if (scrollPosition_ != null) {
                            scrollTo(scrollPosition_.t_, scrollPosition_.u_);
                        }
                        mediator_.handle("PageLoaded", Navigator.this);
                    } else if (newState == Worker.State.FAILED) {
                        // A FAILED load may carry no exception, so the alert is built either with
                        // or without one.
                        if (webEngine_.getLoadWorker().getException() != null) {
                            ErrorAlert.alert(Localizer.localize("ErrorLoadingPage"),
                                webEngine_.getLoadWorker().getException());
                        } else {
                            ErrorAlert.alert(Localizer.localize("ErrorLoadingPage"));                            
                        }
                    }
                }
            }
        );
        
        webView_.setOnMouseReleased(e -> {
            // Right and middle button releases are ignored, so only other clicks update the
            // selection.
            if (!e.isSecondaryButtonDown() && !e.isMiddleButtonDown()) {
                selectedText_ = getWholeTokenSelection(webEngine_);
                if (!selectedText_.isEmpty()) {
                    // An overlong selection still replaces selectedText_, but the mediator is not
                    // told. Instead an alert reports the actual length and the limit, which
                    // defaults to 150.
                    if (selectedText_.length() > props_.get("selection-max-length", 150)) {
                        ErrorAlert.alert(
                            Localizer.localize("OverlyLongTextSelection"),
                            MessageFormat.format(
                                Localizer.localize("OverlyLongTextSelectionExplanation"),
                                selectedText_.length(),
                                props_.get("selection-max-length", 150)
                            )
                        );
                    } else {
                        mediator_.handle("TextSelected", Navigator.this);
                    }
                }
            }
        });
    }
    
    /**
     * Each call makes a new grid but reuses the same field, button and WebView nodes. The button
     * starts disabled until the field reports a change. Row 0 keeps its height while row 1, the
     * page, takes the remaining space.
     */
    public Pane getPagePane() {
        GridPane grid = new GridPane();
        grid.setVgap(10);
        grid.setHgap(30);
        grid.setPadding(new Insets(5, 5, 5, 5));
        GridPaneConstraints.setForColumns(grid, Priority.ALWAYS);
        GridPaneConstraints.setForRows(grid, Priority.NEVER, Priority.ALWAYS);

        HBox box = new HBox();
        box.setSpacing(10.0);

        buLoad_.setDisable(true);
        box.getChildren().addAll(
            GUILocalizer.label("Address"), addressField_.getObservedControl(), buLoad_);

        HBox.setHgrow(addressField_.getObservedControl(), Priority.ALWAYS);
        
        grid.add(box, 0, 0);
        grid.add(webView_, 0, 1);
        
        return grid;
    }
    
    public String getSelectedText() {
        return selectedText_;
    }
    
    public String getURLShown() {
        return urlShown_;
    }
    
    public String getTitleShown() {
        return titleShown_;
    }
    
    public String getURLToLoad() {
        return urlToLoad_;
    }
    
    public void setURLToLoad(String value) {
        urlToLoad_ = value;
    }
    
    private void adjustEnablements() {
        // The button stays disabled exactly while the address field is empty.
        buLoad_.setDisable(addressField_.isEmpty());
    }
    
    /**
     * The order matters: normalize, optionally notify the mediator, compare with the shown URL to
     * decide on scroll restore, then load. An empty string is ignored silently. A malformed
     * address gets the localized alert, and any other failure is reported with the raw input.
     */
    private void loadURL(String url, boolean mediated) {
        if (url.isEmpty()) {
            return;
        }
        try {
            urlToLoad_ = normalizeURLString(url);
            if (mediated) {
                mediator_.handle("LoadActionEvent", this);
            }
            if (urlToLoad_.equals(urlShown_)) {
                scrollPosition_ = getScrollPosition();
            } else {
                scrollPosition_ = null;
            }
            webEngine_.load(urlToLoad_);
        } catch (MalformedURLException e) {
            ErrorAlert.alert(Localizer.localize("MalformedURL"), e);
        } catch (Throwable e) {
            ErrorAlert.alert("Error loading page " + url, e);
        }        
    }
    
    /**
     * Programmatic loads skip the LoadActionEvent notification; only loads started from the field
     * announce themselves.
     */
    public void loadURL(String url) {
        loadURL(url, false);
    }

    
    private void loadActionChosen() {
        loadURL(addressField_.getValue(), true);
    }
    
    public void setAddressFieldText(String value) {
        // After the value is set, enablement is recomputed here so that the button matches the new
        // text.
        addressField_.setValue(value);
        adjustEnablements();
    }
    
    /**
     * Resets the shown page data and the selection, empties the address field, blanks the WebView
     * and disables the load button.
     */
    public void clear() {
        titleShown_ = "";
        urlShown_ = "";
        selectedText_ = null;
        addressField_.clear();
        webEngine_.loadContent("");
        adjustEnablements();
    }

    @Override
    public void handle(String event) {
        // No handling
    }

    @Override
    public void handle(String event, Mediatus mediatus) {
        // Only events coming from the address field are handled. Both modification transitions
        // re-evaluate whether the load button may be used, and other event names are ignored.
        if (mediatus == addressField_) {
            switch (event) {
                case "changedToModified":
                    adjustEnablements();
                    break;
                case "changedToUnmodified":
                    adjustEnablements();
                    break;                
            }
        }
    }
}
