package permissionpolicy;

import app.permission.SdkPermissionPolicy;

/** The media permission policy from SDK 34 on. */
public final class Sdk34PermissionPolicy implements SdkPermissionPolicy {
}
