/*
 * Lays out a call screen as a full-size background image with slot views on top. Each slot's size
 * and position come from fractions of the container, and its translation comes from snapTarget.
 * bindParticipant fills a slot's name, status, letter avatar and network icon from a SlotPlacement
 * and the label maps. updateSlotLabel changes a stored name and rebinds from the cached callState,
 * so that state must already be set for the change to show. reset releases remote video views,
 * detaches the self preview, removes slot views and clears every cache.
 */
package app.avatar

import android.graphics.Bitmap
import android.graphics.Color
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import app.call.ui.PhaseKind
import app.call.ui.PresentationState
import app.contacts.ContactDatabase
import app.contacts.ContactRecord
import com.example.rtc_sdk.presentation.CallScreenActivity
import app.channel2.ResolvedLayout
import app.channel2.SlotPlacement

/**
 * 通話畫面的參與者格狀容器。
 *
 * 職責：
 *   1. 持有多個 SlotView 作為 children（每 slot 各一）
 *   2. 持有背景 ImageView，填滿整個容器
 *   3. onLayout 依 SlotView.mRect 算尺寸 + 位置
 */
class ParticipantGridView(activity: CallScreenActivity) : FrameLayout(activity) {
    companion object {
        /**
         * 內建背景 key → 圖檔名。
         */
        val BUILTIN_BACKGROUNDS: Map<String, String> =
            mapOf(
                "builtin:callingBackground" to "calling_bg.jpg",
                "builtin:inCallBackground" to "incall_bg.jpg",
            )
    }

    var backgroundKey: String? = null

    // 背景 ImageView，置於最底層並填滿容器
    val backgroundImage =
        ImageView(activity).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            // The addView here belongs to the enclosing FrameLayout, because an ImageView has no
            // children. Added during construction, the image becomes the first child and is drawn
            // beneath slots added later. The WRAP_CONTENT params have no effect because onLayout
            // measures it exactly.
            addView(this, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }

    // slot id → SlotView 對照
    val slotViews = mutableMapOf<String, SlotView>()

    // 目前 CallState 快取，供 updateSlotLabel 在事件到達時重新 bind 用
    var callState: ResolvedLayout? = null

    // remote uid → 該參與者的視訊 TextureView；reset 時逐一自 RTC 後端解除
    val previewHandles = mutableMapOf<Long, TextureView>()

    // 正在預覽的自己 slot id；reset 時用於 detach
    var attachedSelfPreviewId: String? = null

    // Attach self preview 委派
    var mAttachSelfPreview: ((FrameLayout) -> Unit)? = null

    // Detach self preview 委派
    var mDetachSelfPreview: (() -> Unit)? = null

    @Suppress("CyclomaticComplexMethod")
    override fun onLayout(
        changed: Boolean,
        l: Int,
        t: Int,
        r: Int,
        b: Int,
    ) {
        val w = width
        val h = height
        // ===== 背景 ImageView 填滿整個容器 ===========================================
        backgroundImage.measure(
            View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY),
        )
        backgroundImage.layout(0, 0, w, h)

