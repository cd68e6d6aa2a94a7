/*
 * Dispatches to a CountdownView: kind 0 posts a tick, and every other kind schedules the next
 * frame.
 */
package agora.engine;

public final class DeferredAction implements Runnable {

    public final int kind;

    public final CountdownView target;


    @Override
    public void run() {
        if (this.kind == 0) target.postTick();
        else
            target.scheduleNextFrame();
    }

    public DeferredAction(CountdownView target, int kind) {
        this.kind = kind;
        this.target = target;
    }
}
