/*
 * Glide request options whose chained setters return AppRequestOptions, so a chain like new
 * AppRequestOptions().centerCrop().override(100) keeps the app type to its end. Each override
 * calls the base setter and downcasts the result. This works because the base returns either this
 * instance or a clone of it, and a clone keeps the runtime class. AppRequestManager turns plain
 * RequestOptions into this type through applyRequestOptions before storing them as defaults. Once
 * autoClone is on, setters change a copy rather than this instance, so callers must use the
 * returned value.
 */
package app.media3;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request options whose chained calls return {@link AppRequestOptions}.
 */
public final class AppRequestOptions extends RequestOptions {
    
    /**
     * @see BaseRequestOptions#apply(BaseRequestOptions)
     */
    @NonNull
    public final AppRequestOptions applyRequestOptions(
            @NonNull RequestOptions requestOptions) {
        // Entry point for AppRequestManager.setRequestOptions. It copies each field the argument
        // has set onto this instance and returns it with the app type.
        return (AppRequestOptions) super.apply(requestOptions);
    }
    
    /**
     * @see BaseRequestOptions#sizeMultiplier(float)
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions sizeMultiplier(@FloatRange(from = (long) 0, to = (long) 1) float sizeMultiplier) {
        // Scales the target size; for example, 0.5 on a 200 by 200 target requests 100 by 100.
        return (AppRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }
    
    /**
     * @see BaseRequestOptions#useUnlimitedSourceGeneratorsPool(boolean)
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions useUnlimitedSourceGeneratorsPool(boolean flag) {
        // Runs source fetching on an unbounded thread pool instead of the default bounded one.
        return (AppRequestOptions) super.useUnlimitedSourceGeneratorsPool(flag);
    }
    
    /**
     * @see BaseRequestOptions#useAnimationPool(boolean)
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions useAnimationPool(boolean flag) {
        // Runs this request's work on Glide's separate animation pool.
        return (AppRequestOptions) super.useAnimationPool(flag);
    }
    
    /**
     * @see BaseRequestOptions#onlyRetrieveFromCache(boolean)
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions onlyRetrieveFromCache(boolean flag) {
        // With true, a load that misses the caches fails instead of going to the source.
        return (AppRequestOptions) super.onlyRetrieveFromCache(flag);
    }
    
    /**
     * @see BaseRequestOptions#diskCacheStrategy(DiskCacheStrategy)
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
        // Chooses whether source data, the transformed result, both or neither go to the disk
        // cache.
        return (AppRequestOptions) super.diskCacheStrategy(strategy);
    }
    
    /**
     * @see BaseRequestOptions#priority(Priority)
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions priority(@NonNull Priority priority) {
        // Orders this request against others waiting for the same executor.
        return (AppRequestOptions) super.priority(priority);
    }
    
    /**
     * @see BaseRequestOptions#placeholder(Drawable)
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions placeholder(@Nullable Drawable drawable) {
        // Shown while loading. A Drawable set here and a resource ID set below are alternatives,
        // and the later call replaces the earlier one.
        return (AppRequestOptions) super.placeholder(drawable);
    }
    
    /**
     * @see BaseRequestOptions#placeholder(int)
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions placeholder(@DrawableRes int resourceId) {
        return (AppRequestOptions) super.placeholder(resourceId);
    }
    
    /**
     * @see BaseRequestOptions#fallback(Drawable)
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions fallback(@Nullable Drawable drawable) {
        // Shown when the model is null, without attempting a load.
        return (AppRequestOptions) super.fallback(drawable);
    }
    
    /**
     * @see BaseRequestOptions#fallback(int)
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions fallback(@DrawableRes int resourceId) {
        return (AppRequestOptions) super.fallback(resourceId);
    }
    
    /**
     * @see BaseRequestOptions#error(Drawable)
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions error(@Nullable Drawable drawable) {
        // Shown when the load fails, and for a null model when no fallback is set.
        return (AppRequestOptions) super.error(drawable);
    }
    
    /**
     * @see BaseRequestOptions#error(int)
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions error(@DrawableRes int resourceId) {
        return (AppRequestOptions) super.error(resourceId);
    }
    
    /**
     * @see BaseRequestOptions#theme(Resources.Theme)
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions theme(@NonNull Resources.Theme theme) {
        // Theme used to resolve the placeholder, fallback and error resource IDs.
        return (AppRequestOptions) super.theme(theme);
    }
    
    /**
     * @see BaseRequestOptions#skipMemoryCache(boolean)
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions skipMemoryCache(boolean flag) {
        // With true, results bypass the in-memory cache for both reads and writes; the disk cache
        // is still used.
        return (AppRequestOptions) super.skipMemoryCache(flag);
    }
    
    /**
     * @see BaseRequestOptions#override(int, int)
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions override(int width, int height) {
        // Fixes the decode size in pixels instead of measuring the target; override(200, 100)
        // decodes for a 200 by 100 area.
        return (AppRequestOptions) super.override(width, height);
    }
    
    /**
     * @see BaseRequestOptions#override(int)
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions override(int size) {
        // Shorthand for override(size, size), so override(64) requests 64 by 64.
        return (AppRequestOptions) super.override(size);
    }
    
    /**
     * @see BaseRequestOptions#signature(Key)
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions signature(@NonNull Key key) {
        // The key is mixed into the cache keys, so a different key makes the same model load
        // afresh.
        return (AppRequestOptions) super.signature(key);
    }
    
    /**
     * @see BaseRequestOptions#timeout(int)
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions timeout(int timeout) {
        // Timeout in milliseconds for fetchers that read it, such as the HTTP loader.
        return (AppRequestOptions) super.timeout(timeout);
    }
    
    /**
     * @see BaseRequestOptions#set(Option, Object)
     */
    @NonNull
    @CheckResult
    @Override
    public <T> AppRequestOptions set(@NonNull Option<T> option, @NonNull T value) {
        // Stores a typed value for loaders and decoders; setting the same option again keeps the
        // last value.
        return (AppRequestOptions) super.set(option, value);
    }
    
