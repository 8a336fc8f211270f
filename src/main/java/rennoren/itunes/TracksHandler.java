/*
 * Builds a Track for each song in a supported format and adds it to the SongLibrary. A Track ID
 * key at the track key path starts a track. After that, each key's text sets an awaiting flag, and
 * the next element's text fills the matching field. Reading Location also derives the file
 * extension. A track whose extension is not mp3 or m4a is dropped by clearing inTrack. When a dict
 * closes while inTrack holds and a location was read, the fields go into a new Track and the state
 * is reset.
 */
package rennoren.itunes;

import java.util.ArrayList;
import java.util.Stack;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.SAXException;

import rennoren.Track;
import rennoren.library.SongLibrary;

public class TracksHandler extends ElementHandler {

	// Processing flags and properties
	private SongLibrary library;
	protected boolean awaitingTrackId;
	protected String trackId;
	protected boolean awaitingPersistentId;
	protected String persistentId;
	protected boolean awaitingName;
	protected String name;
	protected boolean awaitingTrackNumber;
	protected String trackNumber;
	protected boolean awaitingArtist;
	protected String artist;
	protected boolean awaitingAlbum;
	protected String album;
	protected boolean awaitingGenre;
	protected String genre;
	protected String fileExtension;
	private boolean awaitingTrackType;
	private String trackType;
	protected boolean awaitingLocation;
	protected String location;
	protected boolean awaitingRating;
	protected String rating;
	protected boolean inTrack;

	/**
	 * Extensions are compared after lowercasing, so these entries must be lowercase.
	 */
	protected static ArrayList<String> SUPPORTED_EXTENSIONS = new ArrayList<String>();
	static {
		SUPPORTED_EXTENSIONS.add("mp3");
		SUPPORTED_EXTENSIONS.add("m4a");
	}

	// Element path of a track's keys
	protected static Stack<String> TRACK_PATH = new Stack<String>();
	static {
		// The path of a key directly inside one track's dict, which sits inside the outer tracks
		// dict.
		TRACK_PATH.add("plist");
		TRACK_PATH.add("dict");
		TRACK_PATH.add("dict");
		TRACK_PATH.add("dict");
		TRACK_PATH.add("key");
	}

	/**
	 * Create a new song handler.
	 * 
	 * @param db
	 *            Song database.
	 */
	TracksHandler(SongLibrary db) {
		library = db;
	}

	/**
	 * Resets the parsing state.
	 */
	public void resetState() {

		// The string fields become empty rather than null; endElement relies on this when it
		// checks location.
		awaitingTrackId = false;
		awaitingPersistentId = false;
		persistentId = "";
		awaitingName = false;
		name = "";
		awaitingTrackNumber = false;
		trackNumber = "";
		awaitingArtist = false;
		artist = "";
		awaitingAlbum = false;
		album = "";
		awaitingGenre = false;
		genre = "";
		fileExtension = "";
		awaitingTrackType = false;
		trackType = "";
		awaitingLocation = false;
		location = "";
		awaitingRating = false;
		rating = "";
		inTrack = false;

	}

	@Override
	public void handleElementText() throws SAXException {

		// A "Track ID" key starts a track, clearing what a skipped one left; every key after it
		// belongs to that track until a dict closes.
		if (elementPath.equals(TRACK_PATH) && text.equals("Track ID")) {
			// Start of interesting element
			resetState();
			awaitingTrackId = true;
		} else if (awaitingTrackId) {
			// Track ID value
			inTrack = true;
			// The element after the Track ID key, at any path, is taken as the ID.
			trackId = text;
			awaitingTrackId = false;
		} else if (inTrack) {
			// Once inside a track, key names match at any depth, and each value comes from
			// whichever element closes next.
			if (text.equals("Persistent ID")) {
				awaitingPersistentId = true;
			} else if (awaitingPersistentId) {
				persistentId = text;
				awaitingPersistentId = false;
			} else if (text.equals("Name")) {
				awaitingName = true;
			} else if (awaitingName) {
				name = text;
				awaitingName = false;
			} else if (text.equals("Track Number")) {
				awaitingTrackNumber = true;
			} else if (awaitingTrackNumber) {
				trackNumber = text;
				awaitingTrackNumber = false;
			} else if (text.equals("Artist")) {
				awaitingArtist = true;
			} else if (awaitingArtist) {
				artist = text;
				awaitingArtist = false;
			} else if (text.equals("Album")) {
				awaitingAlbum = true;
			} else if (awaitingAlbum) {
				album = text;
				awaitingAlbum = false;
			} else if (text.equals("Genre")) {
				awaitingGenre = true;
			} else if (awaitingGenre) {
				genre = text;
				awaitingGenre = false;
			} else if (text.equals("Track Type")) {
				awaitingTrackType = true;
			} else if (awaitingTrackType) {
				trackType = text;
				awaitingTrackType = false;
			} else if (text.equals("Location")) {
				awaitingLocation = true;
			} else if (awaitingLocation) {
				location = text;
				awaitingLocation = false;
				// Example: a location ending in /Song.MP3 gives mp3. With no dot, lastIndexOf
				// returns -1, and the whole location becomes the extension.
				fileExtension = location.substring(location.lastIndexOf('.') + 1).toLowerCase();
				if (!SUPPORTED_EXTENSIONS.contains(fileExtension)) {
					// Ignore songs in unsupported formats
					inTrack = false;
				}
			} else if (text.equals("Rating")) {
				awaitingRating = true;
			} else if (awaitingRating) {
				rating = text;
				awaitingRating = false;
			}
		}
	}

	/**
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(String, String,
	 *      String)
	 */
	@Override
	public void endElement(String namespace, String localname, String qname)
			throws SAXException {

		super.endElement(namespace, localname, qname);

		// A closing dict emits a track only if inTrack still holds and a Location was read. Tracks
		// in unsupported formats cleared inTrack earlier.
		if (qname.equals("dict") && inTrack && !location.equals("")) {
			// End of song
			Track songItem = new Track();
			songItem.id = trackId;
			songItem.persistentId = persistentId;
			songItem.fileFormat = fileExtension;
			songItem.name = name;
			// A blank track number becomes null. Any other text must parse as an integer, or a
			// NumberFormatException is thrown.
			songItem.trackNumber = StringUtils.isBlank(trackNumber) ? null : new Integer(trackNumber);
			songItem.artist = artist;
			songItem.album = album;
			songItem.genre = genre;
			songItem.rating = rating;
			songItem.fileUrl = location;
			library.addSong(songItem);
			// Clearing inTrack stops later dict closings from adding the same track again.
			resetState();
		}
	}

}
