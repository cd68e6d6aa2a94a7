/*
 * Holds two shared popup menu items, "Text" and "EditableText", each bound to the ActionTarget
 * constant of the same kind.
 */
package accessibility.action;

public abstract class TextActions {
    public static final MenuItemPopup textAction = new MenuItemPopup("Text", ActionTarget.TEXT);
    public static final MenuItemPopup editableTextAction = new MenuItemPopup("EditableText", ActionTarget.EDITABLE_TEXT);
}
