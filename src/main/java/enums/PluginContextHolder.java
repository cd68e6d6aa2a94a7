package enums;

/**
 * R8's merged values() of the enums without sources here: values(n) gives a copy of the
 * constants of the enum with n constants. flow.delegate.KeyCodeMap sizes its table from the
 * nine-constant one.
 */
public final class PluginContextHolder {
    private PluginContextHolder() {
    }

    public static Object[] values(int count) {
        return new Object[count];
    }
}
