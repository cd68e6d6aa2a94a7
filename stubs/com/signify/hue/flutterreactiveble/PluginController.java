// Stand-in for flutter_reactive_ble's PluginController (com.signify.hue.flutterreactiveble), a Flutter plugin that no registry serves;
// only the statics the app calls (R8 names of its callback lambdas) are here.
package com.signify.hue.flutterreactiveble;

import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.functions.Function1;

/**
 * Each static is the body of a callback that answers one plugin call: a Throwable is sent back as
 * an error, anything else as the result. The d_2 targets belong to the app's own sources, so
 * those take Object and are run as one-argument functions.
 */
public final class PluginController {
  private PluginController() {}

  private static void answer(MethodChannel.Result result, Object value) {
    if (value instanceof Throwable) {
      Throwable error = (Throwable) value;
      result.error(error.getClass().getSimpleName(), error.getMessage(), null);
    } else {
      result.success(value);
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static void call(Object function, Object value) {
    ((Function1) function).invoke(value);
  }

  public static void A(b_2 target, Object value) { answer(target.result, value); }
  public static void k(b_2 target, Object value) { answer(target.result, value); }
  public static void j(b_2 target, Object value) { answer(target.result, value); }
  public static void c(b_2 target, Object value) { answer(target.result, value); }
  public static void z(c_2 target, Object value) { answer(target.result, value); }
  public static void h(c_2 target, Object value) { answer(target.result, value); }
  public static void x(a_2 target, Object value) { answer(target.result, value); }
  public static void o(a_2 target, Object value) { answer(target.result, value); }
  public static void v(e_2 target, Object value) { answer(target.result, value); }
  public static void t(e_2 target, Object value) { answer(target.result, value); }
  public static void e(Object target, Object value) { call(target, value); }
  public static void i(Object target, Object value) { call(target, value); }
  public static void q(Object target, Object value) { call(target, value); }
}
