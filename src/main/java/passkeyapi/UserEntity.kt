package passkeyapi

/** User of a passkey registration. */
class UserEntity(
    @JvmField var name: String?,
    @JvmField var displayName: String?,
    @JvmField var id: String?,
    @JvmField var icon: String?
)
