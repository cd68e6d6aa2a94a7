/*
 * Packs several unrelated roles into one holder, and each method casts the untyped target to the
 * type its role needs. The constructor sets a numeric type, the target and a boolean flag whose
 * meaning depends on the role. A caller must create the holder with the constructor that matches
 * the methods it will call, or the casts fail. The roles include a one-shot builder of boolean
 * flags, a text direction check, a once-only claim on the shared CaptureState under its lock, a
 * quoting and escaping text writer, a toolbar menu callback and an emulated scan filter.
 */
package app.support

import android.os.ParcelUuid
import android.util.SparseBooleanArray
import app.ble.ScanResultData
import app.buffer.CharArrayBuilder
import app.capture.CaptureState
import app.rtc3.WhipClient
import app.json.EscapeTables
import app.menu.MenuCallback
import app.menu.MenuModel
import app.scan.ScanFilterSpec
import app.state.PendingOperation
import app.task.TaskRunner
import app.text.DirectionAlgorithm
import app.toolbar.ToolbarMenuHost
import app.util.StateChecks
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.util.Arrays
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Only the constructors write type and only toString reads it, so no other method checks it before
 * casting target.
 */
class DataHolder(val type: Int) : MenuCallback {
    var target: Any? = null

    /**
     * Each role reuses sealed differently: as the built marker for the flag builder, the default
     * direction, whether capture needs a pending reservation, a once-only guard for setError and a
     * re-entry guard for dismissMenu.
     */
    var sealed = false

    constructor() : this(0) {
        target = SparseBooleanArray()
    }

    constructor(widget: BottomSheetBehavior<*>, isRtl: Boolean) : this(1) {
        target = widget
        sealed = isRtl
    }

    constructor(algorithm: DirectionAlgorithm?, defaultIsRtl: Boolean) : this(algorithm, 2) {
        sealed = defaultIsRtl
    }

    constructor(useDefaultColors: Boolean) : this(4) {
        sealed = useDefaultColors
        target = AtomicBoolean(false)
    }

    constructor(arg1: Any?, type: Int) : this(type) {
        target = arg1
    }

    constructor(isException: Boolean, arg1: PendingOperation?) : this(5) {
        sealed = isException
        target = arg1
    }

    constructor(buffer: CharArrayBuilder) : this(8) {
        target = buffer
        sealed = true
    }

    constructor(filters: Array<ScanFilterSpec>?) : this(11) {
        target = filters
        // Only filters that all equal the empty filter count as matching everything
        sealed = filters == null || filters.all { it == ScanFilterSpec.EMPTY }
    }

    /**
     * Records key as set, and checkState rejects this once build has sealed the holder;
     * SparseBooleanArray.append is fastest when keys arrive in increasing order.
     */
    fun addIndex(key: Int) {
        StateChecks.checkState(sealed.not())
        val m = target as SparseBooleanArray
        m.append(key, true)
    }

    /**
     * Sealing here makes any later addIndex or second build fail until reset is called.
     */
    fun build(): BooleanFlags {
        StateChecks.checkState(sealed.not())
        sealed = true
        return BooleanFlags(target as SparseBooleanArray)
    }

    @Suppress("unused")
    fun reset() {
        sealed = false
    }

    fun isSealed(): Boolean {
        return sealed
    }

    /**
     * The compareAndSet allows one try per holder, so a second call returns false even when the
     * first was refused under the lock. An unguarded state succeeds without recording an owner.
     * Example: with guarded set, sealed true, pending true, active false and owner null, the call
     * sets pending false, active true and owner to client, then returns true. With sealed false,
     * the same state returns false because pending is set.
     */
    fun tryAcquire(client: WhipClient): Boolean {
        if (!(target as AtomicBoolean).compareAndSet(false, true)) {
            return false
        }
        synchronized(CaptureState.lock) {
            if (CaptureState.closed) {
                return false
            }
            if (!CaptureState.guarded) {
                return true
            }
            return if (sealed) {
                if (!CaptureState.pending || CaptureState.active || CaptureState.owner != null) {
                    false
                } else {
                    CaptureState.pending = false
                    CaptureState.active = true
                    CaptureState.owner = client
                    true
                }
            } else if (CaptureState.pending || CaptureState.active) {
                false
            } else {
                CaptureState.active = true
                CaptureState.owner = client
                true
            }
        }
    }

    fun flush() {
    }

    fun close() {
    }

    /**
     * Shares the compareAndSet with tryAcquire, so this acts only if tryAcquire has not run on
     * this holder, and the reverse. It then clears pending for a holder that required a
     * reservation, unless capture is closed or already owned.
     */
    fun release() {
        val compareAndSet = (target as AtomicBoolean).compareAndSet(false, true)
        if (compareAndSet) {
            val captureState = CaptureState.lock
            if (sealed) {
                synchronized(CaptureState.lock) {
                    if (CaptureState.closed || CaptureState.owner != null) {
                        return
                    }
                    CaptureState.pending = false
                }
            }
        }
    }

