package ui.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.umiteam.app.R;

import contexts.ThemedContext;

/**
 * Utility class that builds {@link Context}s which have themes with overlaid attributes.
 *
 * <p>If context is already a {@link ThemedContext} with the same {@code overlayThemeResId}, it is returned as is.
 */
public abstract class ThemeOverlays {




  /**
   * Returns a {@link ThemedContext} with overlaid attrs from given {@link AttributeSet}, or the given context if no
   * overlay applies.
   */
  public static Context wrapWithThemeOverlay(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    // Reads only materialThemeOverlay (index 0 of overlayAttrs), letting the default style
    // attribute or resource supply it.
    final TypedArray a = context.obtainStyledAttributes(attrs, overlayAttrs, defStyleAttr, defStyleRes);
    final int overlayThemeResId = a.getResourceId(0, 0);
    a.recycle();

    // Skipping the wrap when the context already carries this overlay keeps nested views from
    // stacking the same ThemedContext again.
    boolean alreadyWrapped = (context instanceof ThemedContext) && ((ThemedContext) context).themeResId == overlayThemeResId;
    if (overlayThemeResId != 0 && !alreadyWrapped) {
      final Context themedContext = new ThemedContext(context, overlayThemeResId);

      final TypedArray ta = context.obtainStyledAttributes(attrs, themeAttrs);
      int themeResId = ta.getResourceId(0, 0);
      final int resId = ta.getResourceId(1, 0);
      ta.recycle();

      // android:theme wins; the app theme attribute is used only when android:theme is absent.
      if (themeResId == 0) themeResId = resId;
      // Applied with force=true after the overlay, so a theme set on the view overrides overlay
      // values.
      if (themeResId != 0) themedContext.getTheme().applyStyle(themeResId, true);
      return themedContext;
    }

    return context;
  }

  public static final int[] themeAttrs = {android.R.attr.theme, R.attr.theme};
  public static final int[] overlayAttrs = {R.attr.materialThemeOverlay};
}
