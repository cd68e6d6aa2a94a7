package com.dorbevex.im.im_app

import android.content.Intent
import font.fallback.AppPrefs
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/**
 * Test helper: starts MainActivity (from [intent], if given) as a fresh process does. The
 * preferences handles are process-wide, so the previous test's are dropped first and this test's
 * app installs its own.
 */
fun startMainActivity(intent: Intent? = null): ActivityController<MainActivity> {
    AppPrefs.appSharedPrefs = null
    AppPrefs.flutterSharedPrefs = null
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}
