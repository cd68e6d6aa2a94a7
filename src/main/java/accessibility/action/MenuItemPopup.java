package accessibility.action;

/**
 * A named accessibility entry (AccessibilityActions, TextActions): its label and what it acts on.
 */
public final class MenuItemPopup {
    public final String name;
    public final ActionTarget target;

    public MenuItemPopup(String name, ActionTarget target) {
        this.name = name;
        this.target = target;
    }
}
