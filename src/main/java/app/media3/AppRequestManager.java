/*
 * Glide request manager that narrows the return types of the base RequestManager so call chains
 * stay on AppRequestBuilder and AppRequestManager. Builders come from as(), and every typed
 * shortcut of the base class reaches it, so the downcasts in the other methods rely on it. Default
 * options pass through setRequestOptions. That method turns plain RequestOptions into
 * AppRequestOptions before the base class stores them.
 */
package app.media3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

public final class AppRequestManager extends RequestManager {

    /**
     * @see Glide#with(Context)
     */
    public AppRequestManager(
            @NonNull Glide glide,
            @NonNull Lifecycle lifecycle,
            @NonNull RequestManagerTreeNode treeNode,
            @NonNull Context context) {
        // The base class ties this manager's requests to the given lifecycle, starting, pausing
        // and clearing them with it.
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    public <ResourceType> AppRequestBuilder<ResourceType> as(
            @NonNull Class<ResourceType> resourceClass) {
        // This is the only place builders are created. The base asX, load and download methods all
        // build through it, so their results can be cast to AppRequestBuilder.
        return new AppRequestBuilder<ResourceType>(glide, this, resourceClass, context);
    }

    /**
     * {@inheritDoc}
     *
     * @see Glide#with(Context)
     * @see AppRequestOptions
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<Bitmap> asBitmap() {
        // The base class builds this through as(Bitmap.class) and adds options that decode only to
        // Bitmap.
        return (AppRequestBuilder<Bitmap>) super.asBitmap();
    }
    
    /**
     * {@inheritDoc}
     *
     * @see Glide#with(Context)
     * @see AppRequestOptions
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<Drawable> asDrawable() {
        // Drawable is the default target, and each load overload below starts from this builder.
        return (AppRequestBuilder<Drawable>) super.asDrawable();
    }
    
    /**
     * {@inheritDoc}
     *
     * @see Glide#with(Context)
     * @see AppRequestOptions
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<GifDrawable> asGif() {
        // Decoding is limited to GifDrawable, so a source that is not a GIF fails to load.
        return (AppRequestBuilder<GifDrawable>) super.asGif();
    }
    
    /**
     * {@inheritDoc}
     *
     * @see Glide#with(Context)
     * @see AppRequestOptions
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<File> asFile() {
        return (AppRequestBuilder<File>) super.asFile();
    }
    
    /**
     * {@inheritDoc}
     *
     * @see Glide#with(Context)
     * @see AppRequestOptions
     */
    @Override
    @NonNull
    @CheckResult
    public AppRequestBuilder<Drawable> load(@Nullable Bitmap bitmap) {
        // In the base class each load overload is asDrawable().load(model), so the result decodes
        // to a Drawable whatever the model type.
        return (AppRequestBuilder<Drawable>) super.load(bitmap);
    }
    
    /**
     * {@inheritDoc}
     *
     * @see Glide#with(Context)
     * @see AppRequestOptions
     */
    @Override
    @NonNull
    @CheckResult
    public AppRequestBuilder<Drawable> load(@Nullable Drawable drawable) {
        // A null model is accepted. The request then shows the fallback drawable if one is set,
        // and otherwise the error drawable.
        return (AppRequestBuilder<Drawable>) super.load(drawable);
    }
    
    /**
     * {@inheritDoc}
     *
     * @see Glide#with(Context)
     * @see AppRequestOptions
     */
    @Override
    @NonNull
    @CheckResult
    public AppRequestBuilder<Drawable> load(@Nullable String string) {
        return (AppRequestBuilder<Drawable>) super.load(string);
    }
    
    /**
     * {@inheritDoc}
     *
     * @see Glide#with(Context)
     * @see AppRequestOptions
     */
    @Override
    @NonNull
    @CheckResult
    public AppRequestBuilder<Drawable> load(@Nullable Uri uri) {
        return (AppRequestBuilder<Drawable>) super.load(uri);
    }
    
    /**
     * {@inheritDoc}
     *
     * @see Glide#with(Context)
     * @see AppRequestOptions
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<Drawable> load(@Nullable File file) {
        return (AppRequestBuilder<Drawable>) super.load(file);
    }
    
    /**
     * {@inheritDoc}
     *
     * @see Glide#with(Context)
     * @see AppRequestOptions
     */
    @Override
    @SuppressWarnings("CheckResult")
    @NonNull
    @CheckResult
    public AppRequestBuilder<Drawable> load(
            @Nullable @RawRes @DrawableRes Integer resourceId) {
        // The ID is boxed so that null can mean no model; the resource annotations only let lint
        // check the ID.
        return (AppRequestBuilder<Drawable>) super.load(resourceId);
    }
    
    /**
     * {@inheritDoc}
     *
     * @see Glide#with(Context)
     * @see AppRequestOptions
     */
    @Override
    @NonNull
    @CheckResult
    @Deprecated
    public AppRequestBuilder<Drawable> load(@Nullable URL url) {
        return (AppRequestBuilder<Drawable>) super.load(url);
    }
    
    /**
     * {@inheritDoc}
     *
     * @see Glide#with(Context)
     * @see AppRequestOptions
     */
    @Override
    @NonNull
    @CheckResult
    public AppRequestBuilder<Drawable> load(@Nullable byte[] model) {
        return (AppRequestBuilder<Drawable>) super.load(model);
    }
    
    /**
     * {@inheritDoc}
     *
     * @see Glide#with(Context)
     * @see AppRequestOptions
     */
    @Override
    @NonNull
    @CheckResult
    public AppRequestBuilder<Drawable> load(@Nullable Object model) {
        // Catch-all for other model types; whether they load depends on the model loaders
        // registered with Glide.
        return (AppRequestBuilder<Drawable>) super.load(model);
    }
    
    /**
     * Only narrows the return type; the listener is added to each request this manager builds
     * afterwards.
     */
    @SuppressWarnings("PMD.UselessOverridingMethod")
    @NonNull
    @Override
    public AppRequestManager addDefaultRequestListener(
            RequestListener<Object> requestListener) {
        return (AppRequestManager) super.addDefaultRequestListener(requestListener);
    }
    
    /**
     * @param options The request options to apply on top of existing options.
     * @see #setDefaultRequestOptions(RequestOptions)
     */
    @NonNull
    @Override
    public synchronized AppRequestManager applyDefaultRequestOptions(
            @NonNull RequestOptions options) {
        // Merges over the current defaults, so fields the argument leaves unset keep their earlier
        // values.
        return (AppRequestManager) super.applyDefaultRequestOptions(options);
    }
    
    @Override
    @NonNull
    @CheckResult
    public synchronized AppRequestManager setDefaultRequestOptions(
            @NonNull RequestOptions options) {
        // Replaces the defaults outright and reaches setRequestOptions below.
        return (AppRequestManager) super.setDefaultRequestOptions(options);
    }
    
    @Override
    public synchronized AppRequestManager clearOnStop() {
        // Once this is set, stopping the lifecycle clears this manager's requests instead of
        // pausing them.
        return (AppRequestManager) super.clearOnStop();
    }
    
    @Override
    public void setRequestOptions(@NonNull RequestOptions toSet) {
        // Example: a plain RequestOptions with only centerCrop set becomes a new AppRequestOptions
        // carrying that centerCrop, since applyRequestOptions copies each field the argument has
        // set.
        if (toSet instanceof AppRequestOptions) {
            super.setRequestOptions(toSet);
        } else {
            // Plain RequestOptions are wrapped so the stored options are always AppRequestOptions.
            super.setRequestOptions(new AppRequestOptions().applyRequestOptions(toSet));
        }
    }
    
    /**
     * {@inheritDoc}
     *
     * @see Glide#with(Context)
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<File> downloadOnly() {
        // Returns a File builder with the base class's download-only options, so the data is
        // fetched and cached but not decoded into an image.
        return (AppRequestBuilder<File>) super.downloadOnly();
    }
    
    /**
     * Returns a request builder that loads the given model as a {@link File}.
     *
     * @return A new request builder for loading a {@link File}.
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestBuilder<File> download(@Nullable Object model) {
        // Same as downloadOnly().load(model), so the model resolves through the same loaders as a
        // display request.
        return (AppRequestBuilder<File>) super.download(model);
    }
}
