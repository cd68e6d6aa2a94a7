/*
 * Immutable contact row returned by getContact; the avatar path is optional.
 */
package app.contacts

data class ContactRecord(
    val mUserId: String,
    val mDisplayName: String,
    val mAvatarPath: String?
)
