/*
 * Binds a COM collection of Library objects through com4j, which can be read by count, index, name
 * or index pair. The iterator yields raw Com4jObject items.
 */
package app.media;

import com4j.Com4jObject;
import com4j.DefaultMethod;
import com4j.IID;
import com4j.VTID;

import java.util.Iterator;

@IID("{2FF6CE20-FF87-4183-B0B3-F323D047AF41}")
public interface LibraryCollection extends Com4jObject, Iterable<Com4jObject> {
	// Properties:
	@VTID(7)
	int getCount();

	/**
	 * Marked as the default member, so plain indexed access on the collection lands here.
	 */
	@VTID(8)
	@DefaultMethod
	Library getLibrary(
			int index);

	@VTID(9)
	Library getLibraryByName(
			String name);

	@Override
	@VTID(10)
	Iterator<com4j.Com4jObject> iterator();

	@VTID(11)
	Library getRange(
			int index1,
			int index2);

};
