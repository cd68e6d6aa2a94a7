package app.permission;

/** The media permissions that a MediaPermissionManager asks for, chosen by SDK level. */
public interface SdkPermissionPolicy {
}
