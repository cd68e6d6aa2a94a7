/*
 * Declares an empty interface with no methods to implement.
 */
package app.rtc3;

public interface Listener {

}
