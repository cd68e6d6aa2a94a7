/*
 * Wraps a stored callback as a Function1 whose invoke forwards it, with the argument cast to Void,
 * to one of two GoogleSignInPlugin.Delegate statics chosen by the index.
 */
package io.flutter.plugins.googlesignin;

import kotlin.jvm.functions.Function1;

public final class GoogleSignInDelegateFunction implements Function1 {

    public final int index;

    public final Function1 callback;

    public GoogleSignInDelegateFunction(int i, Function1 callback) {
        this.index = i;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object obj) {
        // Index 0 selects b; any other index, negatives included, selects g.
        switch (index) {
            case 0:
                return GoogleSignInPlugin.Delegate.b(callback, (Void) obj);
            default:
                return GoogleSignInPlugin.Delegate.g(callback, (Void) obj);
        }
    }
}
