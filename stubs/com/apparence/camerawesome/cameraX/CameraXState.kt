// Stand-in for CamerAwesome's CameraXState (com.apparence.camerawesome.cameraX), a Flutter plugin that no registry serves.
package com.apparence.camerawesome.cameraX

import io.flutter.view.TextureRegistry

/** Camera state of the plugin: the Flutter texture registered for each camera id. */
class CameraXState(
    @JvmField val textureEntries: MutableMap<String?, TextureRegistry.SurfaceTextureEntry> = HashMap()
)
