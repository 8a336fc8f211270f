/*
 * Orders tracks by track number, treating a missing number as 0 so unnumbered tracks come first
 * when ascending; equal numbers fall back to title.
 */
package rennoren.sort;

import rennoren.Track;
import rennoren.Track.SortOrder;

public class TrackNumberComparator extends SongComparator {

	private static final Integer ZERO = new Integer(0);

	public TrackNumberComparator(SortOrder dir) {
		super(dir, new TitleComparator(dir));
	}

	@Override
	public int compareByKey(Track first, Track second) {
		Integer n0 = first.trackNumber == null ? ZERO : first.trackNumber;
		Integer n1 = second.trackNumber == null ? ZERO : second.trackNumber;

		if (sortDirection == SortOrder.ASC)
			return n0.compareTo(n1);
		else
			return n1.compareTo(n0);
	}

}
