package io.flutter.plugins.googlesignin;

import ql.l;

public final class GoogleSignInDelegateFunction implements l {

    public final int index;

    public final l callback;

    /**
     * Takes index first, unlike the reply functions.
     */
    public GoogleSignInDelegateFunction(int i, l callback) {
        this.index = i;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object obj) {
        // Index 0 selects b, and any other index selects g. The argument is cast to Void, so only
        // null passes the cast.
        switch (index) {
            case 0:
                return GoogleSignInPlugin.Delegate.b(callback, (Void) obj);
            default:
                return GoogleSignInPlugin.Delegate.g(callback, (Void) obj);
        }
    }
}
