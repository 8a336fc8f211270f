/*
 * Binds a COM collection of Track objects through com4j, which can be read by count, by index on
 * two separate slots, by name, by index pair or with an iterator.
 */
package app.media;

import com4j.Com4jObject;
import com4j.DefaultMethod;
import com4j.IID;
import com4j.VTID;

import java.util.Iterator;

@IID("{755D76F1-6B85-4CE4-8F5F-F88D9743DCD8}")
public interface TrackCollection extends Com4jObject, Iterable<Com4jObject> {
	// Properties:
	@VTID(7)
	int getCount();

	@VTID(8)
	@DefaultMethod
	Track getTrack(
			int index);

	/**
	 * Takes an index like the default getTrack but binds to slot 9 instead of slot 8.
	 */
	@VTID(9)
	Track getTrackAt(
			int index);

	@VTID(10)
	Track getTrackByName(
			String name);

	@Override
	@VTID(11)
	Iterator<com4j.Com4jObject> iterator();

	@VTID(12)
	Track getRange(
			int index1,
			int index2);

};
