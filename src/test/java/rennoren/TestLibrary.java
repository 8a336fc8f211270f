/*
 * Builds a small music library on disk for the tests and can start one shared app instance on it.
 * write puts the audio files in a fixed temp folder and assembles a property-list XML from the
 * text that track and playlist return. Each Location points back at a file in that folder. mp3
 * writes a short run of silent MPEG frames, with an optional ID3 tag in front that carries a cover
 * picture. start writes the library, runs the app's start-up steps in order once, and hands every
 * caller the same instance.
 */
package rennoren;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Writes a small iTunes library for the tests (silent mp3 files, one with a cover picture, and one
 * track in an unsupported format) and starts the program on it with the steps that follow the
 * licence and update checks.
 */
public class TestLibrary {
    /**
     * A fixed folder, so each write overwrites the same files and always produces the same
     * library.
     */
    public static final File DIR = new File(System.getProperty("java.io.tmpdir"), "rennoren-test-library");
    /**
     * Set once by start while the class lock is held.
     */
    private static RennoRenApp app;

    /**
     * The program's own start after the licence and update checks; one instance for all tests.
     */
    public static synchronized RennoRenApp start() throws IOException {
        // Because start is synchronized and checks for null, only the first caller builds the app;
        // later callers get that instance as it is.
        if (app == null) {
            File xml = write();
            app = new RennoRenApp();
            app.setEnglishLocale();
            app.parseArguments(new String[]{"-dev", "-user_management_enabled", "-xml_location", xml.getPath()});
            app.ensureDataDirectory();
            app.configureServer();
            app.initGuid();
            app.initUserManager();
            app.logSystemInfo();
            app.locateXmlFile();
            app.loadMusicLibrary();
            // Set after the library has loaded, straight on the static field.
            RennoRenApp.license = "demo";
        }
        return app;
    }

