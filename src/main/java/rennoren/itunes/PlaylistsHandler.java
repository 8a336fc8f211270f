/*
 * Reads playlist dicts and records a name for each playlist that passes its checks. A key sets a
 * flag, and the text of the next element fills the matching value. When a dict closes, the
 * playlist goes to the library by persistent ID and name unless one of these marked it: a Party
 * Shuffle or iTunes DJ key, Visible set to false, or one of the listed Distinguished Kind values.
 * The per-dict fields are then cleared.
 */
package rennoren.itunes;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import rennoren.library.SongLibrary;

/**
 * SAX handler that reads the names of the visible, user-defined playlists.
 */
public class PlaylistsHandler extends ElementHandler {

	private SongLibrary library;
	private boolean awaitingName = false;
	private String name = null;
	private boolean awaitingPersistentId = false;
	private String persistentId = null;
	private boolean partyShuffleFlag = false;
	private boolean visibleFlag = false;
	private boolean distinguishedKindFlag = false;
	private boolean include = false;
	private static final Stack<String> PLAYLIST_PATH = new Stack<String>();
	static {
		PLAYLIST_PATH.add("plist");
		PLAYLIST_PATH.add("dict");
		PLAYLIST_PATH.add("array");
		PLAYLIST_PATH.add("dict");
		PLAYLIST_PATH.add("key");
	}

	public static final String DISTINGUISHED_KIND_26 = "26";
	public static final String DISTINGUISHED_KIND_22 = "22";
	public static final String DISTINGUISHED_KIND_2 = "2";
	public static final String DISTINGUISHED_KIND_4 = "4";
	public static final String DISTINGUISHED_KIND_3 = "3";

	PlaylistsHandler(SongLibrary db) {
		library = db;
	}

	@Override
	public void startElement(String namespace, String localname,
			String qname, Attributes atts) throws SAXException {
		// Visible is checked here because its value is an empty true or false element, so the tag
		// name carries the value, not the text.
		if (visibleFlag) {
			if (qname.equals("false")) {
				include = false;
			}
			visibleFlag = false;
		}
		elementPath.add(qname);
		text = "";
	}

	@Override
	public void handleElementText() {

		if (elementPath.equals(PLAYLIST_PATH) && text.equals("Name")) {
			awaitingName = true;
		} else if (text.equals("Playlist Persistent ID")) {
			awaitingPersistentId = true;
		} else if (elementPath.equals(PLAYLIST_PATH) && text.equals("Visible")) {
			visibleFlag = true;
		} else if (elementPath.equals(PLAYLIST_PATH)
				&& (text.equals("Party Shuffle") || text.equals("iTunes DJ"))) {
			partyShuffleFlag = true;
		} else if (text.equals("Distinguished Kind")) {
			distinguishedKindFlag = true;
		} else if (distinguishedKindFlag) {
			if (text.equals(DISTINGUISHED_KIND_26)) {
				include = false;
			} else if (text.equals(DISTINGUISHED_KIND_2)) {
				include = false;
			} else if (text.equals(DISTINGUISHED_KIND_4)) {
				include = false;
			} else if (text.equals(DISTINGUISHED_KIND_3)) {
				include = false;
			} else if (text.equals(DISTINGUISHED_KIND_22)) {
				include = false;
			}
			distinguishedKindFlag = false;
		} else if (awaitingName) {
			name = text;
			awaitingName = false;
		} else if (awaitingPersistentId) {
			// include starts here, so an exclusion only counts when it follows the persistent ID
			// in the dict.
			include = true;
			persistentId = text;
			awaitingPersistentId = false;
		}

	}

	@Override
	public void endElement(String namespace, String localname, String qname)
			throws SAXException {

		super.endElement(namespace, localname, qname);

		// Any closing dict ends a playlist. The party shuffle check clears include before the send
		// check runs.
		if (qname.equals("dict")) {
			if (partyShuffleFlag) {
				partyShuffleFlag = false;
				include = false;
			}
			if (include) {
				library.setPlaylistName(persistentId, name);
				include = false;
			}
			persistentId = null;
			name = null;
		}
	}
}
