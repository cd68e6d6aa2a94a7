package media.loader;

import android.content.Context;

import anim.composition.LoadedComposition;

import app.request.RequestOptions2;

/**
 * Contract for starting a composition load with a context and options, and for stopping it.
 */
public interface RequestHandler {

    void startLoad(Context context, RequestOptions2 options, LoadedComposition loadedComposition);

    void stopLoad(LoadedComposition loadedCompositionTask);
}
