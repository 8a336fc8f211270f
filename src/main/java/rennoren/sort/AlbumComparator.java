/*
 * Orders tracks by album name ignoring case, reversed for descending, then by track number and
 * title.
 */
package rennoren.sort;

import rennoren.Track;
import rennoren.Track.SortOrder;

public class AlbumComparator extends SongComparator {

	public AlbumComparator(SortOrder dir) {
		super(dir, new TrackNumberComparator(dir));
	}

	@Override
	public int compareByKey(Track first, Track second) {
		if (sortDirection == SortOrder.ASC)
			return first.album.compareToIgnoreCase(second.album);
		else
			return second.album.compareToIgnoreCase(first.album);
	}

}
