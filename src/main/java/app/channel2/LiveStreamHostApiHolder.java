package app.channel2;

public interface LiveStreamHostApiHolder {

    /**
     * Implicitly static and final: one shared reference to LiveStreamHostApiSetup.INSTANCE.
     */
    LiveStreamHostApiSetup instance = LiveStreamHostApiSetup.INSTANCE;

}
