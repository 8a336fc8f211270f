/*
 * Holds the app's configuration in one static INI model whose options live in the "general"
 * section, with an in-memory override map that is checked before it on every read. loadSettings
 * must run before any read. On first run it copies the bundled defaults into a new settings file
 * in the data directory; otherwise it parses the existing file. putSetting only edits the
 * in-memory model, so changes reach disk only through a later saveSettings call.
 */
package rennoren;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.ini4j.Ini;

/**
 * The app's settings model.
 */
public class Settings {
  private static String language = "en";

  /**
   * Enum for all the valid settings config directives.
   */
  public static enum Directive {
    /**
     * Each constant carries the lowercase option name used as its key in the INI file; for
     * example, PORT is stored under "port".
     */
    SHOW_INSTRUCTIONS_DIALOG("show_instructions_dialog"),
    START_PLAYING("start_playing"),
    START_SHUFFLE("start_shuffle"),
    START_REPEAT("start_repeat"),
    PORT("port"),
    USER_MANAGEMENT_ENABLED("user_management_enabled"),
    SONG_TIMEOUT("song_timeout"),
    LOG_FILE("log_file"),
    LOG_CONSOLE("log_console"),
    LOG_LEVEL("log_level"),
    DEV("dev"),
    DEFAULT_PLAYLIST("default_playlist"),
    XML_LOCATION("xml_location"),
    FOOTER("footer");

    private String key;

    /**
     * Returns a fresh copy of the constants array, so a caller may change it without affecting
     * later calls.
     */
    public static Directive[] copyValues() {
      return values().clone();
    }

    /**
     * Looks up by the Java constant name such as "PORT", not by the INI key "port"; an unknown
     * name makes Enum.valueOf throw IllegalArgumentException.
     */
    public static Directive fromName(String name) {
      return Enum.valueOf(Directive.class, name);
    }

    private Directive(String identifier) {
      key = identifier;
    }

    public String getKey() {
      return key;
    }
  }

  /**
   * Path to the customizable settings config file (in the data directory).
   */
  private static final String settingsFilePath = RennoRenApp.dataDirectory + "/config2.ini";

  /**
   * Ini parser object.
   */
  private static Ini ini = new Ini();

  /**
   * Map that represents any user setting overrides.
   */
  private static Map<Settings.Directive, String> overrides = new HashMap<Settings.Directive, String>();

  /**
   * Both branches fill the same shared ini object. A failure to read the defaults or the existing
   * file, or to create the file, is rethrown as an unchecked RuntimeException.
   */
  public static void loadSettings() {
    File settingsFile = new File(settingsFilePath);
    if (!settingsFile.exists()) {
      // The path resolves relative to the rennoren package, so the defaults come from
      // rennoren/resources on the classpath.
      InputStream defaultConfigFileStream = Settings.class.getResourceAsStream("resources/" + "config_defaults.ini");
      if (defaultConfigFileStream == null) {
        throw new RuntimeException("Couldn't open config_defaults.ini (1)");
      }

      try (defaultConfigFileStream) {
        ini.load(defaultConfigFileStream);
      } catch (IOException ex) {
        throw new RuntimeException("Couldn't open config_defaults.ini (2): " + ex);
      }

      // Write out the defaults file into a real settings file
      try {
        settingsFile.createNewFile();
      } catch (IOException ex) {
        throw new RuntimeException("Couldn't create custom config file");
      }

      // Writes the freshly loaded defaults to disk, so later runs take the else branch and read
      // this file instead.
      saveSettings();
    } else {
      try {
        ini.load(settingsFile);
      } catch (IOException ioe) {
        throw new RuntimeException("Could not load custom configs");
      }
    }
  }

  /**
   * Keeps the caller's map itself, so later changes the caller makes to that map are seen by
   * getSetting.
   */
  public static void setOverrides(Map<Directive, String> overriddenSettings) {
    overrides = overriddenSettings;
  }

  private static boolean ensureSettingsFile() {
    File settingsFile = new File(settingsFilePath);
    if (settingsFile.exists()) {
      return true;
    }

    try {
      settingsFile.createNewFile();
    } catch (IOException ex) {
      return false;
    }

    return true;
  }

  public static boolean hasOverride(Settings.Directive directive) {
    return overrides.containsKey(directive);
  }

  /**
   * An override wins even when the INI file holds a value; for example, a PORT override of "9000"
   * is returned whatever port is stored.
   */
  public static String getSetting(Settings.Directive directive) {
    if (hasOverride(directive)) {
      return overrides.get(directive);
    }

    return ini.get("general", directive.getKey());
  }

  /**
   * Changes only the in-memory model; saveSettings must be called to write it to the file.
   */
  public static void putSetting(Settings.Directive directive, String value) {
    ini.put("general", directive.getKey(), value);
  }

  /**
   * Saves the current settings model to disk and returns a boolean indicating
   * whether or not the operation was successful.
   */
  public static boolean saveSettings() {
    OutputStream out = null;

    try {
      out = new FileOutputStream(settingsFilePath);
      ini.store(out);
    } catch (IOException ex) {
      Log.logWarn("Couldn't write setting option to config file");
      return false;
    } finally {
      try {
        if (out != null) {
          out.close();
        }
      } catch (IOException ex) {
        // A failure while closing also reports false, even when store had succeeded.
        return false;
      }
    }

    return true;
  }
}
