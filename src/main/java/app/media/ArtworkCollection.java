/*
 * Binds an indexed COM collection of Artwork objects through com4j, which can be read by count, by
 * index, by name or with a Java iterator.
 */
package app.media;

import com4j.Com4jObject;
import com4j.DefaultMethod;
import com4j.IID;
import com4j.VTID;

import java.util.Iterator;

@IID("{88A4CCDD-114F-4043-B69B-84D4E6274957}")
public interface ArtworkCollection extends Com4jObject, Iterable<Com4jObject> {
	// Properties:
	@VTID(7)
	int getCount();

	@VTID(8)
	@DefaultMethod
	Artwork getArtwork(
			int index);

	@VTID(9)
	Artwork getArtworkByName(
			String name);

	@Override
	@VTID(10)
	Iterator<com4j.Com4jObject> iterator();

};
