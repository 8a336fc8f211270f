/*
 * Binds a container that exposes its tracks and its associated playlist through com4j.
 */
package app.media;

import com4j.IID;
import com4j.ReturnValue;
import com4j.VTID;

@IID("{349CBB45-2E5A-4822-8E4A-A75555A186F7}")
public interface PlaylistSource extends Container {
	// Properties:
	@VTID(32)
	TrackCollection getTracks();

	/**
	 * Shares slot 32 with getTracks and indexes into the collection through its default member.
	 */
	@VTID(32)
	@ReturnValue(defaultPropertyThrough = { TrackCollection.class })
	Track getTrack(
			int index);

	@VTID(33)
	Playlist getPlaylist();

};
