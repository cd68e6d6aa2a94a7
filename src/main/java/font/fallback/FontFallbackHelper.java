/*
 * One class whose kind field chooses among small behaviors behind the interfaces it implements:
 * creating KeyAgreement or MessageDigest instances, a BLE error log and predicate, fixed launch
 * extras, a linked transport channel pair, supplied values and fixed toString texts. It also
 * builds platform Typefaces from a list of FontSpec arrays. createFontFamily turns each array into
 * a FontFamily, and buildTypeface makes the first the primary family with the rest as custom
 * fallbacks. findBestFont with styleDistance picks the style the result reports. Instances hold no
 * state besides kind.
 */
package font.fallback;

import android.bluetooth.BluetoothGattDescriptor;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.graphics.fonts.FontStyle;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import factory.LazyFactory;

import ble.BleErrorCode;
import ble.BleException;
import ble.BleStateException;

import crypto2.ProviderCipherFactory;

import fonts.FontSpec;

import frames.TransportException;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyAgreement;


import render.SqlCallHandler;

import providers.Provider2;

import timing.SchedulerClock;

import transport.DefaultTransportFactory;
import transport.TransportChannel;
import transport.TransportFactory;
import transport.TransportPair;

import logging.LogUtil;

import launch.BundleProvider;

import supply.ResultSupplier;

import state.ResultHolder;

import events.EventConsumer;
import events.EventPredicate;

import scheduling.Constraint;
import scheduling.PolicyConfig;
import scheduling.SchedulerConfig;

import priority.Priority;

