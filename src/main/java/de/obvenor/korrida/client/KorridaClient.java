/*
 * JavaFX desktop client that starts on a login scene, connects lazily to a remote service through
 * a QuaraTix client, and after a successful sign-in swaps in a work scene built from project,
 * page, navigator and corrections controllers. init loads the configuration Props, start shows the
 * login scene and starts the QuaraTix client, and later actions arrive through the two Mediator
 * handle methods. service_, user_ and the controller fields are shared state that sign-in fills
 * and the menu actions, logout and exit read. The static info, warn and error helpers localize
 * their arguments when they are known keys before showing an alert.
 */
package de.obvenor.korrida.client;

import de.ixmedor.util.config.Props;
import de.ixmedor.util.localize.Localizer;
import de.ixmedor.util.localize.ResourceBundleRemoteSource;
import de.ixmedor.util.localize.ResourceBundleSource;
import de.obvenor.javafx.utils.ErrorAlert;
import de.obvenor.javafx.utils.GUILocalizer;
import de.obvenor.javafx.utils.GridPaneConstraints;
import de.obvenor.javafx.utils.HTMLWindow;
import de.obvenor.javafx.utils.InfoAlert;
import de.obvenor.javafx.utils.Mediator;
import de.obvenor.javafx.utils.Mediatus;
import de.obvenor.javafx.utils.WarnAlert;
import de.obvenor.korrida.client.loginscene.LoginController;
import de.obvenor.korrida.client.workscene.AboutBox;
import de.obvenor.korrida.client.workscene.CorrectionsController;
import de.obvenor.korrida.client.workscene.HelpWindow;
import de.obvenor.korrida.client.workscene.LicenseDialog;
import de.obvenor.korrida.client.workscene.Navigator;
import de.obvenor.korrida.client.workscene.PagesController;
import de.obvenor.korrida.client.workscene.ProjectsController;
import de.obvenor.korrida.client.workscene.UserAccountDialog;
import de.obvenor.korrida.client.workscene.UserOptionsDialog;
import de.obvenor.korrida.common.KorridaServiceIF;
import de.obvenor.korrida.common.exceptions.PageNotFoundException;
import de.obvenor.korrida.common.exceptions.ProjectNotFoundException;
import de.obvenor.korrida.common.exceptions.UserExistsException;
import de.obvenor.korrida.common.exceptions.UserHasNoLicenceException;
import de.obvenor.korrida.common.exceptions.UserNotFoundException;
import de.obvenor.korrida.common.exceptions.UserNotLoggedInException;
import de.obvenor.korrida.common.exceptions.WrongLoginTokenException;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.time.ZoneId;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import net.quaratix.QuaraTixClient;
import net.quaratix.exception.QuaraTixConnectingFailedException;
import net.quaratix.exception.QuaraTixException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as the JavaFX Application and as the Mediator that subordinate controllers receive,
 * so their events reach the handle methods below.
 */
public class KorridaClient extends Application implements Mediator {
    static {
        // The static initializer sets this system property when the class is initialized, before
        // init or start run.
        System.setProperty("program", "korrida");
    }

    /**
     * Loaded in init; each controller and the QuaraTix client get their own sub-props from it.
     */
    private Props props_;
    private Stage primaryStage_;

    private LoginController loginController_;
    private Scene loginScene_;

    private ProjectsController projectsController_;
    private Pane projectFieldsPane_;
    private PagesController pagesController_;
    private Pane pageFieldsPane_;
    private Navigator navigator_;

    private CorrectionsController correctionsController_;

    private Scene workScene_;
    private QuaraTixClient quaratixClient_;
    /**
     * Written by the background connect thread and read on the FX thread, hence volatile; null
     * until a connection succeeds and set back to null when connecting fails.
     */
    private volatile KorridaServiceIF service_;
    /**
     * Set by a successful sign-in; exit only attempts a logout when this is non-null.
     */
    private CUser user_;
    /**
     * Created on first use by showHelp and reused afterwards.
     */
    private HTMLWindow helpWindow_;

    /**
     * Guards the connection handshake between ensureService, which waits on it, and
     * connectToService, which notifies it.
     */
    private final Object connectMonitor_ = new Object();

