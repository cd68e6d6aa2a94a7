/*
 * Adapts a Kotlin Function1 to CameraX's AsyncFunction and to the Play services Tasks
 * OnFailureListener. In both roles it hands the function and the incoming value to a static
 * helper.
 */
package androidx.camera.lifecycle;

import androidx.camera.core.impl.utils.futures.AsyncFunction;

import com.google.android.gms.tasks.OnFailureListener;

import fe.b_2;

import io.flutter.plugins.googlesignin.GoogleSignInPlugin;

import kotlin.jvm.functions.Function1;

public final class CameraProviderCallback implements AsyncFunction, OnFailureListener {
    public final int kind;
    public final Function1 owner;

    public CameraProviderCallback(int kind, Function1 owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override // androidx.camera.core.impl.utils.futures.AsyncFunction
    public b_2 apply(Object input) {
        // apply ignores kind and always forwards to ProcessCameraProvider.a.
        return ProcessCameraProvider.a(this.owner, input);
    }

    @Override // com.google.android.gms.tasks.OnFailureListener
    public void onFailure(Exception exception) {
        int kind = this.kind;
        Function1 owner = this.owner;
        // Kind 1 goes to GoogleSignInPlugin.Delegate.e and kind 2 to Delegate.i. Every other kind,
        // 0 included, goes to Delegate.c.
        switch (kind) {
            case 1:
                GoogleSignInPlugin.Delegate.e(owner, exception);
                return;
            case 2:
                GoogleSignInPlugin.Delegate.i(owner, exception);
                return;
            default:
                GoogleSignInPlugin.Delegate.c(owner, exception);
                return;
        }
    }
}
