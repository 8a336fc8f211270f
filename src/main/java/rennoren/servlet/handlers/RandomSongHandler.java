/*
 * Picks one song at random from a playlist named in the URL. The library returns the playlist's
 * songs for the current session id. The access filter of the caller's group is then applied to
 * that same list, and one remaining song is chosen uniformly and serialized with SongListJson.
 */
package rennoren.servlet.handlers;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.servlet.http.HttpServletResponse;

import app.error.Json;
import app.error.WrappedException;
import rennoren.Track;
import rennoren.dto.SongListJson;
import rennoren.library.SongLibrary;
import rennoren.web.ApiRequest;
import rennoren.web.JsonReply;
import rennoren.web.JsonReply.ReplyCode;

/**
 * A service that returns a single random song from a playlist.
 */
@SuppressWarnings("serial")
public class RandomSongHandler extends JsonHandler {

	@Override
	public String getPattern() {
		return "/getRandomSong/(\\S+)";
	}

	@Override
	public JsonReply handle(ApiRequest request, HttpServletResponse response) throws WrappedException {
		SongLibrary db = getApp().getLibrary();
		List<Track> listAllSongObjs = db.getPlaylistSongs(matcher.group(1), request.getSession().getId());
		// The return value is ignored, so the size read below is that of listAllSongObjs as it
		// stands after this call.
		getApp().getMusicDb(user.getGroup()).filterSongs(listAllSongObjs);

		List<Track> listSingleSong;
		int numSongs = listAllSongObjs.size();
		if (numSongs > 0) {
			Random randomGenerator = new Random();
			// nextInt(n) returns a value from 0 to n-1; with 5 songs, the index is 0 to 4.
			int songIndex = randomGenerator.nextInt(numSongs);
			listSingleSong = new ArrayList<>();
			listSingleSong.add(listAllSongObjs.get(songIndex));
		} else {
			// With no songs, the empty list itself is serialized.
			listSingleSong = listAllSongObjs;
		}

		Json songJSON = SongListJson.toSongListJson(listSingleSong, 0, 1);

		return new JsonReply(ReplyCode.OK, songJSON);
	}
}
