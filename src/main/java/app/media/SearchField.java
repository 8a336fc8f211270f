package app.media;

/**
 * Declares an enum with no constants, so its only possible value is null.
 */
public enum SearchField {
}
