package permissionpolicy;

import app.permission.SdkPermissionPolicy;

/** The media permission policy below SDK 34: level 0 below SDK 33, level 1 on SDK 33. */
public final class PreSdk34PermissionPolicy implements SdkPermissionPolicy {
    public final int level;

    public PreSdk34PermissionPolicy(int level) {
        this.level = level;
    }
}
