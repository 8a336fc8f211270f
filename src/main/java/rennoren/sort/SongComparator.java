package rennoren.sort;

import java.util.Comparator;

import rennoren.Track;
import rennoren.Track.SortOrder;

/**
 * Provides a base sort implementation for comparing two songs by an attribute
 * (ie. genre or album) and falling back to another comparator as a tie breaker.
 * Will ultimately fall back on the song ID to ensure that two different
 * songs will never compare to 0 and thus be removed from a sorted set. 
 *
 */
public abstract class SongComparator implements Comparator {

	protected SortOrder sortDirection;
	private SongComparator nextComparator;
	
	public SongComparator(SortOrder dir) {
		sortDirection = dir;
	}
	public SongComparator(SortOrder dir, SongComparator next) {
		this(dir);
		nextComparator  = next;
	}

	/**
	 * Each comparator in the chain applies its own direction. The id step keeps distinct tracks
	 * from comparing equal.
	 */
	public final int compareWithTieBreak(Track o1, Track o2) {
		int result = compareByKey(o1, o2);
		if (result == 0 && nextComparator != null)
			result = nextComparator.compareWithTieBreak(o1, o2);
		if (result == 0) { // final tie breaker
			if (sortDirection == SortOrder.ASC)
				result = o2.id.compareTo(o1.id);
			else
				result = o1.id.compareTo(o2.id);
		}
		return result;
	}
	
	abstract public int compareByKey(Track first, Track second);

	/**
	 * Raw Comparator: anything other than a Track causes a ClassCastException.
	 */
	public int compare(Object o, Object o1) {
		return compareWithTieBreak((Track)o, (Track)o1);
	}
}
