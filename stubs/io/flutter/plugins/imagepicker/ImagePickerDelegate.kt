// Stand-in for image_picker_android's ImagePickerDelegate (io.flutter.plugins.imagepicker), a Flutter
// plugin that no registry serves: only the path listener and the statics (R8 names of its
// path-ready lambdas) that ImagePickerPathListener calls; it keeps the paths handed to it.
package io.flutter.plugins.imagepicker

class ImagePickerDelegate {
    fun interface OnPathReadyListener {
        fun onPathReady(path: String?)
    }

    /** The picked images' and videos' paths, in the order they became ready. */
    @JvmField
    val readyPaths = ArrayList<String?>()

    companion object {
        /** An image's path is ready. */
        @JvmStatic
        fun e(delegate: ImagePickerDelegate, path: String?) {
            delegate.readyPaths += path
        }

        /** A video's path is ready. */
        @JvmStatic
        fun g(delegate: ImagePickerDelegate, path: String?) {
            delegate.readyPaths += path
        }
    }
}
