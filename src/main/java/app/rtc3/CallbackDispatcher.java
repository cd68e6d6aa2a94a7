/*
 * Adapts a two-argument Kotlin function to a BiConsumer. The classId given at construction decides
 * which concrete type the target is cast to, and accept passes both arguments through to that
 * target's invoke.
 */
package app.rtc3;

import app.dispatch.ReferenceInvoker;
import java.util.function.BiConsumer;
import kotlin.jvm.functions.Function2;

public final class CallbackDispatcher implements BiConsumer {

    public final int classId;

    public final Function2 target;

    public CallbackDispatcher(Function2 target, int i) {
        this.classId = i;
        this.target = target;
    }

    public final void accept(Object obj, Object obj2) {
        // Ids 1 to 3 all use ForwardingCallback. Any id outside 0 to 4 treats the target as
        // QuarantineReaper and casts the arguments to Boolean and Throwable, so a wrong id or
        // argument type fails with ClassCastException.
        switch (this.classId) {
            case 0:
                ((ReferenceInvoker) this.target).invoke(obj, obj2);
                return;
            case 1:
                ((ForwardingCallback) this.target).invoke(obj, obj2);
                return;
            case 2:
                ((ForwardingCallback) this.target).invoke(obj, obj2);
                return;
            case 3:
                ((ForwardingCallback) this.target).invoke(obj, obj2);
                return;
            case 4:
                ((com.pedro.library.base.k_2) this.target).invoke(obj, obj2);
                return;
            default:
                ((QuarantineReaper) this.target).invoke((Boolean) obj, (Throwable) obj2);
                return;
        }
    }
}
