/*
 * Declares an empty abstract base class with no fields or methods.
 */
package app.rtc3;

public abstract class AbstractHandle {
}
