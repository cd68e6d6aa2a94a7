// Stand-in for Lottie's LottieDrawable under its R8 name and field names (Lottie is not in the
// build): the async-update setting L, the composition layer o and the animator b, which is all
// app.ui.view.AnimatorUpdateDispatcher reads.
package y6;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class u_2 extends Drawable {
    public a_2 L;
    public Layer o;
    public final Animator b = new Animator();

    /** The composition layer: q sets its progress. */
    public static class Layer {
        public float progress;

        public void q(float value) {
            progress = value;
        }
    }

    /** The animator: a gives its absolute animated value. */
    public static class Animator {
        public float value;

        public float a() {
            return value;
        }
    }

    @Override
    public void draw(Canvas canvas) {
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
