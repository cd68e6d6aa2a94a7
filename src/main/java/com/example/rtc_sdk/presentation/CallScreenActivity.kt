/*
 * Hosts the in-call screen: a full-window participant grid, a bottom bar of call controls, a
 * second bottom bar for after the call ends, and a header with a back icon and its label. Call
 * states come in through applyState. A state meant for the other picture-in-picture mode waits in
 * pendingLayout until onPictureInPictureModeChanged fires. Otherwise renderCallLayout matches the
 * state's slots against the grid's tiles and per-participant TextureViews, reusing, creating and
 * removing them. onCreate registers this instance in PresentationState, replays queued states and
 * bindings, starts the camera once permitted and sets the audio route, and onDestroy undoes the
 * camera, route listener and audio mode. refreshControls redraws every button from the shared
 * flags muted, videoActive, secondaryMode, screenLocked, cameraEnabled and audioRoute.
 */
package com.example.rtc_sdk.presentation

import android.Manifest
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.util.TypedValue
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import app.audio3.AudioRouteManager
import callapi.CallButtonLabels
import callapi.CallState
import app.channel2.CameraFacing
import callapi.DisplayMode
import callapi.PresentationContext
import callapi.SlotRole
import callapi.SlotShape
import callapi.SnapMode
import app.channel2.DeviceHostApi
import app.channel2.SlotPlacement
import app.dispatch.DispatchLambda
import app.rtc2.SdpMapper
import app.call.ui.ActionTask
import callscreen.BackPressHandler
import app.call.ui.ButtonLabelsUpdater
import app.call.ui.CallIconButton
import callscreen.CallIdTask
import callscreen.CallScreenCallback
import app.call.ui.CallScreenClickAction
import app.call.ui.CameraController
import callscreen.HeaderTouchListener
import app.call.ui.LiveDataObserverAdapter
import app.call.ui.PresentationState
import callscreen.ProcessLocalStore
import app.avatar.ParticipantGridView
import app.avatar.SlotView
import app.contacts.ContactDatabase
import app.call.webrtc.TopInsetListener
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MessageCodec
import providers.ProviderReadyTask

/**
 * Only one instance drives a call at a time: onCreate hands over to an instance already in
 * picture-in-picture, and PresentationState.callScreen points at the live one.
 */
class CallScreenActivity : AppCompatActivity() {

    /**
     * Holds the latest state whose presentation context disagrees with the current PiP mode. A
     * newer mismatched state overwrites it, and a matching state clears it. onCreate also seeds it
     * from a queued MINIMIZED state.
     */
    var pendingLayout: CallState? = null

    /**
     * Example: a MINIMIZED state arrives while full screen (pipNow false), so it is parked and
     * nothing is drawn. A FULLSCREEN state arriving next drops the parked one and renders at once.
     */
    fun applyState(state: CallState) {
        val minimized = state.presentationContext == PresentationContext.MINIMIZED
        val pipNow = isInPictureInPictureMode
        if (minimized != pipNow) {
            // The layout was computed for the other mode: keep it until the PiP
            // mode flip lands, which re-applies the latest state.
            pendingLayout = state
            return
        }
        // A state that matches the mode makes any parked one out of date. It is cleared first so
        // that a later mode flip cannot draw an older layout over this one.
        pendingLayout = null
        renderCallLayout(state)
    }

