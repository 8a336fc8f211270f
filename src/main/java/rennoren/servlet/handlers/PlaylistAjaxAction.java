/*
 * Serves one page of a playlist's sorted tracks as JSON, with an optional sort column and
 * direction in the URL. A live share-link id grants the playlist with no access check. Any other
 * id is treated as a persistent id and must be MASTER, DJ, or a playlist the user's group may see.
 * The MASTER list, and the DJ list when it is seeded, are filtered by the group's access filter.
 * Denied requests get an UNAUTHORIZED reply that carries an empty page.
 */
package rennoren.servlet.handlers;

import static rennoren.web.JsonReply.ReplyCode.OK;
import static rennoren.web.JsonReply.ReplyCode.UNAUTHORIZED;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import app.error.WrappedException;
import rennoren.ShareLinkManager;
import rennoren.Track;
import rennoren.dto.SongListJson;
import rennoren.library.AccessFilter;
import rennoren.library.SongLibrary;
import rennoren.web.ApiRequest;
import rennoren.web.JsonReply;

public class PlaylistAjaxAction extends JsonHandler {

    @Override
    public String getPattern() {
        // Group 1 is the id, 3 the sort column, 4 the direction digit, 5 the start index and 6 the
        // page size. For example,
        // "/playlistspage/ajax/abc&sort=name&dir=1&startIndex=0&results=25" gives id "abc", sort
        // "name" and direction DESC. Because group 1 is lazy, the id stops before the first
        // "&sort" or "&startIndex".
        return "/playlistspage/ajax/(\\S+?)(&sort=(\\S+)&dir=(\\d))?&startIndex=" +
            "(\\d+)&results=(\\d+)";
    }

    @Override
    public boolean requiresAuthentication() {
        return false;
    }

    @Override
    public String getLinkPlaylistId() {
        return matcher.group(1);
    }

    @Override
    public JsonReply handle(ApiRequest request,
        HttpServletResponse response) throws WrappedException {

        logInfo(request, "Asking for playlist");

        String playlistId = getLinkPlaylistId();
        SongLibrary db = getApp().getLibrary();
        AccessFilter accessFilter = getApp().getMusicDb(user.getGroup());
        List<Track> listAllSongObjs = null;
        Track.SortOrder dir = null;

        // Direction "0" means ascending and any other digit means descending. When the sort part
        // is absent, dir stays null.
        if (matcher.group(4) != null) {
            dir = matcher.group(4).equals("0") ? Track.SortOrder.ASC : Track.SortOrder.DESC;
        }
        ShareLinkManager shareLinks = ShareLinkManager.getInstance();
        String playlistPersistentId = shareLinks.getPlaylistId(playlistId);
        if (playlistPersistentId != null) {
            // The pattern allows only digits here, though a number beyond int range still makes
            // parseInt throw.
            int startIndex = Integer.parseInt(matcher.group(5));
            int results = Integer.parseInt(matcher.group(6));
            listAllSongObjs = db.getSortedPlaylistSongs(playlistPersistentId,
                matcher.group(3), dir, request.getSession().getId());
            return new JsonReply(OK, SongListJson.toSongListJson(listAllSongObjs, startIndex,
                results));
        }
        playlistPersistentId = playlistId;
        if (playlistPersistentId.equals("MASTER") || playlistPersistentId.equals("DJ") ||
            accessFilter.hasAccessToPlaylist(playlistPersistentId)) {
            int startIndex = Integer.parseInt(matcher.group(5));
            int results = Integer.parseInt(matcher.group(6));
            listAllSongObjs = db.getSortedPlaylistSongs(
                playlistPersistentId, matcher.group(3), dir, request.getSession().getId());
            if (playlistPersistentId.equals("MASTER")) {
                accessFilter.filterSongs(listAllSongObjs);
            } else {
                if (playlistPersistentId.equals("DJ")) {
                    // An empty DJ list is filled once per session from the master list
                    if (listAllSongObjs.isEmpty() && request.getSession().getAttribute(
                        "iTunesDJLoaded") == null) {
                        listAllSongObjs = db.getSortedPlaylistSongs("MASTER",
                            matcher.group(3), dir, request.getSession().getId());
                        accessFilter.filterSongs(listAllSongObjs);
                        listAllSongObjs = db.initDjQueue(listAllSongObjs,
                            request.getSession().getId());
                        request.getSession().setAttribute("iTunesDJLoaded", true);
                    }
                }
            }
            return new JsonReply(OK, SongListJson.toSongListJson(listAllSongObjs, startIndex,
                results));
        }
        logInfo(request, "Requesting a playlist he doesn't have access to: " +
            db.getPlaylistName(playlistPersistentId));

        // Zero start and results give an empty page, and totalRecords is also 0.
        int startIndex = 0, results = 0;
        listAllSongObjs = new ArrayList<Track>();
        return new JsonReply(UNAUTHORIZED, "You don't have access to the" +
            " requested playlist", SongListJson.toSongListJson(listAllSongObjs, startIndex, results));
    }
}
