/*
 * Forwards a call outcome, cast to k_2, together with the stored channel reply to one of three
 * ImagePickerApi.Companion statics selected by the constructor's index, and returns that static's
 * result.
 */
package io.flutter.plugins.imagepicker;

import al.k_2;

import io.flutter.plugin.common.BasicMessageChannel;

import kotlin.jvm.functions.Function1;

public final class ImagePickerCallFunction implements Function1 {

    public final int index;

    public final BasicMessageChannel.Reply reply;

    public ImagePickerCallFunction(BasicMessageChannel.Reply obj, int i) {
        this.index = i;
        this.reply = obj;
    }

    @Override
    public final Object invoke (Object obj) {
        // Index 0 selects c, 1 selects f, and every other value selects e.
        switch (index) {
            case 0:
                return ImagePickerApi.Companion.c(reply, (k_2) obj);
            case 1:
                return ImagePickerApi.Companion.f(reply, (k_2) obj);
            default:
                return ImagePickerApi.Companion.e(reply, (k_2) obj);
        }
    }
}
