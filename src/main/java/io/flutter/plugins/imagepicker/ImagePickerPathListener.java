/*
 * Receives a ready path string and hands it, with the stored delegate, to one of two
 * ImagePickerDelegate statics chosen by the constructor's index.
 */
package io.flutter.plugins.imagepicker;

public final class ImagePickerPathListener implements ImagePickerDelegate.OnPathReadyListener {

    public final int index;

    public final ImagePickerDelegate delegate;

    public ImagePickerPathListener(ImagePickerDelegate imagePickerDelegate, int i) {
        this.index = i;
        this.delegate = imagePickerDelegate;
    }

    @Override
    public final void onPathReady (String str) {
        int i = this.index;
        ImagePickerDelegate imagePickerDelegate = this.delegate;
        // Index 0 calls e; every other index calls g. The string is passed through unchanged, null
        // included.
        switch (i) {
            case 0:
                ImagePickerDelegate.e(imagePickerDelegate, str);
                break;
            default:
                ImagePickerDelegate.g(imagePickerDelegate, str);
                break;
        }
    }
}
