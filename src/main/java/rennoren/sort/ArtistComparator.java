/*
 * Orders tracks by artist name ignoring case, reversed for descending, with album, track number
 * and title breaking ties.
 */
package rennoren.sort;

import rennoren.Track;
import rennoren.Track.SortOrder;

public class ArtistComparator extends SongComparator {

	public ArtistComparator(SortOrder dir) {
		super(dir, new AlbumComparator(dir));
	}

	@Override
	public int compareByKey(Track first, Track second) {
		if (sortDirection == SortOrder.ASC)
			return first.artist.compareToIgnoreCase(second.artist);
		else
			return second.artist.compareToIgnoreCase(first.artist);
	}
}
