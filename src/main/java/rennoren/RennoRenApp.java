/*
 * Desktop entry point for RennoRen. JavaFX calls init, which builds a fresh RennoRenApp and runs
 * it through a fixed startup: locale and command-line parsing, data directory, settings and server
 * address, user stores, logging, GUI detection, license and update checks, locating and importing
 * the iTunes XML library, then the relay server on a background thread and the tray icon. Fields
 * carry state between steps: options feeds Settings, guiEnabled picks Swing dialogs or console
 * prompts, and xmlFile caches the library path. The public statics serverDomain, protocol, license
 * and version are set during startup and read by the static fetchLatestVersion.
 */
package rennoren;

import static rennoren.Settings.Directive.DEV;
import static rennoren.Settings.Directive.SHOW_INSTRUCTIONS_DIALOG;
import static rennoren.Settings.Directive.USER_MANAGEMENT_ENABLED;
import static rennoren.Settings.Directive.XML_LOCATION;

import app.error.Json;
import app.error.WrappedException;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Application;
import javafx.stage.Stage;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.lang.StringUtils;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.xml.sax.SAXParseException;

import rennoren.accounts.Group;
import rennoren.accounts.GroupStore;
import rennoren.accounts.UserStore;
import rennoren.itunes.ITunesImporter;
import rennoren.library.AccessFilter;
import rennoren.library.SongLibrary;
import rennoren.relay.RelayServer;

public class RennoRenApp extends Application {
    /**
     * Localized music folder names, tried in this order on Windows under the file chooser's
     * starting directory. The first candidate whose iTunes XML exists is used.
     */
    private static final String[] musicFolderNames = new String[]{"My Music", "Mi Música", "Mi música",
        "Eigene Musik", "Music"};

    public static ConnectionInstructionsDialog instructionsDialog;
    /**
     * For example, a user.home of /home/u on Linux gives /home/u/.rennoRen. The license copy is
     * written here as license.lic.
     */
    public static final String dataDirectory = System.getProperty("user.home")
            + File.separator + ".rennoRen";
    /**
     * Set by configureServer: a local host and port in dev mode, otherwise the production domain
     * from the resource bundle. fetchLatestVersion uses it in the update URL.
     */
    public static String serverDomain;
    /**
     * Set by checkLicense from LicenseUtil.verifyLicense and sent as the last path segment of the
     * version-check URL.
     */
    public static String license = null;
    public static String protocol = null;
    /**
     * Null until setEnglishLocale runs. parseArguments and every user-facing message depend on it.
     */
    private static ResourceBundle messages;
    public static GroupStore groupStore;
    public static UserStore userStore;
    /**
     * Static but assigned in the constructor, so the last instance built sets the value that the
     * static fetchLatestVersion sends.
     */
    private static String version;
    private ResourceBundle resources;
    /**
     * Starts true and is cleared only by initGui. Steps that run before initGui therefore still
     * see true.
     */
    private boolean guiEnabled = true;
    private CommandLineOptions options;
    /**
     * Non-null only after the -create_superadmin prompt has read a line. initUserManager uses this
     * to decide whether to create the account and exit.
     */
    private String superadminName = null;
    private String superadminPassword = null;
    private LogWindow logWindow;
    private TrayMenu trayMenu;
    private PleaseWaitWindow splashWindow;
    private SongLibrary library;
    private AccessFilter musicDb;
    private CoversPool coversPool = new CoversPool();
    private File xmlFile;
    private GuidProvider guid;
    /**
     * Written from inside Runnables run by invokeAndWait, because an anonymous class cannot assign
     * the caller's local variables. checkLicense reads it after each call returns.
     */
    private final LicenseChoice licenseChoice = new LicenseChoice();

    /**
     * All startup happens in init, which JavaFX runs before start, so no stage is ever shown.
     */
    @Override
    public void start(Stage primaryStage) throws Exception {
        // Do nothing
    }

    private static class LicenseChoice {
        int choice;
        File file;
    }