    /**
     * @see BaseRequestOptions#decode(Class)
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions decode(@NonNull Class<?> resourceClass) {
        // Limits decoding to the given resource class.
        return (AppRequestOptions) super.decode(resourceClass);
    }
    
    /**
     * @see BaseRequestOptions#encodeFormat(Bitmap.CompressFormat)
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions encodeFormat(@NonNull Bitmap.CompressFormat format) {
        // Format used when Bitmaps are encoded into the disk cache.
        return (AppRequestOptions) super.encodeFormat(format);
    }
    
    /**
     * @see BaseRequestOptions#encodeQuality(int)
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions encodeQuality(int quality) {
        // Quality for that encoding, on the 0 to 100 scale of Bitmap.compress.
        return (AppRequestOptions) super.encodeQuality(quality);
    }
    
    /**
     * @see BaseRequestOptions#frame(long)
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions frame(long value) {
        // Picks which video frame to decode, by its time in microseconds.
        return (AppRequestOptions) super.frame(value);
    }
    
    /**
     * @see BaseRequestOptions#format(DecodeFormat)
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions format(@NonNull DecodeFormat format) {
        // Preferred Bitmap config for decoding, such as ARGB_8888 or RGB_565.
        return (AppRequestOptions) super.format(format);
    }
    
    /**
     * @see BaseRequestOptions#disallowHardwareConfig()
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions disallowHardwareConfig() {
        // Keeps decoded Bitmaps out of hardware memory, so their pixels stay readable.
        return (AppRequestOptions) super.disallowHardwareConfig();
    }
    
    /**
     * @see BaseRequestOptions#downsample(DownsampleStrategy)
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions downsample(@NonNull DownsampleStrategy strategy) {
        // Sets how the source is subsampled toward the requested size before any transformation.
        return (AppRequestOptions) super.downsample(strategy);
    }
    
    /**
     * @see BaseRequestOptions#optionalCenterCrop()
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions optionalCenterCrop() {
        // Optional transformations are skipped for resource types they cannot handle; the required
        // form below makes such a load fail instead.
        return (AppRequestOptions) super.optionalCenterCrop();
    }
    
    /**
     * @see BaseRequestOptions#centerCrop()
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions centerCrop() {
        // Scales to fill the target and crops the overflow around the center.
        return (AppRequestOptions) super.centerCrop();
    }
    
    /**
     * @see BaseRequestOptions#optionalFitCenter()
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions optionalFitCenter() {
        return (AppRequestOptions) super.optionalFitCenter();
    }
    
    /**
     * @see BaseRequestOptions#fitCenter()
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions fitCenter() {
        // Scales to fit wholly inside the target, keeping the aspect ratio.
        return (AppRequestOptions) super.fitCenter();
    }
    
    /**
     * @see BaseRequestOptions#optionalCenterInside()
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions optionalCenterInside() {
        return (AppRequestOptions) super.optionalCenterInside();
    }
    
    /**
     * @see BaseRequestOptions#centerInside()
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions centerInside() {
        // Like fitCenter, but never enlarges an image that already fits.
        return (AppRequestOptions) super.centerInside();
    }
    
    /**
     * @see BaseRequestOptions#optionalCircleCrop()
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions optionalCircleCrop() {
        return (AppRequestOptions) super.optionalCircleCrop();
    }
    
    /**
     * @see BaseRequestOptions#circleCrop()
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions circleCrop() {
        // Crops to a circle inscribed in the target size.
        return (AppRequestOptions) super.circleCrop();
    }
    
    /**
     * @see BaseRequestOptions#transform(Transformation)
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions transform(@NonNull Transformation<Bitmap> transformation) {
        // Replaces earlier transformations with this one, for Bitmap results and the Bitmap-backed
        // drawable types.
        return (AppRequestOptions) super.transform(transformation);
    }
    
    /**
     * @see BaseRequestOptions#transform(Transformation[])
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions transform(@NonNull Transformation<Bitmap>... transformations) {
        // Several transformations run in the given order as one combined transformation.
        return (AppRequestOptions) super.transform(transformations);
    }
    
    /**
     * @see BaseRequestOptions#transforms(Transformation[])
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions transforms(@NonNull Transformation<Bitmap>... transformations) {
        return (AppRequestOptions) super.transforms(transformations);
    }
    
    /**
     * @see BaseRequestOptions#optionalTransform(Transformation)
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions optionalTransform(@NonNull Transformation<Bitmap> transformation) {
        // Optional form: resource types the transformation cannot handle load untransformed.
        return (AppRequestOptions) super.optionalTransform(transformation);
    }
    
    /**
     * @see BaseRequestOptions#optionalTransform(Class, Transformation)
     */
    @NonNull
    @CheckResult
    @Override
    public <T> AppRequestOptions optionalTransform(@NonNull Class<T> resourceClass,
            @NonNull Transformation<T> transformation) {
        // Registers the transformation for one resource class only; loads of other classes are
        // unaffected.
        return (AppRequestOptions) super.optionalTransform(resourceClass, transformation);
    }
    
