package rennoren.dto;

import java.util.List;

import rennoren.Track;

public final class SongListJson {

    // Page of the list, with both bounds clamped to the list size
    private static List<Track> sublistClamped(List<Track> songItems, int startIndex,
        int results) {
        // Both bounds are capped at the list size. With 10 tracks, start 8 and 5 results give
        // indices 8 to 10, so 2 tracks; start 12 gives an empty page.
        return songItems.subList(Math.min(songItems.size(), startIndex), Math.min(songItems.size(),
                startIndex + results));
    }

    /**
     * totalRecords counts the whole list while recordsReturned counts only this page, so a client
     * can page through it.
     */
    public static b.a.c toSongListJson(List<Track> listAllSongObjs, int startIndex,
        int results) throws b.a.b_2 {
        List<Track> listSongObjs = sublistClamped(listAllSongObjs, startIndex, results);
        b.a.c contents = new b.a.c();
        contents.b("recordsReturned", listSongObjs.size());
        contents.b("totalRecords", listAllSongObjs.size());
        contents.b("startIndex", startIndex);
        contents.c("records", new b.a.a_2());
        for (Track song : listSongObjs) {
            // A missing track number is sent as an empty string.
            b.a.c jsonSong = new b.a.c().c("id", song.id).c("persistentId",
                song.persistentId).c("fileformat", song.fileFormat).c("trackNumber",
                song.trackNumber == null ? "" : song.trackNumber.toString()).c("name",
                song.name).c("artist", song.artist).c("album", song.album).c(
                "genre", song.genre).c("rating", song.rating).b("canRate",
                song.canRate);
            contents.b("records", jsonSong);
        }
        return contents;
    }
}