        // ===== 每個子 SlotView 依 rect 算尺寸 + 位置 =========================
        for (i in 0 until childCount) {
            // The background and any other non-SlotView children are skipped. Slots without mRect
            // keep whatever bounds they had before.
            val slot = getChildAt(i) as? SlotView ?: continue
            val rect = slot.mRect ?: continue
            // A missing fraction counts as 0, so a rect with no width gives a zero-width slot.
            val targetW = (w * (rect.normalizedWidth ?: 0.0)).toInt()
            // 有正的長寬比時，高度由寬度推算
            val ar = slot.mAspectRatio
            // Example: w=1080, normalizedWidth=0.5, aspect ratio 0.75 gives targetW=540 and
            // targetH=720, whatever normalizedHeight says.
            val targetH =
                if (ar != null && ar > 0) {
                    (targetW / ar).toInt()
                } else {
                    (h * (rect.normalizedHeight ?: 0.0)).toInt()
                }
            val targetX = (w * (rect.normalizedX ?: 0.0)).toInt()
            val targetY = (h * (rect.normalizedY ?: 0.0)).toInt()
            slot.measure(
                View.MeasureSpec.makeMeasureSpec(targetW, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(targetH, View.MeasureSpec.EXACTLY),
            )
            // Bounds are in container coordinates. The snap translation is applied on top of them
            // without changing the layout.
            slot.layout(targetX, targetY, targetX + targetW, targetY + targetH)

            // 套用 snapTarget 到 translationX / translationY
            slot.snapTarget()?.let { (tx, ty) ->
                slot.translationX = tx
                // When snapTarget returns null, the slot keeps its previous translation instead of
                // resetting to 0.
                slot.translationY = ty
            }
        }
    }

    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int,
    ) {
        // 容器填滿自身（外部決定尺寸）；SlotView measure 由 onLayout 內部完成
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        // The size comes straight from the specs whatever their mode, so an UNSPECIFIED spec of
        // size 0 gives 0. Children are only measured in onLayout.
        setMeasuredDimension(w, h)
    }

    /**
     * 清空所有 tile + 釋放持有的預覽 handle。
     */
    fun reset() {
        // 1) 釋放 media preview handle
        for ((mediaId, _) in previewHandles) {
            // Keys are the remote uids. If sharedState is null, nothing is detached, but the map
            // is still cleared below.
            PresentationState.sharedState?.removeRemoteView(mediaId)
        }
        previewHandles.clear()

        // 2) detach self preview
        if (attachedSelfPreviewId != null) {
            // The detach delegate runs only when a self preview id was recorded.
            mDetachSelfPreview?.invoke()
            attachedSelfPreviewId = null
        }

        // 3) 移除所有 SlotView child
        for (slotView in slotViews.values) {
            // Only views registered in slotViews are removed, so the background image stays.
            removeView(slotView)
        }
        slotViews.clear()

        // 4) 清快取
        callState = null
        // Names set through updateSlotLabel are dropped as well and do not survive a reset.
        fallbackLabels.clear()
        slotNames.clear()
        slotDetails.clear()
        slotSubtitles.clear()
    }

    // === Label storage =====================================================

    // slotId → status 文字，優先於 rule.statusText
    val fallbackLabels = mutableMapOf<String, String?>()

    // slotId → 顯示名稱文字（由 updateSlotLabel 設定）
    val slotNames = mutableMapOf<String, String?>()

    // slotId → status 文字來源摘要
    val slotDetails = mutableMapOf<String, String>()

    // slotId → 名稱文字來源摘要
    val slotSubtitles = mutableMapOf<String, String>()

    /**
     * 將 slot 的 placement 套用到 SlotView：名稱、status 文字、字母頭像樣式與網路圖示。
     */
    @Suppress("CyclomaticComplexMethod")
    fun bindParticipant(
        slotView: SlotView,
        rule: SlotPlacement,
    ) {
        val rawSlotId = rule.slotId
        // A null id still gets a key in the summary maps. The label and name lookups use rawSlotId
        // and are skipped when it is null.
        val slotId = rule.slotId ?: "(無 id)"

        // ----- 1) status 文字：fallbackLabels 優先，其次 rule.statusText -----------------------
        val storedLabel = rawSlotId?.let { fallbackLabels[it] }
        // A stored null label falls through to rule.statusText.
        val labeledText = storedLabel ?: rule.statusText
        // Example: statusText "Ringing" with no stored label gives "Ringing|-|Ringing".
        val detailLabel = "${rule.statusText ?: "-"}|${storedLabel ?: "-"}|${labeledText ?: "-"}"
        // The map is written only when the summary changes.
        if (slotDetails[slotId] != detailLabel) {
            slotDetails[slotId] = detailLabel
        }

        // ----- 2) 名稱文字：override 優先，其次 slotNames -----------
        val storedName = rawSlotId?.let { slotNames[it] }
        // The placement's override text wins over a name stored by updateSlotLabel.
        val searchPlaceholder = rule.displayNameOverrideText ?: storedName

        // ----- 3) 名稱來源摘要 -------------------------
        val subtitleLine =
            "${rule.displayNameOverrideText ?: "-"}|${storedName ?: "-"}|${searchPlaceholder ?: "-"}|${rule.remoteUserId ?: "-"}"
        if (slotSubtitles[slotId] != subtitleLine) {
            slotSubtitles[slotId] = subtitleLine
        }

        // ----- 4) Components ---------------------------------
        val components = rule.components
        slotView.slotConfig = components

        // 4.1 username/status；名稱為空時改用聯絡人名稱
        val contact: ContactRecord? =
            rule.remoteUserId?.let { ContactDatabase.getInstance(slotView.context).getContact(it) }
        // A null or empty name falls back to the contact's display name. It becomes "" when there
        // is no remote user id or no contact.
        val nameText =
            if (searchPlaceholder.isNullOrEmpty()) contact?.mDisplayName ?: "" else searchPlaceholder
        val usernameText = SlotView.truncateText(components?.username?.maxLength, nameText)
        val statusText = SlotView.truncateText(components?.status?.maxLength, labeledText ?: "")

        val usernameView = slotView.usernameView
        val statusView = slotView.statusView
        usernameView.setText(usernameText)
        statusView.setText(statusText)
        // An empty string after truncation hides the matching text view.
        slotView.showUsername = usernameText.isNotEmpty()
        slotView.showStatus = statusText.isNotEmpty()
        SlotView.applyTextStyle(usernameView, components?.username)
        SlotView.applyTextStyle(statusView, components?.status)

        // 4.2 letter avatar
        val letterAvatarView = slotView.avatarView
        val letterComp = components?.avatar
        // The avatar is hidden only when a component exists and its placement says visible ==
        // false. A missing placement keeps it shown.
        val visible = if (letterComp == null) true else (letterComp?.placement?.visible != false)
        letterAvatarView.showAvatar = visible
        val letterStyle = letterComp?.letterStyle
        letterAvatarView.textScale = letterStyle?.fontSizeRatio?.toFloat() ?: 0.45f

        // 未指定底色時使用 AvatarView.PALETTE
        val bgColors = letterStyle?.bgColorsArgb?.filterNotNull()?.map { it.toInt() } ?: emptyList()
        // Null entries are dropped. When no colours remain, the default palette is used.
        letterAvatarView.palette = if (bgColors.isNotEmpty()) bgColors else AvatarView.PALETTE
        val bgEndColors = letterStyle?.bgEndColorsArgb?.filterNotNull()?.map { it.toInt() } ?: emptyList()
        letterAvatarView.colorOverrides = bgEndColors

        // 4.3 color
        val foregroundColor = letterStyle?.textColorArgb?.toInt()
        letterAvatarView.textPaint.color = foregroundColor ?: Color.WHITE
        letterAvatarView.textCase = letterStyle?.letterCase ?: "uppercase"
        // Initials are recomputed only after textCase and the paint are set, so the new case
        // applies.
        letterAvatarView.updateInitials()
        letterAvatarView.invalidate()

        // 4.4 network icon：圖示名取最後一個 ':' 之後的部分
        var networkBitmap: Bitmap? = null
        val joinCaptureComp = components?.networkIcon
        // The icon is loaded only when visible is explicitly true. Otherwise networkBitmap stays
        // null, which clears any icon from an earlier bind.
        if (joinCaptureComp?.placement?.visible == true) {
            val iconName = joinCaptureComp.icon
                ?.takeIf { it.isNotEmpty() }
                ?.let { it.substringAfterLast(':', it) }
            if (iconName != null && iconName.isNotEmpty()) {
                networkBitmap = PhaseKind.load(slotView.context, "$iconName.png")
            }
        }
        slotView.networkIconBitmap = networkBitmap
        slotView.networkIconView.setImageBitmap(networkBitmap)

        // Requesting layout lets the slot lay out again after its visibility flags and icon
        // change.
        slotView.requestLayout()
    }

    /**
     * 更新 slot 的顯示名稱，並以目前 CallState 重新 bind 該 slot。
     */
    fun updateSlotLabel(
        aSlotId: String,
        label: String?,
    ) {
        if (label != null) {
            slotNames[aSlotId] = label
        } else {
            // Passing null removes the stored name, so the placement override or the contact name
            // applies again.
            slotNames.remove(aSlotId)
        }
        val slotView = slotViews[aSlotId]
        // Only SlotPlacement entries are searched, and the first one with a matching id is used.
        val placement = callState?.slots?.filterIsInstance<SlotPlacement>()?.firstOrNull { it.slotId == aSlotId }
        // Without a view or a cached state, the name is only stored and takes effect at the next
        // bind of that slot.
        if (slotView != null && placement != null) bindParticipant(slotView, placement)
    }
}
