package rennoren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.ini4j.Ini;
import org.junit.Test;

import rennoren.accounts.GroupStore;
import rennoren.accounts.User;
import rennoren.accounts.UserStore;

public class StartTest {
    private static final File CONFIG = new File(RennoRenApp.dataDirectory, "config2.ini");

    @Test
    public void defaultsAreWrittenOnFirstLoadAndOptionsWinOverThem() throws Exception {
        new File(RennoRenApp.dataDirectory).mkdirs();
        CONFIG.delete();
        RennoRenApp app = new RennoRenApp();
        app.setEnglishLocale();
        app.parseArguments(new String[]{"-log_level", "DEBUG"});
        app.configureServer();

        Ini saved = new Ini(CONFIG);
        assertEquals("INFO", saved.get("general", "log_level"));
        assertEquals("true", saved.get("general", "show_instructions_dialog"));
        assertEquals("", saved.get("general", "footer"));
        assertEquals("DEBUG", Settings.getSetting(Settings.Directive.LOG_LEVEL));
        assertEquals("false", Settings.getSetting(Settings.Directive.START_PLAYING));
    }

    @Test
    public void launcherLoadsTheLibraryGivenOnTheCommandLine() throws Exception {
        File xml = TestLibrary.write();
        RennoRenApp app = new RennoRenApp();
        app.setEnglishLocale();
        app.parseArguments(new String[]{"-xml_location", xml.getPath()});
        app.ensureDataDirectory();
        app.configureServer();
        app.locateXmlFile();
        app.loadMusicLibrary();

        assertEquals(4, app.getLibrary().getSongCount());
        assertEquals(xml, app.findXmlLocation());
        // A location given on the command line is not saved over the stored one.
        assertEquals("", new Ini(CONFIG).get("general", "xml_location"));
    }

    @Test
    public void createSuperadminReadsTheAccountFromTheConsole() throws Exception {
        new File(RennoRenApp.dataDirectory).mkdirs();
        Process launcher = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"),
            "rennoren.Launcher", "-create_superadmin").redirectErrorStream(true).start();
        try (OutputStream in = launcher.getOutputStream()) {
            in.write("boss\nsecret\n".getBytes(StandardCharsets.UTF_8));
        }
        String output = IOUtils.toString(launcher.getInputStream(), StandardCharsets.UTF_8);
        assertTrue(launcher.waitFor(60, TimeUnit.SECONDS));
        assertEquals(output, 0, launcher.exitValue());
        assertTrue(output, output.contains("-user_management_enabled"));

        if (RennoRenApp.userDatabase == null) {
            RennoRenApp.userDatabase = new GroupStore();
        }
        User boss = new UserStore().authenticate("boss", "secret");
        assertNotNull(boss);
        assertTrue(boss.getGroup().isSuperadmin());
    }
}
