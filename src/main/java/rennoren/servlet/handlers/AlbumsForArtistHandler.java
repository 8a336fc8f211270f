/*
 * Returns the albums the user's group can see for a genre and artist taken from the path and
 * URL-decoded. The result is a JSON record list with a total count and a first position of 1.
 */
package rennoren.servlet.handlers;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import app.error.Json;
import app.error.JsonArray;
import app.error.WrappedException;
import rennoren.web.ApiRequest;
import rennoren.web.JsonReply;
import rennoren.web.JsonReply.ReplyCode;

public class AlbumsForArtistHandler extends JsonHandler {

    @Override
    public String getPattern() {
        // Both groups are greedy, so backtracking leaves only the last segment in group 2:
        // "/getAlbumsForArtist/Rock/AC/DC" gives genre "Rock/AC" and artist "DC".
        return "/getAlbumsForArtist/(\\S+)/(\\S+)";
    }

    @Override
    public boolean requiresAuthentication() {
        return false;
    }

    @Override
    public JsonReply handle(ApiRequest request, HttpServletResponse response) throws WrappedException {
        String genre;
        String artist;
        try {
            genre = URLDecoder.decode(matcher.group(1), "UTF-8");
            artist = URLDecoder.decode(matcher.group(2), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }

        logInfo(request, "Asking for albums for genre \"" + genre + "\", artist \""
                + artist + "\"");
      Set<String> albums = getApp().getMusicDb(user.getGroup()).getAlbums(genre,
                artist);
        Json albumsJSON = new Json();
        // Fixed at 1 because the whole set is returned in one reply.
        albumsJSON.put("totalResultsAvailable", albums.size());
        albumsJSON.put("firstResultPosition", 1);
        // Put in first so the reply has a records array even when the set is empty.
        albumsJSON.put("records", new JsonArray());
        for (String album : albums) {
            // Each album becomes one object of the form {"albumName": name}, in the set's
            // iteration order.
            albumsJSON.accumulate("records", new Json().put("albumName", album));
        }
        return new JsonReply(ReplyCode.OK, albumsJSON);
    }

}
