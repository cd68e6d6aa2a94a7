/*
 * Holds one shared popup menu item, labelled "SetText", bound to the SET_TEXT action target.
 */
package accessibility.action;

public abstract class AccessibilityActions {
    public static final MenuItemPopup setTextAction = new MenuItemPopup("SetText", ActionTarget.SET_TEXT);
}