    /**
     * Tracks 101 to 103 by Queen (Rock), 104 by Miles (Jazz) and 105 in ogg; playlist "Favourites"
     * (PL1: 101, 104) and "Jazz Only" (PL2: 104).
     */
    public static File write() throws IOException {
        DIR.mkdirs();
        // Only a.mp3, track 101, gets a cover picture.
        mp3(new File(DIR, "a.mp3"), true);
        mp3(new File(DIR, "b.mp3"), false);
        mp3(new File(DIR, "c.mp3"), false);
        mp3(new File(DIR, "d.mp3"), false);
        // Sixteen zero bytes, not real audio; the track is told apart only by its .ogg name.
        Files.write(new File(DIR, "e.ogg").toPath(), new byte[16]);
        // The hidden Library playlist, PL0, lists 101 to 104 and leaves out 105.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE plist PUBLIC \"-//Apple Computer//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
            + "<plist version=\"1.0\">\n<dict>\n\t<key>Major Version</key><integer>1</integer>\n\t<key>Tracks</key>\n\t<dict>\n"
            + track(101, "00000000000000A1", "Bohemian Rhapsody", "Queen", "A Night at the Opera", "Rock", 11, 80, "a.mp3")
            + track(102, "00000000000000A2", "Love of My Life", "Queen", "A Night at the Opera", "Rock", 9, 0, "b.mp3")
            + track(103, "00000000000000A3", "Radio Ga Ga", "Queen", "The Works", "Rock", 1, 60, "c.mp3")
            + track(104, "00000000000000A4", "So What", "Miles", "Kind of Blue", "Jazz", 1, 100, "d.mp3")
            + track(105, "00000000000000A5", "Not Played", "Nobody", "Ogg", "Rock", 1, 0, "e.ogg")
            + "\t</dict>\n\t<key>Playlists</key>\n\t<array>\n"
            + playlist("Library", "PL0", "\t\t\t<key>Visible</key><false/>\n", 101, 102, 103, 104)
            + playlist("Favourites", "PL1", "", 101, 104)
            + playlist("Jazz Only", "PL2", "", 104)
            + "\t</array>\n</dict>\n</plist>\n";
        File file = new File(DIR, "iTunes Music Library.xml");
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String track(int id, String persistentId, String name, String artist, String album,
            String genre, int number, int rating, String file) {
        return "\t\t<key>" + id + "</key>\n\t\t<dict>\n"
            + "\t\t\t<key>Track ID</key><integer>" + id + "</integer>\n"
            + "\t\t\t<key>Name</key><string>" + name + "</string>\n"
            + "\t\t\t<key>Artist</key><string>" + artist + "</string>\n"
            + "\t\t\t<key>Album</key><string>" + album + "</string>\n"
            + "\t\t\t<key>Genre</key><string>" + genre + "</string>\n"
            + "\t\t\t<key>Track Number</key><integer>" + number + "</integer>\n"
            + (rating > 0 ? "\t\t\t<key>Rating</key><integer>" + rating + "</integer>\n" : "")
            + "\t\t\t<key>Persistent ID</key><string>" + persistentId + "</string>\n"
            + "\t\t\t<key>Track Type</key><string>File</string>\n"
            + "\t\t\t<key>Location</key><string>" + new File(DIR, file).toURI().toString().replace("file:/", "file://localhost/") + "</string>\n"
            + "\t\t</dict>\n";
    }

    /**
     * extra is inserted verbatim between the persistent ID and the items, which is how PL0 gets
     * its Visible flag. Each id becomes one dict holding a Track ID.
     */
    private static String playlist(String name, String persistentId, String extra, int... ids) {
        StringBuilder s = new StringBuilder("\t\t<dict>\n\t\t\t<key>Name</key><string>" + name + "</string>\n"
            + "\t\t\t<key>Playlist Persistent ID</key><string>" + persistentId + "</string>\n" + extra
            + "\t\t\t<key>Playlist Items</key>\n\t\t\t<array>\n");
        for (int id : ids) {
            s.append("\t\t\t\t<dict>\n\t\t\t\t\t<key>Track ID</key><integer>").append(id).append("</integer>\n\t\t\t\t</dict>\n");
        }
        return s.append("\t\t\t</array>\n\t\t</dict>\n").toString();
    }

    /**
     * Forty silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz), behind an ID3v2.3 tag holding
     * a JPEG picture when cover is set.
     */
    private static void mp3(File file, boolean cover) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (cover) {
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                // A blank 8 by 8 image encoded as JPEG, used as the cover data.
                ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpeg", jpeg);
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // APIC body: text-encoding byte 0, the MIME type, a zero terminator, picture type
                // 3 (front cover in ID3v2), and an empty description ended by 0, followed by the
                // picture.
                body.write(0);
                body.write("image/jpeg".getBytes(StandardCharsets.ISO_8859_1));
                body.write(new byte[]{0, 3, 0});
                body.write(jpeg.toByteArray());
                // The frame size counts only the body, not the 10-byte frame header.
                int size = body.size();
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                frame.write("APIC".getBytes(StandardCharsets.ISO_8859_1));
                // In ID3v2.3 the frame size is a plain big-endian 32-bit number, followed by two
                // zero flag bytes.
                frame.write(new byte[]{(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0});
                body.writeTo(frame);
                // The tag size covers the frame with its header but not the 10-byte tag header.
                int tagSize = frame.size();
                // Header: ID3, version 3.0, no flags, then the size as four 7-bit groups. Example:
                // 700 gives 0, 0, 5, 60, because 5 * 128 + 60 = 700.
                out.write(new byte[]{'I', 'D', '3', 3, 0, 0, (byte) ((tagSize >> 21) & 0x7f),
                    (byte) ((tagSize >> 14) & 0x7f), (byte) ((tagSize >> 7) & 0x7f), (byte) (tagSize & 0x7f)});
                frame.writeTo(out);
            }
            // 144 * 128000 / 44100 = 417.96, so an unpadded frame at this rate is 417 bytes.
            byte[] mpegFrame = new byte[417];
            mpegFrame[0] = (byte) 0xFF;
            // FF FB is the sync word plus MPEG-1 Layer III without CRC. 0x90 picks bitrate index 9
            // and sample-rate index 0 with no padding. 0x44 is joint stereo with the original bit
            // set. Zero side info and data give silence.
            mpegFrame[1] = (byte) 0xFB;
            mpegFrame[2] = (byte) 0x90;
            mpegFrame[3] = (byte) 0x44;
            // 40 frames of 1152 samples each make about 1.04 seconds at 44.1 kHz.
            for (int i = 0; i < 40; i++) {
                out.write(mpegFrame);
            }
        }
    }
}
