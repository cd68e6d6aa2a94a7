/*
 * PendingCall is an immutable record of one call invitation, and the accepted and ringReported
 * flags start as false. Because it is a data class, changed copies come from copy(). toMap exposes
 * all thirteen fields under names without the m prefix.
 */
package com.dorbevex.im.im_app.push.call

data class PendingCall(
    val mCallId: String,
    val mMySessionId: String,
    val mCallerUserId: String,
    val mCallerName: String,
    val mHasVideo: Boolean,
    val mChatId: Int,
    val mChatType: Int,
    val mRemark: String,
    val mInvitedAt: Long,
    val mExpiredAt: Long,
    val mCallType: Int,
    val mAccepted: Boolean = false,
    val mRingReported: Boolean = false,
) {
    /**
     * Every property has a non-null type, so the map can be typed Map<String, Any>.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "callId" to mCallId,
        "mySessionId" to mMySessionId,
        "callerUserId" to mCallerUserId,
        "callerName" to mCallerName,
        "hasVideo" to mHasVideo,
        "chatId" to mChatId,
        "chatType" to mChatType,
        "remark" to mRemark,
        "invitedAt" to mInvitedAt,
        "expiredAt" to mExpiredAt,
        "callType" to mCallType,
        "accepted" to mAccepted,
        "ringReported" to mRingReported,
    )
}
