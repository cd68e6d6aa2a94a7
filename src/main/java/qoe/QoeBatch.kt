/*
 * Holds one upload payload: app and install identity, a send timestamp and a list of events of any
 * type. Its hash and text form also carry fixed schema, platform and channel values that are not
 * stored as properties.
 */
package qoe

data class QoeBatch(
    @JvmField
    val batchId: String,
    val appPackage: String,
    val appName: String,
    val appVersion: String,
    val sdkVersion: String,
    val installId: String,
    val sentTs: Long,
    @JvmField
    val events: ArrayList<Any>,
) {
    // schemaVersion (2), platform ("android") and sdkChannel ("uu") are fixed values
    // that still take part in hashCode and toString.
    override fun hashCode(): Int {
        // The hash starts from the schemaVersion constant 2. It then folds in each value with the
        // multiply-by-31 step, in the same order toString prints them.
        var result = 2.hashCode()
        result = 31 * result + batchId.hashCode()
        result = 31 * result + "android".hashCode()
        result = 31 * result + appPackage.hashCode()
        result = 31 * result + appName.hashCode()
        result = 31 * result + appVersion.hashCode()
        result = 31 * result + sdkVersion.hashCode()
        result = 31 * result + installId.hashCode()
        result = 31 * result + "uu".hashCode()
        result = 31 * result + sentTs.hashCode()
        // Events is a mutable list, so changing it alters this hash.
        result = 31 * result + events.hashCode()
        return result
    }

    override fun toString(): String =
        "QoeBatch(schemaVersion=2, batchId=$batchId, platform=android, appPackage=$appPackage, appName=$appName" +
            ", appVersion=$appVersion, sdkVersion=$sdkVersion, installId=$installId, sdkChannel=uu" +
            ", sentTs=$sentTs, events=$events)"
}