    /**
     * Reads the version from the application bundle. A missing key makes ResourceBundle throw and
     * stops construction.
     */
    public RennoRenApp() {
        resources = ResourceBundle
                .getBundle("rennoren/resources/RennoRenApp");
        version = resources.getString("Application.version");
    }

    public String getVersion() {
        return version;
    }

    /**
     * Must run before parseArguments, which prints usage and prompts from the messages bundle.
     */
    void setEnglishLocale() {
        Locale.setDefault(new Locale("en"));
        messages = ResourceBundle
                .getBundle("rennoren/resources/languages/language");
    }

    /**
     * Parsing fills CommandLineOptions' static state. A parse error or -help prints usage and ends
     * the process with status 0. With -create_superadmin, two lines are read from standard input.
     * At end of input, readLine returns null, superadminName stays null, and initUserManager then
     * creates no account.
     */
    void parseArguments(String[] args) {
        options = new CommandLineOptions(this);
        CmdLineParser parser = new CmdLineParser(options);
        try {
            parser.parseArgument(args);
        } catch (CmdLineException e) {
            System.out.println(e.getMessage());
            System.out.println(messages.getString("USAGE:"));
            System.out.println(messages
                    .getString("JAVA_-JAR_RENNOREN.JAR_[OPTIONS...]"));
            parser.printUsage(System.out);
            System.exit(0);
        }

        if (options.isShowHelp()) {
            System.out.println(messages.getString("USAGE:"));
            System.out.println(messages
                    .getString("JAVA_-JAR_RENNOREN.JAR_[OPTIONS...]"));
            parser.printUsage(System.out);
            System.exit(0);
        }

        if (options.isCreateSuperAdmin()) {
            System.out
                    .print(messages.getString("ENTER_THE_NEW_SUPERADMIN_USERNAME:_"));
            // One reader serves both prompts so that buffered input from the first read is not
            // lost. Closing it also closes System.in.
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    System.in));
            try {
                superadminName = br.readLine();
            } catch (IOException ioe) {
                System.out
                        .println(messages.getString("IO_ERROR_TRYING_TO_READ_THE_USERNAME"));
                System.exit(1);
            }
            System.out
                    .print(messages.getString("ENTER_THE_NEW_SUPERADMIN_PASSWORD:_"));
            try {
                superadminPassword = br.readLine();
                br.close();
            } catch (IOException ioe) {
                System.out
                        .println(messages.getString("IO_ERROR_TRYING_TO_READ_THE_PASSWORD"));
                System.exit(1);
            }
        }
    }

    void ensureDataDirectory() {
        File dir = new File(dataDirectory);
        // mkdir creates one level only, so the parent directory (the user's home) must already
        // exist. An entry that already exists at this path is accepted as is.
        if (!dir.exists() && !dir.mkdir()) {
            throw new RuntimeException(messages.getString("COULDN'T_CREATE_DIRECTORY_")
                    + dataDirectory);
        }
    }

    /**
     * Sets the server domain and protocol in development or production modes.
     * Also loads settings from the command line (which can overwrite the
     * defaults).
     */
    void configureServer() {
        Settings.loadSettings();
        // Overrides are applied after the saved settings load, so command-line values win. The DEV
        // check below then already reflects -dev.
        Settings.setOverrides(options.getSettings());

        // Dev mode pairs plain ws with a fixed local host and port. Production uses wss with the
        // bundle's domain.
        if (Settings.getSetting(DEV).equals("true")) {
            serverDomain = "localhost.localdomain:9000";
            protocol = "ws";
        } else {
            serverDomain = resources.getString("Application.productionDomain");
            protocol = "wss";
        }
    }

    private void loadLanguageBundle() {
        // Same work as setEnglishLocale. It runs again after configureServer, so messages is
        // reloaded under the English default locale.
        Locale.setDefault(new Locale("en"));
        messages = ResourceBundle
                .getBundle("rennoren/resources/languages/language");
    }

    void initGuid() {
        try {
            // If the GUID cannot be prepared, startup stops with a RuntimeException carrying the
            // localized message.
            guid = new GuidProvider();
        } catch (IOException ex) {
            throw new RuntimeException(messages.getString("COULDN'T_CREATE_GUID"));
        }
    }

    public String getGuid() {
        // Requires initGuid to have run, since guid is null before then. Checked IOExceptions are
        // rethrown unchecked.
        try {
            return guid.getGuid();
        } catch (IOException ex) {
            throw new RuntimeException(messages.getString("COULDN'T_CREATE_GUID"));
        }
    }

    void initUserManager() {
        // The stores go into public statics. When a superadmin name was entered, the account is
        // created and the process exits with status 0, so the server never starts in that mode.
        // The warning appears only when USER_MANAGEMENT_ENABLED is not "true".
        groupStore = new GroupStore();
        userStore = new UserStore();
        if (superadminName != null) {
            userStore.createSuperadmin(superadminName, superadminPassword);
            System.out.println(messages
                    .getString("NEW_SUPERADMIN_HAS_BEEN_SET."));
            if (!Settings.getSetting(USER_MANAGEMENT_ENABLED).equals("true")) {
                System.out
                        .println(messages
                        .getString("WARNING:_YOU_WON'T_BE_ABLE_TO_LOG-IN_UNTIL_YOU_START_THE_SERVER_WITH_THE_-USER_MANAGEMENT_ENABLED_OPTION."));
            }
            System.exit(0);
        }
    }

    void logSystemInfo() {
        // Runs after configureServer, so the settings and command-line overrides are already in
        // place when the appenders are set up.
        Log.configureAppenders();

        if (Settings.getSetting(DEV).equals("true")) {
            Log.logDebug("DEV MODE");
        }

        // Integer division truncates. For example, a maxMemory of 2147483648 bytes logs 2048
        // Megabytes, and 1572864000 bytes logs 1500.
        Log.logDebug("Maximum allowed memory: "
                + Runtime.getRuntime().maxMemory() / 1024 / 1024 + " Megabytes");
    }

    void initGui() {
        /**
         * HEADLESS mode (no display) means that the app should run in the
         * command line
         */
        if (GraphicsEnvironment.isHeadless()) {
            // Without a display, trayMenu and logWindow stay null. guiEnabled being false keeps
            // later steps from touching them, as showTrayIcon's early return shows.
            guiEnabled = false;
        } else {
            try {
                trayMenu = new TrayMenu();
                logWindow = new LogWindow();

                new AwtInitializer();
            } catch (java.lang.UnsatisfiedLinkError e) {
                // No libraries supporting GUI environments
                guiEnabled = false;
            }
        }

        if (guiEnabled) {
            try {
                // A look-and-feel failure only logs a warning, and the GUI stays enabled.
                UIManager.setLookAndFeel(UIManager
                        .getSystemLookAndFeelClassName());
            } catch (Exception ex2) {
                Log.logWarn("Couldn't set the system's default Look & Feel");
            }
        } else {
            Log.logInfo("Couldn't initialize GUI. Using command-line interface");
        }
    }

    /**
     * Finds the location of the XML Music Library file
     */
    void locateXmlFile() {
        // Make sure we know where the XML file is located
        xmlFile = findXmlLocation();
        // findXmlLocation may show dialogs, prompt on the console, or end the process before this
        // line is reached.
        Log.logInfo("XML Location: " + xmlFile);

        // Persist the XML file location
        // A path given with -xml_location is not saved, so a one-off override does not replace the
        // stored location.
        if (!Settings.hasOverride(XML_LOCATION)) {
            Settings.putSetting(XML_LOCATION, xmlFile.toString());
            Settings.saveSettings();
        }
    }

    private void showSplash() {
        if (guiEnabled) {
            // Only queues the window creation on the event thread and returns at once.
            // splashWindow stays null until that Runnable runs.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    splashWindow = new PleaseWaitWindow();
                    splashWindow.setLocationRelativeTo(null);
                    splashWindow.setVisible(true);
                }
            });
        }
    }

    /**
     * Queued on the event thread behind any runnable from showSplash, so splashWindow is already
     * assigned when showSplash was called first; without it (Launcher) it is null.
     */
    private void hideSplash() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (splashWindow != null) {
                    splashWindow.setVisible(false);
                }
            }
        });
    }

    /**
     * Loads the iTunes XML music file into memory
     */
    void loadMusicLibrary() {
        // On an invalid XML file, everything is reset and the user picks another file, and then
        // this method calls itself. The recursion continues until an import succeeds or the user
        // cancels, which exits. Any other failure is rethrown unchecked. After a recursive call
        // returns, this frame goes on and wraps library again, which the inner call has replaced
        // with the successful import.
        library = new SongLibrary();
        try {
            ITunesImporter.importLibrary(library, xmlFile);
        } catch (SAXParseException ex) {
            Log.logFatal("File " + xmlFile + " is not a valid XML file");
            if (guiEnabled) {
                // Hidden first so the splash does not sit over the warning dialog.
                hideSplash();
                JOptionPane.showMessageDialog(null, messages
                        .getString("THE_ITUNES_MUSIC_LIBRARY_FILE")
                        + "\n"
                        + xmlFile
                        + "\n"
                        + messages.getString("IS_NOT_A_VALID_XML_FILE")
                        + "\n\n"
                        + messages
                        .getString("TROUBLESHOOTING_TIP:")
                        + "\n"
                        + messages
                        .getString("TRY_OPENING_THE_FILE_IN_THE_SAFARI_WEB_BROWSER.")
                        + "\n"
                        + messages
                        .getString("IT_SHOULD_POINT_YOU_EXACTLY_WHERE_IN_THE_FILE_THE_PROBLEM_IS."),
                        messages.getString("XML_FILE_IS_INVALID"),
                        JOptionPane.WARNING_MESSAGE);
            }
            // The cached field, the stored setting and a command-line override are cleared.
            // Otherwise findXmlLocation would return the same invalid file again. The blank
            // setting is skipped by its isNotBlank check.
            xmlFile = null;
            // Reset the XML file location
            Settings.putSetting(XML_LOCATION, "");
            options.getSettings().remove(XML_LOCATION);
            // Ask for a different file
            locateXmlFile();
            // Show the splash again
            if (guiEnabled) {
                showSplash();
            }
            // Retry loading the XML file
            loadMusicLibrary();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        // A single shared filter over the whole library. getMusicDb changes its group on each
        // call.
        musicDb = new AccessFilter(library);

        Log.logDebug("Music DB has been initialized with "
                + library.getSongCount() + " songs");
    }

    /**
     * Initializes and starts the service in a background thread
     */
    private void startService() {
        // Start listening for connections
        ExecutorService exec = Executors.newSingleThreadExecutor();
        // Captured because inside the anonymous Runnable, this refers to the Runnable.
        final RennoRenApp app = this;
        exec.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    RelayServer.start(app);
                } catch (Exception ex) {
                    Log.logException("Service down", ex);
                    JOptionPane.showMessageDialog(null,
                            "The service seems to be down. Please try again later.",
                            "Service down",
                            JOptionPane.ERROR_MESSAGE);
                    exitApp();
                }
            }
        });
    }

    /**
     * Shows the taskbar icon if possible
     */
    public void showTrayIcon() {
        // Without the GUI, initGui made no tray menu, splash or windows.
        if (!guiEnabled) {
            return;
        }
        boolean trayAvailable = true;
        try {
            // If the platform has no system tray, the install throws
            // UnsupportedOperationException. The dialog is then told the tray is unavailable
            // instead of the startup failing.
            trayMenu.install(this);
        } catch (UnsupportedOperationException e) {
            trayAvailable = false;
        }
        hideSplash();

        instructionsDialog = new ConnectionInstructionsDialog(trayAvailable);
        // The instructions dialog is created every time but shown only when the setting is "true".
        // Showing it is queued on the event thread.
        if (Settings.getSetting(SHOW_INSTRUCTIONS_DIALOG).equals("true")) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    instructionsDialog.setVisible(true);
                }
            });
        }
    }

    public void showLogWindow() {
        // Needs the GUI, since logWindow is null when initGui fell back to the command line.
        logWindow.setVisible(true);
    }

    /**
     * Looks for the XML library in a predefined location or asks for it
     *
     * @return the location of the XML file if found
     */
    public File findXmlLocation() {
        // Avoid searching the XML file if it's already been found
        if (xmlFile != null) {
            return xmlFile;
        }

        // Load the path from previous launches
        String xmlLocation = Settings.getSetting(XML_LOCATION);
        if (StringUtils.isNotBlank(xmlLocation)) {
            File file = new File(xmlLocation);
            if (file.exists()) {
                return file;
            } else {
                Log.logFatal("File " + xmlLocation + " does not exist");
                if (guiEnabled) {
                    JOptionPane.showMessageDialog(null, messages
                            .getString("THE_ITUNES_MUSIC_LIBRARY_FILE")
                            + "\n"
                            + xmlLocation
                            + "\n"
                            + messages
                            .getString("COULD_NOT_BE_FOUND"),
                            messages
                            .getString("MUSIC_LIBRARY_FILE_IS_MISSING"),
                            JOptionPane.WARNING_MESSAGE);
                }
            }
        }

        // If we haven't found it, then look for it and ask when needed
        if (guiEnabled) {
            String OS = System.getProperty("os.name").toLowerCase();
            JFileChooser chooser = new JFileChooser();
            chooser.setFileFilter(new XmlFileFilter());
            File file = null;
            if (OS.indexOf("windows") > -1) {
                for (String dir : musicFolderNames) {
                    // For example, the name "Music" gives <chooser start dir>\Music\iTunes\iTunes
                    // Music Library.xml.
                    file = new File(chooser.getCurrentDirectory()
                            + "\\" + dir + "\\iTunes\\iTunes Music Library.xml");
                    if (file.exists()) {
                        return file;
                    }
                }
            } else if (OS.indexOf("mac os x") > -1) {
                file = new File(chooser.getCurrentDirectory()
                        + "/Music/iTunes/iTunes Music Library.xml");
                if (file.exists()) {
                    return file;
                }
            }

            chooser.setDialogTitle(messages
                    .getString("SELECT_THE_ITUNES_XML_LIBRARY_FILE_TO_USE"));
            int result = chooser.showOpenDialog(null);

            // exitApp ends the process, so a cancel never reaches the return below.
            if (result == JFileChooser.CANCEL_OPTION) {
                exitApp();
            }
            return chooser.getSelectedFile();
        } else {
            System.out.print(messages
                    .getString("ENTER_LOCATION_OF_THE_ITUNES_XML_FILE:_"));
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    System.in));
            String fileName = null;
            try {
                fileName = br.readLine();
            } catch (IOException e) {
                System.out
                        .println(messages.getString("ERROR:_COULDN'T_NOT_INTERPRET_FILE_NAME"));
                exitApp();
            }
            // The console path repeats by recursion until the entered path exists. Each retry
            // checks the cached field and the stored setting again before prompting.
            File file = new File(fileName);
            if (!file.exists()) {
                Log.logWarn("File doesn't exist.");
                return findXmlLocation();
            }
            return file;
        }
    }

    public SongLibrary getLibrary() {
        return library;
    }

    /**
     * Get the (filtered) music library. Songs will be filtered according to the
     * user's group
     */
    public AccessFilter getMusicDb(Group group) {
        // Every caller gets the same object, so its group is whatever the most recent call set.
        musicDb.setGroup(group);
        return musicDb;
    }

    public CoversPool getCoversPool() {
        return coversPool;
    }

    /**
     * Shuts down the application
     */
    public void exitApp() {
        // Logging is shut down first so buffered log output is written before the JVM stops.
        Log.shutdown();
        System.exit(0);
    }

    public static boolean isMac() {
        // A case-insensitive substring test on os.name. For example, "Mac OS X" matches "MAC".
        return System.getProperty("os.name").toUpperCase().indexOf("MAC") != -1;
    }

    public static boolean isWindows() {
        return System.getProperty("os.name").toUpperCase()
                .indexOf("WINDOWS") != -1;
    }

    /**
     * The stored license is checked first. If it is invalid, the user chooses between two options.
     * Closing the dialog or choosing to register exits. Choosing a file copies it to
     * dataDirectory/license.lic and calls this method again, repeating until a license verifies or
     * the user exits. invokeAndWait blocks until each dialog has returned its answer.
     */
    private void checkLicense() throws FileNotFoundException, IOException, InterruptedException, InvocationTargetException {
        // Verify that we have a valid license
        license = LicenseUtil.verifyLicense();
        if (license == null) {
            Log.logDebug("Invalid license");
            final Object[] options = {"I already have a license file",
                "Register to get a trial license"};
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    licenseChoice.choice = JOptionPane.showOptionDialog(null,
                            "You haven't set the license.",
                            "RennoRen license not set", JOptionPane.DEFAULT_OPTION,
                            JOptionPane.WARNING_MESSAGE, null, options,
                            options[1]);

                }
            });
            // showOptionDialog returns the index of the chosen button: 0 for the license file and
            // 1 for registering, or CLOSED_OPTION if the dialog is closed.
            if (licenseChoice.choice == JOptionPane.CLOSED_OPTION) {
                exitApp();
            } else if (licenseChoice.choice == 1) {
                try {
                    Desktop.getDesktop().browse(new URI(
                            "http://www.music-hub.example/register"));
                } catch (URISyntaxException | IOException ex) {
                    SwingUtilities.invokeAndWait(new Runnable() {
                        @Override
                        public void run() {
                            JOptionPane.showMessageDialog(null,
                                    "Please go to http://www.music-hub.example/register to obtain your license.",
                                    "Get your license",
                                    JOptionPane.ERROR_MESSAGE);
                        }
                    });
                }
                // The process exits whether or not the browser opened, so a newly registered
                // license is only picked up on the next launch.
                exitApp();
            } else {
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        JFileChooser chooser = new JFileChooser();
                        chooser.setDialogTitle("Select the RennoRen license file");
                        licenseChoice.choice = chooser.showOpenDialog(null);
                        licenseChoice.file = chooser.getSelectedFile();
                    }
                });

                if (licenseChoice.choice == JFileChooser.CANCEL_OPTION) {
                    exitApp();
                }

                // Overwrites any earlier license.lic. The file is copied in 1024-byte chunks until
                // read returns -1 at end of file.
                try (FileInputStream inStream = new FileInputStream(licenseChoice.file);
                        FileOutputStream outStream = new FileOutputStream(
                        new File(dataDirectory + "/license.lic"))) {
                    byte[] buffer = new byte[1024];
                    int length;
                    //copy the file content in bytes 
                    while ((length = inStream.read(buffer)) > 0) {
                        outStream.write(buffer, 0, length);
                    }
                }
                // Verification runs again on the copied file, so a wrong file brings back the same
                // prompt.
                checkLicense();
            }
        } else {
            Log.logDebug("Valid license");
        }
    }

    /**
     * Builds the URL /version/<version>/<license>. For example, version 1.2 with license L asks
     * the server for /version/1.2/L. Dev mode uses plain http to the local host. The connect
     * timeout is 3 seconds, and no read timeout is set. Only the first line of the response is
     * returned, which is parsed as JSON.
     */
    public static String fetchLatestVersion() throws IOException {
        URL url = null;
        try {
            if (Settings.getSetting(DEV).equals("true")) {
                url = new URL("http://localhost.localdomain:9000/version/"
                        + version + "/" + license);
            } else {
                url = new URL("https://" + serverDomain + "/version/"
                        + version + "/" + license);
            }
        } catch (MalformedURLException mue) {
            throw new RuntimeException(mue);
        }
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(3000);

        BufferedReader result = new BufferedReader(new InputStreamReader(
                conn.getInputStream()));
        return result.readLine();
    }

    /**
     * Handles the server's JSON reply by key. An "error" key exits. "invalidLicense" deletes the
     * license, asks for a new one and checks again. "licenseExpired" offers the purchase page and
     * exits. A "latest" value of false opens the upgrade dialog. An IOException is taken to mean
     * the machine is offline, and the process exits.
     */
    private void checkForUpdates() throws WrappedException, FileNotFoundException, InterruptedException, InvocationTargetException {
        try {
            final Json json = new Json(fetchLatestVersion());
            if (json.has("error")) {
                JOptionPane.showMessageDialog(null, "Error: " + json
                        .getString("error"), "Error", JOptionPane.ERROR_MESSAGE);
                exitApp();
            }
            if (json.has("invalidLicense")) {
                LicenseUtil.deleteLicense();
                checkLicense();
                checkForUpdates();
                // Returns so this frame stops reading the stale response that flagged the license.
                // The recursive call has already handled a fresh one.
                return;
            }
            if (json.has("licenseExpired")) {
                final Object[] options = {"Go to your account to purchase a license"};
                int purchaseDialog = JOptionPane.showOptionDialog(null,
                        "Your license has expired.",
                        "License has expired", JOptionPane.DEFAULT_OPTION,
                        JOptionPane.WARNING_MESSAGE, null, options,
                        options[0]);
                if (purchaseDialog != JOptionPane.CLOSED_OPTION) {
                    try {
                        Desktop.getDesktop().browse(new URI(
                                "http://www.music-hub.example/register"));
                    } catch (URISyntaxException | IOException ex) {
                        JOptionPane.showMessageDialog(null,
                                "Please go to http://www.music-hub.example/register to purchase your license.",
                                "License purchase ",
                                JOptionPane.ERROR_MESSAGE);
                    }
                }
                exitApp();
            }
            if (!json.getBoolean("latest")) {
                final RennoRenApp app = this;
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            UpgradeDialog upgradeBox = new UpgradeDialog(null, app,
                                    json.getBoolean("mandatory"), json.getString("changelog"));
                            upgradeBox.setLocationRelativeTo(null);
                            upgradeBox.setVisible(true);
                        } catch (WrappedException ex) {
                            // Runnable.run cannot throw checked exceptions. invokeAndWait passes
                            // this on to checkForUpdates as an InvocationTargetException.
                            throw new RuntimeException(ex);
                        }
                    }
                });
            }
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(null,
                    "You need to be online in order to use RennoRen!",
                    "You seem to be offline",
                    JOptionPane.WARNING_MESSAGE);
            exitApp();
        }

    }

    /**
     * Runs on a fresh instance rather than the one JavaFX created. getUnnamed returns only the
     * arguments that are not in --name=value form. The order matters: messages must exist before
     * parsing, options before configureServer, settings before logging and user setup, and
     * guiEnabled must be set before the license, update and library steps choose dialogs or
     * console prompts.
     */
    public void init() throws Exception {
        System.setProperty("apple.awt.SystemTray.EnableColorIcons", "true");
        RennoRenApp app = new RennoRenApp();
        List<String> args = getParameters().getUnnamed();

        app.setEnglishLocale();
        app.parseArguments(args.toArray(new String[args.size()]));
        app.ensureDataDirectory();
        app.configureServer();
        app.loadLanguageBundle();
        app.initGuid();
        app.initUserManager();
        app.logSystemInfo();
        app.initGui();

        // Make sure we have a valid license. If not, ask for it.
        app.checkLicense();

        // First check for updates.
        app.checkForUpdates();

        // The library is looked for only after the license and update checks pass, because either
        // check may end the process.
        app.locateXmlFile();
        app.showSplash();
        app.loadMusicLibrary();
        app.startService();
        app.showTrayIcon();
    }

    public static void main(String[] args) {
        // launch constructs the Application and calls init, then start. It returns only when the
        // JavaFX runtime exits.
        launch(args);
    }
}
