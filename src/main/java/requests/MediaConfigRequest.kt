package requests

/** A media configuration request made of parts; RequestUtils looks for custom ones among them. */
class MediaConfigRequest(val parts: List<Any>)
