// Stand-in for an R8-named class of flutter_reactive_ble (com.signify.hue.flutterreactiveble.a_2), a Flutter plugin that no registry serves:
// the pending method-channel reply of one plugin call, which PluginController's callbacks answer.
package com.signify.hue.flutterreactiveble;

import io.flutter.plugin.common.MethodChannel;

public final class a_2 {
  public final MethodChannel.Result result;

  public a_2(MethodChannel.Result result) {
    this.result = result;
  }
}