    /**
     * The holder's own flag makes only the first call count. Under the completion object's
     * monitor, the failure is stored only if nothing completed it before, and notifyAll wakes the
     * threads waiting on that monitor.
     */
    fun setError(failure: IllegalStateException) {
        if (sealed) {
            return
        }
        sealed = true
        val completion = (target as TaskRunner).completion
        synchronized(completion) {
            if (!completion.sealed) {
                completion.sealed = true
                completion.target = failure
                (completion as Object).notifyAll()
            }
        }
    }

    /**
     * bidiFlags is the count of leading characters scanned, and it must be between zero and the
     * text length or IllegalArgumentException is thrown. The algorithm in target is only tested
     * for null, and a null one returns the default direction.
     */
    fun isRightToLeft(
        bidiFlags: Int,
        text: CharSequence?,
    ): Boolean {
        if (text == null || bidiFlags < 0 || text.length - bidiFlags < 0) {
            throw IllegalArgumentException()
        }
        if ((target as DirectionAlgorithm?) == null) {
            return isSealed()
        }
        // Decided by the first character with a strong direction
        var defaultIsRtl = 2
        var charIndex = 0
        // Codes 0, 14 and 15 are Character's left-to-right, LRE and LRO and give 1; codes 1, 2, 16
        // and 17 are right-to-left, Arabic, RLE and RLO and give 0. Example: for "12 a" with a
        // count of 4, the digits and the space change nothing and 'a' sets 1.
        while (charIndex < bidiFlags && defaultIsRtl == 2) {
            when (Character.getDirectionality(text[charIndex])) {
                0.toByte() -> defaultIsRtl = 1
                1.toByte(), 2.toByte() -> defaultIsRtl = 0
                14.toByte(), 15.toByte() -> defaultIsRtl = 1
                16.toByte(), 17.toByte() -> defaultIsRtl = 0
            }
            charIndex++
        }
        // 0 means right-to-left; if no strong character falls within the count, the default flag
        // decides.
        return when (defaultIsRtl) {
            0 -> true
            1 -> false
            else -> isSealed()
        }
    }

    /**
     * Numbers are appended as decimal text through Long.toString, so a byte of -5 appends "-5".
     */
    fun writeByte(byteValue: Byte) {
        (target as CharArrayBuilder).appendText(byteValue.toLong().toString())
    }

    fun writeInt(intValue: Int) {
        (target as CharArrayBuilder).appendText(intValue.toLong().toString())
    }

    fun writeLong(longValue: Long) {
        (target as CharArrayBuilder).appendText(longValue.toString())
    }

    fun writeShort(shortValue: Short) {
        (target as CharArrayBuilder).appendText(shortValue.toLong().toString())
    }

    /**
     * ensureCapacity gets the write position before the raw array write, and offset then steps
     * past the new char.
     */
    fun writeChar(charValue: Char) {
        val buffer = target as CharArrayBuilder
        buffer.ensureCapacity(buffer.offset, 1)
        (buffer.value as CharArray)[buffer.offset++] = charValue
    }

    fun writeString(strValue: String) {
        (target as CharArrayBuilder).appendText(strValue)
    }

    /**
     * Reserves room for the string plus two quotes, copies the string in one block after the
     * opening quote and then scans the copy; if no character is marked, only the closing quote is
     * added.
     */
    fun writeEscapedString(strValue: String) {
        val buffer = target as CharArrayBuilder
        buffer.ensureCapacity(buffer.offset, strValue.length + 2)
        val text = buffer.value as CharArray
        val startLen = buffer.offset
        val currentLen = startLen + 1
        text[startLen] = '"'

        val length = strValue.length
        strValue.toCharArray(text, currentLen, 0, length)
        val end = currentLen + length

        for (i in currentLen until end) {
            val c = text[i]
            // A character whose code lies past the markers table is never escaped.
            if (c.code < EscapeTables.markers.size && EscapeTables.markers[c.code] != 0.toByte()) {
                // From the first character that needs escaping on, the rest is rewritten one by one
                var position = i
                for (i2 in i - currentLen until strValue.length) {
                    // Each character gets two chars reserved, which is enough for a backslash
                    // pair, and a table escape reserves its own length. Example: a three-char
                    // string whose second char has a plain marker ends with the closing quote at
                    // startLen + 5 and offset startLen + 6.
                    buffer.ensureCapacity(position, 2)
                    val lc = strValue[i2]
                    if (lc.code < EscapeTables.markers.size) {
                        val e = EscapeTables.markers[lc.code]
                        if (e != 0.toByte()) {
                            // A marker of 1 takes the whole replacement from escapes; any other
                            // non-zero marker is the char written after a backslash.
                            if (e == 1.toByte()) {
                                val unicodeEscape = EscapeTables.escapes[lc.code]!!
                                buffer.ensureCapacity(position, unicodeEscape.length)
                                unicodeEscape.toCharArray(buffer.value as CharArray, position, 0, unicodeEscape.length)
                                position += unicodeEscape.length
                                buffer.offset = position
                                continue
                            }
                            val chars = buffer.value as CharArray
                            chars[position] = '\\'
                            chars[position + 1] = e.toInt().toChar()
                            position += 2
                            buffer.offset = position
                            continue
                        }
                    }
                    (buffer.value as CharArray)[position++] = lc
                }
                buffer.ensureCapacity(position, 1)
                (buffer.value as CharArray)[position] = '"'
                buffer.offset = position + 1
                return
            }
        }
        text[end] = '"'
        buffer.offset = end + 1
    }

