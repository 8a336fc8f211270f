/*
 * Binds a COM collection of Playlist objects through com4j, which can be read by count, index,
 * name, index pair or iterator.
 */
package app.media;

import com4j.Com4jObject;
import com4j.DefaultMethod;
import com4j.IID;
import com4j.VTID;

import java.util.Iterator;

@IID("{FF194254-909D-4437-9C50-3AAC2AE6305C}")
public interface PlaylistCollection extends Com4jObject, Iterable<Com4jObject> {
	// Properties:
	@VTID(7)
	int getCount();

	/**
	 * Declared the default member, so indexed access on the collection resolves to this getter.
	 */
	@VTID(8)
	@DefaultMethod
	Playlist getItem(
			int index);

	@VTID(9)
	Playlist getItemByName(
			String name);

	@Override
	@VTID(10)
	Iterator<com4j.Com4jObject> iterator();

	@VTID(11)
	Playlist getRange(
			int index1,
			int index2);

};
