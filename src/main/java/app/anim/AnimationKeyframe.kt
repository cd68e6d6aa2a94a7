package app.anim

/** One keyframe of an animated value, as handed out by a [KeyframeSource]. */
open class AnimationKeyframe
