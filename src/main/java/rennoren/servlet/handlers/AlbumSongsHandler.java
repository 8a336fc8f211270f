/*
 * Lists an album's songs from a genre/artist/album path, with optional sorting and paging. The
 * three segments are URL-decoded, the library filters and sorts its tracks, and the user's group
 * access filter is applied to the list. SongListJson then cuts out the requested page.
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

public class AlbumSongsHandler extends JsonHandler {

	@Override
	public String getPattern() {
		// Groups 1-3 are genre, artist and album. Optional group 4 wraps the sort field (5) and
		// the direction digit (6), and groups 7 and 8 are the start index and page size. For
		// example, ".../Rock/A/B/sort=name&dir=1&startIndex=0&results=25" gives "name", DESC, 0
		// and 25.
		return "/getAlbumSongs/(\\S+?)/(\\S+?)/(\\S+?)/(sort=(\\S+?)&dir=(\\d)&)?startIndex=(\\d+)&results=(\\d+)";
	}

	@Override
	public boolean requiresAuthentication() {
		return false;
	}

	@Override
	public JsonReply handle(ApiRequest request, HttpServletResponse response)
			throws WrappedException {
		String genre = matcher.group(1);
		String artist = matcher.group(2);
		String album = matcher.group(3);
		try {
			genre = URLDecoder.decode(genre, "UTF-8");
			artist = URLDecoder.decode(artist, "UTF-8");
			album = URLDecoder.decode(album, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ex);
		}

		logInfo(request, "Asking for songs for genre \"" + genre + "\""
				+ ", artist \"" + artist + "\"" + " and album \"" + album + "\"");

		// Stays null when the sort clause is absent; group 5 is then null as well, and both are
		// passed on unchanged.
		Track.SortOrder dir = null;
		if (matcher.group(6) != null) {
			// Only "0" means ascending; any other digit means descending.
			dir = matcher.group(6).equals("0") ? Track.SortOrder.ASC : Track.SortOrder.DESC;
		}
		// The pattern allows only digits, but a value beyond int range makes parseInt throw
		// NumberFormatException.
		int startIndex = Integer.parseInt(matcher.group(7));
        int results = Integer.parseInt(matcher.group(8));
        List<Track> listAllSongObjs = getApp().getLibrary().filterSongs(genre, artist,
        		album, matcher.group(5), dir);
        // Its return value is unused; the list passed in is what gets paged below.
        getApp().getMusicDb(user.getGroup()).filterSongs(listAllSongObjs);
        return new JsonReply(ReplyCode.OK,
                SongListJson.toSongListJson(listAllSongObjs, startIndex, results));
	}

}
