/*
 * Declares an empty COM interface through com4j, adding no methods to Com4jObject.
 */
package app.media;

import com4j.Com4jObject;

public interface Container extends Com4jObject {
}
