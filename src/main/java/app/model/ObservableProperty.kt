/*
 * Acts as one abstract base for unrelated holders that share a single value slot. The kind passed
 * at construction picks what that slot starts as and how toString renders it. Each open member
 * assumes the slot holds one particular type and casts it, and several also cast this to
 * PlayerImpl, so a member only works on a subclass whose kind and class match. As a
 * ReadWriteProperty, the base stores a new value and then calls afterChange with the old and new
 * values.
 */
package app.model

import android.bluetooth.BluetoothGattCharacteristic
import app.support.TimelineWindow
import app.call.webrtc.MoveItemsMessage
import app.call.webrtc.PlayerImpl
import app.call.webrtc.PlaylistTimeline
import app.anim.AnimationKeyframe
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import java.security.GeneralSecurityException
import java.util.Arrays
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.locks.ReadWriteLock
import java.util.concurrent.locks.ReentrantReadWriteLock

// Shared base of several small holders; kind picks the initial value and the toString form.
abstract class ObservableProperty(@JvmField var value: Any?, @JvmField val kind: Int) : e7.AnimatedValue, ReadWriteProperty<Any?, Any?> {

    /**
     * Lets subclasses have the starting value chosen by kind: 8 gives 0, 4 gives null, 2 a
     * ReentrantReadWriteLock, 1 a TimelineWindow, and any other kind an identity-based set.
     */
    constructor(kind: Int) : this(initialValue(kind), kind)

    override fun getKeyframes(): List<*> = value as List<*>

    /**
     * Returns true for an empty keyframe list or a single keyframe that is itself static. Two or
     * more keyframes always count as animated.
     */
    override fun isStatic(): Boolean {
        val keyframes = value as List<*>
        return keyframes.isEmpty() || keyframes.size == 1 && (keyframes[0] as AnimationKeyframe).isStatic()
    }

    override fun getValue(thisRef: Any?, property: KProperty<*>): Any? = value

    /**
     * Requires value to be a TimelineWindow, which is passed to getWindow for the current item
     * before its dynamic flag is read. An empty timeline yields false without calling getWindow.
     */
    open val isCurrentMediaItemDynamic: Boolean get() {
        val player = this as PlayerImpl
        val timeline = player.getCurrentTimeline()
        return !timeline.isEmpty()
                && timeline.getWindow(player.getCurrentItemIndex(), value as TimelineWindow, 0L).isDynamic
    }

    /**
     * Works like the dynamic check but reads isLive() from the same window.
     */
    open val isCurrentMediaItemLive: Boolean get() {
        val player = this as PlayerImpl
        val timeline = player.getCurrentTimeline()
        return !timeline.isEmpty()
                && timeline.getWindow(player.getCurrentItemIndex(), value as TimelineWindow, 0L).isLive()
    }

    /**
     * The player counts as playing only in state 3 with playWhenReady set and a suppression reason
     * of 0. The application-thread check is reached only after the first two tests pass.
     */
    open val isPlayingNow: Boolean get() {
        val player = this as PlayerImpl
        if (player.getPlaybackState() != 3
            || !player.getPlayWhenReady()) { return false }
        player.verifyApplicationThread()
        return player.playbackInfo.playbackSuppressionReason == 0
    }

    open fun getEmptyMap(): Map<*, *> = Collections.EMPTY_MAP

    /**
     * Locks the write side of the lock that kind 2 stores. Each call needs a matching unlockWrite
     * on the same thread, and the owning thread may lock again because the lock is reentrant.
     */
    open fun lockWrite() {
        (value as ReentrantReadWriteLock as ReadWriteLock).writeLock().lock()
    }

    // Moves the single item at fromIndex to newIndex and tells the playback thread about it.
    open fun moveItems(fromIndex: Int, newIndex: Int) {
        if (fromIndex != newIndex) {
            // Only one item moves, so the source range is fromIndex up to but not including
            // fromIndex + 1.
            val toIndex = fromIndex + 1
            val player = this as PlayerImpl
            player.verifyApplicationThread()
            app.error.Checks.checkArgument(fromIndex >= 0 && fromIndex <= toIndex && newIndex >= 0)
            val holders: ArrayList<*> = player.mediaSourceHolders
            val size = holders.size
            val end = Math.min(toIndex, size)
            // The range is clipped to the list, and the target is clipped so the moved item still
            // fits. With 5 holders, fromIndex 1 and newIndex 9, end is 2 and target is min(9, 5 -
            // 1) = 4, the last slot.
            val target = Math.min(newIndex, size - (end - fromIndex))
            // Nothing happens when fromIndex is past the list or the clipped target equals
            // fromIndex.
            if (fromIndex < size && fromIndex != end && fromIndex != target) {
                val oldTimeline = player.getCurrentTimeline()
                player.pendingOperationAcks++
                app.codec.ListUtils.moveItems(holders, fromIndex, end, target)
                val shuffleOrder = player.shuffleOrder
                player.shuffleOrder = shuffleOrder
                val newTimeline = PlaylistTimeline(holders, player.shuffleOrder)
                val playbackInfo = player.playbackInfo
                // The position is mapped from the old timeline to the new one. It uses the window
                // index and content position read from the playback info as it was before the
                // move.
                val newPlaybackInfo = player.maskTimelineAndPosition(
                    playbackInfo,
                    newTimeline,
                    player.getPeriodPositionAfterTimelineChanged(
                        oldTimeline,
                        newTimeline,
                        player.getCurrentWindowIndexInternal(playbackInfo),
                        player.getContentPositionInternal(player.playbackInfo)
                    )
                )
                val movedShuffleOrder = player.shuffleOrder
                val internalPlayer = player.internalPlayer
                val message = MoveItemsMessage(fromIndex, end, target, movedShuffleOrder)
                // Message 19 sends the clipped range, target and shuffle order to the internal
                // player's handler. The local holder list has already been reordered with the same
                // values.
                internalPlayer.handler.obtainMessage(19, message).sendToTarget()
                player.updatePlaybackInfo(newPlaybackInfo, 0, false, 5, -9223372036854775807L, -1, false)
            }
        }
    }

