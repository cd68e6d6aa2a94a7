package editing;

/** Settings shared by every picture editor screen; there is one instance per process. */
public final class EditorSettings {

    private static volatile EditorSettings instance;

    private EditorSettings() {
    }

    public static EditorSettings getInstance() {
        if (instance == null) {
            synchronized (EditorSettings.class) {
                if (instance == null) {
                    instance = new EditorSettings();
                }
            }
        }
        return instance;
    }
}