    /**
     * Stage size of the login scene, captured after the first show so that logout can restore it.
     */
    private double stageWidthOfLoginDialog_;
    private double stageHeightOfLoginDialog_;

    /**
     * Title and text are each localized only if Localizer knows them as keys; otherwise they are
     * shown literally, so an already formatted message passes through unchanged.
     */
    public static void info(String title,String text) {
        if(Localizer.containsKey(title)) {
            title = Localizer.localize(title);
        }

        if(Localizer.containsKey(text)) {
            text = Localizer.localize(text);
        }

        InfoAlert.alert(title,text);
    }

    public static void info(String text) {
        if(Localizer.containsKey(text)) {
            text = Localizer.localize(text);
        }

        InfoAlert.alert(text);
    }

    /**
     * Same key-or-literal rule as info, shown as a warning alert.
     */
    public static void warn(String title,String text) {
        if(Localizer.containsKey(title)) {
            title = Localizer.localize(title);
        }

        if(Localizer.containsKey(text)) {
            text = Localizer.localize(text);
        }

        WarnAlert.alert(title,text);
    }

    public static void warn(String text) {
        if(Localizer.containsKey(text)) {
            text = Localizer.localize(text);
        }

        WarnAlert.alert(text);
    }

    /**
     * Same key-or-literal rule as info, shown as an error alert.
     */
    public static void error(String title,String text) {
        if(Localizer.containsKey(title)) {
            title = Localizer.localize(title);
        }

        if(Localizer.containsKey(text)) {
            text = Localizer.localize(text);
        }

        ErrorAlert.alert(title,text);
    }

    public static void error(String text) {
        if(Localizer.containsKey(text)) {
            text = Localizer.localize(text);
        }

        ErrorAlert.alert(text);
    }

    /**
     * Picks the message in three steps: a cause of QuaraTixConnectingFailedException always yields
     * the fixed connection-broken alert and ignores the title; otherwise, if the exception's
     * simple class name is a localization key, that text is shown; otherwise the exception itself
     * is passed to the alert.
     */
    public static void error(String title,Exception e,Object ...args) {
        if(Localizer.containsKey(title)) {
            title = Localizer.localize(title);
        }

        if(e.getCause() instanceof QuaraTixConnectingFailedException) {
            ErrorAlert.alert(
                    Localizer.localize("ConnectToServiceBrokenTitle"),Localizer.localize("ConnectToServiceBrokenText"));
        } else if(Localizer.containsKey(e.getClass().getSimpleName())) {
            String v = Localizer.localize(e.getClass().getSimpleName());

            // Only the presence of {0} is checked; when it is present, all args are passed to
            // MessageFormat, so a sign-in failure can name the entered user name in the message.
            if(v.indexOf("{0}") > -1 && args.length > 0) {
                ErrorAlert.alert(title,MessageFormat.format(v,args));
            } else {
                ErrorAlert.alert(title,v);
            }
        } else {
            ErrorAlert.alert(title,e);
        }
    }

    /**
     * Uses "Error" as the title, which is localized if it is a key.
     */
    public static void error(Exception t) {
        error("Error",t);
    }

    /**
     * Built once; loginController_ exists only after the first call, which is why start calls this
     * before requesting focus on the controller.
     */
    private Scene getLoginScene() {
        if(loginScene_ == null) {
            loginController_ = new LoginController(this,props_.getSubProps("login-controller"));
            Pane lp = loginController_.getLoginPane();
            loginScene_ = new Scene(lp,445,440);
            loginScene_.getStylesheets().add("korrida.css");
        }

        return loginScene_;
    }

    /**
     * Reads the version from project.properties, looked up relative to this class; an IOException
     * yields "Not available", and a missing version key yields null.
     */
    public static String getVersion() {
        Properties properties = new Properties();

        try(InputStream in = KorridaClient.class.getResourceAsStream("project.properties")) {
            properties.load(in);
            return properties.getProperty("version");
        } catch(IOException e) {
            return "Not available";
        }
    }

    private void showAboutDialog() {
        AboutBox ab = new AboutBox(user_,getHostServices());
        ab.show();
    }

