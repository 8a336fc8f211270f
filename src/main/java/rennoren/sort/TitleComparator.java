/*
 * Orders tracks by title ignoring case, reversed for descending; ties go straight to the id
 * tie-break.
 */
package rennoren.sort;

import rennoren.Track;
import rennoren.Track.SortOrder;

public class TitleComparator extends SongComparator {

	public TitleComparator(SortOrder dir) {
		super(dir);
	}

	@Override
	public int compareByKey(Track first, Track second) {
		if (sortDirection == SortOrder.ASC)
			return first.name.compareToIgnoreCase(second.name);
		else
			return second.name.compareToIgnoreCase(first.name);
	}

}
