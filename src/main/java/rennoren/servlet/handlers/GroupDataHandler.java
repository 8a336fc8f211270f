/*
 * Answers an admin-only JSON request for one group's settings. The group name is taken from the
 * path captured by the pattern, URL-decoded as UTF-8 and looked up in the application's group
 * store. The group's permission flags, its access-playlist list and a readable summary of that
 * list are packed into one JSON reply. Callers whose group is not admin get an UNAUTHORIZED reply
 * and a warning log before any lookup.
 */
package rennoren.servlet.handlers;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;

import app.error.Json;
import app.error.JsonArray;
import app.error.WrappedException;
import rennoren.RennoRenApp;
import rennoren.accounts.Group;
import rennoren.library.SongLibrary;
import rennoren.web.ApiRequest;
import rennoren.web.JsonReply;
import rennoren.web.JsonReply.ReplyCode;

/**
 * JSON service to retrieve the data from an existing group.
 */
@SuppressWarnings("serial")
public class GroupDataHandler extends JsonHandler {

	@Override
	public String getPattern() {
		// The capture takes every non-whitespace character after the prefix, slashes included, and
		// handle reads it through matcher.group(1).
		return "/getGroupData/(\\S+)";
	}

	public GroupDataHandler() {
	}

	@Override
	public JsonReply handle(ApiRequest request, HttpServletResponse response) throws WrappedException {
		if (!user.getGroup().isAdmin()) {
			logAtLevel(request, "Unauthorized operation: getting group data", Level.WARN_INT);
			return new JsonReply(ReplyCode.UNAUTHORIZED);
		}

		String groupName;
		try {
			// Java requires UTF-8 support, so the catch only wraps a checked exception that cannot
			// occur in practice.
			groupName = URLDecoder.decode(matcher.group(1), "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ex);
		}

		Group group = RennoRenApp.groupStore.getGroup(groupName);

		if (group == null) {
			logAtLevel(request, "Getting group data: group \"" + groupName + "\" no longer exists", Level.WARN_INT);
			return new JsonReply(ReplyCode.ERROR, "Error: this group no longer exists");
		}
		SongLibrary db = getApp().getLibrary();

		List<String> accessPlaylists = group.pruneAccessPlaylists(db);
		Json groupJson = new Json();
		String playlistsSummary = group.describeAccessPlaylists(db);
		// A null summary is replaced by the localized "MainPage.allPlaylists" text, so the summary
		// field gets text instead of null.
		if (playlistsSummary == null) {
			playlistsSummary = bundle.getString("MainPage.allPlaylists");
		}
		// A null playlist list is sent as JSON null rather than an empty array, so the client can
		// tell that case apart from an empty list.
		groupJson
				.put("name", group.getName())
				.put("isAnonymous", group.isAnonymous())
				.put("isAdmin", group.isAdmin())
				.put("hasAccess", group.hasAccess())
				.put("canRate", group.canRate())
				.put("canDownload", group.canDownload())
				.put("access_playlists", accessPlaylists == null ? Json.NULL : new JsonArray(accessPlaylists))
				.put("access_playlists_summary", playlistsSummary);

		return new JsonReply(ReplyCode.OK, groupJson);
	}

}
