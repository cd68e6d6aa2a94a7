/*
 * Carries EXIF tags read from one image, given as bytes or as a file path, over to another JPEG.
 * copyExifTags writes each listed tag that the source holds onto a destination, forces orientation
 * to 1 and saves. stripExif runs that copy on a temporary cache file built from the given image
 * bytes, then reads the result back. The stored exifInterface is the source for every call.
 */
package image.exif;

import android.content.Context;

import streams.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import androidx.exifinterface.media.ExifInterface;

public final class ExifTagCopier {
    /**
     * Holds the tags to carry over; it is read at construction and only read afterwards.
     */
    public final ExifInterface exifInterface;

    /**
     * Attribute names copied by copyExifTags, in this order. Tags not named here stay as they are
     * in the destination, and Orientation is listed but is overwritten after the loop.
     */
    public static final List exifTags = Arrays.asList(
            "ImageDescription",
            "Make",
            "Model",
            "Software",
            "Artist",
            "Copyright",
            "UserComment",
            "Orientation",
            "XResolution",
            "YResolution",
            "ResolutionUnit",
            "YCbCrPositioning",
            "DateTime",
            "DateTimeOriginal",
            "DateTimeDigitized",
            "SubSecTime",
            "SubSecTimeOriginal",
            "SubSecTimeDigitized",
            "OffsetTime",
            "OffsetTimeOriginal",
            "OffsetTimeDigitized",
            "ExposureTime",
            "FNumber",
            "ExposureProgram",
            "PhotographicSensitivity",
            "ShutterSpeedValue",
            "ApertureValue",
            "BrightnessValue",
            "ExposureBiasValue",
            "MaxApertureValue",
            "SubjectDistance",
            "MeteringMode",
            "LightSource",
            "Flash",
            "FocalLength",
            "FlashEnergy",
            "ExposureIndex",
            "SensitivityType",
            "ExposureMode",
            "WhiteBalance",
            "DigitalZoomRatio",
            "FocalLengthIn35mmFilm",
            "SceneCaptureType",
            "GainControl",
            "Contrast",
            "Saturation",
            "Sharpness",
            "SubjectDistanceRange",
            "ExifVersion",
            "FlashpixVersion",
            "ColorSpace",
            "ComponentsConfiguration",
            "LensMake",
            "LensModel",
            "LensSerialNumber",
            "LensSpecification",
            "BodySerialNumber",
            "CameraOwnerName",
            "ImageUniqueID",
            "GPSVersionID",
            "GPSLatitude",
            "GPSLatitudeRef",
            "GPSLongitude",
            "GPSLongitudeRef",
            "GPSAltitude",
            "GPSAltitudeRef",
            "GPSTimeStamp",
            "GPSDateStamp",
            "GPSSatellites",
            "GPSStatus",
            "GPSMeasureMode",
            "GPSDOP",
            "GPSSpeed",
            "GPSSpeedRef",
            "GPSTrack",
            "GPSTrackRef",
            "GPSImgDirection",
            "GPSImgDirectionRef",
            "GPSMapDatum",
            "GPSDestLatitude",
            "GPSDestLatitudeRef",
            "GPSDestLongitude",
            "GPSDestLongitudeRef",
            "GPSDestBearing",
            "GPSDestBearingRef",
            "GPSDestDistance",
            "GPSDestDistanceRef",
            "GPSProcessingMethod",
            "GPSAreaInformation",
            "GPSDifferential",
            "GPSHPositioningError"
    );

    /**
     * Parses tags from an in-memory image and throws IOException if the bytes cannot be read.
     */
    public ExifTagCopier(byte[] bytes) throws IOException {
        this.exifInterface = new ExifInterface(new ByteArrayInputStream(bytes));
    }

    public static void copyExifTags(ExifInterface source, ExifInterface destination) {
        for (String tagName : (List<String>) exifTags) {
            // Absent tags are skipped, so a missing source value never overwrites what the
            // destination already holds.
            if (source.getAttribute(tagName) != null) {
                destination.setAttribute(tagName, source.getAttribute(tagName));
            }
        }
        // This runs after the loop so it wins over any copied orientation; in EXIF, 1 means
        // normal, unrotated orientation.
        destination.setAttribute("Orientation", String.valueOf(1));
        try {
            // An IOException here is ignored, so the caller learns of no failure; stripExif saves
            // again on its own.
            destination.saveAttributes();
        } catch (IOException ignored) {
        }
    }

    // Writes the image through a temporary file carrying the stored tags; on failure the input is returned.
    public final ByteArrayOutputStream stripExif(Context context, ByteArrayOutputStream byteArrayOutputStream) {
        FileOutputStream fileOutputStream = null;

        File file = null;
        FileInputStream fileInputStream = null;
        try {
            // A random UUID name keeps concurrent calls from sharing a file, and finally removes
            // the file whatever the outcome.
            File tempFile = new File(context.getCacheDir(), UUID.randomUUID().toString() + ".jpg");
            file = tempFile;
            fileOutputStream = new FileOutputStream(file);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            if (byteArray != null) {
                fileOutputStream.write(byteArray);
            }
            // The stream is closed before ExifInterface opens the path, so all bytes are on disk
            // when it parses them.
            fileOutputStream.close();
            ExifInterface exifInterface2 = new ExifInterface(file.getAbsolutePath());
            ExifTagCopier.copyExifTags(this.exifInterface, exifInterface2);
            exifInterface2.saveAttributes();
            fileOutputStream.close();
            // The saved file, tags included, is read back into a new stream, and the caller's
            // stream is left untouched.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            fileInputStream = new FileInputStream(file);
            StreamUtils.copy(fileInputStream, outputStream);
            fileInputStream.close();
            return outputStream;
        } catch (Exception e) {
            e.toString();
            // Any failure in writing, parsing or reading returns the original stream object as it
            // was.
            return byteArrayOutputStream;
        } finally {
            // These closes cover early exits; on success the streams are already closed, and
            // closing them again has no effect.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
            if (file != null) {
                // Runs on both the success and the failure path, after the return value has been
                // built.
                file.delete();
            }
        }
    }

    /**
     * Reads tags from a file on disk and throws IOException when the file cannot be read.
     */
    public ExifTagCopier(String path) throws IOException {
        this.exifInterface = new ExifInterface(path);
    }
}
