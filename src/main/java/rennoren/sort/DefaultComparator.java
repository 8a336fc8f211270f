package rennoren.sort;

import rennoren.Track.SortOrder;

/**
 * The default comparator sorts first on artist, then album, then track number.
 */
public class DefaultComparator extends ArtistComparator {

	/**
	 * Behaves exactly like ArtistComparator: artist, album, track number.
	 */
	public DefaultComparator(SortOrder dir) {
		super(dir);
	}

}
