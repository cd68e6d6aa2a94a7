package splash

import android.util.TypedValue
import app.bridge.TaggedHandler
import com.dorbevex.im.im_app.SplashActivity

/**
 * Splash handling from API 31 on, where the platform draws the splash screen itself: only the
 * post-splash theme is applied here.
 */
class Api31TaggedHandler(activity: SplashActivity) : TaggedHandler(activity) {
    override fun applySplashTheme() {
        val activity = primary as SplashActivity
        applyPostSplashTheme(activity.theme, TypedValue())
    }
}
