/*
 * Declares an abstract Observer implementation that adds no members of its own.
 */
package app.rtc3;

public abstract class AbstractObserver implements Observer {
}