public class FontFallbackHelper implements Provider2, ProviderCipherFactory, TransportFactory,
        ResultSupplier, EventConsumer<Object>, EventPredicate<Object>, BundleProvider {
    /**
     * Selects behavior in create, accept, get and toString; the other interface methods ignore it.
     */
    public final int kind;

    public FontFallbackHelper(int kind) {
        this.kind = kind;
    }

    private void discard(Object value) {}

    /**
     * Builds the requested FontStyle from the Typeface BOLD and ITALIC bits, then scans the family
     * for the lowest styleDistance. Index 0 is the starting candidate, and only a strictly smaller
     * distance replaces it, so ties keep the earlier font.
     */
    public static Font findBestFont(FontFamily family, int style) {
        FontStyle reqStyle = new FontStyle(
                (style & Typeface.BOLD) != 0 ? FontStyle.FONT_WEIGHT_BOLD : FontStyle.FONT_WEIGHT_NORMAL,
                (style & Typeface.ITALIC) != 0 ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT);
        Font best = family.getFont(0);
        int minDistance = styleDistance(reqStyle, best.getStyle());
        for (int i = 1; i < family.getSize(); i++) {
            Font candidate = family.getFont(i);
            int distance = styleDistance(reqStyle, candidate.getStyle());
            if (distance < minDistance) {
                best = candidate;
                minDistance = distance;
            }
        }
        return best;
    }

    /**
     * Each 100 of weight difference costs 1 (integer division) and a slant mismatch costs 2.
     * Example: for bold italic (700, italic), a 400 upright font scores 3 + 2 = 5, 700 upright
     * scores 2 and 400 italic scores 3, so 700 upright wins.
     */
    public static int styleDistance(FontStyle reqStyle, FontStyle style) {
        return Math.abs(reqStyle.getWeight() - style.getWeight()) / 100
                + (reqStyle.getSlant() == style.getSlant() ? 0 : 2);
    }

    @Override
    public Object create(String str, Provider provider) throws NoSuchAlgorithmException {
        switch (kind) {
            case 6:
                if (provider == null) {
                    return KeyAgreement.getInstance(str);
                }
                return KeyAgreement.getInstance(str, provider);
            default:
                if (provider == null) {
                    return MessageDigest.getInstance(str);
                }
                return MessageDigest.getInstance(str, provider);
        }
    }

    @Override
    public void accept(Object obj) {
        // Only kind 13 acts: it casts obj to BleException, so another type throws
        // ClassCastException, then logs a warning. Other kinds ignore obj.
        switch (kind) {
            case 13:
                BleException bleException = (BleException) obj;
                LogUtil.warn("An exception received, indicating that the adapter has became unusable.");
                return;
            default:
                return;
        }
    }

    @Override
    public Bundle buildLaunchExtras() {
        Bundle extras = new Bundle();
        // Every call returns a new single-entry bundle with the same key and value.
        extras.putInt("androidx.browser.trusted.displaymode.KEY_ID", 0);
        return extras;
    }

    @Override
    public TransportPair createTransportPair(int i) throws TransportException {
        TransportChannel channel = new TransportChannel();
        TransportChannel channel2 = new TransportChannel();
        try {
            // The first channel's pipe gets LazyFactory.create(0) and its next sequence number is
            // read; the second pipe then gets a neighbour of that number, so the pair differ by
            // one. Example: 4 sends 5 and returns the first channel; 7 sends 6 and returns the
            // second.
            channel.pipe.send(LazyFactory.create(0));
            int nextSequence = channel.nextSequence();
            // The channel with the even sequence number is returned and linked to the other one.
            boolean changeOdd = (nextSequence % 2) == 0;
            channel2.pipe.send(LazyFactory.create(changeOdd ? nextSequence + 1 : nextSequence - 1));
            if (changeOdd) {
                channel.peer = channel2;
                return channel;
            }
            channel2.peer = channel;
            return channel2;
        } catch (IOException e) {
            SqlCallHandler.closeQuietly(channel);
            SqlCallHandler.closeQuietly(channel2);
            throw e;
        }
    }

    @Override
    public TransportFactory newFactory() {
        return new DefaultTransportFactory();
    }

    /**
     * The first FontSpec array builds the primary family and decides the result: null when none of
     * its fonts load. Later arrays become custom fallbacks, and any that load nothing are skipped.
     * The requested style i is matched against the primary family only. Any exception, including
     * getSystemFont's UnsupportedOperationException for a systemfont URI, returns null.
     */
    public Typeface buildTypeface(Context context, List list, int i) {
        ContentResolver contentResolver = context.getContentResolver();
        try {
            FontFamily family = createFontFamily((FontSpec[]) list.get(0), contentResolver);
            if (family == null) {
                return null;
            }
            Typeface.CustomFallbackBuilder customFallbackBuilder = new Typeface.CustomFallbackBuilder(family);
            for (int i2 = 1; i2 < list.size(); i2++) {
                FontFamily fallbackFamily = createFontFamily((FontSpec[]) list.get(i2), contentResolver);
                if (fallbackFamily != null) {
                    customFallbackBuilder.addCustomFallback(fallbackFamily);
                }
            }
            return customFallbackBuilder
                    .setStyle(findBestFont(family, i).getStyle())
                    .build();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A systemfont scheme goes to getSystemFont, whose exception propagates to the caller. Other
     * fonts that cannot be opened (null descriptor or IOException) are skipped. The first loaded
     * font starts the builder and later ones are added; no loaded font gives null.
     */
    public FontFamily createFontFamily(FontSpec[] fontSpecArr, ContentResolver contentResolver) {
        FontFamily.Builder builder = null;
        for (FontSpec fontSpec : fontSpecArr) {
            Font font;
            if (Objects.equals(fontSpec.uri.getScheme(), "systemfont")) {
                font = getSystemFont(fontSpec);
            } else {
                try {
                    Uri uri = fontSpec.uri;
                    String variationSettings = fontSpec.variationSettings;
                    // Opened read-only with no cancellation signal; try-with-resources closes the
                    // descriptor when the block ends.
                    try (ParcelFileDescriptor descriptor = contentResolver.openFileDescriptor(uri, "r", null)) {
                        if (descriptor == null) {
                            font = null;
                        } else {
                            Font.Builder fontBuilder = new Font.Builder(descriptor)
                                    .setWeight(fontSpec.weight)
                                    .setSlant(fontSpec.italic ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT)
                                    .setTtcIndex(fontSpec.ttcIndex);
                            // Variation settings are applied only when present; null or empty
                            // leaves the font's defaults.
                            if (!TextUtils.isEmpty(variationSettings)) {
                                fontBuilder.setFontVariationSettings(variationSettings);
                            }
                            font = fontBuilder.build();
                        }
                    }
                } catch (IOException e) {
                    font = null;
                }
            }
            if (font != null) {
                if (builder == null) {
                    builder = new FontFamily.Builder(font);
                } else {
                    builder.addFont(font);
                }
            }
        }
        if (builder == null) {
            return null;
        }
        return builder.build();
    }

    public Font getSystemFont(FontSpec fontSpec) {
        throw new UnsupportedOperationException("Getting font from Typeface is not supported before API31");
    }

    @Override
    public Object get() {
        // Kind 3 returns the platform's DISABLE_NOTIFICATION_VALUE descriptor bytes, kind 12 a new
        // ResultHolder, and any other kind a newly built SchedulerConfig.
        switch (kind) {
            case 3:
                byte[] bArr = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                kotlin.jvm.internal.Intrinsics.checkNotNull(bArr);
                return bArr;
            case 12:
                return new ResultHolder();
            default: {
                // The default case builds three PolicyConfig entries: DEFAULT with 30000 and
                // 86400000 and no flags, HIGHEST with 1000 and 86400000 and no flags, and VERY_LOW
                // with 86400000 twice and only DEVICE_IDLE.
                SchedulerClock clock = new SchedulerClock();
                HashMap map = new HashMap<>();
                Set flags = Collections.EMPTY_SET;
                if (flags == null) {
                    throw new NullPointerException("Null flags");
                }
                PolicyConfig defaultConfig = new PolicyConfig(30000L, 86400000L, flags);
                map.put(Priority.DEFAULT, defaultConfig);
                if (flags == null) {
                    throw new NullPointerException("Null flags");
                }
                PolicyConfig highestConfig = new PolicyConfig(1000L, 86400000L, flags);
                map.put(Priority.HIGHEST, highestConfig);
                if (flags == null) {
                    throw new NullPointerException("Null flags");
                }
                Constraint[] constraints = {Constraint.DEVICE_IDLE};
                Set idleFlags = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(constraints)));
                if (idleFlags == null) {
                    throw new NullPointerException("Null flags");
                }
                PolicyConfig veryLowConfig = new PolicyConfig(86400000L, 86400000L, idleFlags);
                map.put(Priority.VERY_LOW, veryLowConfig);
                // Throws IllegalStateException when Priority declares more constants than the
                // three configured, so every priority must get a config here.
                if (map.keySet().size() < Priority.values().length) {
                    throw new IllegalStateException("Not all priorities have been configured");
                }
                new HashMap<>();
                return new SchedulerConfig(clock, map);
            }
        }
    }

    @Override
    public boolean test(Object obj) {
        // obj must be a Throwable, else ClassCastException; the result is true only for a
        // BleStateException whose reason is ADAPTER_UNUSABLE.
        Throwable throwable = (Throwable) obj;
        return throwable instanceof BleStateException
                && ((BleStateException) throwable).reason == BleErrorCode.ADAPTER_UNUSABLE;
    }

    @Override
    public String toString() {
        // Kinds 4 and 18 give fixed texts; other kinds fall back to Object's class-and-hash form.
        switch (kind) {
            case 4:
                return "LogOptions{logLevel=" + ((Object) 2) + ", macAddressLogSetting=" + ((Object) 2) + ", uuidLogSetting=" + ((Object) 2) + ", shouldLogAttributeValues=" + ((Object) Boolean.TRUE) + ", shouldLogScannedPeripherals=null, logger=null}";
            case 18:
                return "EmptyConsumer";
            default:
                return super.toString();
        }
    }

    /**
     * Kind 15 takes the default branch of every kind switch.
     */
    public FontFallbackHelper() {
        this.kind = 15;
        new ConcurrentHashMap<>();
    }
}
