// Stand-in for video_player_android's player management (io.flutter.plugins.videoplayer), a Flutter
// plugin that no registry serves. Video decoding and rendering are not rebuilt: a created player
// keeps the playback state it is given (looping, volume, speed, playing, position), with no media
// and so no duration, buffer or audio tracks.
package io.flutter.plugins.videoplayer

import io.flutter.FlutterInjector
import io.flutter.plugin.common.BinaryMessenger

class VideoPlayers(private val messenger: BinaryMessenger) : AndroidVideoPlayerApi {
    private val players = HashMap<Long, StatePlayer>()
    private var nextId = 1L
    private val injector = FlutterInjector()

    /** create* answer the new player's id; dispose(id) drops it; asset keys follow the Flutter loader. */
    override fun call(method: String, args: List<Any?>): Any? = when (method) {
        "initialize" -> {
            players.keys.toList().forEach { dispose(it) }
            null
        }
        "createForPlatformView", "createForTextureView" -> {
            val id = nextId++
            players[id] = StatePlayer().also { VideoPlayerInstanceApi.setUp(messenger, it, ".$id") }
            id
        }
        "dispose" -> {
            dispose((args[0] as Number).toLong())
            null
        }
        "getLookupKeyForAsset" -> {
            val packageName = args.getOrNull(1) as String?
            if (packageName == null) VideoPlayerPlugin.c(injector, args[0] as String)
            else VideoPlayerPlugin.a(injector, args[0] as String, packageName)
        }
        else -> null
    }

    private fun dispose(id: Long) {
        if (players.remove(id) != null) VideoPlayerInstanceApi.setUp(messenger, null, ".$id")
    }

    /** One player's state. */
    class StatePlayer : VideoPlayerInstanceApi {
        private var looping = false
        private var volume = 1.0
        private var speed = 1.0
        private var playing = false
        private var position = 0L

        override fun call(method: String, args: List<Any?>): Any? {
            when (method) {
                "setLooping" -> looping = args[0] as Boolean
                "setVolume" -> volume = (args[0] as Number).toDouble().coerceIn(0.0, 1.0)
                "setPlaybackSpeed" -> speed = (args[0] as Number).toDouble()
                "play" -> playing = true
                "pause" -> playing = false
                "seekTo" -> position = (args[0] as Number).toLong()
                "getCurrentPosition" -> return position
                "getBufferedPosition", "getDuration" -> return 0L
                "isPlaying" -> return playing
                "isLooping" -> return looping
                "getAudioTracks" -> return emptyList<Any?>()
                else -> throw IllegalArgumentException("No audio track ${args.firstOrNull()}")
            }
            return null
        }
    }
}
