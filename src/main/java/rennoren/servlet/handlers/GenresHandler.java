/*
 * Lists the genres visible to the caller's group, with no paging. The JSON holds a total count, a
 * fixed first position of 1 and the genre set itself as records.
 */
package rennoren.servlet.handlers;

import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import app.error.Json;
import app.error.WrappedException;
import rennoren.web.ApiRequest;
import rennoren.web.JsonReply;
import rennoren.web.JsonReply.ReplyCode;

public class GenresHandler extends JsonHandler {

	@Override
	public String getPattern() {
		return "/getGenres";
	}

	@Override
	public boolean requiresAuthentication() {
		return false;
	}

	@Override
	public JsonReply handle(ApiRequest request, HttpServletResponse response) throws WrappedException {
	    logInfo(request, "Asking for genres");
        Set<String> genres = getApp().getMusicDb(user.getGroup()).getGenres();
        Json genresJSON = new Json();
        genresJSON.put("totalResultsAvailable", genres.size());
        genresJSON.put("firstResultPosition", 1);
        // Unlike the artist and album lists, records holds plain genre strings rather than
        // objects.
        genresJSON.put("records", genres);
        return new JsonReply(ReplyCode.OK, genresJSON);

	}

}
