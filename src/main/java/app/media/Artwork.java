/*
 * Binds a COM interface through com4j and exposes only the artwork's format string.
 */
package app.media;

import com4j.Com4jObject;
import com4j.IID;
import com4j.VTID;

@IID("{340F3315-ED72-4C09-9ACF-21EB4BDF9931}")
public interface Artwork extends Com4jObject {
	// Properties:
	@VTID(7)
	String getFormat();

};
