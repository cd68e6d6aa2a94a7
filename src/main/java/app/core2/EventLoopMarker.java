/*
 * Empty interface; it declares no methods, so implementing it adds no behavior.
 */
package app.core2;

public interface EventLoopMarker {
}
