/*
 * Declares an enum with no constants, so its only possible value is null.
 */
package media;

public enum ChangeReason {
}
