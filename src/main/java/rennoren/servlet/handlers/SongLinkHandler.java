/*
 * Produces a share link for a song id taken from the URL. If the anonymous group has unrestricted
 * access to the library, the song id is returned unchanged as a non-expiring link. Otherwise
 * ShareLinkManager creates a link id, and the reply marks it as expiring. The caller's own group
 * is not checked here.
 */
package rennoren.servlet.handlers;

import javax.servlet.http.HttpServletResponse;

import app.error.Json;
import app.error.WrappedException;
import rennoren.RennoRenApp;
import rennoren.ShareLinkManager;
import rennoren.web.ApiRequest;
import rennoren.web.JsonReply;
import rennoren.web.JsonReply.ReplyCode;

/**
 * A simple service to create a link to share a song.
 */
@SuppressWarnings("serial")
public class SongLinkHandler extends JsonHandler {

	@Override
	public String getPattern() {
		return "/getSongLink/(\\S+)";
	}

	@Override
	public JsonReply handle(ApiRequest request, HttpServletResponse response) throws WrappedException {
		logInfo(request, "Asking for song link");
		String songId = matcher.group(1);

		// Unlike the playlist handler, the anonymous-group test is one hasUnrestrictedAccess call
		// against the library.
		if (RennoRenApp.groupStore.getAnonymousGroup().hasUnrestrictedAccess(getApp().getLibrary())) {
			return new JsonReply(ReplyCode.OK, new Json().put("expires", false).put("linkId", songId));
		}
		else {
			ShareLinkManager shareLinks = ShareLinkManager.getInstance();
			String linkId = shareLinks.createSongLink(songId);
			return new JsonReply(ReplyCode.OK, new Json().put("expires", true).put("linkId", linkId));
		}
	}
}
