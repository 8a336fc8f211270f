/*
 * Binds a COM playlist through com4j, with playback, searching, shuffle and repeat settings,
 * duration, visibility and selected tracks. Player extends it, and its slots continue from 30.
 */
package app.media;

import com4j.IID;
import com4j.ReturnValue;
import com4j.VTID;

@IID("{3D5E072F-2A77-4B17-9E73-E03B77CCCCA9}")
public interface Playlist extends MediaObject {
	// Methods:
	@VTID(15)
	void play();

	@VTID(16)
	void pause();

	/**
	 * Returns nothing, unlike searchTracks, so any effect of the search stays on the COM side.
	 */
	@VTID(17)
	void search(
			boolean visibleOnly,
			SearchField field,
			String text);

	/**
	 * Returns the matching tracks as a TrackCollection.
	 */
	@VTID(18)
	TrackCollection searchTracks(
			String name,
			SearchScope scope);

	// Properties:
	@VTID(19)
	PlaylistKind getKind();

	@VTID(20)
	Library getLibrary();

	@VTID(21)
	int getTrackCount();

	@VTID(22)
	boolean isShuffle();

	@VTID(23)
	void setShuffle(
			boolean value);

	@VTID(24)
	double getDuration();

	@VTID(25)
	RepeatMode getRepeat();

	@VTID(26)
	void setRepeat(
			RepeatMode value);

	@VTID(27)
	String getName();

	@VTID(28)
	boolean isVisible();

	@VTID(29)
	TrackCollection getSelectedTracks();

	@VTID(29)
	@ReturnValue(defaultPropertyThrough = { TrackCollection.class })
	Track getTrack(
			int index);

};
