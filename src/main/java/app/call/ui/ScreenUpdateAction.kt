/*
 * Applies a status label for one slot of the call screen. Kind 0 writes it straight into the
 * slot's view; other kinds hand it to the call view, or hold it in PresentationState.pendingParams
 * when no call screen exists. Both paths read PresentationState.callScreen when invoked, so the
 * outcome depends on whether a screen exists at that moment.
 */
package app.call.ui

import app.avatar.SlotView
import app.channel2.SlotPlacement

/**
 * Updates the label of the call-screen slot [callId]; [kind] 0 refreshes the status text,
 * any other kind forwards the label or keeps it until the call screen exists.
 */
class ScreenUpdateAction(
    val callId: String,
    val value: String?,
    val kind: Int
) : () -> Any? {

    override fun invoke(): Any? {
        when (kind) {
            // Kind 0 first records the label as the slot's fallback, with a null value removing
            // it, even when no slot view exists yet.
            0 -> {
                val chatMessagesPaneBindingLazy = PresentationState.callScreen
                if (chatMessagesPaneBindingLazy != null) {
                    val composerStateLazy = chatMessagesPaneBindingLazy.callView
                    if (composerStateLazy != null) {
                        val fallbackLabels = composerStateLazy.fallbackLabels
                        if (value != null) {
                            fallbackLabels[callId] = value
                        } else {
                            fallbackLabels.remove(callId)
                        }
                        val slotView = composerStateLazy.slotViews[callId]
                        if (slotView != null) {
                            val callState = composerStateLazy.callState
                            val slot = callState?.slots?.let { slots ->
                                slots.filterIsInstance<SlotPlacement>().firstOrNull { slot -> slot.slotId == callId }
                            }
                            val textCandidate = slot?.statusText
                            // The given value wins, then the slot's statusText from the current
                            // call state, then an empty string. For example, a null value with
                            // statusText Ringing shows Ringing, and an empty result hides the
                            // status.
                            val label = if (value != null) value else textCandidate ?: ""
                            val maxLength = slotView.slotConfig?.status?.maxLength
                            val text = SlotView.truncateText(maxLength, label)
                            slotView.statusView.setText(text)
                            slotView.showStatus = text.length > 0
                            slotView.requestLayout()
                        }
                    }
                }
            }
            else -> {
                val chatMessagesPaneBindingLazy = PresentationState.callScreen
                // Without a call screen the label waits in pendingParams, where a later value for
                // the same slot replaces an earlier one; with a screen but no call view the label
                // is dropped.
                if (chatMessagesPaneBindingLazy == null) {
                    PresentationState.pendingParams[callId] = value
                } else {
                    val composerStateLazy = chatMessagesPaneBindingLazy.callView
                    if (composerStateLazy != null) {
                        composerStateLazy.updateSlotLabel(callId, value)
                    }
                }
            }
        }
        return Unit
    }
}
