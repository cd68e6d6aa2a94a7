package ui.util

import android.content.Context
import android.graphics.Point
import android.view.WindowManager

/** Screen-size helpers of the camera screen: the app's usable size and the navigation bar's. */
object ToastHelper {
    /** The size the app may draw in (the display size without the system bars). */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun appUsableSize(context: Context): Point {
        val size = Point()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getSize(size)
        return size
    }

    /** The whole display, system bars included. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun realScreenSize(context: Context): Point {
        val size = Point()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealSize(size)
        return size
    }

    /**
     * The navigation bar: beside the app (landscape) it is (missing width, app height), below it
     * (portrait) (app width, missing height); (0, 0) when the app fills the display.
     */
    @JvmStatic
    fun navigationBarSize(context: Context): Point {
        val app = appUsableSize(context)
        val real = realScreenSize(context)
        return when {
            app.x < real.x -> Point(real.x - app.x, app.y)
            app.y < real.y -> Point(app.x, real.y - app.y)
            else -> Point()
        }
    }
}
