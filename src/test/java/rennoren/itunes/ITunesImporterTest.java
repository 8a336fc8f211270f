/*
 * Checks ITunesImporter.importLibrary by importing plist XML into a fresh SongLibrary and reading
 * songs, playlists, albums and artists back out. The first test imports the fixture that
 * TestLibrary.write produces. The second imports the same text with its DOCTYPE removed. The third
 * imports a hand-written plist of three track dicts. Each test builds its own SongLibrary, so no
 * imported state passes between tests, and every file written goes under TestLibrary.DIR.
 */
package rennoren.itunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import rennoren.TestLibrary;
import rennoren.Track;
import rennoren.library.SongLibrary;

public class ITunesImporterTest {

    @Test
    public void importsTracksPlaylistsAndMembership() throws Exception {
        SongLibrary library = new SongLibrary();
        // TestLibrary.write answers the file it wrote, which is imported straight into the empty
        // library.
        ITunesImporter.importLibrary(library, TestLibrary.write());

        // The ogg track is skipped.
        assertEquals(4, library.getSongCount());
        // Id 105 is the one looked up as missing after the import.
        assertNull(library.getSongById("105"));

        Track track = library.getSongById("101");
        // Text values stay strings, so the rating is the text "80", while the track number is read
        // into an Integer.
        assertEquals("00000000000000A1", track.persistentId);
        assertEquals("Bohemian Rhapsody", track.name);
        assertEquals("Queen", track.artist);
        assertEquals("A Night at the Opera", track.album);
        assertEquals("Rock", track.genre);
        assertEquals("mp3", track.fileFormat);
        assertEquals("80", track.rating);
        assertEquals(Integer.valueOf(11), track.trackNumber);
        // The track found by persistent id equals the one found by id, so both lookups reach the
        // same song.
        assertEquals(track, library.getSongByPersistentId("00000000000000A1"));
        // A track with no rating comes back with an empty string rather than null.
        assertEquals("", library.getSongById("102").rating);

        // The hidden master playlist is left out.
        assertEquals(2, library.getPlaylistNames().size());
        assertEquals("Favourites", library.getPlaylistName("PL1"));
        assertEquals("Jazz Only", library.getPlaylistName("PL2"));

        List<String> ids = new ArrayList<String>();
        // Playlist members come back sorted, not in file order.
        for (Track song : library.getPlaylistSongs("PL1", "session")) {
            ids.add(song.id);
        }
        // Sorted by artist: Miles before Queen.
        assertEquals("[104, 101]", ids.toString());
        // With genre "All", Queen's two albums come back from across the whole library, in name
        // order.
        assertEquals("[A Night at the Opera, The Works]", library.getAlbums("All", "Queen").toString());
        assertEquals("[Miles, Queen]", library.getArtists("All").toString());
    }

    @Test
    public void aLibraryWithoutDoctypeIsReadLikeOneWithIt() throws Exception {
        // Without the DTD the parser hands the whitespace between elements to characters().
        String xml = new String(Files.readAllBytes(TestLibrary.write().toPath()), StandardCharsets.UTF_8);
        // The copy gets its own name so the fixture file stays as written for the other tests.
        File plain = new File(TestLibrary.DIR, "no-doctype.xml");
        // The pattern drops the first DOCTYPE declaration up to its closing bracket and leaves all
        // else unchanged.
        Files.write(plain.toPath(), xml.replaceFirst("<!DOCTYPE[^>]*>", "").getBytes(StandardCharsets.UTF_8));
        SongLibrary library = new SongLibrary();
        ITunesImporter.importLibrary(library, plain);

        // The same song count, name and playlist size as with the DTD show that the stray
        // whitespace ends up in no value.
        assertEquals(4, library.getSongCount());
        assertEquals("Bohemian Rhapsody", library.getSongById("101").name);
        assertEquals("Favourites", library.getPlaylistName("PL1"));
        assertEquals(2, library.getPlaylistSongs("PL1", "session").size());
    }

    @Test
    public void aTrackAfterSkippedOnesKeepsNoneOfTheirValues() throws Exception {
        File file = new File(TestLibrary.DIR, "skipped.xml");
        // Track 1 is an ogg with a name and album, track 2 has an artist but no Location, and
        // track 3 is an mp3 with only a Location.
        Files.write(file.toPath(), ("<plist version=\"1.0\"><dict><key>Tracks</key><dict>"
            + "<key>1</key><dict><key>Track ID</key><integer>1</integer><key>Name</key><string>Ogg Song</string>"
            + "<key>Album</key><string>Ogg Album</string><key>Location</key><string>file://localhost/x/a.ogg</string></dict>"
            + "<key>2</key><dict><key>Track ID</key><integer>2</integer><key>Artist</key><string>Nobody</string></dict>"
            + "<key>3</key><dict><key>Track ID</key><integer>3</integer><key>Location</key><string>file://localhost/x/c.mp3</string></dict>"
            + "</dict></dict></plist>").getBytes(StandardCharsets.UTF_8));
        SongLibrary library = new SongLibrary();
        ITunesImporter.importLibrary(library, file);

        // Only track 3 is kept; the ogg and the track without a Location are both dropped.
        assertEquals(1, library.getSongCount());
        Track track = library.getSongById("3");
        // Empty strings show that "Ogg Song", "Ogg Album" and "Nobody", read for the dropped
        // tracks, did not carry over into track 3.
        assertEquals("", track.name);
        assertEquals("", track.album);
        assertEquals("", track.artist);
    }
}