    /**
     * The value is stored before afterChange runs, so the callback sees the new value in place. It
     * is called even when the new value equals the old.
     */
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Any?) {
        val oldValue = this.value
        this.value = value

        afterChange(oldValue, property, value)
    }

    /**
     * Kind 3 prints "values=" followed by the keyframes, or an empty string when there are none.
     * Kind 8 prints the value, and other kinds use the inherited form.
     */
    override fun toString(): String {
        when (kind) {
            3 -> {
                val builder = StringBuilder()
                val keyframes = value as List<*>
                if (!keyframes.isEmpty()) {
                    builder.append("values=")
                    builder.append(Arrays.toString(keyframes.toTypedArray()))
                }
                return builder.toString()
            }
            8 -> return "ObservableProperty(value=" + value + ")"
            else -> return super.toString()
        }
    }

    /**
     * Throws IllegalMonitorStateException when the calling thread does not hold the write lock.
     */
    open fun unlockWrite() {
        (value as ReentrantReadWriteLock as ReadWriteLock).writeLock().unlock()
    }

    // Adds or removes an item; reports when the set becomes non-empty or empty.
    open fun updateMembership(item: Any?, add: Boolean) {
        @Suppress("UNCHECKED_CAST")
        val members = value as MutableSet<Any?>
        // The size is read before the change. Adding to an empty set always fires onFirstAdded.
        // Removal fires onLastRemoved only if the item was present in a set of one.
        val size = members.size
        if (add) {
            members.add(item)
            if (size == 0) {
                onFirstAdded()
                return
            }
        } else if (members.remove(item) && size == 1) {
            onLastRemoved()
        }
    }

    /**
     * Called after the value of the [ObservableProperty] changed.
     *
     * @param property the property being changed.
     * @param oldValue the property's value before the change.
     * @param newValue the property's value after the change.
     */
    abstract fun afterChange(oldValue: Any?, property: KProperty<*>, newValue: Any?)

    private companion object {

        @JvmStatic
        private fun initialValue(kind: Int): Any? {
            return when(kind) {

                8 -> {
                    0
                }

                4 -> {
                    null
                }

                2 -> {
                    ReentrantReadWriteLock()
                }

                1 -> {
                    TimelineWindow()
                }

                else -> {
                    // The IdentityHashMap backing compares members by reference, so two equal but
                    // distinct objects are both kept.
                    Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
                }
            }
        }

    }

    abstract fun onPlaybackChanged(
        oldStatus: Int,
        isPlayingWhenReady: Boolean,
        positionMs: Long
    )

    @Throws(GeneralSecurityException::class)
    abstract fun validateMessage(message: com.google.crypto.tink.shaded.protobuf.MessageLite)

    abstract fun createCharacteristicRequest(
        characteristic: BluetoothGattCharacteristic,
        phase: Int
    ): app.error.GattRequest

    @Throws(com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException::class)
    abstract fun parseMessage(message: com.google.crypto.tink.shaded.protobuf.ByteString): com.google.crypto.tink.shaded.protobuf.MessageLite

    abstract fun prepareMessage(message: com.google.crypto.tink.shaded.protobuf.MessageLite): com.google.crypto.tink.shaded.protobuf.MessageLite

    /**
     * Called by updateMembership when the set goes from empty to one member; onLastRemoved is its
     * counterpart for the change back to empty.
     */
    abstract fun onFirstAdded()

    abstract fun onLastRemoved()

    abstract fun onInsetsAnimationPrepare(animation: androidx.core.view.WindowInsetsAnimationCompat)

    abstract fun onInsetsAnimationEnd(animation: androidx.core.view.WindowInsetsAnimationCompat)

    abstract fun onInsetsProgress(insets: androidx.core.view.WindowInsetsCompat, runningAnimations: List<*>): androidx.core.view.WindowInsetsCompat

    abstract fun onInsetsAnimationStart(animation: androidx.core.view.WindowInsetsAnimationCompat, bounds: androidx.core.view.WindowInsetsAnimationCompat.BoundsCompat): androidx.core.view.WindowInsetsAnimationCompat.BoundsCompat
}
