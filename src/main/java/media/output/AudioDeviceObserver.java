/*
 * Reacts to changes at a watched content URI by recomputing the audio route. Each onChange call
 * asks AudioRouteFactory to resolve a route from the handler's context, route config and currently
 * routed device, then passes the result to the handler's onRouteChanged. The selfChange flag is
 * ignored, and the resolver and URI are stored but not read here.
 */
package media.output;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.media.AudioDeviceInfo;
import android.net.Uri;
import android.os.Handler;

import app.support.AudioRouteConfig;

import routing.AudioRouteHandler;

public final class AudioDeviceObserver extends ContentObserver {
    public final AudioRouteHandler callback;
    public final ContentResolver resolver;
    public final Uri uri;

    public AudioDeviceObserver(AudioRouteHandler audioRouteHandler, Handler handler, ContentResolver contentResolver, Uri uri) {
        super(handler);
        this.callback = audioRouteHandler;
        this.resolver = contentResolver;
        this.uri = uri;
    }

    @Override // android.database.ContentObserver
    public final void onChange(boolean selfChange) {
        AudioRouteHandler routeHandler = this.callback;
        routeHandler.onRouteChanged(AudioRouteFactory.resolve(routeHandler.context, (AudioRouteConfig) routeHandler.routeConfig, (AudioDeviceInfo) routeHandler.routedDevice));
    }
}
