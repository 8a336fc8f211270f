/*
 * Returns one page of search results, filtered to what the user's group may see, as a song-list
 * JSON reply.
 */
package rennoren.servlet.handlers;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import app.error.WrappedException;
import rennoren.Track;
import rennoren.dto.SongListJson;
import rennoren.web.ApiRequest;
import rennoren.web.JsonReply;
import rennoren.web.JsonReply.ReplyCode;

public class SearchSortedHandler extends JsonHandler {

    @Override
    public String getPattern() {
        // The groups are 1 for the search text, 3 for the sort key, 4 for the direction, 5 for the
        // start index and 6 for the page size. For example,
        // /search/rock/sort=name&dir=1&startIndex=0&results=50 sorts by name in descending order.
        // Without the sort part, groups 3 and 4 are null and no direction is passed.
        return "/search/(\\S+)/(sort=(\\S+)&dir=(\\d)&)?startIndex=(\\d+)&results=(\\d+)";
    }

    @Override
    public JsonReply handle(ApiRequest request, HttpServletResponse response) throws WrappedException {
        String searchStr = matcher.group(1);
        try {
            searchStr = URLDecoder.decode(searchStr, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }

        logInfo(request, "Searching for \"" + searchStr + "\"");

        Track.SortOrder dir = null;
        if (matcher.group(4) != null) {
            dir = matcher.group(4).equals("0") ? Track.SortOrder.ASC : Track.SortOrder.DESC;
        }
        int startIndex = Integer.parseInt(matcher.group(5));
        int results = Integer.parseInt(matcher.group(6));

        List<Track> listAllSongObjs = getApp().getLibrary().search(searchStr, matcher.group(3), dir);
        // The return value is not used, and the same list is paged afterwards.
        getApp().getMusicDb(user.getGroup()).filterSongs(listAllSongObjs);

        return new JsonReply(ReplyCode.OK, SongListJson.toSongListJson(listAllSongObjs, startIndex, results));
    }
}
