/*
 * Records playlist membership. Within each playlist dict it keeps the value after a Playlist
 * Persistent ID key as the current playlist. It then passes the text of each integer in that
 * playlist's track entries to the library as a song of that playlist.
 */
package rennoren.itunes;

import java.util.Stack;

import org.xml.sax.SAXException;

import rennoren.library.SongLibrary;

/**
 * SAX handler that records which tracks belong to which playlist.
 */
public class PlaylistMembershipHandler extends ElementHandler {

	// Processing state
	private boolean awaitingPlaylistId = false;
	private String playlistId;
	// Element paths
	private static final Stack<String> PLAYLIST_PATH = new Stack<String>();
	private static final Stack<String> TRACK_PATH;
	private static final Stack<String> PLAYLIST_END_PATH; 
	static {
		PLAYLIST_PATH.add("plist");
		PLAYLIST_PATH.add("dict");
		PLAYLIST_PATH.add("array");
		PLAYLIST_PATH.add("dict");
		PLAYLIST_PATH.add("key");
		// TRACK_PATH becomes plist/dict/array/dict/array/dict/integer, the integer value inside
		// each entry of a playlist's track array.
		TRACK_PATH = (Stack<String>) PLAYLIST_PATH.clone();
		TRACK_PATH.pop();
		TRACK_PATH.add("array");
		TRACK_PATH.add("dict");
		TRACK_PATH.add("integer");
		PLAYLIST_END_PATH = (Stack<String>) PLAYLIST_PATH.clone();
		PLAYLIST_END_PATH.pop();
		PLAYLIST_END_PATH.pop();
	}

	private SongLibrary library;

	/**
	 * Create a new playlist membership SAX handler.
	 * 
	 * @param db
	 *            Song library.
	 */
	PlaylistMembershipHandler(SongLibrary db) {
		library = db;
	}

	@Override
	public void handleElementText() {
		if (elementPath.equals(PLAYLIST_PATH)
				&& text.equals("Playlist Persistent ID")) {
			awaitingPlaylistId = true;
		} else if (awaitingPlaylistId) {
			playlistId = text;
			awaitingPlaylistId = false;
		} else if (elementPath.equals(TRACK_PATH)) {
			// Uses the playlistId read earlier in the same playlist dict.
			library.addSongToPlaylist(playlistId, text);
		}
	}

	@Override
	public void endElement(String namespace, String localname, String qname)
			throws SAXException {
		super.endElement(namespace, localname, qname);

		if (elementPath.equals(PLAYLIST_END_PATH) && qname.equals("dict")) {
		}
	}
}
