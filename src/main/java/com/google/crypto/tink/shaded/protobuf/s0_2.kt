/*
 * Groups unrelated static helpers, each of which folds a short, fixed run of calls into one. They
 * write a named value to a Sentry ObjectWriter, wrap values or errors in a Result, append fixed
 * sequences to a StringBuilder, fill maps and sets, log through several SDK loggers, combine hash
 * codes, size protobuf varints and name JSON token types. No helper calls another and none keeps
 * state, so they can be called in any order. Helpers that take a StringBuilder, map or set change
 * it in place.
 */
package com.google.crypto.tink.shaded.protobuf

import android.os.Parcel

import com.google.android.gms.tasks.Task
import com.tencent.liteav.base.util.LiteavLog
import com.tencent.thumbplayer.tcmedia.core.downloadproxy.utils.TPDLProxyLog

import debug.DebugOutput

import io.agora.base.internal.Logging
import io.flutter.plugins.firebase.auth.FlutterFirebaseAuthPluginException
import io.flutter.plugins.firebase.auth.GeneratedAndroidFirebaseAuth
import io.flutter.plugins.webviewflutter.AndroidWebKitError
import io.sentry.ILogger
import io.sentry.ObjectWriter

import ipc.BinderInterface
import ipc.BinderInterfaceStub

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.HashMap
import java.util.HashSet

import kotlin.Any
import kotlin.jvm.internal.Intrinsics

object s0_2 {
    @JvmStatic
    @Throws(IOException::class)
    fun x(values: Map<String?, *>, key: String?, writer: ObjectWriter, name: String, logger: ILogger) {
        // A missing key gives null, which is still written under the name; the name is written
        // first, then the value, matching the writer's key-value pairing.
        val value = values[key]
        writer.name(name)
        writer.value(logger, value)
    }

    @JvmStatic
    fun n(value: Unit, callback: (Result<Unit>) -> Unit) {
        // Completes the callback at once with a successful Result wrapping the given Unit.
        callback.invoke(Result.success(value))
    }

    @JvmStatic
    fun d(code: String, message: String?, details: String?): Result<Unit> {
        // The error comes back as a failed Result instead of being thrown.
        val error = AndroidWebKitError(code, message, details)
        return Result.failure(error)
    }

    @JvmStatic
    fun o(result: GeneratedAndroidFirebaseAuth.Result<*>, task: Task<*>) {
        // Converts the task's exception into the Flutter plugin's exception form and reports it
        // through the result's error path.
        result.error(FlutterFirebaseAuthPluginException.parserExceptionToFlutter(task.exception))
    }

    @JvmStatic
    fun e(parcel: Parcel): BinderInterface? {
        val binderInterface = BinderInterfaceStub.asInterface(parcel.readStrongBinder())
        // The binder is read before recycle, because the pooled parcel must not be read after it
        // is returned.
        parcel.recycle()
        return binderInterface
    }

    @JvmStatic
    fun f(list: List<*>?, parameterName: String, position: Int, message: String): Any? {
        // A null list throws here, with the error naming parameterName; then an out-of-range
        // position throws IndexOutOfBoundsException, and a null item throws with the given
        // message.
        Intrinsics.checkNotNullParameter(list, parameterName)
        val item = list!![position]
        Intrinsics.checkNotNull(item, message)
        return item
    }

    @JvmStatic
    fun l(byteBuffer: ByteBuffer): FloatBuffer {
        // order changes the caller's byte buffer itself; the float view shares its content from
        // the current position.
        val buffer = byteBuffer.order(ByteOrder.nativeOrder()).asFloatBuffer()
        return buffer
    }

    @JvmStatic
    fun y(value: Int, first: Int, second: Int, third: Int): Int {
        // Adds three sizes to the varint length of value read as unsigned 32-bit: value 300 takes
        // 2 bytes, so y(300, 1, 2, 3) returns 8, and any negative value takes 5.
        return CodedOutputStream.computeUInt32SizeNoTag(value).plus(first).plus(second).plus(third)
    }

    @JvmStatic
    fun m(firstKey: Int, map: HashMap<Int?, String?>, firstValue: String?, secondKey: Int, secondValue: String?) {
        // If both keys are equal, the second value overwrites the first.
        map.put(firstKey, firstValue)
        map.put(secondKey, secondValue)
    }

    @JvmStatic
    fun w(set: HashSet<String?>, first: String?, second: String?, third: String?, fourth: String?) {
        // The set drops duplicates, so it grows by between zero and four entries.
        set.add(first)
        set.add(second)
        set.add(third)
        set.add(fourth)
    }

