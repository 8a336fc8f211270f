/*
 * Orders tracks by genre ignoring case, reversed for descending, then falls back to the artist
 * ordering.
 */
package rennoren.sort;

import rennoren.Track;
import rennoren.Track.SortOrder;

public class GenreComparator extends SongComparator {

	public GenreComparator(SortOrder dir) {
		super(dir, new ArtistComparator(dir));
	}

	@Override
	public int compareByKey(Track first, Track second) {
		if (sortDirection == SortOrder.ASC)
			return first.genre.compareToIgnoreCase(second.genre);
		else
			return second.genre.compareToIgnoreCase(first.genre);
	}
}