    /**
     * Works in two halves. When the grid exists it reconciles the background, tiles and textures.
     * Separately, it updates the call-phase flags and touches the window and controls only on a
     * change. It does not check the PiP mode itself, so callers that care go through applyState.
     */
    fun renderCallLayout(state: CallState) {
        val view = callView
        if (view != null) {
            val tiles = view.slotViews
            val textures = view.previewHandles
            view.callState = state
            val background = state.background
            val backgroundImage = view.backgroundImage
            // The background colour arrives as a Long and is narrowed to an Int colour; a missing
            // background or colour gives black.
            view.setBackgroundColor(background?.backdropColorArgb?.toInt() ?: Color.BLACK)
            val backgroundKey = background?.imageName
            // The bitmap is reloaded only when the image key changes, so repeated states with the
            // same key skip the asset load. A null key, or a key missing from backgroundAssets,
            // clears and hides the image view.
            if (backgroundKey != view.backgroundKey) {
                view.backgroundKey = backgroundKey
                val assetName = backgroundKey?.let { ParticipantGridView.BUILTIN_BACKGROUNDS[it] }
                val bitmap = if (assetName != null) ProcessLocalStore.loadBackground(view.context, assetName) else null
                backgroundImage.setImageBitmap(bitmap)
                backgroundImage.visibility = if (bitmap == null) View.GONE else View.VISIBLE
            }

            // Null slots are dropped and the rest sorted by zOrder (stable) before any tile is
            // touched, in zOrder. The later bringChildToFront calls then stack tiles in this order, with the
            // last placement on top.
            val placements = (state.slots ?: emptyList<Any?>()).filterIsInstance<SlotPlacement>().sortedBy { it.zOrder ?: 0L }

            // Create a texture for every remote participant that does not have one yet.
            val usedUids = LinkedHashSet<Long>()
            // LOCAL slots never get a texture because their tile hosts the self preview instead.
            // REMOTE and PLACEHOLDER slots, or a slot with no role, need a remoteUid, and slots
            // without one are skipped. usedUids ends as the set of uids this layout shows.
            for (placement in placements) {
                val uid = when (placement.role ?: SlotRole.PLACEHOLDER) {
                    SlotRole.LOCAL -> null
                    SlotRole.REMOTE, SlotRole.PLACEHOLDER -> placement.remoteUid
                } ?: continue
                usedUids.add(uid)
                // An existing texture is kept across states so a participant's video surface
                // survives layout changes. Only a new uid creates one, and it is registered with
                // the texture registry when a registry is set.
                if (textures[uid] != null) continue
                val texture = TextureView(view.context)
                textures[uid] = texture
                PresentationState.sharedState?.setRemoteView(uid, texture)
            }

            // These are the slot ids present in this state. A tile keyed by one of them is never
            // taken over by a different slot below.
            val incomingSlotIds = placements.mapNotNull { it.slotId }.toSet()
            val keptSlotIds = LinkedHashSet<String>()
            for (placement in placements) {
                val slotId = placement.slotId ?: continue
                val remoteUid = placement.remoteUid
                val role = placement.role
                keptSlotIds.add(slotId)
                // The tile is looked up by slot id first. Reuse is tried only when the id is not
                // in tiles yet, so the self preview or an attached texture stays where it is.
                val tile = tiles[slotId] ?: run {
                    // Reuse a tile whose slot id went away: the self tile for the local
                    // role, or the tile already holding this participant's texture.
                    val reused = when (role ?: SlotRole.PLACEHOLDER) {
                        SlotRole.LOCAL -> view.attachedSelfPreviewId?.takeIf { it !in incomingSlotIds }?.let { tiles[it] }
                        SlotRole.REMOTE, SlotRole.PLACEHOLDER -> {
                            val texture = remoteUid?.let { textures[it] }
                            if (texture != null) {
                                // The old tile is found by checking which tile's videoContainer is
                                // the texture's parent, and only among tiles whose id left the
                                // layout. Example: uid 7's texture sits in tile "a", and the new
                                // state calls that slot "b" and drops "a". Tile "a" is then
                                // re-keyed to "b" with its video still attached.
                                tiles.entries.firstOrNull { (key, candidate) ->
                                    key !in incomingSlotIds && texture.parent == candidate.mVideoPanel
                                }?.value
                            } else {
                                null
                            }
                        }
                    }
                    if (reused != null) {
                        // Re-keying moves the same tile object in the map. selfSlotId follows the
                        // rename, so the LOCAL branch sees an unchanged host and does not detach
                        // and reattach the preview.
                        val previousSlotId = reused.mSlotId
                        tiles.remove(previousSlotId)
                        reused.mSlotId = slotId
                        tiles[slotId] = reused
                        if (view.attachedSelfPreviewId == previousSlotId) {
                            view.attachedSelfPreviewId = slotId
                        }
                        reused
                    } else {
                        // A new tile is appended to the grid's children; onLayout positions
                        // it at the end of this pass.
                        val created = SlotView(view.context, slotId)
                        tiles[slotId] = created
                        view.addView(created)
                        created
                    }
                }

                val avatarScrim = tile.backdrop
                val avatarView = tile.avatarView
                val videoContainer = tile.mVideoPanel
                // Each tile is raised in sorted order, which rebuilds the whole z-order on every
                // state.
                view.bringChildToFront(tile)
                tile.mRect = placement.rect

                // Aspect ratio comes as "width:height".
                val parts = placement.aspectRatio?.split(":")
                // Example: "16:9" gives about 1.778. "4:0" gives null because heights of zero or
                // below are rejected, which keeps division by zero out. A string without exactly
                // one colon also gives null, and a non-numeric width skips parsing the height.
                val aspectRatio = if (parts != null && parts.size == 2) {
                    val width = parts[0].toDoubleOrNull()
                    val height = if (width != null) parts[1].toDoubleOrNull() else null
                    if (width != null && height != null && !(height <= 0.0)) width / height else null
                } else {
                    null
                }
                tile.mAspectRatio = aspectRatio
                tile.mCallId = state.callId ?: ""
                // Missing flags default to false, so a slot is neither draggable nor tappable
                // unless the state says so. Edge snapping comes from the state-wide snap mode, not
                // from the slot.
                tile.mDraggable = placement.draggable ?: false
                tile.mTappable = placement.tappable ?: false
                tile.mSnapToEdge = state.snapPolicy == SnapMode.EDGE
                // The backdrop colour is written only when present, so a tile keeps its previous
                // backdrop when a later state leaves it out.
                placement.noVideoBackdropColorArgb?.let { tile.setNoVideoBackdropColor(it.toInt()) }

                // Corner radius and border width are scaled by display density; for example, 12 at
                // density 2.75 gives 33 pixels. Missing values give square corners, no border and
                // a border colour of 0. updateCornerRadius runs after all shape fields are set so it
                // sees their final values.
                val density = tile.resources.displayMetrics.density
                tile.shape = placement.shape ?: SlotShape.RECT
                tile.cornerRadius = ((placement.cornerRadius ?: 0.0) * density).toFloat()
                tile.strokeWidth = ((placement.border?.width ?: 0.0) * density).toFloat()
                tile.strokePaint.color = (placement.border?.colorArgb ?: 0L).toInt()
                tile.strokePaint.strokeWidth = tile.strokeWidth
                tile.updateCornerRadius()

                // A slot with no role is handled as PLACEHOLDER, the same as in the texture pass
                // above.
                when (role ?: SlotRole.PLACEHOLDER) {
                    SlotRole.LOCAL -> {
                        // A reused tile may still hold a participant's texture, so the local tile
                        // drops it first.
                        tile.videoView?.let { videoContainer.removeView(it) }
                        tile.videoView = null
                        avatarView.visibility = View.GONE
                        avatarScrim.visibility = View.GONE
                        videoContainer.visibility = View.VISIBLE
                        tile.requestLayout()
                        // The self preview moves only when the local slot changes tiles. The
                        // previous host is detached first, then this tile's mVideoPanel is handed
                        // to mAttachSelfPreview. When selfSlotId already names this tile, nothing
                        // is reattached on repeated states.
                        if (view.attachedSelfPreviewId != tile.mSlotId) {
                            if (view.attachedSelfPreviewId != null) {
                                view.mDetachSelfPreview?.invoke()
                            }
                            view.attachedSelfPreviewId = tile.mSlotId
                            tile.mIsSelfHost = true
                            view.mAttachSelfPreview?.invoke(tile.mVideoPanel)
                        }
                    }
                    SlotRole.REMOTE -> {
                        avatarView.visibility = View.GONE
                        avatarScrim.visibility = View.GONE
                        videoContainer.visibility = View.VISIBLE
                        tile.requestLayout()
                        // When no texture exists for the uid, the tile's current texture view is
                        // left as it is.
                        val texture = remoteUid?.let { textures[it] }
                        if (texture != null) {
                            tile.attachVideo(texture)
                        }
                    }
                    // The texture is still attached when it exists, but the container is INVISIBLE
                    // under the avatar rather than GONE, so it keeps its place in the tile's
                    // layout.
                    SlotRole.PLACEHOLDER -> {
                        val texture = remoteUid?.let { textures[it] }
                        if (texture != null) {
                            tile.attachVideo(texture)
                        } else {
                            tile.videoView?.let { videoContainer.removeView(it) }
                            tile.videoView = null
                        }
                        val contactId = placement.remoteUserId
                        // A missing contact id or contact leaves the name and bitmap null and the
                        // contactId empty. updateInitials then works from those values.
                        val contact = contactId?.let { ContactDatabase.getInstance(tile.context).getContact(it) }
                        val avatarPath = contact?.mAvatarPath
                        val bitmap = if (avatarPath != null) {
                            // Any exception while decoding is turned into a null bitmap;
                            // BitmapFactory.decodeFile itself returns null for a file it cannot
                            // decode.
                            runCatching { BitmapFactory.decodeFile(avatarPath) }.getOrNull()
                        } else {
                            null
                        }
                        avatarView.name = contact?.mDisplayName
                        avatarView.seed = contactId ?: ""
                        avatarView.bitmap = bitmap
                        avatarView.updateInitials()
                        avatarView.invalidate()
                        avatarView.visibility = View.VISIBLE
                        avatarScrim.visibility = View.VISIBLE
                        videoContainer.visibility = View.INVISIBLE
                        tile.requestLayout()
                    }
                }
                // bindParticipant runs last so that it sees the tile with its rect, shape and
                // role-based visibility already updated.
                view.bindParticipant(tile, placement)
            }

            // Drop tiles whose slot is no longer part of the layout.
            for (slotId in tiles.keys - keptSlotIds) {
                // The key set is computed as a new set, so removing from tiles inside the loop is
                // allowed. Dropping the self host detaches the preview and clears selfSlotId, so
                // the next LOCAL slot attaches it afresh. The texture is unhooked before the tile
                // leaves so it can be re-parented later.
                val tile = tiles.remove(slotId) ?: continue
                if (view.attachedSelfPreviewId == slotId) {
                    view.mDetachSelfPreview?.invoke()
                    view.attachedSelfPreviewId = null
                }
                tile.videoView?.let { tile.mVideoPanel.removeView(it) }
                tile.videoView = null
                view.removeView(tile)
            }

            // When remoteUids is sent, it decides which textures survive even if they are not
            // placed. When it is absent, any uid unused by this layout loses its texture. Example:
            // textures {1,2,3}, used {1}, retained {1,2}: uid 3 is detached from the registry and
            // removed, while 2 stays in the map but is pulled out of its tile.
            val retainedUids = state.remoteUids?.filterIsInstance<Long>()?.toSet()
            val staleUids = if (retainedUids != null) {
                textures.keys - retainedUids
            } else {
                textures.keys - usedUids
            }
            for (uid in staleUids) {
                val texture = textures.remove(uid) ?: continue
                PresentationState.sharedState?.removeRemoteView(uid)
                (texture.parent as? ViewGroup)?.removeView(texture)
            }
            // Textures kept alive but not placed anywhere are detached from their tiles.
            for (uid in textures.keys - usedUids - staleUids) {
                val texture = textures[uid] ?: continue
                (texture.parent as? ViewGroup)?.removeView(texture)
            }
            // A single layout request covers every tile change made above.
            view.requestLayout()
        }

        // Missing flags count as false. FLAG_KEEP_SCREEN_ON is set only while the call is neither
        // ended nor showing the ended-actions bar. The window flag and refreshControls are touched
        // only when one of the three flags actually changes.
        val newActive = state.callConnected ?: false
        val newSecondary = state.endedActionsVisible ?: false
        val newLocked = state.callEnded ?: false
        if (newActive != videoActive || newSecondary != secondaryMode || newLocked != screenLocked) {
            videoActive = newActive
            secondaryMode = newSecondary
            screenLocked = newLocked
            if (!newLocked && !newSecondary) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            refreshControls()
        }
    }

