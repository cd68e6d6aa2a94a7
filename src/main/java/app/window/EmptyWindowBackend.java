/*
 * Answers each registration at once with a j_2 built from u_2.a and stores no listener, so removal
 * has nothing to do.
 */
package app.window;

import android.content.Context;

import bl.u_2;

import k6.i_2;
import k6.j_2;

public final class EmptyWindowBackend implements l6.a_2 {
    @Override
    public final void a(Context context, e4.a_2 request, i_2 result) {
        result.accept(new j_2(u_2.a));
    }

    @Override
    public final void b(i_2 result) {
    }
}
