/*
 * Returns the artists visible to the user's group within one URL-decoded genre. They come back in
 * the same total/first-position/records JSON shape used for album lists.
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

public class ArtistsForGenreHandler extends JsonHandler {

	@Override
	public String getPattern() {
		// \S+ takes everything after the prefix, slashes included, as the genre.
		return "/getArtistsForGenre/(\\S+)";
	}

	@Override
	public boolean requiresAuthentication() {
		return false;
	}

	@Override
	public JsonReply handle(ApiRequest request, HttpServletResponse response) throws WrappedException {
	    String genre;
        try {
            // Decoding turns "Hip%20Hop" into "Hip Hop" before the lookup, so stored genres are
            // matched in decoded form.
            genre = URLDecoder.decode(matcher.group(1), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }

	    logInfo(request, "Asking for artists for genre \"" + genre + "\"");
        Set<String> artists = getApp().getMusicDb(user.getGroup()).getArtists(genre);
        Json artistsJSON = new Json();
        artistsJSON.put("totalResultsAvailable", artists.size());
        artistsJSON.put("firstResultPosition", 1);
        // Seeded empty so a genre with no visible artists still returns records as an empty array.
        artistsJSON.put("records", new JsonArray());
        for (String artist : artists) {
            // One {"artistName": name} object per artist, in the set's iteration order.
            artistsJSON.accumulate("records", new Json().put("artistName", artist));
        }
        return new JsonReply(ReplyCode.OK, artistsJSON);
      }

}
