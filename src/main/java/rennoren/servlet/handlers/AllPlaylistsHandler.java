/*
 * Answers the "/getAllPlaylists" request for admin users with the library's sorted playlists as
 * two parallel JSON arrays of persistent ids and names.
 */
package rennoren.servlet.handlers;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;

import app.error.Json;
import app.error.JsonArray;
import app.error.WrappedException;
import rennoren.web.ApiRequest;
import rennoren.web.JsonReply;
import rennoren.web.JsonReply.ReplyCode;

public class AllPlaylistsHandler extends JsonHandler {

	@Override
	public String getPattern() {
		return "/getAllPlaylists";
	}

	@Override
	public JsonReply handle(ApiRequest request, HttpServletResponse response) throws WrappedException {
		// Non-admin callers are logged at warning level and refused before the library is read.
		if (!user.getGroup().isAdmin()) {
			logAtLevel(request, "Unauthorized operation: getting groups list", Level.WARN_INT);
			return new JsonReply(ReplyCode.UNAUTHORIZED);
		}
        // Both arrays are filled in the same loop, so index i in each refers to the same playlist.
        JsonArray availablePersistentIds = new JsonArray();
        JsonArray availableNames = new JsonArray();
        for (Map.Entry<String, String> playlist : getApp().getLibrary().getSortedPlaylists()) {
            availablePersistentIds.add(playlist.getKey());
            availableNames.add(playlist.getValue());
        }
        return new JsonReply(ReplyCode.OK, new Json().put("persistentIds", availablePersistentIds).put("names",availableNames));
	}

}