    /**
     * @see BaseRequestOptions#transform(Class, Transformation)
     */
    @NonNull
    @CheckResult
    @Override
    public <T> AppRequestOptions transform(@NonNull Class<T> resourceClass,
            @NonNull Transformation<T> transformation) {
        // Required form for one resource class: a load that decodes to that class must be
        // transformable by it.
        return (AppRequestOptions) super.transform(resourceClass, transformation);
    }
    
    /**
     * @see BaseRequestOptions#dontTransform()
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions dontTransform() {
        // Removes all transformations, including the defaults a view target would otherwise add.
        return (AppRequestOptions) super.dontTransform();
    }
    
    /**
     * @see BaseRequestOptions#dontAnimate()
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions dontAnimate() {
        // Turns off GIF animation for this request.
        return (AppRequestOptions) super.dontAnimate();
    }
    
    /**
     * @see BaseRequestOptions#apply(BaseRequestOptions)
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions apply(@NonNull BaseRequestOptions<?> options) {
        // Copies only the fields the argument has set; fields it leaves unset keep their values
        // here.
        return (AppRequestOptions) super.apply(options);
    }
    
    /**
     * @see BaseRequestOptions#lock()
     */
    @NonNull
    @Override
    public AppRequestOptions lock() {
        // After this, changing this instance throws; use clone() or autoClone() to derive
        // variations.
        return (AppRequestOptions) super.lock();
    }
    
    /**
     * @see BaseRequestOptions#autoClone()
     */
    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions autoClone() {
        // Locks this instance and makes each later setter act on a fresh clone, leaving this one
        // unchanged.
        return (AppRequestOptions) super.autoClone();
    }
    
    /**
     * @see BaseRequestOptions#clone()
     */
    @SuppressWarnings({"CheckResult", "MethodDoesntCallSuperMethod"})
    @NonNull
    @CheckResult
    @Override
    public AppRequestOptions clone() {
        // The copy keeps this runtime class, so the casts in this class still hold once autoClone
        // is on.
        return (AppRequestOptions) super.clone();
    }
}
