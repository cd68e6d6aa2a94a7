package app.rtc4

/** A remote user's state as kept per user id by DelegatingHandler.updateUserState. */
interface UserState {
    /** True for the state a user has before anything was reported for them. */
    val isDefault: Boolean
}
