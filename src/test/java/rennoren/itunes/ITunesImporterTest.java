package rennoren.itunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
        ITunesImporter.importLibrary(library, TestLibrary.write());

        // The ogg track is skipped.
        assertEquals(4, library.getSongCount());
        assertNull(library.getSongById("105"));

        Track track = library.getSongById("101");
        assertEquals("00000000000000A1", track.persistentId);
        assertEquals("Bohemian Rhapsody", track.name);
        assertEquals("Queen", track.artist);
        assertEquals("A Night at the Opera", track.album);
        assertEquals("Rock", track.genre);
        assertEquals("mp3", track.fileFormat);
        assertEquals("80", track.rating);
        assertEquals(Integer.valueOf(11), track.trackNumber);
        assertEquals(track, library.getSongByPersistentId("00000000000000A1"));
        assertEquals("", library.getSongById("102").rating);

        // The hidden master playlist is left out.
        assertEquals(2, library.getPlaylistNames().size());
        assertEquals("Favourites", library.getPlaylistName("PL1"));
        assertEquals("Jazz Only", library.getPlaylistName("PL2"));

        List<String> ids = new ArrayList<String>();
        for (Track song : library.getPlaylistSongs("PL1", "session")) {
            ids.add(song.id);
        }
        // Sorted by artist: Miles before Queen.
        assertEquals("[104, 101]", ids.toString());
        assertEquals("[A Night at the Opera, The Works]", library.getAlbums("All", "Queen").toString());
        assertEquals("[Miles, Queen]", library.getArtists("All").toString());
    }
}
