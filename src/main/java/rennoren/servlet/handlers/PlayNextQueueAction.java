package rennoren.servlet.handlers;

import static rennoren.web.JsonReply.ReplyCode.OK;

import javax.servlet.http.HttpServletResponse;

import rennoren.RennoRenApp;
import rennoren.ShareLinkManager;
import rennoren.library.SongLibrary;
import rennoren.web.ApiRequest;
import rennoren.web.JsonReply;

public class PlayNextQueueAction extends MainPage {

    @Override
    public String getPattern() {
        // Group 1 is set only for the ajax form. Group 2 is a share link id or a song id.
        return "/PlayNextQueue(/ajax)?/(\\S+)";
    }

    @Override
    public boolean requiresAuthentication() {
        return false;
    }

    @Override
    public String getLinkSongId() {
        return urlGroups.group(2);
    }

    @Override
    public JsonReply handle(ApiRequest request,
        HttpServletResponse response) throws b.a.b_2 {

        logInfo(request, "Play Next in Queue");

        SongLibrary db = getApp().getLibrary();
        ShareLinkManager linkIds = ShareLinkManager.getInstance();
        String linkSongId = getLinkSongId();
        String songId =
            linkIds.getSongId(linkSongId);
        b.a.c html = new b.a.c();
        // In the page form, an id that is not a share link is first checked against the song
        // checker.
        if (urlGroups.group(1) == null && songId == null &&
            !RennoRenApp.userDatabase.getSongChecker().isAvailable(db)) {
            html.c("html", "SONG NO LONGER EXIST");
            return new JsonReply(OK, html);
        }
        // A known share link is resolved to its song. Anything else is taken as a direct song id
        // and must exist.
        if (songId != null) {
            db.queueSongFirst(request.getSession().getId(), songId);
        } else {
            if (db.getSongById(urlGroups.group(2)) == null) {
                html.c("html", "SONG DOESN'T EXIST");
                return new JsonReply(OK, html);
            }
            db.queueSongFirst(request.getSession().getId(), urlGroups.group(
                2));
        }
        // The page form answers with the full main page; the ajax form gets a short OK.
        if (urlGroups.group(1) == null) {
            String contents = buildMainTemplate(request, false, true);
            html.c("html", contents);
            return new JsonReply(OK, html);
        }

        try {
            return new JsonReply(OK, new b.a.c().c("replyText", "OK"));
        } catch (b.a.b_2 ex) {
            throw new RuntimeException(ex);
        }
    }
}
