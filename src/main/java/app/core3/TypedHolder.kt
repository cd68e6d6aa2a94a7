package app.core3

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.ListView
import androidx.core.view.accessibility.AccessibilityViewCommand
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.exoplayer.FormatHolder
import androidx.media3.exoplayer.source.SampleStream
import androidx.media3.extractor.SniffFailure
import app.audio2.AudioPlayer
import app.audio2.PcmWriteResult
import app.collect.BrandList
import app.dialog.AlertDialogHolder
import app.dialog.ChoiceAdapter
import app.dialog.DialogBuilderHolder
import app.dialog.DialogController
import app.dialog.ItemClickListener
import app.extractor.ByteSource
import app.json.JsonArrayValue
import app.json.JsonElementValue
import app.json.JsonNullValue
import app.json.JsonObjectValue
import app.json.JsonPrimitiveElement
import app.json.JsonPrimitiveValue
import app.json.JsonSettings
import app.jsonparse.charArrayPool
import app.jsonparse.describeToken
import app.jsonparse.failTrailingComma
import app.jsonparse.maxPooledChars
import app.lexer.JsonReader
import app.playback.ChannelEntry
import app.playback.ChannelHolder
import app.error.NetSupport
import app.support.SymbolKeys
import app.util.FormatUtil
import app.util.ScratchBuffer
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.webrtc.SellyAudioMixer
import java.io.IOException
import java.util.ArrayList
import java.util.LinkedHashMap

/**
 * Container for various types of values; [kind] selects how [offset] and [value] are used.
 */
