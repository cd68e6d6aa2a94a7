/*
 * Holds media permission request state and picks a permission policy from the running SDK level
 * once, at construction. The request, granted and denied lists start empty, and the activity,
 * application and callback are public for other code to set.
 */
package app.permission;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.provider.MediaStore;

import java.util.ArrayList;

import permissionpolicy.PreSdk34PermissionPolicy;
import permissionpolicy.Sdk34PermissionPolicy;

/*
 * Media permission state; the permission policy is chosen by SDK level.
 */
public final class MediaPermissionManager {

    public Activity activity;

    public Application application;

    public final SdkPermissionPolicy policy;

    public PermissionCallbacks callback;

    public final ArrayList requests = new ArrayList();

    public final ArrayList grantedItems = new ArrayList();

    public final ArrayList deniedItems = new ArrayList();

    public MediaPermissionManager() {
        int sdk = Build.VERSION.SDK_INT;
        SdkPermissionPolicy selected;
        // SDK 32 and below get policy variant 0, SDK 33 variant 1, and 34 and above the SDK 34
        // policy; on SDK 30 the first branch runs.
        if (sdk < 33) {
            selected = new PreSdk34PermissionPolicy(0);
        } else if (sdk == 33) {
            selected = new PreSdk34PermissionPolicy(1);
        } else {
            if (34 > sdk || sdk >= Integer.MAX_VALUE) {
                throw new UnsupportedOperationException("This sdk version is not supported yet.");
            }
            selected = new Sdk34PermissionPolicy();
        }
        this.policy = selected;
    }

    /**
     * MediaStore.canManageMedia needs API 31, so older devices get false without calling it.
     */
    public static boolean canManageMedia(Context context) {
        if (Build.VERSION.SDK_INT < 31) {
            return false;
        }
        return MediaStore.canManageMedia(context);
    }
}