    /**
     * After the dialog is confirmed, the user is saved through the service and the local user is
     * refreshed from the response's "user" object; if saving fails, an error is shown and nothing
     * is reassigned.
     */
    private void showUserAccountDialog() {
        UserAccountDialog d = new UserAccountDialog("UserAccount",400,service_);

        if(d.showFor(user_)) {
            JSONObject jo;

            try {
                jo = new JSONObject(service_.saveUser(user_.serialize(),user_.getLoginToken()));
            } catch(Exception e) {
                error("ErrorSavingUserData",e);
                return;
            }

            user_.assignFrom(jo.optJSONObject("user"));

            handleWarningInResponse(jo.optString("warning"),user_);
        }
    }

    /**
     * The dialog works directly against the service; an IOException while showing it is reported
     * as an error.
     */
    private void showLicenseDialog() {
        LicenseDialog d = new LicenseDialog("License",500,400,service_);

        try {
            d.showFor(user_);
        } catch(IOException e) {
            error("Error",e);
        }
    }

    private void showHelp() {
        if(helpWindow_ == null) {
            helpWindow_ = new HelpWindow(300,500,"korrida.css",service_);
        }

        helpWindow_.doShow();
    }

    /**
     * Handles three cases: a "LicenceExpired:" prefix marks the licence as expired, a
     * "LicenceExpiresSoon" warning reports the current licence time, and any other warning is
     * shown through warn, which localizes it if it is a key.
     */
    public static void handleWarningInResponse(String warning,CUser user) {
        if(warning == null || warning.isEmpty()) {
            return;
        }

        if(warning.startsWith("LicenceExpired:")) {
            // 15 is the length of "LicenceExpired:", so for "LicenceExpired:T" lic is "T", which
            // is stored as the expired licence and formatted as a zoned date-time for the message.
            String lic = warning.substring(15);
            user.setExpiredLicence(lic);
            user.setLicence("testever");
            warn("LicenceExpired",
                 MessageFormat.format(Localizer.localize("LicenceExpiredText"),Localizer.formatZonedDateTime(lic)));
        } else if("LicenceExpiresSoon".equals(warning)) {
            warn(
                    "LicenceExpiresSoon",
                    MessageFormat.format(Localizer.localize("LicenceExpiresSoonText"),
                                         Localizer.formatZonedDateTime(user.getLicence())));
        } else {
            warn(warning);
        }
    }

    /**
     * A "NewerClientAvailable:" prefix (21 characters) carries the available version, which is
     * shown next to the running version from getVersion; any other info is shown as given.
     */
    public static void handleInfoInResponse(String info) {
        if(info == null || info.isEmpty()) {
            return;
        }

        if(info.startsWith("NewerClientAvailable:")) {
            String avail = info.substring(21);
            String used = getVersion();
            info(
                    "NewerClientAvailable",
                    MessageFormat.format(Localizer.localize("NewerClientAvailableText"),avail,used));
        } else {
            info(info);
        }
    }

    /**
     * After a confirmed save, the time fields, the current page and the correction list are
     * refreshed so that the changed options take effect at once.
     */
    private void showUserOptionsDialog() {
        UserOptionsDialog d = new UserOptionsDialog("UserOptions",
                                                    400,
                                                    props_.getSubProps("user-controller"));

        if(d.showFor(user_)) {
            JSONObject jo;

            try {
                jo = new JSONObject(service_.saveUser(user_.serialize(),user_.getLoginToken()));
            } catch(Exception e) {
                error("ErrorSavingUserData",e);
                return;
            }

            user_.assignFrom(jo.optJSONObject("user"));

            projectsController_.showTimesInFieldsPane();
            pagesController_.showTimesInFieldsPane();
            pagesController_.reloadPage();
            correctionsController_.refreshCorrectionList();

            handleWarningInResponse(jo.optString("warning"),user_);
        }
    }

