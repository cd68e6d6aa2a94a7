/*
 * Intercepts keyboard content commits, such as images, and routes them to the editor's target as a
 * clip-based content payload before falling back to the wrapped connection. commitContent wraps
 * the incoming InputContentInfo, optionally requests read permission and records it in the extras,
 * then builds a ClipData from the description and content URI. It picks a platform or compat
 * payload builder by API level and hands the payload to StatsFailure.receiveContent. The call
 * counts as handled only when nothing is left over.
 */
package input.content;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

import app.bridge2.DelegatingAdapter;
import app.call.webrtc.CallbackDispatcher;
import app.tagged.MediaConfig;
import app.ui.util.DispatcherHolder;
import app.ui.view.CallButtonLabels;
import app.ui.view.CallError;
import app.ui.view.ContentBuilder;
import app.ui.view.StatsFailure;

public final class ContentInputConnection extends InputConnectionWrapper {
    public final CallbackDispatcher $editor;

    public ContentInputConnection(InputConnection inputConnection, CallbackDispatcher editor) {
        // Passing false makes the wrapper non-mutable, so setTarget may not later replace the
        // wrapped connection.
        super(inputConnection, false);
        $editor = editor;
    }

    @Override // android.view.inputmethod.InputConnectionWrapper
    public final boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
        DelegatingAdapter contentInfo;
        if (inputContentInfo == null) {
            contentInfo = null;
        } else {
            contentInfo = new DelegatingAdapter(new DispatcherHolder(inputContentInfo, 19));
        }
        MediaConfig target = (MediaConfig) $editor.target;
        Bundle extras;
        // Bit 0 of the flags asks for a read permission on the content URI first.
        if ((flags & 1) != 0) {
            try {
                ((InputContentInfo) ((DispatcherHolder) contentInfo.holder).value).requestPermission();
            } catch (Exception e) {
                // If the permission request throws, the content is never offered to the target and
                // the wrapped connection handles the commit as usual.
                return super.commitContent(inputContentInfo, flags, opts);
            }
            InputContentInfo requested = (InputContentInfo) ((DispatcherHolder) contentInfo.holder).value;
            // Copying the caller's Bundle, or starting an empty one, keeps the added
            // INPUT_CONTENT_INFO entry out of the caller's own extras.
            extras = opts == null ? new Bundle() : new Bundle(opts);
            extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", requested);
        } else {
            extras = opts;
        }
        InputContentInfo info = (InputContentInfo) ((DispatcherHolder) contentInfo.holder).value;
        ClipData data = new ClipData(info.getDescription(), new ClipData.Item(info.getContentUri()));
        CallButtonLabels builder;
        // From API 31 the platform-backed builder is used; older versions fill the compat
        // builder's clip and source fields directly, with the same source value 2.
        if (Build.VERSION.SDK_INT >= 31) {
            builder = new CallError(data, 2);
        } else {
            ContentBuilder compatBuilder = new ContentBuilder();
            builder = compatBuilder;
            compatBuilder.clip = data;
            compatBuilder.source = 2;
        }
        builder.setLinkUri(info.getLinkUri());
        builder.setExtras(extras);
        // A null result means the target consumed all of the content.
        if (StatsFailure.receiveContent(target, builder.build()) == null) {
            return true;
        }
        // Content left unconsumed sends the original arguments on to the wrapped connection
        // unchanged.
        return super.commitContent(inputContentInfo, flags, opts);
    }
}
