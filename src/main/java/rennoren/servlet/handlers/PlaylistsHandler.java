/*
 * Returns the playlists the caller's group may open, as a JSON object whose "playlists" entry
 * collects {id, name} objects. The library supplies every playlist as a sorted entry mapping
 * persistent id to name. An entry is kept only if the group's access filter allows its id, so the
 * reply keeps the library's order.
 */
package rennoren.servlet.handlers;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import app.error.Json;
import app.error.WrappedException;
import rennoren.library.AccessFilter;
import rennoren.library.SongLibrary;
import rennoren.web.ApiRequest;
import rennoren.web.JsonReply;
import rennoren.web.JsonReply.ReplyCode;

/**
 * JSON service that returns the names and ids of the playlists the current user can access.
 */
@SuppressWarnings("serial")
public class PlaylistsHandler extends JsonHandler {

	@Override
	public String getPattern() {
		return "/getPlaylists";
	}

	public PlaylistsHandler() {
	}

	@Override
	public JsonReply handle(ApiRequest request, HttpServletResponse response) throws WrappedException {
		Json playlistsJSON = new Json();

		SongLibrary db = getApp().getLibrary();
		// Each entry's key is the playlist id and its value is the display name; the loop reads
		// these raw entries as String pairs.
		List<Map.Entry> playlists = db.getSortedPlaylists();

		AccessFilter accessFilter = getApp().getMusicDb(user.getGroup());
		for (Map.Entry<String, String> playlist : playlists) {
			// Skip playlists the user's group can't access
			if (!accessFilter.hasAccessToPlaylist(playlist.getKey())) continue;
			Json playlistJSON = new Json();
			playlistJSON.put("id", playlist.getKey());
			playlistJSON.put("name", playlist.getValue());
			// Kept playlists are appended under "playlists"; when none pass the filter, nothing is
			// added.
			playlistsJSON.add("playlists", playlistJSON);
		}

		return new JsonReply(ReplyCode.OK, playlistsJSON);
	}

}
