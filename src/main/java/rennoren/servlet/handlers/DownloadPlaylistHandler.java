/*
 * Streams a playlist as a zip download. The path id is first tried as a share-link id, which maps
 * to a playlist and skips the group access check. Otherwise the id is used as a playlist id:
 * "MASTER" and "DJ" skip the per-playlist check, and every other id needs group access. streamZip
 * names the archive, logs its total size and writes each track to the response as an
 * artist/album/track entry.
 */
package rennoren.servlet.handlers;

import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.output.CountingOutputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

import rennoren.ShareLinkManager;
import rennoren.Track;
import rennoren.dto.FileSender;
import rennoren.library.AccessFilter;
import rennoren.library.SongLibrary;
import rennoren.web.ApiRequest;
import rennoren.web.ClientResponse;

public class DownloadPlaylistHandler extends BaseHandler {

	@Override
	public String getPattern() {
		return "/downloadPlaylist/(\\S+)";
	}

	@Override
	public boolean requiresAuthentication() {
        // Open to anonymous callers; the group's canDownload flag is checked in handle instead.
        return false;
	}

	@Override
	public String getLinkPlaylistId() {
	    // handle reads the captured id through this method too, as either a share-link id or a
	    // playlist id.
	    return matcher.group(1);
	}

	@Override
	public void handle(ApiRequest request, ClientResponse response) throws IOException {
		// Returns an empty body rather than an error reply when the group may not download.
		if (!user.getGroup().canDownload()) {
			logAtLevel(request, "Unauthorized operation", Level.WARN_INT);
			return;
		}

        String playlistId = getLinkPlaylistId();
        SongLibrary db = getApp().getLibrary();
        AccessFilter accessFilter = getApp().getMusicDb(user.getGroup());
        List<Track> listAllSongObjs = null;

		ShareLinkManager shareLinks =  ShareLinkManager.getInstance();
		// A non-null mapping means the id is a share link, and that playlist is sent without
		// checking the caller's group access.
		String playlistPersistentId = shareLinks.getPlaylistId(playlistId);
		if (playlistPersistentId != null) {
			listAllSongObjs = db.getPlaylistSongs(playlistPersistentId, request.getSession().getId());
			streamZip(request, response, playlistPersistentId, listAllSongObjs);
			return;
		}
		playlistPersistentId = playlistId;
        // MASTER and DJ skip this check; MASTER is filtered song by song below instead.
        if (!(playlistPersistentId.equals("MASTER") || playlistPersistentId.equals("DJ")) && !accessFilter.hasAccessToPlaylist(playlistPersistentId)) {
            logInfo(request, "Requesting a playlist he doesn't have access to: "
                    + db.getPlaylistName(playlistPersistentId));
            return;
        }
        listAllSongObjs = db.getPlaylistSongs(playlistPersistentId, request.getSession().getId());
        // Narrows the whole library to the songs the group can see.
        if (playlistPersistentId.equals("MASTER")) {
            accessFilter.filterSongs(listAllSongObjs);
        } else if (playlistPersistentId.equals("DJ") && listAllSongObjs.size() == 0) {
            listAllSongObjs = db.getPlaylistSongs("MASTER", request.getSession().getId());
            accessFilter.filterSongs(listAllSongObjs);
            listAllSongObjs = db.initDjQueue(listAllSongObjs, request.getSession().getId());
        }
        streamZip(request, response, playlistPersistentId, listAllSongObjs);
    }

	private void streamZip(HttpServletRequest request, HttpServletResponse response, String playlistPersistentId,
			List<Track> songs) throws IOException {
		SongLibrary db = getApp().getLibrary();
        String playlistName;
        if (playlistPersistentId.equals("MASTER")) {
            playlistName = bundle.getString("MainPage.allMusic");
        } else if (playlistPersistentId.equals("DJ")) {
            playlistName = bundle.getString("MainPage.iTunesDJ");
        } else {
            playlistName = db.getPlaylistName(playlistPersistentId);
        }
        // A sum of source file sizes, not the size of the compressed zip.
        long size = 0;
        for ( Track song : songs) {
            size += song.getFile().length();
        }
        // Decimal megabytes, truncated: 2,500,000 bytes is logged as 2 megs.
        long megs = size / 1000000;
        String logStr = "Downloading playlist \"" + playlistName + "\" " + megs + " megs";
        logInfo(request, logStr);
        response.setContentType("application/octet-stream");
        response.addHeader("Content-Disposition", "attachment; filename=\"" + playlistName + ".zip\"");
        // Counts the bytes written, which gives the archive size once the zip is closed.
        CountingOutputStream out = new CountingOutputStream(response.getOutputStream());
        ZipOutputStream zos = new ZipOutputStream(out);
        for (Track song : songs) {
            // Builds entry paths such as "Artist/Album/03 - Song.mp3"; the track number is
            // left-padded to two digits, so 3 becomes "03" and 12 stays "12".
            String name = song.artist + "/" + song.album + "/";
            if (song.trackNumber != null) {
                name += StringUtils.leftPad(String
                        .valueOf(song.trackNumber), 2, "0")
                        + " - ";
            }
            name += song.name + "." + song.fileFormat;
            // If adding or copying an entry throws, the exception is caught below and the loop
            // goes on to the next song.
            try {
                ZipEntry entry = new ZipEntry(name);
                zos.putNextEntry(entry);
                FileSender.copyFile(zos, song.getFile());
                zos.closeEntry();
            } catch (ZipException e) {
            } catch (IOException e) {
            }
        }
        zos.flush();
        out.flush();
        // close writes the zip's central directory, so it must run before the byte count is read.
        zos.close();
        // the zip's own size, known once it is written
        response.addHeader("Content-length", String.valueOf(out.getByteCount()));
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
