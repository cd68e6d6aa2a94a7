package io.flutter.plugins.imagepicker;

public final class R {
    private R() {
    }

    public static final class xml {
        public static int flutter_image_picker_file_paths = 2132082691;

        private xml() {
        }
    }
}