    /**
     * Built in onCreate. While it is null, renderCallLayout skips the tile work and only updates
     * the flags.
     */
    var callView: ParticipantGridView? = null
    /**
     * Comes from the callId intent extra, or is empty when that extra is absent. It goes into
     * every ActionTask and CallIdTask this screen posts.
     */
    lateinit var mCallId: String
    /**
     * Set only by an instance that handed over to an existing PiP screen; onDestroy then leaves
     * the shared camera, audio and registration alone.
     */
    var isRedirectingToExisting = false
    /**
     * Comes from the intent. It picks the speaker as the default route, turns the camera on at
     * start, and lets onUserLeaveHint enter PiP on older Android.
     */
    var isVideoCall = false
    var overlayContainer: FrameLayout? = null
    /**
     * Created by startCamera. attachPreview places it only when overlayContainer is set.
     */
    var previewView: PreviewView? = null
    var cameraController: CameraController? = null
    /**
     * True once startCamera turns the camera on. It shows the flip button and selects the camera
     * button's icon and label.
     */
    var cameraEnabled = false

    var primaryControls: LinearLayout? = null
    var secondaryControls: LinearLayout? = null
    /**
     * Filled in the same order in onCreate: divider i sits between allButtons[i] and
     * allButtons[i+1], and refreshControls relies on that pairing.
     */
    val allButtons = ArrayList<CallIconButton>()
    val dividers = ArrayList<View>()

