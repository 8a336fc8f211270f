/*
 * Extends the Playlist binding with player controls: item and track lookup by name or ID, mute and
 * playing state, visualizer access, seeking and closing.
 */
package app.media;

import com4j.IID;
import com4j.VTID;

@IID("{0A504DED-A0B5-465A-8A94-50E20D7DF692}")
public interface Player extends Playlist {
	// Methods:
	@VTID(30)
	FoundItem findItem(
			String name);

	/**
	 * Overloads the String lookup at slot 30 but binds to its own slot 31, taking the ID as an
	 * untyped Object.
	 */
	@VTID(31)
	FoundItem findItem(
			Object iD);

	@VTID(32)
	URLTrack getTrackByName(
			String name);

	@VTID(33)
	Track getTrackById(
			Object iD);

	@VTID(34)
	boolean isMuted();

	@VTID(35)
	void setMuted(
			boolean value);

	@VTID(36)
	boolean isPlaying();

	@VTID(37)
	Visualizer getVisualizer();

	@VTID(38)
	Player getPlayer();

	@VTID(39)
	Playlist getPlaylistByName(
			String name);

	@VTID(40)
	Playlist getPlaylistById(
			String iD);

	@VTID(41)
	void seekTo(
			Object startTime);

	@VTID(42)
	void close();

};
