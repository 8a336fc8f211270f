package app.media;

import com4j.Com4jObject;

/**
 * Declares an empty COM interface through com4j, adding no methods to Com4jObject.
 */
public interface Visualizer extends Com4jObject {
}
