/*
 * Implements several unrelated callback interfaces in one class, and the constructor's kind
 * chooses the behaviour wherever a method has more than one. parseKey turns a Tink proto key
 * serialization into an AES-CMAC key (kind 27), an AES-SIV key (kind 5) or an HMAC key (any other
 * kind). createExtractors gives media3 a single extractor per kind. onMethodCall answers Flutter
 * channel calls for translations (kind 0), key-value preferences (kind 1) and sound playback (kind
 * 2). Those handlers share state through PrefsStore, Localizer and SoundPlayerState rather than
 * through fields, so an instance holds nothing but kind.
 */
package app.media3

import android.content.res.Configuration
import app.prefs.PrefsStore
import app.rtc3.Cancellable
import app.rtc3.Disposable
import app.rtc3.RtcLogger
import app.rtc3.ThreadMode
import app.task.ActionRunnable
import com.dorbevex.im.im_app.SplashActivity
import crypto.MultiHandler
import androidx.media3.common.Format
import androidx.media3.common.util.TimestampAdjuster
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.flv.FlvExtractor
import androidx.media3.extractor.text.SubtitleParser
import androidx.media3.extractor.ts.Ac3Extractor
import androidx.media3.extractor.ts.Ac4Extractor
import androidx.media3.extractor.ts.AdtsExtractor
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import androidx.media3.extractor.ts.PsExtractor
import androidx.media3.extractor.ts.TsExtractor
import androidx.media3.extractor.wav.WavExtractor
import com.google.common.base.Function
import com.google.common.collect.ImmutableList
import com.google.common.collect.Lists
import com.google.crypto.tink.Key
import com.google.crypto.tink.SecretKeyAccess
import com.google.crypto.tink.daead.AesSivKey
import com.google.crypto.tink.daead.AesSivParameters
import com.google.crypto.tink.internal.KeyParser
import com.google.crypto.tink.internal.ProtoKeySerialization
import com.google.crypto.tink.mac.AesCmacKey
import com.google.crypto.tink.mac.AesCmacParameters
import com.google.crypto.tink.mac.HmacKey
import com.google.crypto.tink.mac.HmacParameters
import com.google.crypto.tink.proto.HashType
import com.google.crypto.tink.proto.OutputPrefixType
import com.google.crypto.tink.util.SecretBytes
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.webrtc.Loggable
import org.webrtc.Logging
import splash.KeepCondition
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.util.LinkedHashSet

/**
 * kind is fixed at construction and is read only by parseKey, createExtractors and onMethodCall.
 * Every other method behaves the same for all instances.
 */