    /**
     * Reads user_ and service_, so this may only run after sign-in; getWorkScene calls it for that
     * reason.
     */
    private MenuBar makeMenuBar() {
        MenuBar menuBar = new MenuBar();

        {
            Menu menuFile = GUILocalizer.menu("File");
            MenuItem miLogout = GUILocalizer.menuItem("LogOut",e -> handle("logout"));
            MenuItem miExit = GUILocalizer.menuItem("Exit",e -> exit());
            menuFile.getItems().addAll(miLogout,miExit);
            menuBar.getMenus().add(menuFile);
        }

        {
            Menu menuConfig = GUILocalizer.menu("Configuration");
            MenuItem miUserOptions = GUILocalizer.menuItem("UserOptions",e -> showUserOptionsDialog(),true);
            MenuItem miUserAccount = GUILocalizer.menuItem("UserAccount",e -> showUserAccountDialog(),true);
            menuConfig.getItems().addAll(miUserOptions,miUserAccount);
            menuBar.getMenus().add(menuConfig);
        }

        // The License menu appears only when the user lacks an unlimited full licence and the
        // service reports that it sells licenses.
        if(!user_.hasUnlimitedFullLicence() && service_.sellsLicenses()) {
            Menu menuLicense = GUILocalizer.menu("License");
            MenuItem miOrderLicense = GUILocalizer.menuItem("BuyLicense",e -> showLicenseDialog(),true);
            menuLicense.getItems().addAll(miOrderLicense);
            menuBar.getMenus().add(menuLicense);
        }

        {
            Menu menuWhat = GUILocalizer.menu("What");
            MenuItem miHelp = GUILocalizer.menuItem("Help",e -> showHelp());
            MenuItem miAbout = GUILocalizer.menuItem("About",e -> showAboutDialog());
            menuWhat.getItems().addAll(miHelp,miAbout);
            menuBar.getMenus().add(menuWhat);
        }

        return menuBar;
    }

    /**
     * Lays out a horizontal split at 0.4: on the left a vertical split with the project and page
     * lists above and the stacked fields panes below, on the right a vertical split at 0.8 with
     * the navigator's page pane above the correction pane. Each call creates new controllers and
     * replaces the fields, and the user is read from user_.
     */
    private Scene getWorkScene(CUser user) throws UserNotFoundException,
                                                  IOException,
                                                  UserNotLoggedInException,
                                                  WrongLoginTokenException,
                                                  ProjectNotFoundException,
                                                  PageNotFoundException,
                                                  JSONException,
                                                  UserHasNoLicenceException {

        SplitPane sp = new SplitPane();
        sp.setOrientation(Orientation.HORIZONTAL);
        sp.setDividerPosition(0,0.4);

        {
            SplitPane lfp = new SplitPane();
            lfp.setOrientation(Orientation.VERTICAL);
            lfp.setDividerPosition(0,0.4);
            sp.getItems().add(lfp);

            // Construction order matters: pages needs projects, navigator and corrections need
            // pages, and the subordinate links are set once all of them exist.
            projectsController_ = new ProjectsController(service_,
                                                         this,
                                                         props_.getSubProps("projects-controller"));

            pagesController_ = new PagesController(service_,
                                                   projectsController_,
                                                   props_.getSubProps("pages-controller"));
            projectsController_.setSubordinate(pagesController_);

            navigator_ = new Navigator(pagesController_,props_.getSubProps("navigator"));

            correctionsController_ = new CorrectionsController(service_,
                                                               pagesController_,
                                                               props_.getSubProps("corrections-controller"));

            pagesController_.setSubordinates(navigator_,correctionsController_);

            GridPane ppGrid = new GridPane();
            GridPaneConstraints.setForColumns(ppGrid,Priority.ALWAYS,Priority.ALWAYS);
            GridPaneConstraints.setForRows(ppGrid,Priority.ALWAYS);
            ppGrid.setHgap(10.0);
            ppGrid.add(projectsController_.getListPane(),0,0);
            ppGrid.add(pagesController_.getListPane(),1,0);
            lfp.getItems().add(ppGrid);

            StackPane fieldsPaneStack = new StackPane();
            projectFieldsPane_ = projectsController_.getFieldsPane();
            pageFieldsPane_ = pagesController_.getFieldsPane();
            // Both fields panes share one StackPane, with only one visible at a time; they are
            // toggled by handle(event, mediatus), starting on the project fields.
            pageFieldsPane_.setVisible(false);
            fieldsPaneStack.getChildren().addAll(projectFieldsPane_,pageFieldsPane_);
            lfp.getItems().add(fieldsPaneStack);
        }

        {
            SplitPane csp = new SplitPane();
            csp.setOrientation(Orientation.VERTICAL);
            csp.setDividerPosition(0,0.8);
            csp.getItems().addAll(navigator_.getPagePane(),correctionsController_.getCorrectionPane());
            sp.getItems().add(csp);
        }

        VBox vbox = new VBox();
        vbox.getChildren().addAll(makeMenuBar(),sp);

        workScene_ = new Scene(vbox);
        workScene_.getStylesheets().add("korrida.css");

        // The user is handed over only after all controllers are wired, so loading the projects
        // can reach the page, navigator and corrections controllers.
        projectsController_.setUser(user_);

        // Deferred with runLater so that it runs after the current call, including setting the
        // scene, has returned; if loading the user left a page selected, the page fields are shown
        // instead of the project fields.
        Platform.runLater(() -> {
            if(pagesController_.hasSelectedPage()) {
                pagesController_.letListRequestFocus();
                projectFieldsPane_.setVisible(false);
                pageFieldsPane_.setVisible(true);
            }
        });

        return workScene_;
    }

