package qoe

/** The application's package name, label and version name, as sent with every QoE batch. */
data class AppInfo(
    val packageId: String,
    val appName: String,
    val appVersion: String,
)
