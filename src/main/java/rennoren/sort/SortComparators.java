/*
 * Maps a sort key from the constants below to its comparator chain. A null direction means
 * ascending, and a null key yields DefaultComparator, which orders by artist, album, track number
 * and title. Any other key throws IllegalArgumentException carrying that key.
 */
package rennoren.sort;

import java.util.Comparator;

import rennoren.Track;
import rennoren.Track.SortOrder;

public class SortComparators {

	public static final String NAME = "name";
	public static final String ARTIST = "artist";
	public static final String ALBUM = "album";
	public static final String GENRE = "genre";
	public static final String RATING = "rating";
	public static final String TRACK_NUMBER = "trackNumber";
	
    public static Comparator<Track> forSort(String sort, SortOrder dir) {
    	if (dir == null)
    		dir = SortOrder.ASC;
    	if (sort == null)
    		return new DefaultComparator(dir);
    	if (sort.equals(TRACK_NUMBER))
    		return new TrackNumberComparator(dir);
    	if (sort.equals(NAME))
    		return new TitleComparator(dir);
    	if (sort.equals(ARTIST))
    		return new ArtistComparator(dir);
    	if (sort.equals(ALBUM))
    		return new AlbumComparator(dir);
    	if (sort.equals(GENRE))
    		return new GenreComparator(dir);
    	if (sort.equals(RATING))
    		return new RatingComparator(dir);

    	throw new IllegalArgumentException(sort);
    }
	
}