    var flipCameraButton: CallIconButton? = null
    var speakerButton: CallIconButton? = null
    var cameraButton: CallIconButton? = null
    var microphoneButton: CallIconButton? = null
    var endCallButton: CallIconButton? = null
    var closeButton: CallIconButton? = null
    var redialButton: CallIconButton? = null
    var nameLabel: TextView? = null

    /**
     * Flags that refreshControls draws from. videoActive, secondaryMode and screenLocked are
     * written by renderCallLayout when a state changes them.
     */
    var muted = false
    var videoActive = false
    var secondaryMode = false
    var screenLocked = false
    /**
     * onCreate sets this to "speaker" or "earpiece"; only "speaker" lights the speaker button.
     */
    var audioRoute = "earpiece"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When another instance is in PiP, this one brings it back with SINGLE_TOP and finishes,
        // so only one screen owns the grid, camera and route. The flag makes onDestroy skip
        // teardown for this instance.
        val existing = PresentationState.callScreen
        if (existing != null && existing !== this && !existing.isFinishing && existing.isInPictureInPictureMode) {
            // 已有 PiP 正在執行，關閉自己讓它恢復全螢幕
            isRedirectingToExisting = true
            val bringBack = Intent(existing, CallScreenActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            existing.startActivity(bringBack)
            finish()
            return
        }

        mCallId = intent.getStringExtra("callId") ?: ""
        isVideoCall = intent.getBooleanExtra("isVideoCall", false)

        // Children are added grid first, then the two bottom bars, then the header, so later ones
        // draw on top.
        val root = FrameLayout(this)
        root.setBackgroundColor(0xFF000000.toInt())

        // ParticipantGridView 直接填滿 FrameLayout
        val view = ParticipantGridView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
        }
        // The grid calls these to attach the self preview to a tile's panel and to detach it
        // again.
        view.mAttachSelfPreview = CallScreenCallback(this, 0)
        view.mDetachSelfPreview = CallScreenClickAction(this, 2)
        root.addView(view)
        callView = view

