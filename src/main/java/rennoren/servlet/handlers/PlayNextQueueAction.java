/*
 * Puts one song at the head of the requesting session's play queue. The song is addressed either
 * by a share-link id or by a library song id. Expired song links are cleared before the id is
 * looked up. Without the "/ajax" segment, the reply carries the rebuilt main-page HTML; with it,
 * the reply carries only "OK" as its reply text.
 */
package rennoren.servlet.handlers;

import static rennoren.web.JsonReply.ReplyCode.OK;

import javax.servlet.http.HttpServletResponse;

import app.error.Json;
import app.error.WrappedException;
import rennoren.RennoRenApp;
import rennoren.ShareLinkManager;
import rennoren.library.SongLibrary;
import rennoren.web.ApiRequest;
import rennoren.web.JsonReply;

public class PlayNextQueueAction extends MainPage {

    @Override
    public String getPattern() {
        // Group 1 is the optional "/ajax" suffix that marks the ajax form, and group 2 is the song
        // or link id.
        return "/PlayNextQueue(/ajax)?/(\\S+)";
    }

    @Override
    public boolean requiresAuthentication() {
        return false;
    }

    @Override
    public String getLinkSongId() {
        return matcher.group(2);
    }

    @Override
    public JsonReply handle(ApiRequest request,
        HttpServletResponse response) throws WrappedException {

        logInfo(request, "Play Next in Queue");

        SongLibrary db = getApp().getLibrary();
        ShareLinkManager shareLinks = ShareLinkManager.getInstance();
        shareLinks.expireSongLinks();
        String linkSongId = getLinkSongId();
        String songId =
            shareLinks.getSongId(linkSongId);
        Json html = new Json();
        // In the page form, an id that is not a share link is first checked against the anonymous
        // group's access.
        if (matcher.group(1) == null && songId == null &&
            !RennoRenApp.groupStore.getAnonymousGroup().hasUnrestrictedAccess(db)) {
            html.put("html", "SONG NO LONGER EXIST");
            return new JsonReply(OK, html);
        }
        // A resolved share link is queued by its song id without any library lookup.
        if (songId != null) {
            db.queueSongFirst(request.getSession().getId(), songId);
        } else {
            // An unknown song id still gets an OK reply, with only a message in the html field.
            if (db.getSongById(matcher.group(2)) == null) {
                html.put("html", "SONG DOESN'T EXIST");
                return new JsonReply(OK, html);
            }
            db.queueSongFirst(request.getSession().getId(), matcher.group(
                2));
        }
        // The page form rebuilds the whole main template after queuing.
        if (matcher.group(1) == null) {
            String contents = buildMainTemplate(request, false, true);
            html.put("html", contents);
            return new JsonReply(OK, html);
        }

        try {
            return new JsonReply(OK, new Json().put("replyText", "OK"));
        } catch (WrappedException ex) {
            throw new RuntimeException(ex);
        }
    }
}
