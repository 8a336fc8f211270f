/*
 * Extends the Track binding from slot 72 onward with location, podcast and download controls,
 * description, format, channel count, encoder and owner references, and the playlists that contain
 * the track.
 */
package app.media;

import com4j.IID;
import com4j.ReturnValue;
import com4j.VTID;

@IID("{1116E3B5-29FD-4393-A7BD-454E5E327900}")
public interface URLTrack extends Track {
	/**
	 * Track ends at slot 71, so this interface starts at 72; adding a method to Track would shift
	 * every slot here.
	 */
	@VTID(72)
	String getLocation();

	@VTID(73)
	void setLocation(
			String value);

	@VTID(74)
	boolean isPodcast();

	@VTID(75)
	void download();

	@VTID(76)
	void cancelDownload();

	@VTID(77)
	String getPodcastUrl();

	@VTID(78)
	void setPodcastUrl(
			String value);

	@VTID(79)
	String getDescription();

	@VTID(80)
	void setDescription(
			String value);

	/**
	 * This track-level format accessor is separate from Artwork.getFormat.
	 */
	@VTID(81)
	String getFormat();

	@VTID(82)
	void setFormat(
			String value);

	@VTID(83)
	void reveal();

	@VTID(84)
	int getChannelCount();

	@VTID(85)
	void setChannelCount(
			int value);

	@VTID(86)
	ItemRef getEncoder();

	@VTID(87)
	ItemRef getOwner();

	@VTID(88)
	PlaylistCollection getPlaylists();

	/**
	 * Shares slot 88 with getPlaylists and indexes through PlaylistCollection's default member to
	 * return a single playlist.
	 */
	@VTID(88)
	@ReturnValue(defaultPropertyThrough = { PlaylistCollection.class })
	Playlist getPlaylistAt(
			int index);

};
