package custom

/** A request part of the app's own kind, as opposed to a standard one (see RequestUtils.containsCustomPart). */
interface CustomPart
