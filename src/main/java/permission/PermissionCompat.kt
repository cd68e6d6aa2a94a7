package permission

/** Permission checks of the push path: androidx ContextCompat, served in the build, under the name its callers use. */
typealias PermissionCompat = androidx.core.content.ContextCompat
