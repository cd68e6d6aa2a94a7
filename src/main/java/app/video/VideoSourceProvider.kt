package app.video

/**
 * The video source side of a peer connection factory's dependencies, kept by
 * app.rtc3.PeerFactoryHolder next to the factory, the EGL base and the audio device module.
 * Nothing calls into it yet.
 */
interface VideoSourceProvider
