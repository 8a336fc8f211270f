/*
 * Sends one song file as an attachment. The numeric id in the path is first tried as a share-link
 * song id, and a hit sends the mapped song with no further checks. Otherwise the id is a library
 * song id. Without a playlist segment, the group's access filter decides. With one, the playlist
 * that segment maps to through share links must contain the song.
 */
package rennoren.servlet.handlers;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;

import rennoren.ShareLinkManager;
import rennoren.Track;
import rennoren.dto.FileSender;
import rennoren.library.SongLibrary;
import rennoren.web.ApiRequest;
import rennoren.web.ClientResponse;

public class DownloadSongHandler extends BaseHandler {

	@Override
	public String getPattern() {
		// Group 2 is an optional playlist segment and group 3 the numeric id:
		// "/downloadSong/abc/42" gives "abc" and "42", while "/downloadSong/42" gives null and
		// "42".
		return "/downloadSong/((\\S+?)/)?(\\d+)";
	}
	
	@Override
	public String getLinkPlaylistId() {
	    return matcher.group(2);
	}
	
	@Override
	public String getLinkSongId() {
		return matcher.group(3);
	}

	@Override
	public void handle(ApiRequest request, ClientResponse response) throws IOException {
		// Callers whose group cannot download get an empty response with no error.
		if (!user.getGroup().canDownload()) {
			logAtLevel(request, "Unauthorized operation", Level.WARN_INT);
			return;
		}
		SongLibrary db = getApp().getLibrary();
		String songId;
		ShareLinkManager shareLinks =  ShareLinkManager.getInstance();
		String linkPlaylistId = getLinkPlaylistId();
		String linkSongId = getLinkSongId();
		// A share-link hit yields the library song id directly.
		songId = shareLinks.getSongId(linkSongId);
		if (songId != null) {
			sendSong(request, response, db.getSongById(songId));
			return;
		} else {
			songId = linkSongId;
			Track song = db.getSongById(songId);
			if (song == null) {
				logInfo(request, "There is no song with the provided id");
				return;
			} else {
				String playlistPersistentId = shareLinks
				.getPlaylistId(linkPlaylistId);
				// With no playlist segment the group's access filter decides; with one, the
				// share-linked playlist's song list must contain this track.
				if ((linkPlaylistId == null && !getApp().getMusicDb(user.getGroup()).isAccessible(song))
						|| (linkPlaylistId != null && !getApp().getLibrary()
								.getPlaylistSongMap().get(playlistPersistentId)
								.contains(song))) {
					logInfo(request, "user requested song he doesn't have access to: "
							+ song.name);
					return;
				}
				sendSong(request, response, song);
			}
		}
	}

	private void sendSong(HttpServletRequest request, HttpServletResponse response, Track song)
			throws IOException {
		// The artist is added only when non-empty, as in "Downloading song "Intro" by "X"".
		String logStr = "Downloading song \"" + song.name + "\"";
		if (!song.artist.equals("")) {
			logStr += " by \"" + song.artist + "\"";
		}
		logInfo(request, logStr);
		File file = song.getFile();
		response.setContentType("application/octet-stream");
		response.addHeader("Content-Disposition",
				"attachment; filename=\"" + song.name + "." + song.fileFormat
						+ "\"");
		// The size is known from the file up front, so the header is set before the body is sent.
		response.addHeader("Content-length", String.valueOf(file.length()));
		FileSender.sendFile(response, file);
	}

    @Override
    public String getContentType() {
        return null;
    }

    @Override
    public boolean noCache() {
        return false;
    }

}
