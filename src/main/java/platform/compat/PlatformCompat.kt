/*
 * Turns credential-service result intents into app result types, exposes newer platform APIs for
 * accessibility, velocity tracking, fling limits, line height and activity options as static
 * calls, and flattens a Location into a key-value map. Each of the four intent parsers reads a
 * single typed extra and returns null when it is absent. Otherwise it hands the exception's type
 * and message, or the response's data, to a separate parser or converter. The wrappers forward
 * their arguments unchanged and none checks the API level, so version gating stays with the
 * caller; only locationToMap branches on the SDK version itself.
 */
package platform.compat

import android.app.ActivityOptions
import android.content.Intent
import android.credentials.CreateCredentialException
import android.credentials.CreateCredentialResponse
import android.credentials.GetCredentialException
import android.credentials.GetCredentialResponse
import android.graphics.Rect
import android.location.Location
import android.os.Build
import android.view.VelocityTracker
import android.view.ViewConfiguration
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import credentialerrors.ConnectResult
import credentialerrors.GetCredentialErrorInfo
import credentials.ConnectionCallback
import credentials.CreateCredentialResult
import app.media.util.BitmapDecoder
import app.util.coroutines.CredentialErrorParser
import results.ResultUtils

/**
 * Helpers for credential intent extras, newer platform APIs and location maps.
 */
object PlatformCompat {
    @JvmStatic
    fun parseCreateCredentialError(intent: Intent): ConnectResult? {
        // The typed lookup yields null when the extra is missing or not a
        // CreateCredentialException, which becomes a null result rather than an error.
        val ex = intent.getSerializableExtra(
            "android.service.credentials.extra.CREATE_CREDENTIAL_EXCEPTION",
            CreateCredentialException::class.java,
        ) ?: return null
        // Only the exception's type string and message reach the parser; the exception object
        // itself goes no further.
        return CredentialErrorParser.parseCreateError(ex.type, ex.message)
    }

    @JvmStatic
    fun parseCreateCredentialResponse(requestId: String, intent: Intent): CreateCredentialResult? {
        val response = intent.getParcelableExtra(
            "android.service.credentials.extra.CREATE_CREDENTIAL_RESPONSE",
            CreateCredentialResponse::class.java,
        ) ?: return null
        // The caller's requestId travels with the response's data bundle into the converted
        // result.
        return ResultUtils.toCreateResult(response.data, requestId)
    }

    @JvmStatic
    fun parseGetCredentialError(intent: Intent): GetCredentialErrorInfo? {
        val ex = intent.getSerializableExtra(
            "android.service.credentials.extra.GET_CREDENTIAL_EXCEPTION",
            GetCredentialException::class.java,
        ) ?: return null
        return CredentialErrorParser.parseGetError(ex.type, ex.message)
    }

    @JvmStatic
    fun parseGetCredentialResponse(intent: Intent): ConnectionCallback? {
        val response = intent.getParcelableExtra(
            "android.service.credentials.extra.GET_CREDENTIAL_RESPONSE",
            GetCredentialResponse::class.java,
        ) ?: return null
        val credential = response.credential
        // Both the credential's data bundle and its type go to the decoder, and whatever it
        // returns is wrapped in a new ConnectionCallback.
        return ConnectionCallback(BitmapDecoder.decodeCredentialData(credential.data, credential.type))
    }

    @JvmStatic
    fun getScrollInDirectionAction(): AccessibilityNodeInfo.AccessibilityAction? =
        AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_IN_DIRECTION

    @JvmStatic
    fun getAxisVelocity(tracker: VelocityTracker, axis: Int): Float =
        tracker.getAxisVelocity(axis)

    @JvmStatic
    fun getBoundsInWindow(node: AccessibilityNodeInfo, outRect: Rect) {
        node.getBoundsInWindow(outRect)
    }

    @JvmStatic
    fun getContainerTitle(node: AccessibilityNodeInfo): CharSequence? =
        node.containerTitle

