/*
 * Glide app module that installs a DispatchAdapter, built with this module and kind 0, as Glide's
 * connectivity monitor factory.
 */
package com.dorbevex.im.im_app;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

import app.media3.DispatchAdapter;

@GlideModule
public final class ImAppGlideModule extends AppGlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setConnectivityMonitorFactory(new DispatchAdapter(this, 0));
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // Returning false makes Glide skip looking for modules declared in the manifest, so only
        // this annotated module is applied.
        return false;
    }
}
