/*
 * Runs RennoRenApp's startup steps in a fixed order on one instance, then ends the JVM with status
 * 0 when loadMusicLibrary returns.
 */
package rennoren;

public class Launcher
{
    public static void main(String[] args)
    {
        RennoRenApp app = new RennoRenApp();
        app.setEnglishLocale();
        app.parseArguments(args);
        app.ensureDataDirectory();
        app.configureServer();
        app.initUserManager();
        app.logSystemInfo();
        app.initGui();
        app.locateXmlFile();
        app.loadMusicLibrary();
        System.exit(0);
    }
}
