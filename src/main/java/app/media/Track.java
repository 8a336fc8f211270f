/*
 * Binds a COM track through com4j, with play and stop, artwork, and many readable and writable
 * metadata properties such as album, artist, rating, dates, counts and timing marks. URLTrack
 * extends it from slot 72. Getters and setters sit on separate slots that are not always next to
 * each other, so each method's VTID must match the COM vtable on its own.
 */
package app.media;

import com4j.IID;
import com4j.ReturnValue;
import com4j.VTID;

import java.util.Date;

@IID("{4CB0915D-1E54-4727-BAF3-CE6CC9A225A1}")
public interface Track extends MediaObject {
	// Methods:
	@VTID(15)
	void play();

	@VTID(16)
	void stop();

	/**
	 * Takes the artwork source as a file path string and returns the item that was added.
	 */
	@VTID(17)
	ArtworkItem addArtwork(
			String filePath);

	@VTID(18)
	ArtworkInfo getArtwork();

	// Properties:
	@VTID(19)
	Playlist getPlaylist();

	@VTID(20)
	String getAlbum();

	@VTID(21)
	void setAlbum(
			String value);

	@VTID(22)
	String getArtist();

	@VTID(23)
	void setArtist(
			String value);

	@VTID(24)
	int getBitRate();

	@VTID(25)
	int getSampleRate();

	/**
	 * Only the setter is here at slot 26; getRating is at slot 55. Pairs are matched by slot
	 * number, not by where they appear.
	 */
	@VTID(26)
	void setRating(
			int value);

	@VTID(27)
	String getComposer();

	@VTID(28)
	void setComposer(
			String value);

	@VTID(29)
	boolean isCompilation();

	@VTID(30)
	void setCompilation(
			boolean value);

	@VTID(31)
	String getComment();

	@VTID(32)
	void setComment(
			String value);

	/**
	 * com4j maps the COM date value to java.util.Date for this property and the other date
	 * properties.
	 */
	@VTID(33)
	Date getDateAdded();

	@VTID(34)
	int getDiscNumber();

	@VTID(35)
	void setDiscNumber(
			int value);

	@VTID(36)
	int getPlayCount();

	@VTID(37)
	void setPlayCount(
			int value);

	/**
	 * Read-only here; there is no setter slot for size.
	 */
	@VTID(38)
	int getSize();

	@VTID(39)
	boolean isEnabled();

	@VTID(40)
	void setEnabled(
			boolean value);

	@VTID(41)
	String getGenre();

	@VTID(42)
	void setGenre(
			String value);

	@VTID(43)
	void setYear(
			int value);

	@VTID(44)
	int getYear();

	@VTID(45)
	String getGrouping();

	@VTID(46)
	void setGrouping(
			String value);

	@VTID(47)
	String getKind();

	@VTID(48)
	void setKind(
			String value);

	@VTID(49)
	String getLyrics();

	@VTID(50)
	Date getModificationDate();

	@VTID(51)
	int getTrackNumber();

	@VTID(52)
	void setTrackNumber(
			int value);

	@VTID(53)
	Date getReleaseDate();

	@VTID(54)
	void setReleaseDate(
			Date value);

	@VTID(55)
	int getRating();

	@VTID(56)
	int getVolumeAdjustment();

	@VTID(57)
	void setVolumeAdjustment(
			int value);

	/**
	 * Start, stop and bookmark getters take slots 58 to 60, while their setters sit at 61, 64 and
	 * 66, mixed with other properties.
	 */
	@VTID(58)
	int getStartTime();

	@VTID(59)
	int getStopTime();

	@VTID(60)
	int getBookmarkTime();

	@VTID(61)
	void setStartTime(
			int value);

	@VTID(62)
	String getCategory();

	@VTID(63)
	int getSkipCount();

	@VTID(64)
	void setStopTime(
			int value);

	@VTID(65)
	int getAlbumRating();

	@VTID(66)
	void setBookmarkTime(
			int value);

	@VTID(67)
	int getDiscCount();

	@VTID(68)
	void setAlbumRating(
			int value);

	@VTID(69)
	int getSeasonNumber();

	@VTID(70)
	void setSeasonNumber(
			int value);

	@VTID(71)
	ArtworkList getArtworks();

	/**
	 * Shares slot 71 with getArtworks and returns one ArtworkItem by index through ArtworkList's
	 * default member.
	 */
	@VTID(71)
	@ReturnValue(defaultPropertyThrough = { ArtworkList.class })
	ArtworkItem getArtworkAt(
			int index);

};
