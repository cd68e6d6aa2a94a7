// Stand-in for the Flutter embedding's FlutterInjector (io.flutter), not served by any registry.
package io.flutter;

/** The project only uses this as a type (a cast target); nothing here is called. */
public final class FlutterInjector {
}
