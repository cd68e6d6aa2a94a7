/*
 * Launch activity that shows a splash screen, using Api31TaggedHandler on Android 12 (API 31) and
 * later and TaggedHandler before that.
 */
package com.dorbevex.im.im_app;

import app.bridge.TaggedHandler;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import com.umiteam.app.R;

import splash.Api31TaggedHandler;

import app.media3.PluginDispatcher;
import app.media3.SplashDrawListener;

public final class SplashActivity extends Activity {
    /** Read by the splash keep-on-screen condition (PluginDispatcher kind 4). */
    public static boolean INITIAL_STATE;


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        TaggedHandler splashScreen;
        if (Build.VERSION.SDK_INT >= 31) {
            splashScreen = new Api31TaggedHandler(this);
        } else {
            splashScreen = new TaggedHandler(this);
        }
        // The theme and keep-on-screen condition are set before super.onCreate and setContentView,
        // so the window already uses the splash theme when the layout is inflated.
        splashScreen.applySplashTheme();
        splashScreen.awaitFirstDraw(new PluginDispatcher(4));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // The draw listener is attached to the decor view after the content view is set.
        getWindow().getDecorView().getViewTreeObserver().addOnDrawListener(new SplashDrawListener(this));
    }
}
