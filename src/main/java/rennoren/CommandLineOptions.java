/*
 * Collects command-line switches into a map of Settings directives for RennoRenApp. Each switch is
 * a setter that args4j calls while parsing. Flag switches record "true" whatever argument they
 * get, and string switches skip blank values. The directive map and the superadmin and help flags
 * are static, so every instance shares them and later parses add to the same state. RennoRenApp
 * hands getSettings() to Settings.setOverrides and reads the two flags right after parsing.
 */
package rennoren;

import static rennoren.Settings.Directive.DEFAULT_PLAYLIST;
import static rennoren.Settings.Directive.DEV;
import static rennoren.Settings.Directive.FOOTER;
import static rennoren.Settings.Directive.LOG_CONSOLE;
import static rennoren.Settings.Directive.LOG_FILE;
import static rennoren.Settings.Directive.LOG_LEVEL;
import static rennoren.Settings.Directive.USER_MANAGEMENT_ENABLED;
import static rennoren.Settings.Directive.XML_LOCATION;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.kohsuke.args4j.Option;

import rennoren.Settings.Directive;

public class CommandLineOptions {

    /**
     * One static map for all instances. getSettings returns this map itself, so a caller that
     * removes a key, as RennoRenApp.loadMusicLibrary does with XML_LOCATION, changes what later
     * readers of the map see.
     */
    private static Map<Directive, String> settings = new HashMap<>();
    private static boolean createSuperAdmin = false;
    private static boolean showHelp = false;
    private RennoRenApp app;

    /**
     * Maps digit strings to two-letter language tags. The constructor fills it, and nothing else
     * in this class reads it.
     */
    private Map<String, String> localeCodes = new HashMap<>();

    /**
     * The app reference is only stored here. No option setter uses it.
     */
    CommandLineOptions(RennoRenApp app) {
        this.app = app;

        // Add a reasonable set of language codes
        localeCodes.put("1033", "en"); // English
        localeCodes.put("3082", "es"); // Spanish
        localeCodes.put("1031", "de"); // German
        localeCodes.put("1036", "fr"); // French
        localeCodes.put("1040", "it"); // Italian
        localeCodes.put("2070", "pt"); // Portuguese
    }

    @Option(name = "-dev", usage = "development environment")
    public void setDev(boolean isDev) {
        // args4j calls a flag's setter only when the flag is present. The boolean parameter is
        // ignored, so the mere presence of -dev records "true".
        settings.put(DEV, "true");
    }

    @Option(name = "-log_level", usage = "log level (INFO or DEBUG, defaults to the former)")
    public void setLogLevel(String logLevel) {
        // Only the exact upper-case words INFO and DEBUG are stored. Any other value, such as
        // "debug" or "WARN", leaves LOG_LEVEL as it was: unset, or the value from an earlier
        // switch.
        if (logLevel.equals("INFO")) {
            settings.put(LOG_LEVEL, "INFO");
        } else if (logLevel.equals("DEBUG")) {
            settings.put(LOG_LEVEL, "DEBUG");
        }
    }

    @Option(name = "-log_level_info", usage = "same as -log_level INFO")
    public void setLogLevelInfo(boolean logLevelInfo) {
        // An alias that reuses setLogLevel's checks. If both alias switches are given, the one
        // parsed last wins.
        setLogLevel("INFO");
    }

    @Option(name = "-log_level_debug", usage = "same as -log_level DEBUG")
    public void setLogLevelDebug(boolean logLevelDebug) {
        setLogLevel("DEBUG");
    }

    @Option(name = "-log_file", usage = "log file")
    public void setLogFile(String logFileName) {
        // A blank name such as " " adds no entry, so Settings keeps whatever log file it already
        // has.
        if (StringUtils.isNotBlank(logFileName)) {
            settings.put(LOG_FILE, logFileName);
        }
    }

    @Option(name = "-log_console", usage = "log to console")
    public void setLogConsole(boolean logConsole) {
        settings.put(LOG_CONSOLE, "true");
    }

    @Option(name = "-default_playlist", usage = "Default playlist")
    public void setDefaultPlaylist(String defaultPlaylist) {
        if (StringUtils.isNotBlank(defaultPlaylist)) {
            settings.put(DEFAULT_PLAYLIST, defaultPlaylist);
        }
    }

    @Option(name = "-xml_location", usage = "iTunes XML config file")
    public void setXmlLocation(String xmlLocation) {
        if (StringUtils.isNotBlank(xmlLocation)) {
            settings.put(XML_LOCATION, xmlLocation);
        }
    }

    @Option(name = "-footer", usage = "HTML file to fill the footer with")
    public void setFooter(String footerFileName) {
        if (StringUtils.isNotBlank(footerFileName)) {
            settings.put(FOOTER, footerFileName);
        }
    }

    @Option(name = "-user_management_enabled", usage = "Set to be able to manage groups and user accounts")
    public void setUserManagementEnabled(boolean userManagementEnabled) {
        settings.put(USER_MANAGEMENT_ENABLED, "true");
    }

    @Option(name = "-create_superadmin", usage = "Create the superadmin account (asks for its username and password)")
    public void setCreateSuperAdmin(boolean askedToCreate) {
        // Once set, this static flag stays true, and RennoRenApp then prompts for the superadmin
        // credentials on standard input.
        createSuperAdmin = true;
    }

    @Option(name = "-help", usage = "This help message")
    public void setHelp(boolean askedForHelp) {
        // Unlike the other flags, this one stores the value args4j passes in.
        showHelp = askedForHelp;
    }

    /**
     * Declared so the parser accepts -background instead of failing on an unknown option. The
     * setter has no effect.
     */
    @Option(name = "-background", usage = "Run program in the backgroud. Only useful when ran"
            + " through the RennoRen_launcher.sh script under Linux/Unix environments.")
    public void setBackground(boolean runInBackground) {
        // DO nothing. We'll use RennoRen_launcher.sh to do this
    }

    public Map<Directive, String> getSettings() {
        return settings;
    }

    public boolean isCreateSuperAdmin() {
        return createSuperAdmin;
    }

    public boolean isShowHelp() {
        return showHelp;
    }

}