    /**
     * Only the scan filter role has its own text; every other type falls back to Object's.
     */
    override fun toString(): String = when (type) {
        11 -> "emulatedFilters=" + Arrays.toString(target as Array<ScanFilterSpec>?)
        else -> super.toString()
    }

    /**
     * Forwards the opening to the host's window callback and always reports it as handled.
     */
    override fun onMenuOpened(menu: MenuModel): Boolean {
        // 108 is the support action bar feature id
        (target as ToolbarMenuHost).windowCallback.onMenuOpened(108, menu)
        return true
    }

    /**
     * sealed makes a nested call during closing return at once, so the overflow menu is hidden,
     * the popup dismissed and onPanelClosed sent only once before the flag clears.
     */
    override fun dismissMenu(menu: MenuModel, openListNavigationMenu: Boolean) {
        val host = target as ToolbarMenuHost
        if (sealed) {
            return
        }
        sealed = true
        val menuView = host.decorToolbar.toolbar.menuView
        if (menuView != null) {
            val presenter = menuView.t
            if (presenter != null) {
                presenter.hideOverflowMenu()
                val popupHelper = presenter.actionButtonPopup
                if (popupHelper != null && popupHelper.isShowing()) {
                    popupHelper.popup.dismiss()
                }
            }
        }
        host.windowCallback.onPanelClosed(108, menu)
        sealed = false
    }

    /**
     * A null or empty filter array accepts every result; otherwise each set field of a filter must
     * match. Example: a filter with only deviceName "X", a null serviceDataUuid and a negative
     * manufacturerId matches a device named "Y" whose scan record names "X".
     */
    fun matches(result: ScanResultData): Boolean {
        val filters = target as Array<ScanFilterSpec>?
        if (filters == null || filters.isEmpty()) {
            return true
        }

        // A result matches when any single filter accepts it
        for (filter in filters) {
            val serviceData = filter.serviceData
            val manufacturerData = filter.manufacturerData
            val serviceUuid = filter.serviceUuid
            val deviceName = filter.deviceName
            val device = result.device
            val deviceAddress = filter.deviceAddress
            if (deviceAddress != null && deviceAddress != device.address) {
                continue
            }
            val scanRecord = result.scanRecord
            if (deviceName != null && deviceName != device.name &&
                (scanRecord == null || deviceName != scanRecord.getDeviceName())
            ) {
                continue
            }
            // Without a scan record, only a filter that needs no UUID, manufacturer data or
            // service data can match.
            if (scanRecord == null) {
                if (serviceUuid == null && manufacturerData == null && serviceData == null &&
                    filter.serviceSolicitationUuid == null
                ) {
                    return true
                }
                continue
            }
            if (serviceUuid != null) {
                val serviceUuidMask = filter.serviceUuidMask
                // A record that lists no service UUIDs fails this filter, and matchesUuid applies
                // the optional mask.
                val serviceUuids = scanRecord.getServiceUuids() ?: continue
                if (serviceUuids.none {
                        ScanFilterSpec.matchesUuid(serviceUuid.uuid, serviceUuidMask?.uuid, (it as ParcelUuid).uuid)
                    }
                ) {
                    continue
                }
            }
            val serviceSolicitationUuid = filter.serviceSolicitationUuid
            if (serviceSolicitationUuid != null) {
                val solicitationUuidMask = filter.serviceSolicitationUuidMask
                val solicitationUuids = scanRecord.getServiceSolicitationUuids() ?: continue
                if (solicitationUuids.none {
                        ScanFilterSpec.matchesUuid(serviceSolicitationUuid.uuid, solicitationUuidMask?.uuid, (it as ParcelUuid).uuid)
                    }
                ) {
                    continue
                }
            }
            val serviceDataUuid = filter.serviceDataUuid
            // A null serviceDataUuid skips the service data check, and a negative manufacturerId
            // skips the manufacturer check.
            if (serviceDataUuid == null || ScanFilterSpec.matchesPartialData(
                    serviceData, filter.serviceDataMask,
                    scanRecord.getServiceData(serviceDataUuid)
                )
            ) {
                val manufacturerId = filter.manufacturerId
                if (manufacturerId < 0 || ScanFilterSpec.matchesPartialData(
                        manufacturerData, filter.manufacturerDataMask,
                        scanRecord.getManufacturerSpecificData(manufacturerId)
                    )
                ) {
                    return true
                }
            }
        }
        return false
    }
}
