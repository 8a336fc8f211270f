/*
 * Orders tracks by numeric rating, reading an empty rating as 0; under ASC the higher rating sorts
 * first, and under DESC the lower one does.
 */
package rennoren.sort;

import rennoren.Track;
import rennoren.Track.SortOrder;

public class RatingComparator extends SongComparator {

	public RatingComparator(SortOrder dir) {
		super(dir);
	}

	@Override
	public int compareByKey(Track first, Track second) {
		int rating0 = 0, rating1 = 0;
		if (!first.rating.equals(""))
			rating0 = Integer.parseInt(first.rating);
		if (!second.rating.equals(""))
			rating1 = Integer.parseInt(second.rating);
		
		if (sortDirection == SortOrder.ASC)
			return rating1 - rating0;
		else
			return rating0 - rating1;
	}

}
