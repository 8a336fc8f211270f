/*
 * Binds a COM library object through com4j, with its source kind, free and total space, and its
 * playlists.
 */
package app.media;

import com4j.IID;
import com4j.ReturnValue;
import com4j.VTID;

@IID("{AEC1C4D3-AEF1-4255-B892-3E3D13ADFDF9}")
public interface Library extends MediaObject {
	// Properties:
	@VTID(15)
	SourceKind getSourceKind();

	@VTID(16)
	double getFreeSpace();

	@VTID(17)
	double getTotalSpace();

	@VTID(18)
	PlaylistCollection getPlaylists();

	@VTID(18)
	@ReturnValue(defaultPropertyThrough = { PlaylistCollection.class })
	Playlist getPlaylist(
			int index);

};