class PluginDispatcher(@JvmField val kind: Int) :
    MethodChannel.MethodCallHandler,
    xj.c_2,
    KeepCondition,
    KeyParser.KeyParsingFunction<ProtoKeySerialization>,
    ExtractorsFactory,
    Cancellable,
    Disposable,
    Loggable,
    Function<Any?, Any> {
    /**
     * Each branch checks the type URL before its try block, so a mismatch escapes as
     * IllegalArgumentException rather than GeneralSecurityException. The proto is then parsed with
     * an empty extension registry and must be version 0. The key bytes are copied into SecretBytes
     * only through SecretKeyAccess.requireAccess, which throws when access is null.
     */
    @Throws(GeneralSecurityException::class)
    override fun parseKey(serialization: ProtoKeySerialization, access: SecretKeyAccess?): Key {
        when (kind) {
            27 -> {
                if (serialization.typeUrl != "type.googleapis.com/google.crypto.tink.AesCmacKey") {
                    throw IllegalArgumentException("Wrong type URL in call to AesCmacParameters.parseParameters")
                }
                try {
                    val keyProto = com.google.crypto.tink.proto.AesCmacKey.parseFrom(
                        serialization.value,
                        ExtensionRegistryLite.getEmptyRegistry()
                    )
                    if (keyProto.version != 0) {
                        throw GeneralSecurityException("Only version 0 keys are accepted")
                    }
                    val tagSize = keyProto.params.tagSize
                    // Tag sizes 10 through 16 inclusive pass; a tag size of 9 or 17 is rejected
                    // before any parameters are built.
                    if (tagSize < 10 || 16 < tagSize) {
                        throw GeneralSecurityException("Invalid tag size for AesCmacParameters: $tagSize")
                    }
                    // Key size comes from the stored key bytes, so a 32-byte key gives a key size
                    // of 32; the variant is mapped from the serialization's output prefix type.
                    val parameters = AesCmacParameters.builder()
                        .setKeySizeBytes(keyProto.keyValue.size())
                        .setTagSizeBytes(tagSize)
                        .setVariant(
                            when (val prefix = serialization.outputPrefixType) {
                                // Each proto prefix type maps to the variant of the same name,
                                // except RAW, which becomes NO_PREFIX. Any other prefix value
                                // fails and its raw number appears in the message.
                                OutputPrefixType.TINK -> AesCmacParameters.Variant.TINK
                                OutputPrefixType.CRUNCHY -> AesCmacParameters.Variant.CRUNCHY
                                OutputPrefixType.LEGACY -> AesCmacParameters.Variant.LEGACY
                                OutputPrefixType.RAW -> AesCmacParameters.Variant.NO_PREFIX
                                else -> throw GeneralSecurityException("Unable to parse OutputPrefixType: " + prefix.number)
                            }
                        )
                        .build()
                    // setIdRequirement takes the serialization's id. Tink gives this as null for
                    // RAW keys, which matches the NO_PREFIX variant chosen above.
                    return AesCmacKey.builder()
                        .setParameters(parameters)
                        .setAesKeyBytes(SecretBytes.copyFrom(keyProto.keyValue.toByteArray(), SecretKeyAccess.requireAccess(access)))
                        .setIdRequirement(serialization.idRequirementOrNull)
                        .build()
                } catch (e: InvalidProtocolBufferException) {
                    // Malformed proto bytes and builder argument errors end in the same generic
                    // message, and the original exception is not attached.
                    throw GeneralSecurityException("Parsing AesCmacKey failed")
                } catch (e: IllegalArgumentException) {
                    throw GeneralSecurityException("Parsing AesCmacKey failed")
                }
            }
            5 -> {
                // This check mirrors the CMAC branch, so a wrong type URL again surfaces as
                // IllegalArgumentException.
                if (serialization.typeUrl != "type.googleapis.com/google.crypto.tink.AesSivKey") {
                    throw IllegalArgumentException("Wrong type URL in call to AesSivParameters.parseParameters")
                }
                try {
                    val keyProto = com.google.crypto.tink.proto.AesSivKey.parseFrom(
                        serialization.value,
                        ExtensionRegistryLite.getEmptyRegistry()
                    )
                    if (keyProto.version != 0) {
                        throw GeneralSecurityException("Only version 0 keys are accepted")
                    }
                    val size: Int = keyProto.keyValue.size()
                    // Only 32-, 48- or 64-byte keys are accepted; a 16-byte key, for example,
                    // fails. InvalidAlgorithmParameterException is itself a
                    // GeneralSecurityException, so callers catching the latter also see this case.
                    if (size != 32 && size != 48 && size != 64) {
                        throw InvalidAlgorithmParameterException(
                            String.format(
                                "Invalid key size %d; only 32-byte, 48-byte and 64-byte AES-SIV keys are supported",
                                size
                            )
                        )
                    }
                    val outputPrefixType = serialization.outputPrefixType
                    // An unmapped prefix type gets its own error naming it; LEGACY keys use the
                    // CRUNCHY prefix.
                    val variant = when (outputPrefixType) {
                        OutputPrefixType.TINK -> AesSivParameters.Variant.TINK
                        OutputPrefixType.CRUNCHY, OutputPrefixType.LEGACY -> AesSivParameters.Variant.CRUNCHY
                        OutputPrefixType.RAW -> AesSivParameters.Variant.NO_PREFIX
                        else -> throw GeneralSecurityException("Unable to parse OutputPrefixType: " + outputPrefixType.number)
                    }
                    // The key size comes from the stored key bytes, so a 64-byte key yields
                    // parameters with a key size of 64.
                    val parameters = AesSivParameters.builder().setKeySizeBytes(size).setVariant(variant).build()
                    return AesSivKey.builder()
                        .setParameters(parameters)
                        .setKeyBytes(SecretBytes.copyFrom(keyProto.keyValue.toByteArray(), SecretKeyAccess.requireAccess(access)))
                        .setIdRequirement(serialization.idRequirementOrNull)
                        .build()
                } catch (e: InvalidProtocolBufferException) {
                    // Only proto parse failures are wrapped here. An IllegalArgumentException from
                    // the builders leaves this branch unchanged, unlike in the CMAC and HMAC
                    // branches.
                    throw GeneralSecurityException("Parsing AesSivKey failed")
                }
            }
            else -> {
                if (serialization.typeUrl != "type.googleapis.com/google.crypto.tink.HmacKey") {
                    throw IllegalArgumentException("Wrong type URL in call to HmacProtoSerialization.parseKey")
                }
                try {
                    val keyProto = com.google.crypto.tink.proto.HmacKey.parseFrom(
                        serialization.value,
                        ExtensionRegistryLite.getEmptyRegistry()
                    )
                    if (keyProto.version != 0) {
                        throw GeneralSecurityException("Only version 0 keys are accepted")
                    }
                    // Each proto hash enum maps one-to-one onto an HmacParameters hash type. Any
                    // other value fails, with its raw number in the message.
                    val hashType = when (keyProto.params.hash) {
                        HashType.SHA1 -> HmacParameters.HashType.SHA1
                        HashType.SHA224 -> HmacParameters.HashType.SHA224
                        HashType.SHA256 -> HmacParameters.HashType.SHA256
                        HashType.SHA384 -> HmacParameters.HashType.SHA384
                        HashType.SHA512 -> HmacParameters.HashType.SHA512
                        else -> throw GeneralSecurityException("Unable to parse HashType: " + keyProto.params.hashValue)
                    }
                    val variant = when (val prefix = serialization.outputPrefixType) {
                        OutputPrefixType.TINK -> HmacParameters.Variant.TINK
                        OutputPrefixType.CRUNCHY -> HmacParameters.Variant.CRUNCHY
                        OutputPrefixType.LEGACY -> HmacParameters.Variant.LEGACY
                        OutputPrefixType.RAW -> HmacParameters.Variant.NO_PREFIX
                        else -> throw GeneralSecurityException("Unable to parse OutputPrefixType: " + prefix.number)
                    }
                    // Unlike the CMAC branch, this branch passes the tag size straight to the
                    // builder without a range check, so any limit comes from HmacParameters.
                    val parameters = HmacParameters.builder()
                        .setKeySizeBytes(keyProto.keyValue.size())
                        .setTagSizeBytes(keyProto.params.tagSize)
                        .setHashType(hashType)
                        .setVariant(variant)
                        .build()
                    return HmacKey.builder()
                        .setParameters(parameters)
                        .setKeyBytes(SecretBytes.copyFrom(keyProto.keyValue.toByteArray(), SecretKeyAccess.requireAccess(access)))
                        .setIdRequirement(serialization.idRequirementOrNull)
                        .build()
                } catch (e: InvalidProtocolBufferException) {
                    // Parse errors and argument errors from the builders both become the same
                    // GeneralSecurityException.
                    throw GeneralSecurityException("Parsing HmacKey failed")
                } catch (e: IllegalArgumentException) {
                    throw GeneralSecurityException("Parsing HmacKey failed")
                }
            }
        }
    }

    /**
     * The value must be a Throwable, or the cast fails. Errors of type wj.e_2 are not passed on;
     * only their message, or their cause's message, is read. Every other throwable goes to the
     * current thread's uncaught-exception handler and is dropped if that thread has none.
     */
    override fun accept(value: Any?) {
        val error = value as Throwable
        if (error is wj.e_2) {
            val cause = error.cause
            (cause ?: error).message
        } else {
            val thread = Thread.currentThread()
            val uncaughtExceptionHandler = thread.uncaughtExceptionHandler
            uncaughtExceptionHandler?.uncaughtException(thread, error)
        }
    }

    /**
     * The input must be an o3.q_2, and b() is called on it before its I.b list is read.
     * Lists.transform only wraps that list, so copyOf is the step that runs MultiHandler(22) over
     * each element now. The returned list is therefore unaffected by later changes to the source
     * list.
     */
    override fun apply(p0: Any?): Any {
        val source = p0 as o3.q_2
        source.b()
        // The mapped elements are never null, which ImmutableList requires.
        @Suppress("UNCHECKED_CAST")
        return ImmutableList.copyOf(Lists.transform(source.I.b, MultiHandler(22)) as List<Any>)
    }

    /**
     * Does nothing, whatever the kind.
     */
    override fun cancel() {
    }

    /**
     * Every kind yields a one-element array, so media3 tries only that one container format. Kinds
     * without a case, such as 0, get a WAV extractor.
     */
    override fun createExtractors(): Array<Extractor> {
        when (kind) {
            6 -> return arrayOf<Extractor>(FlvExtractor())
            15 -> return arrayOf<Extractor>(Ac3Extractor())
            16 -> return arrayOf<Extractor>(Ac4Extractor())
            17 -> return arrayOf<Extractor>(AdtsExtractor(0))
            18 -> return arrayOf<Extractor>(PsExtractor())
            19 -> {
                // Timestamps use an offset of 0, and the payload reader factory gets flags 0 and
                // no extra caption formats. Subtitle parsing is switched off, and the last
                // argument keeps media3's default timestamp search length.
                val timestampAdjuster = TimestampAdjuster(0L)
                val emptyList = ImmutableList.of<Format>()
                val readerFactory = DefaultTsPayloadReaderFactory(0, emptyList)
                val factory = SubtitleParser.Factory.UNSUPPORTED
                return arrayOf<Extractor>(
                    TsExtractor(1, 1, factory, timestampAdjuster, readerFactory, TsExtractor.DEFAULT_TIMESTAMP_SEARCH_BYTES)
                )
            }
            else -> return arrayOf<Extractor>(WavExtractor())
        }
    }

    /**
     * Does nothing, whatever the kind.
     */
    override fun dispose() {
    }

    /**
     * SplashActivity.INITIAL_STATE is read on every call, so the answer follows whatever that flag
     * holds at that moment.
     */
    override fun shouldKeepOnScreen(): Boolean = SplashActivity.INITIAL_STATE

    override fun onLogMessage(message: String?, severity: Logging.Severity?, tag: String?) {
        // Error maps to 4, warning to 3 and info to 2. Any other severity, including null, returns
        // before logging, so an LS_VERBOSE line is dropped.
        val secondaryPriority = when (severity) {
            Logging.Severity.LS_ERROR -> 4
            Logging.Severity.LS_WARNING -> 3
            Logging.Severity.LS_INFO -> 2
            else -> return
        }
        // The tag gets a prefix, so "PeerConnection" is logged as "WebRTC/PeerConnection" and a
        // null tag as "WebRTC/null". A null message throws at the non-null assertion.
        RtcLogger.logInternal(ThreadMode.RTC, secondaryPriority, "WebRTC/$tag", message!!, null, true)
    }

    /**
     * Most paths answer result exactly once before returning. The exception is a successful sound
     * preload, which keeps result for a later reply. Kind 7, unlisted kinds and unknown method
     * names all get notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (kind) {
            0 -> {
                if (call.method != "updateTranslations") {
                    result.notImplemented()
                    return
                }
                // Both arguments are required. A missing lang or strings map ends with
                // INVALID_ARGS before anything is stored.
                val lang = call.argument<String>("lang")
                val strings = call.argument<Map<String?, Any?>?>("strings")
                if (lang == null || strings == null) {
                    result.error("INVALID_ARGS", "lang and strings are required", null)
                    return
                }
                val old = Localizer.cachedStrings
                try {
                    // The map is stored as JSON under a per-language key, so lang "de" writes
                    // l10n_strings_de, and the language itself goes to l10n_current_lang. The
                    // in-memory caches and observable states change only after both writes return.
                    val jsonStr = JSONObject(strings).toString()
                    PrefsStore.write(jsonStr, "l10n_strings_$lang")
                    PrefsStore.write(lang, "l10n_current_lang")
                    @Suppress("UNCHECKED_CAST")
                    Localizer.cachedStrings = strings as Map<String, Any>
                    Localizer.cachedLang = lang
                    Localizer.stringsState.value = strings
                    Localizer.languageState.value = lang
                } catch (e: Exception) {
                    // Any exception from serialising, storing or updating state ends with
                    // UPDATE_ERROR. Values already written by that point stay written.
                    result.error("UPDATE_ERROR", "Failed to update translations for $lang", null)
                    return
                }
                result.success(null)
                return
            }
            1 -> {
                // This empty set is the default when __double_keys__ is missing, and the fallback
                // if the lookup returns null.
                val emptyKeys = emptySet<String>()
                when (call.method) {
                    "write" -> {
                        val key = call.argument<String>("key")
                        val value = call.argument<Any?>("value")
                        if (key == null || value == null) {
                            result.error("INVALID_ARGS", "key and value are required", null)
                            return
                        }
                        // After the write, the value is read back from primaryPrefs, so the reply
                        // is what was actually stored rather than the argument. Without
                        // primaryPrefs the reply is null.
                        PrefsStore.write(value, key)
                        var stored: Any? = null
                        val prefs = PrefsStore.primaryPrefs
                        if (prefs != null) {
                            val doubleKeys = prefs.getStringSet("__double_keys__", emptyKeys)
                            // Doubles are kept as raw long bits under keys listed in "__double_keys__"
                            stored = if ((doubleKeys ?: emptyKeys).contains(key)) {
                                // For example, stored bits 4607182418800017408 decode to 1.0, and
                                // a listed key with no long stored decodes to 0.0.
                                Double.fromBits(prefs.getLong(key, 0L))
                            } else {
                                // Other keys come from getAll, so stored ints, strings, booleans
                                // and string sets reach Dart as they are, and a missing key gives
                                // null.
                                prefs.all[key]
                            }
                        }
                        result.success(stored)
                        return
                    }
                    "read" -> {
                        val key = call.argument<String>("key")
                        if (key == null) {
                            result.error("INVALID_ARGS", "key is required", null)
                            return
                        }
                        var value: Any? = null
                        val prefs = PrefsStore.primaryPrefs
                        if (prefs != null) {
                            val doubleKeys = prefs.getStringSet("__double_keys__", emptyKeys)
                            // This uses the same double lookup as the read-back in write, so a
                            // value stored as a double comes back as a double.
                            value = if ((doubleKeys ?: emptyKeys).contains(key)) {
                                Double.fromBits(prefs.getLong(key, 0L))
                            } else {
                                prefs.all[key]
                            }
                        }
                        result.success(value)
                        return
                    }
                    "remove" -> {
                        val key = call.argument<String>("key")
                        if (key == null) {
                            result.error("INVALID_ARGS", "key is required", null)
                            return
                        }
                        // Without primaryPrefs nothing is removed, yet the call still reports
                        // success.
                        PrefsStore.primaryPrefs?.let { prefs ->
                            val editor = prefs.edit()
                            editor.remove(key)
                            val doubleKeys = prefs.getStringSet("__double_keys__", emptyKeys)
                            // The set returned by getStringSet must not be modified, so it is
                            // copied first. The set is rewritten only if the key was listed, so
                            // removing a plain string key leaves __double_keys__ as it was.
                            val updated: MutableSet<String> = doubleKeys?.toMutableSet() ?: LinkedHashSet()
                            if (updated.remove(key)) {
                                editor.putStringSet("__double_keys__", updated)
                            }
                            // The key removal and the updated double list go through one editor,
                            // so both take effect together on apply.
                            editor.apply()
                        }
                        result.success(null)
                        return
                    }
                    "removeAll" -> {
                        PrefsStore.primaryPrefs?.let { prefs ->
                            val editor = prefs.edit()
                            // Keys starting with l10n_, which hold the translation data stored by
                            // kind 0, are kept. getAll returns a snapshot, so removing through the
                            // editor during the loop does not disturb it.
                            for (k in prefs.all.keys) {
                                if (!k.startsWith("l10n_") && k != "__double_keys__") editor.remove(k)
                            }
                            // The double key list is set to empty rather than removed, because
                            // every key it listed has just been deleted.
                            editor.putStringSet("__double_keys__", emptyKeys)
                            editor.apply()
                        }
                        result.success(null)
                        return
                    }
                    "readFlutter" -> {
                        val flutterKey = call.argument<String>("key")
                        if (flutterKey == null) {
                            result.error("INVALID_ARGS", "key is required", null)
                            return
                        }
                        // Lookups add a flutter. prefix, so key "theme" reads "flutter.theme".
                        // Missing flutterPrefs or a missing key both reply null.
                        val value = PrefsStore.flutterPrefs?.all?.get("flutter.$flutterKey")
                        result.success(value)
                        return
                    }
                    else -> {
                        result.notImplemented()
                    }
                }
            }
            2 -> {
                // This map is shared state in SoundPlayerState: it maps sound ids that are still
                // loading to the Result waiting for them.
                val pendingResults = SoundPlayerState.pendingResults
                when (call.method) {
                    "preload" -> {
                        val path = call.argument<String>("path")
                        if (path == null) {
                            result.error("INVALID_ARGS", "path is required", null)
                            return
                        }
                        try {
                            // A positive id means the sound is still loading, so result is not
                            // answered here but kept in pendingResults under that id. An id of
                            // zero or below replies -1 at once.
                            val soundId = SoundPlayerState.getSoundPool().load(path, 1)
                            if (soundId <= 0) {
                                result.success(-1)
                            } else {
                                pendingResults.put(soundId, result)
                            }
                        } catch (e: Exception) {
                            e.message
                            result.error("PRELOAD_ERROR", e.message, null)
                        }
                        return
                    }
                    "play" -> {
                        // Ids must be positive; a missing, zero or negative id gives INVALID_ARGS.
                        val soundId = call.argument<Int>("soundId")
                        if (soundId == null || soundId <= 0) {
                            result.error("INVALID_ARGS", "valid soundId is required", null)
                            return
                        }
                        try {
                            val pool = SoundPlayerState.soundPool
                            // play uses only an existing pool, unlike preload, which goes through
                            // getSoundPool(). After release, play answers NOT_READY.
                            if (pool == null) {
                                result.error("NOT_READY", "SoundPool not initialized", null)
                                return
                            }
                            // Volume is the level of stream 5 as a fraction of its maximum, so
                            // level 3 of 7 gives about 0.43 on both sides. With no audio manager,
                            // or a maximum of 0, it stays 1.0.
                            var volume = 1.0f
                            val am = SoundPlayerState.audioManager
                            if (am != null) {
                                val current = am.getStreamVolume(5).toFloat()
                                val max = am.getStreamMaxVolume(5).toFloat()
                                if (max > 0.0f) {
                                    volume = current / max
                                }
                            }
                            // The call uses priority 1, no loop and a rate of 1.0, and the reply
                            // is whatever play returns.
                            result.success(pool.play(soundId, volume, volume, 1, 0, 1.0f))
                        } catch (e: Exception) {
                            e.message
                            result.error("PLAY_ERROR", e.message, null)
                        }
                        return
                    }
                    "unload" -> {
                        val soundId = call.argument<Int>("soundId")
                        // Missing or non-positive ids are skipped, and the call still replies
                        // success.
                        if (soundId != null && soundId > 0) {
                            SoundPlayerState.soundPool?.unload(soundId)
                        }
                        result.success(null)
                        return
                    }
                    "release" -> {
                        // Pending results are copied and cleared before the pool is released. The
                        // copy is posted to the main handler in ActionRunnable with kind 5, and
                        // nothing is posted when no result is pending.
                        val hashMap = pendingResults.toMap()
                        pendingResults.clear()
                        if (hashMap.isNotEmpty()) {
                            SoundPlayerState.mainHandler.post(ActionRunnable(hashMap, 5))
                        }
                        // Setting soundPool to null after release makes play answer NOT_READY and
                        // unload do nothing until another pool is set.
                        SoundPlayerState.soundPool?.release()
                        SoundPlayerState.soundPool = null
                        result.success(null)
                        return
                    }
                    "preloadResource" -> {
                        val name = call.argument<String>("name")
                        if (name == null) {
                            result.error("INVALID_ARGS", "name is required", null)
                            return
                        }
                        val ctx = SoundPlayerState.context
                        if (ctx == null) {
                            result.error("NOT_READY", "context not initialized", null)
                            return
                        }
                        try {
                            // getIdentifier returns 0 for an unknown raw resource name, such as a
                            // misspelt one, and that case replies -1 instead of an error.
                            val resId = ctx.resources.getIdentifier(name, "raw", ctx.packageName)
                            if (resId == 0) {
                                result.success(-1)
                            } else {
                                // Loading by resource follows the same rule as preload: a positive
                                // id keeps result in pendingResults, and any other id replies -1.
                                val soundId = SoundPlayerState.getSoundPool().load(ctx, resId, 1)
                                if (soundId <= 0) {
                                    result.success(-1)
                                } else {
                                    pendingResults.put(soundId, result)
                                }
                            }
                        } catch (e: Exception) {
                            e.message
                            result.error("PRELOAD_ERROR", e.message, null)
                        }
                        return
                    }
                    else -> {
                        result.notImplemented()
                        return
                    }
                }
            }
            // Kind 7 supports no methods.
            7 -> {
                result.notImplemented()
                return
            }
            else -> {
                result.notImplemented()
                return
            }
        }
    }

    companion object {
        @JvmStatic
        fun getFontWeightAdjustment(configuration: Configuration): Int {
            return configuration.fontWeightAdjustment
        }
    }
}
