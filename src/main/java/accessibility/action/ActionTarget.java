package accessibility.action;

/** What an accessibility entry acts on: the text setter, the plain text or the editable text. */
public enum ActionTarget {
    SET_TEXT,
    TEXT,
    EDITABLE_TEXT
}
