/*
 * Builds the JSON for one page of a track list: a slice of the full list, the slice and total
 * counts, the requested start index, and one record per track in the slice.
 */
package rennoren.dto;

import java.util.List;

import app.error.Json;
import app.error.JsonArray;
import app.error.WrappedException;
import rennoren.Track;

public final class SongListJson {

    // Page of the list, with both bounds clamped to the list size
    private static List<Track> sublistClamped(List<Track> songItems, int startIndex,
        int results) {
        // Both bounds are clamped to the list size, so an out-of-range page is empty rather than
        // an error: with 25 tracks, start 20 and 10 results give subList(20, 25), which has 5
        // tracks; start 30 gives subList(25, 25), which is empty.
        return songItems.subList(Math.min(songItems.size(), startIndex), Math.min(songItems.size(),
                startIndex + results));
    }

    public static Json toSongListJson(List<Track> listAllSongObjs, int startIndex,
        int results) throws WrappedException {
        List<Track> listSongObjs = sublistClamped(listAllSongObjs, startIndex, results);
        Json contents = new Json();
        contents.put("recordsReturned", listSongObjs.size());
        contents.put("totalRecords", listAllSongObjs.size());
        // Echoes the requested start index, not the clamped one.
        contents.put("startIndex", startIndex);
        contents.put("records", new JsonArray());
        for (Track song : listSongObjs) {
            // A null track number becomes an empty string, while other fields are passed through
            // as they are.
            Json jsonSong = new Json().put("id", song.id).put("persistentId",
                song.persistentId).put("fileformat", song.fileFormat).put("trackNumber",
                song.trackNumber == null ? "" : song.trackNumber.toString()).put("name",
                song.name).put("artist", song.artist).put("album", song.album).put(
                "genre", song.genre).put("rating", song.rating).put("canRate",
                song.canRate);
            contents.add("records", jsonSong);
        }
        return contents;
    }
}
