/*
 * Receives permission outcomes: a granted list, a cancellation, or granted, denied and pending
 * lists.
 */
package app.permission;

import java.util.List;

public interface PermissionCallbacks {

    void onPermissionsGranted(List granted);

    void onPermissionsCancelled();

    void onPermissionsResult(List granted, List denied, List pending);
}