    private void leaveUser() throws UserNotFoundException,
                                    IOException,
                                    UserNotLoggedInException,
                                    WrongLoginTokenException,
                                    JSONException,
                                    ProjectNotFoundException,
                                    PageNotFoundException,
                                    UserHasNoLicenceException {
        projectsController_.leaveUser();
        navigator_.clear();
    }

    /**
     * Max retries are set to 0 so that the logout does not retry against an unreachable server;
     * any failure during logout is ignored so that the client stop and Platform.exit still run.
     */
    private void exit() {
        if(user_ != null) {
            try {
                quaratixClient_.setMaxRetries(0);
                service_.logoutUser(user_.getID(),user_.getLoginToken());
                leaveUser();
            } catch(Exception e) {
            }
        }

        quaratixClient_.stop();
        Platform.exit();
    }

    /**
     * Defaults are localhost, port 8082, a timeout of 10000, 4 initial connections, "cores*2"
     * maximum connections and 10 retries; start is called only after every setting has been
     * applied.
     */
    private void startQuaraTixClient(Props p) throws IOException,QuaraTixException {
        quaratixClient_ = QuaraTixClient.createInstance(p.get("host","localhost"),
                                                      p.get("port",8082),
                                                      "OCSelot4Korrida",
                                                      false);

        quaratixClient_.setTimeout(p.get("timeout",10000));
        quaratixClient_.setInitialConnections(p.get("initial-connections",4));

        // "cores*N" scales the connection limit with the number of processors
        String mp = p.get("max-connections","cores*2");
        // Allows spaces around the operator and accepts *, x or X: with 8 processors, "cores*2"
        // gives 16 and "cores x 3" gives 24, while a plain value such as "6" is parsed as a number
        // and gives 6.
        Pattern pcx = Pattern.compile("cores *[*xX] *([0-9]+)");
        Matcher m = pcx.matcher(mp);

        if(m.matches()) {
            quaratixClient_.setMaxConnections(
                    Runtime.getRuntime().availableProcessors() * Integer.parseInt(m.group(1)));
        } else {
            quaratixClient_.setMaxConnections(Integer.parseInt(mp));
        }

        quaratixClient_.setMaxRetries(p.get("max-retries",10));
        quaratixClient_.start();
    }

    /**
     * Runs on the daemon thread started by ensureService; it can enter the monitor only once
     * ensureService's wait releases it, and the finally block wakes the waiter whether the proxy
     * was obtained or not.
     */
    private void connectToService() {
        synchronized(connectMonitor_) {
            try {
                service_ = quaratixClient_.getProxyFor(KorridaServiceIF.class);

                // Also registers the server's resource bundles as a remote localization source, so
                // keys unknown locally can be resolved remotely after connecting.
                Localizer.addRemoteSource(
                        new ResourceBundleRemoteSource(
                                quaratixClient_.getProxyFor(ResourceBundleSource.class),true));
            } catch(QuaraTixException e) {
                service_ = null;
            } finally {
                connectMonitor_.notifyAll();
            }
        }
    }

