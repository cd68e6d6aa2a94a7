package actionmode

/** A running action mode (AppCompat's ActionMode). */
interface ModeHandle
