/*
 * Single-method contract for releasing what an implementation holds.
 */
package app.rtc3;

public interface Disposable {
  void dispose();
}
