/*
 * Describes a width-by-height size and derives from it a float aspect ratio, a ratio label, a
 * pixel count and a one-decimal megapixel string. The label and the usability check compare
 * aspectRatio exactly against float quotients, so only sizes whose ratio matches a listed value
 * bit for bit get a name, and all others fall to "...". Equality and hashing use only width and
 * height.
 */
package camera.quality

import com.example.camera_kit.camera.activities.CameraActivity
import java.util.Locale

class PreviewSize(
        val width: Int,
        val height: Int
       
){
    
    /**
     * Computed once at construction; e.g. 1920x1080 gives 1920f/1080f = 1.7777778f, the same float
     * as 16f/9f, so such sizes count as 16:9.
     */
    val aspectRatio = width.toFloat()/height
    
    /**
     * Cases are tried in order and the first match wins; no listed ratio equals 1, so a square
     * size reaches the "1:1" case.
     */
    fun aspectRatioLabel(activity: CameraActivity): String =
        when{
            isSixteenByNine -> {
                "16:9"
            }
            aspectRatio == 1.6666666f -> {
                "5:3"
            }
            isFourByThree -> {
                "4:3"
            }
            aspectRatio == 0.75f -> {
                "3:4"
            }
            aspectRatio == 1.5f -> {
                "3:2"
            }
            aspectRatio == 1.2f -> {
                "6:5"
            }
            aspectRatio == 1.9f -> {
                "1.9:1"
            }
            aspectRatio == 2.1111112f -> {
                "19:9"
            }
            aspectRatio == 2.375f -> {
                "19:8"
            }
            width == height -> {
                "1:1"
            }
            aspectRatio == 2f -> {
                "2:1"
            }
            
            else ->{
                "..."
            }
        }


    val pixelCount = width * height



    /**
     * Divides in float, then rounds to one decimal with the US locale so the separator is always a
     * dot; e.g. 640x480 gives 0.3072, shown as "0.3", while 100x100 gives "0.0", which isUsable
     * rejects.
     */
    val megapixels = String.format(Locale.US, "%.1f", width.toFloat() * height / 1000000)

    val isFourByThree get() = aspectRatio == 4f / 3f


    val isSixteenByNine get() = aspectRatio == 16f/9f

    /**
     * If [strict], then only 4:3 and square sizes are allowed
     */
    fun isUsable(strict: Boolean = false) = if(strict) 
        (isFourByThree||(width == height)) && megapixels != "0.0"
        else (isFourByThree || isSixteenByNine || (width == height))
    && megapixels != "0.0"

    /**
     * Equal only to another PreviewSize with the same width and height; every derived field
     * follows from those two.
     */
    override fun equals(other: Any?): Boolean {
        return when (other) {
            !is PreviewSize -> {
                false
            }
            else -> {
                width== other.width && height == other.height
            }
        }
    }

    override fun hashCode(): Int {
         var result = width.hashCode()
        result = 31 * result + height.hashCode()
        // The full-screen flag is always false
        result = 31 * result + false.hashCode()
        return result
    }

    override fun toString(): String = "MySize(width=$width, height=$height, isFullScreen=false)"


}
