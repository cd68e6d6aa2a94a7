package camera.quality

/**
 * A video quality the camera can record in, with its nominal frame size. The names are the values
 * of the "videoResolutionType" extra (UHD, FHD, HD, SD).
 */
enum class CountdownConfig(val width: Int, val height: Int) {
    UHD(3840, 2160),
    FHD(1920, 1080),
    HD(1280, 720),
    SD(720, 480);

    val pixelCount: Int get() = width * height
}
