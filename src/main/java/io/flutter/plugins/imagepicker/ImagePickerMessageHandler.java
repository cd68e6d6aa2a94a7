/*
 * Dispatches each incoming channel message, with its reply handle, to one of four
 * ImagePickerApi.Companion statics, chosen by the index set at construction and applied to the
 * stored api.
 */
package io.flutter.plugins.imagepicker;

import io.flutter.plugin.common.BasicMessageChannel;

public final class ImagePickerMessageHandler implements BasicMessageChannel.MessageHandler {

    public final int index;

    public final ImagePickerApi api;

    public ImagePickerMessageHandler(ImagePickerApi obj, int i) {
        this.index = i;
        this.api = obj;
    }

    @Override
    public final void onMessage (Object obj, BasicMessageChannel.Reply reply) {
        int i = this.index;
        ImagePickerApi imagePickerApi = this.api;
        // Index 0 goes to h, 1 to b, 2 to d; any other index, for instance 3 or 7, goes to a, so
        // an out-of-range index never throws here.
        switch (i) {
            case 0:
                ImagePickerApi.Companion.h(imagePickerApi, obj, reply);
                break;
            case 1:
                ImagePickerApi.Companion.b(imagePickerApi, obj, reply);
                break;
            case 2:
                ImagePickerApi.Companion.d(imagePickerApi, obj, reply);
                break;
            default:
                ImagePickerApi.Companion.a(imagePickerApi, obj, reply);
                break;
        }
    }
}