    @JvmStatic
    fun p(e: Exception, message: StringBuilder, tag: String?) {
        // A null exception message is appended as the text null.
        message.append(e.message)
        Logging.e(tag, message.toString())
    }

    @JvmStatic
    fun a(hash: Int, multiplier: Int, value: Double): Int {
        // Integer overflow wraps silently; c below shows the same formula worked with numbers.
        return (hash.plus(value.hashCode()) * multiplier)
    }

    @JvmStatic
    fun q(prefix: String, suffix: String?) {
        // A null suffix is appended as the text null.
        DebugOutput.write(prefix.plus(suffix))
    }

    @JvmStatic
    fun z(firstValue: Int, map: HashMap<String?, Int?>, firstKey: String?, secondValue: Int, secondKey: String?) {
        map.put(firstKey, firstValue)
        map.put(secondKey, secondValue)
    }

    @JvmStatic
    fun g(value: Int, text: String?, builder: StringBuilder): String {
        // Returns the builder's whole contents, not just the new part: a builder holding "a" with
        // g(5, "b") gives "ab5".
        builder.append(text)
        builder.append(value)
        return builder.toString()
    }

    @JvmStatic
    fun r(prefix: String, tag: String?, throwable: Throwable?) {
        // A null throwable shows up as the text null after the prefix.
        LiteavLog.e(tag, prefix + throwable)
    }

    @JvmStatic
    fun j(builder: StringBuilder, value: Long, c: Char): String {
        // The result includes whatever the builder held before, then the number, then the
        // character.
        builder.append(value)
        builder.append(c)
        return builder.toString()
    }

    @JvmStatic
    fun k(builder: StringBuilder, clazz: Class<*>): String {
        // canonicalName is null for local and anonymous classes, and it is then appended as null.
        builder.append(clazz.canonicalName)
        return builder.toString()
    }

    @JvmStatic
    fun h(value: Long, prefix: String): String {
        // A fresh builder, so only the prefix and the number appear: h(7, "id=") gives "id=7".
        return StringBuilder(prefix).append(value).toString()
    }

    @JvmStatic
    fun c(hash: Int, multiplier: Int, value: Long): Int {
        // Long.hashCode of 5 is 5, so c(1, 31, 5) returns (1 + 5) * 31 = 186.
        return (hash.plus(value.hashCode()) * multiplier)
    }

    @JvmStatic
    fun t(builder: StringBuilder, firstNumber: Int, firstText: String?, secondNumber: Int, secondText: String?) {
        // Order is number, text, number, text; u below uses text, number, text, number.
        builder.append(firstNumber)
        builder.append(firstText)
        builder.append(secondNumber)
        builder.append(secondText)
    }

    @JvmStatic
    fun b(value: Int, first: Int, second: Int, third: Int): Int {
        // Same result as y, only grouped differently.
        return (CodedOutputStream.computeUInt32SizeNoTag(value).plus(first) + second + third)
    }

    @JvmStatic
    fun u(builder: StringBuilder, firstText: String?, firstNumber: Int, secondText: String?, secondNumber: Int) {
        builder.append(firstText)
        builder.append(firstNumber)
        builder.append(secondText)
        builder.append(secondNumber)
    }

    @JvmStatic
    fun s(prefix: String, tag: String?, flag: Boolean) {
        // Logs the prefix followed by true or false at info level.
        LiteavLog.i(tag, prefix + flag)
    }

    @JvmStatic
    fun v(e: Throwable, message: StringBuilder, tag: String?, number: Int, text: String?) {
        // Appends the throwable's toString, which covers class name and message, before logging
        // with the number and text.
        message.append(e.toString())
        TPDLProxyLog.e(tag, number, text, message.toString())
    }

    @JvmStatic
    fun i(first: String?, second: String?, third: String?, fourth: String?): String {
        // Nullable plus turns each null into the text null: i(null, "a", null, "b") gives
        // "nullanullb".
        return first.plus(second) + third + fourth
    }

    @JvmStatic
    fun A(type: Int): String {
        // Codes one to ten map to JSON token names; any other code returns the four-letter text
        // "null", not a null reference.
        return when (type) {
            1 -> "BEGIN_ARRAY"
            2 -> "END_ARRAY"
            3 -> "BEGIN_OBJECT"
            4 -> "END_OBJECT"
            5 -> "NAME"
            6 -> "STRING"
            7 -> "NUMBER"
            8 -> "BOOLEAN"
            9 -> "NULL"
            10 -> "END_DOCUMENT"
            else -> "null"
        }
    }
}
