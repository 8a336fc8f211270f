/*
 * Produces a share link for a playlist whose persistent id is in the URL. The caller's group must
 * pass its access filter for that id, or the reply is UNAUTHORIZED. When the anonymous group has
 * access and its pruned playlist list is null, the id itself comes back as a non-expiring link.
 * Otherwise ShareLinkManager creates a link id and the reply is marked as expiring.
 */
package rennoren.servlet.handlers;

import javax.servlet.http.HttpServletResponse;

import app.error.Json;
import app.error.WrappedException;
import rennoren.RennoRenApp;
import rennoren.ShareLinkManager;
import rennoren.library.SongLibrary;
import rennoren.web.ApiRequest;
import rennoren.web.JsonReply;
import rennoren.web.JsonReply.ReplyCode;

/**
 * A simple service to create a link to share a playlist.
 */
@SuppressWarnings("serial")
public class PlaylistLinkHandler extends JsonHandler {

	@Override
	public String getPattern() {
		return "/getPlaylistLink/(\\S+)";
	}

	@Override
	public JsonReply handle(ApiRequest request, HttpServletResponse response) throws WrappedException {
		logInfo(request, "Asking for playlist link");
		String playlistPersistentId = matcher.group(1);

		SongLibrary db = getApp().getLibrary();
		// Access is tested with the filter for the caller's group, while the name written to the
		// log is read from the full library.
		if (!getApp().getMusicDb(user.getGroup()).hasAccessToPlaylist(playlistPersistentId)) {
			logInfo(request, "Requesting a playlist he doesn't have access to: " + db.getPlaylistName(playlistPersistentId));
			return new JsonReply(ReplyCode.UNAUTHORIZED);
		}
		// If the anonymous group has access with no playlist restrictions, the link doesn't need to expire
		if (RennoRenApp.groupStore.getAnonymousGroup().hasAccess() && RennoRenApp.groupStore.getAnonymousGroup().pruneAccessPlaylists(db) == null) {
			// The linkId here is the same persistent id the client sent.
			return new JsonReply(ReplyCode.OK, new Json().put("expires", false).put("linkId", playlistPersistentId));
		}
		else {
			ShareLinkManager shareLinks = ShareLinkManager.getInstance();
			// Each request that reaches this branch asks the singleton manager to create a link.
			String linkId = shareLinks.createPlaylistLink(playlistPersistentId);
			return new JsonReply(ReplyCode.OK, new Json().put("expires", true).put("linkId", linkId));
		}
	}
}
