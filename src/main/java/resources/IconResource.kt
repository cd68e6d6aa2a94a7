package resources

/** A drawable looked up by name and resource type (e.g. "mipmap"). */
class IconResource(@JvmField val name: String, @JvmField val defType: String)
