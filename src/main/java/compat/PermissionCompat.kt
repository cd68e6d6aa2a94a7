package compat

/** Permission checks of the call service's helpers: androidx ContextCompat, served in the build, under the name its callers use. */
typealias PermissionCompat = androidx.core.content.ContextCompat
