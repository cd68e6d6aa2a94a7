/*
 * Implements many small callbacks in one class. The kind code chooses the behaviour in dispatch,
 * convert and createExtractors, while the other callbacks forward to a fixed destination whatever
 * the kind. Case 4 of convert reads transport contexts that have events from SQLite and turns them
 * into built records. The static helpers return camera2 extension keys and build fields for the
 * system-on-chip.
 */
package app.timeline;

import app.bridge2.ByteLoadTask;
import app.bridge2.CueExtractor;
import app.callbacks.CallTask;
import app.support.DispatchHolder;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.os.Build;
import android.util.Base64;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceRequest;
import androidx.camera.core.impl.ImageReaderProxy;
import androidx.camera.core.internal.CameraUseCaseAdapter;

import com.dorbevex.im.im_app.push.PushHandler;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseCommonRegistrar;
import com.google.firebase.platforminfo.LibraryVersionComponent;

import events.CallFailure;
import events.ListenerTarget;
import events.MediaConfig;

import extraction.ContainerExtractor;
import extraction.TripleStringRecord;

import extractors.DefaultExtractor;

import functions.MenuPopup;

import mapping.ValueTransformer;

import subtitles.CueParserConfig;
import subtitles.TimedCues;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import transport.ClusterManager;

/** @noinspection unused */

public final class DispatchAdapter implements MenuPopup, TripleStringRecord, CallTask, ImageReaderProxy.OnImageAvailableListener, Preview.SurfaceProvider,
        MediaConfig, ValueTransformer, OnCompleteListener, LibraryVersionComponent.VersionExtractor {

    /**
     * Each method reads this code on its own terms: dispatch uses 22 to 25, convert uses 0, 1, 2
     * and 4, and createExtractors uses 3. ListEventTimeline builds kinds 0 and 1 to read
     * startTimeUs and durationUs.
     */
    public final int kind;

    public DispatchAdapter(int kind) {
        this.kind = kind;
    }

    @Override    public void onComplete(Task task) { PushHandler.onInitialTokenComplete(task); }
    @Override    public void onImageAvailable(ImageReaderProxy imageReader) { ImageCapture.b(imageReader); }
    @Override    public void onSurfaceRequested(SurfaceRequest surfaceRequest) { CameraUseCaseAdapter.a(surfaceRequest); }

    @Override
    public void dispatch(ListenerTarget message, CallFailure request, boolean hybrid) {
        // Kinds 22 through 25 map to added, updated, removed and started, and any other kind, 0
        // for example, reports stopped. Only the added, updated and removed events pass the
        // request along.
        switch (kind) {
            default:      message.onStopped(); break;
            case 25:      message.onStarted(); break;
            case 23:      message.onUpdated(request); break;
            case 22:      message.onAdded(request); break;
            case 24:      message.onRemoved(request); break;
        }
    }

    @Override
    public Object convert(Object any) {
        return switch (kind) {
            // Any kind not listed, 3 included, formats a DispatchHolder as key, colon, value; key
            // "a" with value 1 gives "a: 1".
            default -> {var h = (DispatchHolder) any; yield (h.key + ": " + h.value);}
            case 0 -> ((TimedCues) any).startTimeUs;
            case 1 -> ((TimedCues) any).durationUs;
            // Kind 2 returns its argument unchanged after checking by cast that it is a
            // ByteLoadTask.
            case 2 -> (ByteLoadTask) any;
            case 4 -> {
                // The join returns each context that has at least one event, and DISTINCT lists a
                // context with many events only once. The query has no placeholders, so the
                // argument array is empty.
                Cursor cursor = ((SQLiteDatabase) any).rawQuery(
                        "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
                        new String[0]);
                try {
                    var arrayList = new ArrayList();
                    while (cursor.moveToNext()) {
                        var multiHolder = ClusterManager.newBuilder();
                        // Column indexes follow the SELECT order: 1 is backend_name, 2 is priority
                        // and 3 is extras. Column 0 (_id) is read by no line here.
                        multiHolder.setBackendName(cursor.getString(1));
                        multiHolder.tertiary = db.PriorityCodec.fromInt(cursor.getInt(2));
                        var string = cursor.getString(3);
                        // A null extras column stays null. Otherwise the text is Base64-decoded
                        // with flag 0, which is Base64.DEFAULT.
                        multiHolder.secondary = string == null ? null : Base64.decode(string, 0);
                        arrayList.add(multiHolder.build2());
                    }
                    yield arrayList;
                } finally {
                    // The cursor is closed in finally, so it is released even if a row fails to
                    // decode or build.
                    cursor.close();
                }
            }
        };
    }

    @Override
    public void accept(Object any) {
        ((ExecutorService) any).shutdown();
    }

    @Override
    public ContainerExtractor[] createExtractors() {
        return switch (kind) {
            // Kind 3 yields one CueExtractor built from the default parser config and 16, and
            // every other kind yields one DefaultExtractor.
            default -> new ContainerExtractor[]{new DefaultExtractor()};
            case 3 -> new ContainerExtractor[]{new CueExtractor(CueParserConfig.DEFAULT, 16)};
        };
    }

    @Override
    public String extract(Object context) {
        // The context argument must be an Android Context, and the version string comes from
        // FirebaseCommonRegistrar.c.
        return FirebaseCommonRegistrar.c((Context) context);
    }

    public static CaptureResult.Key getCurrentTypeKey() { return CaptureResult.EXTENSION_CURRENT_TYPE; }
    public static CaptureRequest.Key getStrengthKey() { return CaptureRequest.EXTENSION_STRENGTH; }
    public static String getSocManufacturer() { return Build.SOC_MANUFACTURER; }
    public static String getSocModel() { return Build.SOC_MODEL; }
}
