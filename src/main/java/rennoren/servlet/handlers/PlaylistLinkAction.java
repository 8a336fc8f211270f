/*
 * Renders the main page for a playlist URL. Expired playlist links are cleared first. A live share
 * link then opens the page with the link id itself. A raw persistent id opens only if the user's
 * group has access to it; otherwise the page is built with its first flag set and no playlist.
 */
package rennoren.servlet.handlers;

import static rennoren.web.JsonReply.ReplyCode.OK;

import javax.servlet.http.HttpServletResponse;

import app.error.Json;
import app.error.WrappedException;
import rennoren.ShareLinkManager;
import rennoren.web.ApiRequest;
import rennoren.web.JsonReply;

public class PlaylistLinkAction extends MainPage {

    @Override
    public String getPattern() {
        return "/playlists/(\\S+)";
    }

    @Override
    public String getLinkPlaylistId() {
        return matcher.group(1);
    }

    @Override
    public JsonReply handle(ApiRequest request,
        HttpServletResponse response) throws WrappedException {

        logInfo(request, "Asking for playlist through link");
        String playlistId = getLinkPlaylistId();
        ShareLinkManager shareLinks = ShareLinkManager.getInstance();
        shareLinks.expirePlaylistLinks();
        String playlistPersistentId = shareLinks.getPlaylistId(playlistId);
        if (playlistPersistentId != null) {
            // Passes the link id rather than the resolved persistent id.
            String contents = buildMainTemplate(request, false, false, playlistId);
            Json html = new Json();
            html.put("html", contents);
            return new JsonReply(OK, html);
        }
        playlistPersistentId = playlistId;
        // Only reached when the id is not a live share link.
        if (!getApp().getMusicDb(user.getGroup()).hasAccessToPlaylist(
            playlistPersistentId)) {
            logInfo(request, "Requesting a playlist he doesn't have access to");
            String contents = buildMainTemplate(request, true, false);
            Json html = new Json();
            html.put("html", contents);
            return new JsonReply(OK, html);
        }

        String contents = buildMainTemplate(request, false, false, playlistPersistentId);
        Json html = new Json();
        html.put("html", contents);
        return new JsonReply(OK, html);
    }
}
