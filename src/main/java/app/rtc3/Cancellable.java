/*
 * Single-method contract for an operation that can be cancelled on request.
 */
package app.rtc3;

public interface Cancellable {
    void cancel();
}