    @JvmStatic
    fun getScaledMaxFlingVelocity(
        config: ViewConfiguration,
        maxVelocity: Int,
        device: Int,
        axis: Int,
    ): Int =
        config.getScaledMaximumFlingVelocity(maxVelocity, device, axis)

    @JvmStatic
    fun getScaledMinFlingVelocity(
        config: ViewConfiguration,
        minVelocity: Int,
        device: Int,
        axis: Int,
    ): Int =
        config.getScaledMinimumFlingVelocity(minVelocity, device, axis)

    @JvmStatic
    fun isAccessibilityDataSensitive(node: AccessibilityNodeInfo): Boolean =
        node.isAccessibilityDataSensitive

    @JvmStatic
    fun setLineHeight(textView: TextView, unit: Int, lineHeight: Float) {
        textView.setLineHeight(unit, lineHeight)
    }

    @JvmStatic
    fun disableShareIdentity(options: ActivityOptions) {
        // Always passes false, so activities started with these options are not told the launching
        // app's identity.
        options.setShareIdentityEnabled(false)
    }

    @JvmStatic
    fun locationToMap(location: Location?): HashMap<String, Any>? {
        // A null location maps to null instead of an empty map.
        if (location == null) return null
        val map = HashMap<String, Any>()
        // Latitude, longitude, timestamp and is_mocked are written for every fix; timestamp is
        // Location.time in epoch milliseconds.
        map["latitude"] = location.latitude
        map["longitude"] = location.longitude
        map["timestamp"] = location.time
        // Android 12 (API 31) introduced isMock; older releases read the deprecated
        // isFromMockProvider, which reports the same condition.
        map["is_mocked"] = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            location.isMock
        } else {
            @Suppress("DEPRECATION")
            location.isFromMockProvider
        }
        // Optional keys appear only when the fix reports that value. Accuracy, heading, speed and
        // speed_accuracy are widened to Double, while altitude_accuracy and heading_accuracy keep
        // their Float type.
        if (location.hasAltitude()) map["altitude"] = location.altitude
        if (location.hasVerticalAccuracy()) map["altitude_accuracy"] = location.verticalAccuracyMeters
        if (location.hasAccuracy()) map["accuracy"] = location.accuracy.toDouble()
        if (location.hasBearing()) map["heading"] = location.bearing.toDouble()
        if (location.hasBearingAccuracy()) map["heading_accuracy"] = location.bearingAccuracyDegrees
        if (location.hasSpeed()) map["speed"] = location.speed.toDouble()
        if (location.hasSpeedAccuracy()) map["speed_accuracy"] = location.speedAccuracyMetersPerSecond.toDouble()
        // Extras are applied after the plain altitude, so geolocator_mslAltitude overwrites the
        // key set just above. Satellite counts are read with getDouble, which yields 0.0 if the
        // stored value is not a double.
        val extras = location.extras
        if (extras != null) {
            if (extras.containsKey("geolocator_mslAltitude"))
                map["altitude"] = extras.getDouble("geolocator_mslAltitude")
            if (extras.containsKey("geolocator_mslSatelliteCount"))
                map["gnss_satellite_count"] = extras.getDouble("geolocator_mslSatelliteCount")
            if (extras.containsKey("geolocator_mslSatellitesUsedInFix"))
                map["gnss_satellites_used_in_fix"] = extras.getDouble("geolocator_mslSatellitesUsedInFix")
        }
        // On API 34 and later, the platform MSL altitude and its accuracy replace both earlier
        // altitude values, with or without extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && location.hasMslAltitude()) {
            map["altitude"] = location.mslAltitudeMeters
            // When no MSL accuracy is reported, altitude_accuracy keeps the vertical accuracy
            // written earlier even though altitude now holds the MSL value.
            if (location.hasMslAltitudeAccuracy())
                map["altitude_accuracy"] = location.mslAltitudeAccuracyMeters
        }
        // Returned as a HashMap, so key iteration order is unspecified.
        return map
    }
}
