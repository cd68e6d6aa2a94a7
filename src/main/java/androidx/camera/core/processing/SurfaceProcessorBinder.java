/*
 * One object that can serve as either a CallbackToFutureAdapter resolver or a SurfaceRequest
 * transformation listener, forwarding its two stored objects to a static helper in each role. As a
 * resolver it treats them as an InternalImageProcessor and an ImageProcessor.Request. As a
 * listener it treats them as a DefaultSurfaceProcessor and a SurfaceRequest, so an instance only
 * works in the role its objects fit.
 */
package androidx.camera.core.processing;

import androidx.camera.core.ImageProcessor;
import androidx.camera.core.SurfaceRequest;
import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class SurfaceProcessorBinder implements SurfaceRequest.TransformationInfoListener, CallbackToFutureAdapter.Resolver {
    public final Object owner;
    public final Object request;

    public SurfaceProcessorBinder(Object owner, Object request) {
        this.owner = owner;
        this.request = request;
    }

    @Override // androidx.concurrent.futures.CallbackToFutureAdapter.Resolver
    public Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        return InternalImageProcessor.a((InternalImageProcessor) this.owner, (ImageProcessor.Request) this.request, completer);
    }

    @Override // androidx.camera.core.SurfaceRequest.TransformationInfoListener
    public void onTransformationInfoUpdate(SurfaceRequest.TransformationInfo transformationInfo) {
        DefaultSurfaceProcessor.f((DefaultSurfaceProcessor) this.owner, (SurfaceRequest) this.request, transformationInfo);
    }
}