    /**
     * Returns at once when already connected; otherwise the connect thread is started while this
     * thread holds the monitor, so its notifyAll cannot happen before wait. An interruption is
     * ignored, and the outcome is read from service_.
     */
    private boolean ensureService() {
        synchronized(connectMonitor_) {
            if(service_ != null) {
                return true;
            }

            Thread t = new Thread(() -> connectToService());
            // Daemon, so a hanging connection attempt does not keep the JVM alive.
            t.setDaemon(true);
            t.start();

            try {
                connectMonitor_.wait();
            } catch(InterruptedException e) {
            }

            return service_ != null;
        }
    }

    /**
     * A named launch parameter such as --props=path overrides the bundled korrida.json; this runs
     * before start, which relies on props_.
     */
    @Override
    public void init() throws IOException,QuaraTixException {
        Parameters params = getParameters();
        String propsPath = params.getNamed().get("props");
        props_ = Props.builder().loadFileOrResource(propsPath != null ? propsPath : "korrida.json").build();
    }

    @Override
    public void start(Stage primaryStage) {
        primaryStage_ = primaryStage;
        primaryStage_.setTitle("Korrida " + getVersion());
        primaryStage_.getIcons().add(new Image("korrida-logo.png"));

        primaryStage_.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                exit();
            }
        });

        // The login scene is shown before the QuaraTix client starts; a failure to start then
        // aborts start with a RuntimeException.
        primaryStage_.setScene(getLoginScene());
        primaryStage_.show();

        Platform.runLater(() -> loginController_.requestFocus("Name"));

        // Read after show, so the values include the real window size chosen for the login scene.
        stageWidthOfLoginDialog_ = primaryStage_.getWidth();
        stageHeightOfLoginDialog_ = primaryStage_.getHeight();

        try {
            startQuaraTixClient(props_.getSubProps("quaratix"));
        } catch(IOException | QuaraTixException e) {
            throw new RuntimeException("Failed to start the QuaraTix client.",e);
        }
    }

    @Override
    public void handle(String event) {
        try {
            switch(event) {
            case "signin":
                // Sign-in connects on demand, logs in with the UI language and client version,
                // builds the user, then fills in missing user settings before switching scenes.
                if(!ensureService()) {
                    error("FailedEstablishConnectionToServiceTitle","FailedEstablishConnectionToServiceText");
                    break;
                }

                JSONObject jo;

                try {
                    jo = new JSONObject(service_.loginUser(loginController_.getLoginUserName(),
                                                           loginController_.getLoginPassword(),
                                                           Localizer.getLocale().getLanguage(),
                                                           getVersion()));
                } catch(Exception e) {
                    error("ErrorLoggingIn",e,loginController_.getLoginUserName());
                    break;
                }

                user_ = new CUser(jo.optJSONObject("user"),new ProjectLoader(service_));
                handleWarningInResponse(jo.optString("warning"),user_);
                handleInfoInResponse(jo.optString("info"));

                loginController_.clear();

                // umod records whether any default was filled in, so that the user is saved at
                // most once, and only when something changed.
                boolean umod = false;
                Locale loc = user_.getLocale();

                if(loc != null) {
                    Localizer.setLocale(loc);
                } else {
                    user_.setLocale(Localizer.getLocale());
                    umod = true;
                }

                ZoneId zone = user_.getZone();

                if(zone != null) {
                    Localizer.setZone(zone);
                } else {
                    user_.setZone(Localizer.getZone());
                    umod = true;
                }

                loc = user_.getCustomerLocale();

                if(loc == null) {
                    user_.setCustomerLocale(Localizer.getLocale());
                    umod = true;
                }

                zone = user_.getCustomerZone();

                if(zone == null) {
                    // The customer zone falls back to the user's zone, which the step above has
                    // already filled in.
                    user_.setCustomerZone(user_.getZone());
                    umod = true;
                }

                if(user_.getCommentHolder().isEmpty()) {
                    user_.setCommentHolder(Localizer.localize("CommentHolderPresetValue"));
                    umod = true;
                }

                if(user_.getPagePresentation().isEmpty()) {
                    user_.setPagePresentation("VisualizeSansNavi");
                    umod = true;
                }

                if(umod) {
                    jo = new JSONObject(service_.saveUser(user_.serialize(),user_.getLoginToken()));
                    handleWarningInResponse(jo.optString("warning"),user_);
                }

                primaryStage_.setScene(getWorkScene(user_));

                // Sizes the window to the primary screen's visual bounds less 50 on each side:
                // bounds of 1920x1080 give a 1820x980 window at (50,50).
                Rectangle2D bounds = Screen.getPrimary().getVisualBounds();

                double air = 50.0;

                primaryStage_.setWidth(bounds.getWidth() - 2 * air);
                primaryStage_.setHeight(bounds.getHeight() - 2 * air);
                primaryStage_.setX(air);
                primaryStage_.setY(air);

                break;

            case "register":
                if(!ensureService()) {
                    error("FailedEstablishConnectionToServiceTitle","FailedEstablishConnectionToServiceText");
                    // Returning here has the same effect as break, since nothing follows the
                    // switch.
                    return;
                }

                try {
                    service_.registerUser(loginController_.getRegisterUserName(),
                                          loginController_.getRegisterPassword(),
                                          loginController_.getRegisterMail(),
                                          Localizer.getLocale());

                    info("UserRegisteredTitle",
                         MessageFormat.format(Localizer.localize("UserRegisteredText"),
                                              loginController_.getRegisterUserName(),
                                              loginController_.getRegisterMail()));

                    loginController_.getReadyToLogIn();
                } catch(UserExistsException e) {
                    error(MessageFormat.format(Localizer.localize("UserExistsAlreadyChooseOther"),
                                               loginController_.getRegisterUserName()));
                } catch(Exception e) {
                    error("ErrorRegisteringUser",e,loginController_.getRegisterUserName());
                }

                break;

            // Logout failures are ignored, so the UI always returns to the login scene; user_
            // itself is left as it is.
            case "logout":
                try {
                    service_.logoutUser(user_.getID(),user_.getLoginToken());
                    leaveUser();
                } catch(Exception e) {
                }

                primaryStage_.setScene(loginScene_);
                loginController_.requestFocus("Name");

                primaryStage_.setWidth(stageWidthOfLoginDialog_);
                primaryStage_.setHeight(stageHeightOfLoginDialog_);

                // bounds was declared in the signin case and is still in scope here, but it is
                // unassigned on this path, hence a fresh assignment. A stored width of 461 on a
                // 1920-wide screen gives x = 729.5.
                bounds = Screen.getPrimary().getVisualBounds();
                primaryStage_.setX((bounds.getWidth() - stageWidthOfLoginDialog_) / 2);
                primaryStage_.setY((bounds.getHeight() - stageHeightOfLoginDialog_) / 2);

                break;

            case "close":
                exit();
                return;

            default:
                // Unknown event names are only logged, with no alert.
                System.err.println("Event " + event + " not handled.");
                break;
            }
        } catch(Exception e) {
            error(e);
        }
    }

    /**
     * Senders are matched by identity against the current controllers, and events from any other
     * sender are ignored. Project selection shows the project fields, a saved project refreshes
     * the correction list, and a page selection or new page shows the page fields.
     */
    @Override
    public void handle(String event,Mediatus mediatus) {
        if(mediatus == projectsController_) {
            switch(event) {
            case "ListViewSelected":
                pageFieldsPane_.setVisible(false);
                projectFieldsPane_.setVisible(true);
                break;

            case "ProjectSavedNew":
                break;

            case "ProjectSaved":
                correctionsController_.refreshCorrectionList();
                break;

            case "ProjectDeleted":
                break;

            case "TimeModified":
                break;

            default:
                System.err.println("Unknown event: " + event);
                break;
            }
        } else if(mediatus == pagesController_) {
            switch(event) {
            case "ListViewSelected":
            case "PageSavedNew":
                projectFieldsPane_.setVisible(false);
                pageFieldsPane_.setVisible(true);
                break;

            default:
                System.err.println("Unknown event: " + event);
                break;
            }
        }
    }
}