        // The primary bar runs along the bottom, with zero-width weighted dividers between buttons
        // so free space is shared evenly.
        run {
            val d = resources.displayMetrics.density
            fun dp(v: Int) = (v * d).toInt()

            val bar = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.TOP
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                ).also { it.gravity = Gravity.BOTTOM }
                setPadding(dp(30), dp(20), dp(30), dp(30))
            }

            flipCameraButton = CallIconButton(this)
            speakerButton    = CallIconButton(this)
            cameraButton     = CallIconButton(this)
            microphoneButton = CallIconButton(this)
            endCallButton    = CallIconButton(this)

            // Each button gets its own tap action here. cameraButton gets its action in
            // refreshControls, because the action depends on videoActive.
            flipCameraButton?.releaseTime = 0L
            flipCameraButton?.onTap = CallScreenClickAction(this, 6)
            speakerButton?.releaseTime = 500L
            speakerButton?.onTap = CallScreenClickAction(this, 7)
            microphoneButton?.releaseTime = 500L
            microphoneButton?.onTap = CallScreenClickAction(this, 0)
            endCallButton?.releaseTime = 0L
            endCallButton?.onTap = CallScreenClickAction(this, 1)

            // The order is fixed: flip, speaker, camera, microphone, end.
            val items =
                listOfNotNull(flipCameraButton, speakerButton, cameraButton, microphoneButton, endCallButton)
            dividers.clear()
            allButtons.clear()
            allButtons.addAll(items)
            // A divider goes before every button except the first, so five buttons give four
            // dividers.
            items.forEachIndexed { i, btn ->
                if (i > 0) {
                    val div = View(this)
                    bar.addView(
                        div,
                        LinearLayout.LayoutParams(0, 1, 1f)
                    )
                    dividers.add(div)
                }
                bar.addView(
                    btn,
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                )
            }
            primaryControls = bar
            // This runs before the secondary bar and header exist. Their null references are
            // skipped, and later refreshes draw them.
            refreshControls()
            root.addView(bar)
        }

        run {
            val d = resources.displayMetrics.density
            fun dp(v: Int) = (v * d).toInt()

            // The secondary bar starts hidden and is shown only outside PiP while secondaryMode is
            // set. The weighted spacer keeps close at the left edge and redial at the right.
            val bar = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.TOP
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                ).also { it.gravity = Gravity.BOTTOM }
                setPadding(dp(30), dp(20), dp(30), dp(30))
                visibility = View.GONE
            }

            val close = CallIconButton(this)
            val redial = CallIconButton(this)
            close.releaseTime = 0L
            close.onTap = CallScreenClickAction(this, 4)
            redial.releaseTime = 0L
            redial.onTap = CallScreenClickAction(this, 5)
            closeButton = close
            redialButton = redial

            bar.addView(
                close,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            )
            bar.addView(
                View(this),
                LinearLayout.LayoutParams(0, 1, 1f)
            )
            bar.addView(
                redial,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            )
            secondaryControls = bar
            root.addView(bar)
        }

        // ── Call name label (top-left) ────────────────────────────────────────
        run {
            val d = resources.displayMetrics.density
            // The header is clickable so it receives touches, which go to HeaderTouchListener.
            val header = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                isClickable = true
            }

            val backIcon = ImageView(this).apply {
                setImageBitmap(ProcessLocalStore.loadBackground(this@CallScreenActivity, "call_button_back.png"))
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            val iconSize = (24f * d).toInt()
            header.addView(backIcon, LinearLayout.LayoutParams(iconSize, iconSize))

            val label = TextView(this).apply {
                setTextColor(0xFFFFFFFF.toInt())
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
                maxLines = 1
            }
            val labelParams =
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).also { it.leftMargin = (6f * d).toInt() }
            header.addView(label, labelParams)
            nameLabel = label

            header.setOnTouchListener(HeaderTouchListener(0, header, this))

            header.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
            ).also {
                it.gravity = Gravity.TOP or Gravity.START
                it.leftMargin = (8f * d).toInt()
                it.topMargin = (12f * d).toInt()
            }
            // Window insets applied to the header are handled by TopInsetListener, which is given
            // the display density.
            ViewCompat.setOnApplyWindowInsetsListener(header, TopInsetListener(d))
            // headerBar is declared later in the class, but as a property it is already usable
            // here.
            headerBar = header
            root.addView(header)
        }

        setContentView(root)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Marks this instance as the current screen. onDestroy clears the mark only if it still
        // points here.
        PresentationState.callScreen = this

        // Replay any state that arrived before this Activity existed.
        val pendingFull = PresentationState.pendingValues.remove(PresentationContext.FULLSCREEN)
        // Without a queued FULLSCREEN state, an ActionTask reports FULLSCREEN mode for this call
        // id. A queued MINIMIZED state is only parked, to be drawn once PiP is entered.
        if (pendingFull != null) applyState(pendingFull)
        else PresentationState.runOnMainThread(ActionTask(0, mCallId, DisplayMode.FULLSCREEN))

        PresentationState.pendingValues.remove(PresentationContext.MINIMIZED)?.let { pendingLayout = it }

        // Button labels come from the event sink when one is set, and ButtonLabelsUpdater is
        // posted to the UI thread.
        PresentationState.eventSink?.let {
            callInfo = it
            runOnUiThread(ButtonLabelsUpdater(this))
        }

        // The bindings are copied and then cleared, so each queued participant is bound to the
        // grid once.
        val snapshot = PresentationState.pendingParams.toMap()
        PresentationState.pendingParams.clear()
        for ((surfaceId, participant) in snapshot) callView?.updateSlotLabel(surfaceId, participant)

        onBackPressedDispatcher.addCallback(this, BackPressHandler(this))

        // PiP parameters are set up front; on Android 12 and later they let the system enter PiP
        // without an explicit call.
        setPictureInPictureParams(buildPipParams())

        // System bars are hidden and reappear briefly on swipe. onWindowFocusChanged reapplies
        // this.
        WindowInsetsControllerCompat(window, window.decorView).let {
            it.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            it.hide(WindowInsetsCompat.Type.systemBars())
        }

        // Request code 4001 must match the check in onRequestPermissionsResult, which starts the
        // camera on a grant.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 4001)
        }

        logAudioRoute()
        val audioRouteManager = AudioRouteManager.create(this)
        // Audio enters voice-call mode before the route is switched. Video calls default to the
        // speaker and voice calls to the earpiece, and audioRoute mirrors the choice for the
        // speaker icon.
        audioRouteManager.setScene("voiceCall", null)
        val defaultRoute = if (isVideoCall) "speaker" else "earpiece"
        AudioRouteManager.create(this).setRoute(defaultRoute)
        audioRoute = defaultRoute
        logAudioRoute()
        refreshControls()

        // Register the route listener and remember its key for onDestroy; the listener is its own
        // key in routeObservers, so each screen's registration is distinct.
        val routeListener = CallScreenCallback(this, 1)
        val routeManager = AudioRouteManager.create(this)
        routeManager.routeObservers[routeListener] = routeListener
        listenerId = routeListener
    }

    /**
     * Order matters: controls are set for the new mode, then a layout parked for this mode is
     * drawn, then the mode is reported. A layout parked for the other mode stays parked.
     */
    override fun onPictureInPictureModeChanged(inPip: Boolean, aNewConfig: Configuration) {
        super.onPictureInPictureModeChanged(inPip, aNewConfig)
        updateControlVisibility(inPip)
        // If the surface layout was delayed for the mode transition, draw the one
        // computed for the mode we have just entered.
        pendingLayout?.let { pending ->
            val targetMinimized = pending.presentationContext == PresentationContext.MINIMIZED
            if (targetMinimized == inPip) {
                pendingLayout = null
                renderCallLayout(pending)
            }
        }
        val mode = if (inPip) DisplayMode.MINIMIZED else DisplayMode.FULLSCREEN
        PresentationState.runOnMainThread(ActionTask(0, mCallId, mode))
        // Leaving PiP with the call-ended controls up while not started.
        if (!inPip && secondaryMode) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
            sendCallAction()
        }
    }

    /**
     * The primary bar shows only in full screen before the ended actions. The secondary bar shows
     * only in full screen while secondaryMode is set. The header hides in PiP, so in PiP all three
     * are GONE.
     */
    fun updateControlVisibility(inPip: Boolean) {
        primaryControls?.visibility = if (inPip || secondaryMode) View.GONE else View.VISIBLE
        secondaryControls?.visibility = if (!inPip && secondaryMode) View.VISIBLE else View.GONE
        headerBar?.visibility = if (inPip) View.GONE else View.VISIBLE
    }

    /**
     * The camera is bound once the process camera provider is ready, through ProviderReadyTask on
     * the main executor. It is turned on only for video calls or when PresentationState.isVisible
     * was set, and that flag is read once and reset to false. When canBind is false, the request
     * stays recorded in previewReady.
     */
    fun startCamera() {
        val preview = PreviewView(this)
        previewView = preview

        val camCtrl = CameraController(this)
        camCtrl.listener = SdpMapper(25)
        camCtrl.previewView = preview
        camCtrl.activity = this
        // COMPATIBLE mode makes PreviewView render through a TextureView.
        preview.implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        preview.previewStreamState.observe(this, LiveDataObserverAdapter(0, DispatchLambda(camCtrl, 23)))
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener(ProviderReadyTask(6, camCtrl, future), ContextCompat.getMainExecutor(this))
        cameraController = camCtrl

        attachPreview()

        val shouldEnable = isVideoCall || PresentationState.isVisible
        PresentationState.isVisible = false
        if (shouldEnable) {
            camCtrl.enabled = true
            camCtrl.previewReady = true
            if (camCtrl.canBind()) {
                camCtrl.bindCamera()
            }
            cameraEnabled = true
            refreshControls()
        }
    }

    /**
     * Posts a CallIdTask for this call's id to run on the main thread.
     */
    fun sendCallAction() {
        PresentationState.runOnMainThread(CallIdTask(mCallId, 2))
    }

    /**
     * Returns silently before startCamera has made a controller. bindCamera unbinds first, so it
     * rebinds with the new facing.
     */
    fun switchCamera() {
        val controller = cameraController ?: return
        controller.facing = if (controller.facing == CameraFacing.FRONT) CameraFacing.BACK else CameraFacing.FRONT
        controller.bound = false
        if (controller.canBind()) {
            controller.bindCamera()
        }
        // The facing is copied into a local, so the posted lambda reports the value at the time of
        // the switch.
        val facing = controller.facing
        PresentationState.runOnMainThread {
            PresentationState.bridgeApi?.let { api ->
                val suffix = if (api.channelNameSuffix.isNotEmpty()) ".${api.channelNameSuffix}" else ""
                @Suppress("UNCHECKED_CAST")
                val codec = DeviceHostApi.codec.value as MessageCodec<Any?>
                BasicMessageChannel<Any?>(api.messenger, "dev.flutter.pigeon.rtc_sdk.CameraFlutterApi.onCameraFacingChanged$suffix", codec)
                    .send(listOf(facing))
            }
        }
    }

    /**
     * Hides the system bars again each time focus returns, because a swipe can bring them back.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) WindowInsetsControllerCompat(window, window.decorView)
            .apply {
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                hide(WindowInsetsCompat.Type.systemBars())
            }
    }

    /**
     * The preview is removed from any old parent first, since a view that already has a parent
     * cannot be added to another.
     */
    fun attachPreview() {
        val container = overlayContainer ?: return
        val preview = previewView ?: return
        (preview.parent as? ViewGroup)?.removeView(preview)
        container.addView(
            preview,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
        )
    }

    /**
     * Teardown runs in this order: unbind the camera, reset the grid, remove this instance's route
     * listener, return audio to idle and release the manager. callScreen is cleared only if it
     * still names this instance, so a newer screen registered meanwhile stays in place.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Skip the teardown when this instance only redirected to the existing one.
        if (isRedirectingToExisting) return
        val controller = cameraController
        if (controller != null) {
            controller.enabled = false
            controller.cameraProvider?.unbindAll()
            controller.camera = null
            controller.bound = false
        }
        callView?.reset()
        listenerId?.let { AudioRouteManager.create(this).routeObservers.remove(it) }
        listenerId = null
        val audioRouteManager = AudioRouteManager.create(this)
        audioRouteManager.setScene("idle", null)
        audioRouteManager.release()
        if (PresentationState.callScreen === this) PresentationState.callScreen = null
    }

    /**
     * Reads the current audio route: the manager's current route, the speakerphone flag and mode, and
     * on Android 12 and later the communication device, whose type is named by
     * audioDeviceTypeName.
     */
    @Suppress("DEPRECATION")
    fun logAudioRoute() {
        val am = getSystemService(AudioManager::class.java)
        AudioRouteManager.create(this).currentRoute()
        val commDevice = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && am != null) am.communicationDevice else null
        am?.isSpeakerphoneOn
        am?.mode
        commDevice?.type?.let { audioDeviceTypeName(it) }
    }

    /**
     * Each label ends with the numeric device type; any unlisted type falls to the last branch.
     */
    private fun audioDeviceTypeName(type: Int): String = when (type) {
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "聽筒($type)"
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "揚聲器($type)"
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> "有線耳機($type)"
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "有線耳筒($type)"
        AudioDeviceInfo.TYPE_USB_HEADSET -> "USB 耳機($type)"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "藍牙 SCO($type)"
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "藍牙 A2DP($type)"
        else -> "其他($type)"
    }

    /**
     * Before Android 12 a video call enters PiP when the user leaves. On 12 and later, the
     * auto-enter flag from buildPipParams covers this.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (isVideoCall && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            enterPictureInPictureMode(buildPipParams())
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, aPermissions: Array<out String>, aGrantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, aPermissions, aGrantResults)
        // The camera starts only when the first result for request 4001 is a grant. A denial
        // leaves the camera off and the flip button hidden.
        if (requestCode == 4001 && aGrantResults.isNotEmpty() && aGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        }
    }

    var headerBar: LinearLayout? = null
    /**
     * Key of this instance's route listener. It is null until registration and again after
     * onDestroy removes it.
     */
    var listenerId: Any? = null
    /**
     * Supplies every button label and the header's back label. Until Dart sends them (kept in
     * PresentationState.buttonLabels), each label reads as null and the header label stays hidden.
     */
    var callInfo: CallButtonLabels? = null
    /** The presentation API's name for [callInfo]. */
    var buttonLabels by ::callInfo

    companion object {
        /**
         * Background colours passed to setIcon: a translucent white for idle buttons, with
         * separate colours for end call and redial.
         */
        private const val OVERLAY_COLOR = 0x33FFFFFF
        private const val END_CALL_COLOR = 0xFFEB4B35.toInt()
        private const val REDIAL_COLOR = 0xFF5AC63A.toInt()

        /**
         * Builds a 9:16 portrait window. Auto-enter and seamless resize are set only on Android 12
         * and later, where the builder offers them.
         */
        fun buildPipParams(): PictureInPictureParams {
            val builder = PictureInPictureParams.Builder()
                .setAspectRatio(Rational(9, 16))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setAutoEnterEnabled(true)
                builder.setSeamlessResizeEnabled(true)
            }
            return builder.build()
        }
    }

    /**
     * Redraws every control from the current flags and labels and keeps no state of its own. Code
     * that changes one of those flags calls it to bring the screen up to date.
     */
    fun refreshControls() {
        logAudioRoute()
        val info = callInfo
        val pip = isInPictureInPictureMode
        updateControlVisibility(pip)

        closeButton?.setIcon(OVERLAY_COLOR, "call_button_close.png", 28f)
        closeButton?.setLabel(info?.closeEnded)
        redialButton?.setIcon(REDIAL_COLOR, "call_button_redial.png", 24f)
        redialButton?.setLabel(info?.redial)

        flipCameraButton?.visibility = if (cameraEnabled) View.VISIBLE else View.GONE
        flipCameraButton?.setIcon(OVERLAY_COLOR, "call_button_flip_camera.png", 52f)
        flipCameraButton?.setLabel(info?.flipCamera)
        val route = audioRoute == "speaker"
        // Active buttons (speaker on, camera on, microphone muted) pass a null background colour
        // and switch icons; idle ones use the overlay colour.
        speakerButton?.setIcon(if (route) null else OVERLAY_COLOR, if (route) "call_button_speaker_on.png" else "call_button_speaker_off.png", 52f)
        speakerButton?.setLabel(info?.speaker)
        // The camera icon has three cases: on, off during a connected call, and off before
        // connection using the ringing asset. The button gets a tap action only while videoActive.
        cameraButton?.setIcon(if (cameraEnabled) null else OVERLAY_COLOR, if (cameraEnabled) "call_button_camera_on.png" else if (videoActive) "call_button_camera_off.png" else "call_button_camera_off_ringing.png", 52f)
        cameraButton?.setLabel(if (cameraEnabled) info?.cameraOn else info?.cameraOff)
        cameraButton?.releaseTime = 500L
        cameraButton?.onTap = if (videoActive) CallScreenClickAction(this, 3) else null
        microphoneButton?.setIcon(if (muted) null else OVERLAY_COLOR, if (muted) "call_button_microphone_muted.png" else "call_button_microphone_active.png", 52f)
        microphoneButton?.setLabel(info?.microphone)
        endCallButton?.setIcon(END_CALL_COLOR, "call_button_end.png", 28f)
        endCallButton?.setLabel(info?.endCall)

        nameLabel?.text = info?.back ?: ""
        // The header label is hidden when the back label is null or empty.
        nameLabel?.visibility = if (!info?.back.isNullOrEmpty()) View.VISIBLE else View.GONE

        // A divider shows only when some button on each side of it is visible.
        for ((i, div) in dividers.withIndex()) {
            // Example with flip GONE and the other four visible: divider 0 sits right of flip and
            // has no visible button on its left, so it hides and the row starts at speaker without
            // a leading gap.
            val leftVis = allButtons.take(i + 1).any { it.visibility == View.VISIBLE }
            val rightVis = allButtons.drop(i + 1).any { it.visibility == View.VISIBLE }
            div.visibility = if (leftVis && rightVis) View.VISIBLE else View.GONE
        }
    }
}