class TypedHolder(
    @JvmField var offset: Int,
    @JvmField var kind: Int,
    @JvmField var value: Any?,
) : SampleStream, AccessibilityViewCommand, AudioPlayer, SniffFailure {

    /**
     * Reads one object body as a step of a DeepRecursiveFunction, so each nested value is read by
     * callRecursive on the heap rather than by a new stack frame. lastToken starts as the opening
     * token 6; it stays 6 only when the loop never runs (empty object), and then the closing token
     * 7 is consumed after the loop.
     */
    suspend fun DeepRecursiveScope<Unit, JsonElementValue>.readObject(): JsonElementValue {
        val reader = this@TypedHolder.value as JsonReader
        var lastToken = reader.consumeToken(6)
        // reader.fail never returns, as readJsonElement relies on by ending with it, so a comma
        // directly after the opening token stops the parse here.
        if (reader.peekNextToken() == 4.toByte()) {
            reader.fail("Unexpected leading comma")
        }
        val map = LinkedHashMap<String, JsonElementValue>()
        while (reader.canConsumeValue()) {
            val key = reader.consumeString()
            reader.consumeToken(5)
            // The value is read by re-entering the enclosing DeepRecursiveFunction, whose dispatch
            // may land back in this method for a nested object.
            map[key] = callRecursive(Unit)
            lastToken = reader.consumeNextToken()
            // After each member only a comma (4) keeps the loop going; a 7 ends the object and
            // breaks, and any other token fails.
            if (lastToken != 4.toByte()) {
                if (lastToken != 7.toByte()) {
                    reader.fail("Expected end of the object or comma")
                }
                break
            }
        }
        if (lastToken == 6.toByte()) {
            reader.consumeToken(7)
        } else if (lastToken == 4.toByte()) {
            failTrailingComma(reader, "object")
        }
        return JsonObjectValue(map)
    }

    /**
     * Hands the CharArray held in value back to the shared pool; the lock covers both the size
     * check and the update so concurrent callers cannot push the total past the limit.
     */
    fun recycleBuffer() {
        val pool = charArrayPool
        val array = value as CharArray
        synchronized(pool) {
            // pool.pooledChars is the total number of pooled chars; an array that would bring it to
            // maxPooledChars or above is dropped instead of kept.
            val size = pool.pooledChars
            if (array.size + size < maxPooledChars) {
                pool.pooledChars = size + array.size
                pool.arrays.addLast(array)
            }
        }
    }
    /**
     * Rethrows whatever error the shared ChannelHolder has recorded; it does nothing while error
     * is null.
     */
    override fun maybeThrowError() {
        val throwable = (value as ChannelHolder).error
        if (throwable != null) {
            throw throwable
        }
    }
    /**
     * offset is this stream's index into holder.entries; once the holder is released the stream
     * reports not ready without touching the queue.
     */
    override fun isReady(): Boolean {
        val holder = value as ChannelHolder
        if (!holder.released) {
            val entry: ChannelEntry = holder.entries[offset]
            if (entry.sampleQueue.isReady(entry.loadingFinished)) {
                return true
            }
        }
        return false
    }
    /**
     * offset is the count of used slots, so the LongArray in value is doubled only when it is
     * completely full, e.g. 8 used of 8 grows it to 16 before the write.
     */
    fun appendLong(value: Long) {
        if (offset == (this.value as LongArray).size) {
            this.value = (this.value as LongArray).copyOf(offset shl 1)
        }
        (this.value as LongArray)[offset++] = value
    }
    /**
     * A released holder makes this return -3 without reading; otherwise the entry's sample queue
     * fills buffer, and the entry's loadingFinished flag is passed along.
     */
    override fun readData(argument: FormatHolder, buffer: DecoderInputBuffer, size: Int): Int {
        val holder = value as ChannelHolder
        if (holder.released) {
            return -3
        }
        val entry: ChannelEntry = holder.entries[offset]
        return entry.sampleQueue.read(argument, buffer, size, entry.loadingFinished)
    }
    /**
     * Asks the queue how many samples can be skipped up to position, skips exactly that many and
     * returns the same count; a released holder returns -3.
     */
    override fun skipData(position: Long): Int {
        val holder = value as ChannelHolder
        if (holder.released) {
            return -3
        }
        val entry: ChannelEntry = holder.entries[offset]
        val queue = entry.sampleQueue
        val error = queue.getSkipCount(position, entry.loadingFinished)
        queue.skip(error)
        return error
    }
    /**
     * Called as ensureCapacity(offset, length), so length here is the size needed after the
     * append. Example: offset 10, appending 5 chars to a 12-char array needs 15; 12 <= 15, so the
     * array grows to max(10 shl 1, 15) = 20. The <= test also grows when the needed size exactly
     * equals the current size.
     */
    fun ensureCapacity(capacity: Int, size: Int) {
        val length = size + capacity
        if ((value as CharArray).size <= length) {
            val other = capacity shl 1
            value = (value as CharArray).copyOf(if (length < other) other else length)
        }
    }
    /**
     * offset acts as a bitmask of which indices have been set; an index past the end of the
     * IntArray is ignored and leaves both mask and array unchanged.
     */
    fun setBitValue(index: Int, size: Int) {
        if (index >= (value as IntArray).size) {
            return
        }
        offset = offset or (1 shl index)
        (value as IntArray)[index] = size
    }
    /**
     * The bound is offset, the number of appended values, not the LongArray's length, so spare
     * capacity past offset is never returned.
     */
    fun getLong(index: Int): Long {
        if (index < 0 || index >= offset) {
            throw IndexOutOfBoundsException("Invalid index $index, size is $offset")
        }
        return (value as LongArray)[index]
    }

    /**
     * Grows to the larger of double the capacity and the exact size needed, so one call can add a
     * batch bigger than the current array; e.g. capacity 4, offset 3, 10 new values grows to 13.
     */
    fun appendLongs(values: LongArray) {
        val size = values.size + offset

        if (size > (value as LongArray).size) {
            value = (value as LongArray).copyOf(Math.max((value as LongArray).size shl 1, size))
        }
        System.arraycopy(values, 0, value as LongArray, offset, values.size)
        offset = size
    }

    /**
     * Copies the settings collected in the DialogBuilderHolder into a new AlertDialogHolder
     * created with offset as its theme id; each optional part is applied only when the builder set
     * it.
     */
    fun buildDialog(): AlertDialogHolder {
        val builder: DialogBuilderHolder = value as DialogBuilderHolder
        val dialog = AlertDialogHolder(builder.context, offset)
        val alert: DialogController = dialog.alert
        val customView = builder.customTitleView
        // A custom title view takes the place of the title text and icon entirely; neither is
        // applied when one is present.
        if (customView != null) {
            alert.customTitleView = customView
        } else {
            var title = builder.title
            if (title != null) {
                alert.title = title
                val titleView = alert.titleView
                titleView?.text = title
            }
            val icon: Drawable? = builder.icon
            if (icon != null) {
                alert.icon = icon
                val iconView: ImageView? = alert.iconView
                if (iconView != null) {
                    iconView.visibility = View.VISIBLE
                    iconView.setImageDrawable(icon)
                }
            }
        }
        var message = builder.message
        if (message != null) {
            alert.message = message
            val messageView = alert.messageView
            messageView?.text = message
        }
        var text = builder.positiveText
        if (text != null) {
            val listener = builder.positiveListener
            alert.setButton(DialogInterface.BUTTON_POSITIVE, text, listener)
        }
        text = builder.negativeText
        if (text != null) {
            val listener = builder.negativeListener
            alert.setButton(DialogInterface.BUTTON_NEGATIVE, text, listener)
        }
        // The list view is inflated and wired only when the builder has an adapter; singleChoice
        // selects both the row layout and the list's choice mode.
        if (builder.adapter != null) {
            val view: ListView =
                (builder.inflater.inflate(alert.listLayout, null) as ListView)
            val layout: Int = if (builder.singleChoice) alert.singleChoiceItemLayout else alert.listItemLayout
            val adapter = builder.adapter
            alert.adapter = if (adapter == null) ChoiceAdapter(builder.context,
                    layout, android.R.id.text1, null)
            else adapter as ListAdapter
            alert.checkedItem = builder.checkedItem
            // Item clicks are routed through ItemClickListener only when the builder has a click
            // listener.
            if (builder.onClickListener != null) {
                view.onItemClickListener = ItemClickListener(builder, alert)
            }
            if (builder.singleChoice) {
                view.choiceMode = ListView.CHOICE_MODE_SINGLE
            }
            alert.listView = view
        }
        val stateView = builder.view
        if (stateView != null) {
            alert.view = stateView
            // A custom content view is installed with viewSpacingSpecified cleared.
            alert.viewSpacingSpecified = false
        }
        // Every dialog built here is cancelable, including by touching outside; the dismiss
        // listener is set to null, and a key listener is installed only if the builder has one.
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setOnCancelListener(builder.onCancelListener)
        dialog.setOnDismissListener(null)
        val keyListener = builder.onKeyListener
        if (keyListener != null) {
            dialog.setOnKeyListener(keyListener)
        }
        return dialog
    }


    /**
     * Returns the mixer's static monotonicTimeUs value, so it is the same whichever source this
     * holder wraps.
     */
    override fun getFrameCount(): Long {
        return SellyAudioMixer.monotonicTimeUs()
    }
    /**
     * this.offset is the mixer source index checked in the constructor, while the offset parameter
     * shadows it and is passed on to push together with a fixed 0. push's integer result is mapped
     * to PcmWriteResult codes 0 to 6, and any other code becomes INTERNAL_ERROR.
     */
    override fun writeSamples(index: Long, samples: ShortArray, offset: Int, size: Long): PcmWriteResult {
        return when ((value as SellyAudioMixer).push(this.offset,
                index,
                samples,
                0,
                offset,
                size)) {
            0 -> PcmWriteResult.ACCEPTED
            1 -> PcmWriteResult.BUSY
            2 -> PcmWriteResult.INVALID_ARGUMENT
            3 -> PcmWriteResult.DISABLED
            4 -> PcmWriteResult.STALE_GENERATION
            5 -> PcmWriteResult.BUFFER_FULL
            6 -> PcmWriteResult.STALE_TIMESTAMP
            else -> PcmWriteResult.INTERNAL_ERROR
        }
    }
    /**
     * Resets this holder's mixer source, selected by offset, and returns the value resetSource
     * gives back.
     */
    override fun readPosition(mode: Boolean): Long {
        return (value as SellyAudioMixer).resetSource(offset, mode)
    }

    fun getBitValue(index: Int): Boolean {
        return (offset and (1 shl index)) != 0
    }
    /**
     * A quoted token is read strictly and an unquoted one leniently; only an unquoted null becomes
     * JsonNullValue, so the quoted string "null" stays a string primitive.
     */
    fun readPrimitive(quoted: Boolean): JsonPrimitiveElement {
        val reader: JsonReader = value as JsonReader
        val string = if (quoted) {
                reader.consumeString()
            } else {
                reader.consumeStringLenient()
            }
        if (!quoted && string == "null") {
            return JsonNullValue
        }
        return JsonPrimitiveValue(string, quoted)
    }
    /**
     * Moves the bottom sheet to the state stored in offset; the result is true on every call.
     */
    override fun perform(view: View, arguments: AccessibilityViewCommand.CommandArguments?): Boolean {
        val behavior: BottomSheetBehavior<*> =
            value as BottomSheetBehavior<*>
        behavior.state = offset
        return true
    }
    // Puts the first characters of the string into the symbol table unless its slot is already taken.
    fun internString(hash: Int, mask: Int, value: String) {
        // The slot is the hash code masked by offset, which the constructor sets to 4095 for a
        // 4096-slot table; e.g. a hash code of 0x12345 lands in slot 0x345 (837). Here the hash
        // parameter is used as the character count and mask as the hash code.
        val index = mask and offset
        val entry: String? = (this.value as Array<String?>)[index]
        if (entry != null) {
            if (mask != entry.hashCode()) {
                val chars = CharArray(hash)
                value.toCharArray(chars, 0, 0, hash)
                String(chars)
                return
            }
            val length = entry.length

            // The slot keeps its current entry whether or not it matches the first hash characters
            // of value; a taken slot is never overwritten.
            if (hash != length || !value.startsWith(entry, 0, false)) {
                val chars = CharArray(hash)
                value.toCharArray(chars, 0, 0, hash)
                String(chars)
            }
            return
        }
        val symbol: String
        // When the count covers the whole string, value itself is interned; otherwise only its
        // first hash characters are copied into a new string.
        if (hash == value.length) {
            symbol = value
        } else {
            val chars = CharArray(hash)
            value.toCharArray(chars, 0, 0, hash)
            symbol = String(chars)
        }
        (this.value as Array<String?>)[index] = symbol.intern()
    }
    /**
     * True whenever value holds any object.
     */
    fun hasSource(): Boolean {
        return value != null
    }

    override fun toString(): String {
        // kind 11 prints the CharArray up to offset; kind 1 formats the major brand and compatible
        // brands; every other kind falls back to the default Object text.
        if (kind == 11) {
            return String(value as CharArray, 0, offset)
        }
        if (kind != 1) {
            return super.toString()
        }
        val brands: BrandList = value as BrandList
        val compatibles = ArrayList<String?>(brands.size)
        var index = 0
        val size: Int = brands.size

        // Each compatible brand int is converted with fourCcToString, after an index check against
        // the list size.
        while (index < size) {
            NetSupport.checkElementIndex(index, brands.size)
            compatibles.add(FormatUtil.fourCcToString(brands.values[index]))
            index = index + 1
        }
        return "UnsupportedBrands{" + "major=" + FormatUtil.fourCcToString(offset) + ", compatible=" + compatibles + '}'
    }

    /**
     * Empty text returns before ensureCapacity, so appending "" never reallocates.
     */
    fun appendText(text: String) {
        val length = text.length
        if (length == 0) {
            return
        }
        ensureCapacity(offset, length)
        text.toCharArray(value as CharArray, offset, 0, text.length)
        offset += length
    }

    /**
     * The first consumeNextToken takes the array's opening token 8 that readJsonElement peeked;
     * token stays 8 only for an empty array, in which case the closing token 9 is consumed after
     * the loop.
     */
    fun readJsonArray(): JsonArrayValue {
        val reader: JsonReader = value as JsonReader
        var token = reader.consumeNextToken()
        if (reader.peekNextToken() == 4.toByte()) {
            reader.fail("Unexpected leading comma")
        }
        val list = ArrayList<JsonElementValue>()
        while (reader.canConsumeValue()) {
            list.add((readJsonElement()))
            token = reader.consumeNextToken()
            // A comma continues to the next element; any token other than 9 fails at the reader's
            // current position.
            if (token == 4.toByte()) {
                continue
            }
            val isEnd = token == 9.toByte()
            val offset = reader.currentPosition

            if (!isEnd) {
                reader.fail("Expected end of the array or comma", offset)
            }
        }
        if (token == 8.toByte()) {
            reader.consumeToken(9)
        } else if (token == 4.toByte()) {
            failTrailingComma(reader, "array")
        }
        return JsonArrayValue(list)
    }
    // The leading one bit of the first byte gives how many more bytes follow.
    @Throws(IOException::class)
    fun readVarint(input: ByteSource): Long {
        // Example: a first byte of 0x40 has its top set bit at 64, so length is 1, the marker bits
        // leave 0, and one more byte follows; a first byte of 0x81 gives length 0 and the value 1.
        // A zero first byte has no set bit and yields Long.MIN_VALUE without advancing offset.
        val buffer: ScratchBuffer = value as ScratchBuffer
        input.readFully(buffer.data, 0, 1, false)
        val marker = buffer.data[0].toInt() and 0xff
        if (marker == 0) {
            return Long.MIN_VALUE
        }
        var length = 0
        var bit = 128
        while ((marker and bit) == 0) {
            bit = bit shr 1
            length++
        }
        // The marker bit is cleared and the remaining low bits become the most significant part of
        // the value, to which each following byte is appended as the next 8 bits.
        var value = (marker and (bit.inv())).toLong()
        input.readFully(buffer.data, 1, length, false)
        var i = 0
        while (i < length) {
            value = value shl 8
            value += buffer.data[i++ + 1].toInt() and 255
        }
        // offset counts every byte consumed, the first byte plus the length bytes that follow it.
        offset += 1 + length
        return value.toLong()
    }
    /**
     * Dispatches on the peeked token: 1 and 0 are quoted and unquoted primitives, 6 an object, 8
     * an array, and anything else fails. offset counts the current object nesting, going up on
     * entry and back down on every path that returns an object.
     */
    fun readJsonElement(): JsonElementValue {

        val reader: JsonReader = value as JsonReader
        val token = reader.peekNextToken()
        if (token == 1.toByte()) {
            return readPrimitive(true)
        }
        if (token == 0.toByte()) {
            return readPrimitive(false)
        }
        if (token == 6.toByte()) {
            // The switch happens only when the counter reaches exactly 200; below that, objects
            // are read inline by the loop that follows.
            if (++offset == 200) {
                // From this depth on, nesting is read through a DeepRecursiveFunction instead of the call stack
                val element = DeepRecursiveFunction<Unit, JsonElementValue> {
                    when (val next = reader.peekNextToken()) {
                        1.toByte() -> readPrimitive(true)
                        0.toByte() -> readPrimitive(false)
                        6.toByte() -> readObject()
                        8.toByte() -> readJsonArray()
                        else -> reader.fail("Cannot read Json element because of unexpected " + describeToken(next))
                    }
                }.invoke(Unit)
                // The counter is restored after the deep read so sibling values see the same depth
                // as before.
                --offset
                return element
            }
            val start = reader.consumeToken(6)
            if (reader.peekNextToken() == 4.toByte()) {
                reader.fail("Unexpected leading comma")
            }
            var token = start
            val map = LinkedHashMap<String, JsonElementValue>()
            while (reader.canConsumeValue()) {
                val key = reader.consumeString()
                reader.consumeToken(5)
                map[key] = readJsonElement()
                token = reader.consumeNextToken()
                if (token == 4.toByte()) {
                    continue
                }
                val isObject = token == 7.toByte()
                if (!isObject) {
                    reader.fail("Expected end of the object or comma")
                }
                break
            }
            if (token == 6.toByte()) {
                reader.consumeToken(7)
            } else if (token == 4.toByte()) {
                failTrailingComma(reader, "object")
            }
            --offset
            return JsonObjectValue(map)
        }
        if (token == 8.toByte()) {
            return readJsonArray()
        }
        reader.fail("Cannot read Json element because of unexpected " + describeToken(token))
    }

    /**
     * offset holds the mixer source index, limited to 0, 1 or 2; any other index throws
     * IllegalArgumentException.
     */
    constructor(mixer: SellyAudioMixer, sourceIndex: Int) : this(sourceIndex, 8, mixer) {
        require(sourceIndex == 0 || sourceIndex == 1 || sourceIndex == 2)
    }

    constructor(settings: JsonSettings, reader: JsonReader) : this(0, 12, reader)

    // The marker only gives this constructor its own signature.
    constructor(kind: Int, marker: Byte) : this(0, kind, null) {
        when (kind) {
            4 -> value = IntArray(10)
            7 -> {
                offset = 255
                value = null
            }
            11 -> {
            }
            13 -> value = ScratchBuffer(8)
            else -> {
                offset = 4095
                value = arrayOfNulls<String>(4096)
                internString(4, 1185263, "\$ref")
                val key = SymbolKeys.defaultKey
                internString(key.length, key.hashCode(), key)
            }
        }
    }

    /**
     * Starts with no values appended (offset 0), so capacity only sets the initial LongArray
     * length.
     */
    constructor(capacity: Int) : this(0, 5, LongArray(capacity))

    /**
     * The compatible brands are copied so later changes to the caller's array do not affect this
     * holder; a null or empty array shares BrandList.EMPTY.
     */
    constructor(majorBrand: Int, compatibleBrands: IntArray?) : this(
        majorBrand,
        1,
        if (compatibleBrands != null) {
            if (compatibleBrands.isEmpty()) BrandList.EMPTY else BrandList(compatibleBrands.copyOf())
        } else {
            BrandList.EMPTY
        },
    )

    /**
     * Resolves the theme for id 0 and passes the result on to the two-argument constructor.
     */
    constructor(context: Context) : this(context, AlertDialogHolder.resolveTheme(context, 0))

    /**
     * offset keeps the given theme id for buildDialog, while the builder's context wraps the theme
     * resolved from it.
     */
    constructor(context: Context, themeResId: Int) : this(
        themeResId,
        6,
        DialogBuilderHolder(ContextThemeWrapper(context, AlertDialogHolder.resolveTheme(context, themeResId))),
    )

    /**
     * offset becomes 1 if any of the three flags is true and 0 only when all three are false.
     */
    constructor(first: Boolean, second: Boolean, third: Boolean) : this(
        if (!first && !second && !third) 0 else 1,
        9,
        null,
    )
}
