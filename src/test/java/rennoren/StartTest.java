/*
 * Checks the program's start-up steps: writing default settings and letting command-line options
 * override them, loading the library given on the command line, and starting the GUI without a
 * tray. Two further checks run the launcher in a child JVM with this test's classpath. One covers
 * prompting on the console for a library path when the given file is invalid. The other covers
 * creating a superadmin from console input. In each child run the test writes to its input, reads
 * its merged output, and checks the exit value. All tests share the data directory and its
 * config2.ini.
 */
package rennoren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.SystemTray;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.ini4j.Ini;
import org.junit.Test;

import rennoren.accounts.GroupStore;
import rennoren.accounts.User;
import rennoren.accounts.UserStore;

public class StartTest {
    /**
     * The settings file these tests delete or read straight from the data directory.
     */
    private static final File CONFIG = new File(RennoRenApp.dataDirectory, "config2.ini");

    @Test
    public void defaultsAreWrittenOnFirstLoadAndOptionsWinOverThem() throws Exception {
        // The folder must exist so that configureServer can write a fresh file once the old one is
        // deleted.
        new File(RennoRenApp.dataDirectory).mkdirs();
        // Forces the first-load path. If the file is absent, delete just returns false.
        CONFIG.delete();
        RennoRenApp app = new RennoRenApp();
        app.setEnglishLocale();
        app.parseArguments(new String[]{"-log_level", "DEBUG"});
        app.configureServer();

        Ini saved = new Ini(CONFIG);
        // The file holds the default INFO while the live value is DEBUG from the option, so
        // options are not written to the file.
        assertEquals("INFO", saved.get("general", "log_level"));
        assertEquals("true", saved.get("general", "show_instructions_dialog"));
        assertEquals("", saved.get("general", "footer"));
        assertEquals("DEBUG", Settings.getSetting(Settings.Directive.LOG_LEVEL));
        assertEquals("false", Settings.getSetting(Settings.Directive.START_PLAYING));
    }

    @Test
    public void launcherLoadsTheLibraryGivenOnTheCommandLine() throws Exception {
        // Five tracks are written, but the one with the ogg extension is not counted, so the
        // expected count is 4.
        File xml = TestLibrary.write();
        RennoRenApp app = new RennoRenApp();
        app.setEnglishLocale();
        app.parseArguments(new String[]{"-xml_location", xml.getPath()});
        // Same order of steps as TestLibrary.start, without the GUID, user manager and system-info
        // steps.
        app.ensureDataDirectory();
        app.configureServer();
        app.locateXmlFile();
        app.loadMusicLibrary();

        assertEquals(4, app.getLibrary().getSongCount());
        assertEquals(xml, app.findXmlLocation());
        // A location given on the command line is not saved over the stored one, not even by a later save.
        Settings.saveSettings();
        assertEquals("", new Ini(CONFIG).get("general", "xml_location"));
    }

    @Test
    public void launcherWithoutADisplayAsksOnTheConsoleWhenTheGivenLibraryIsInvalid() throws Exception {
        File xml = TestLibrary.write();
        // An unclosed plist that the launcher has to reject.
        File broken = new File(TestLibrary.DIR, "broken.xml");
        Files.write(broken.toPath(), "<plist><dict>".getBytes(StandardCharsets.UTF_8));
        // A new empty user.home gives the child its own data directory with no stored library
        // location.
        ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Duser.home=" + Files.createTempDirectory("rennoren-home"), "-cp", System.getProperty("java.class.path"),
            "rennoren.Launcher", "-xml_location", broken.getPath(), "-log_console", "-log_level", "DEBUG");
        // With no DISPLAY variable, the child has no display to use, so it falls back to asking on
        // the console.
        builder.environment().remove("DISPLAY");
        // Merging stderr into stdout puts log lines and prompts in one stream for the assertions
        // below.
        Process launcher = builder.redirectErrorStream(true).start();
        // The valid path answers the prompt. Closing the stream means any further read gets end of
        // input instead of waiting.
        try (OutputStream in = launcher.getOutputStream()) {
            in.write((xml.getPath() + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // Reads until the child closes its output, so waitFor below normally returns at once.
        String output = IOUtils.toString(launcher.getInputStream(), StandardCharsets.UTF_8);
        assertTrue(launcher.waitFor(60, TimeUnit.SECONDS));
        // Passing the output as the message shows the child's log when the check fails.
        assertEquals(output, 0, launcher.exitValue());
        assertTrue(output, output.contains("Enter location of the iTunes XML file"));
        assertTrue(output, output.contains("initialized with 4 songs"));
    }

    @Test
    public void aStartWithoutASystemTrayGoesOnWithoutTheTrayMenu() throws Exception {
        // Without a display or a system tray, initGui makes neither the tray menu nor the splash.
        assumeFalse(SystemTray.isSupported());
        RennoRenApp app = new RennoRenApp();
        app.setEnglishLocale();
        // Passes as long as neither call throws when no tray is available.
        app.initGui();
        app.showTrayIcon();
    }

    @Test
    public void createSuperadminReadsTheAccountFromTheConsole() throws Exception {
        new File(RennoRenApp.dataDirectory).mkdirs();
        // Unlike the test above, this reuses this JVM's user.home, so the child saves into the
        // data directory that is read back below.
        Process launcher = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"),
            "rennoren.Launcher", "-create_superadmin").redirectErrorStream(true).start();
        try (OutputStream in = launcher.getOutputStream()) {
            // Username on the first line, password on the second.
            in.write("boss\nsecret\n".getBytes(StandardCharsets.UTF_8));
        }
        String output = IOUtils.toString(launcher.getInputStream(), StandardCharsets.UTF_8);
        assertTrue(launcher.waitFor(60, TimeUnit.SECONDS));
        assertEquals(output, 0, launcher.exitValue());
        assertTrue(output, output.contains("-user_management_enabled"));

        // Set only if still unset, so a store created by an earlier test in the same JVM is kept.
        if (RennoRenApp.groupStore == null) {
            RennoRenApp.groupStore = new GroupStore();
        }
        // A fresh store reads the account that the child process saved.
        User boss = new UserStore().authenticate("boss", "secret");
        assertNotNull(boss);
        assertTrue(boss.getGroup().isSuperadmin());
    }
}
