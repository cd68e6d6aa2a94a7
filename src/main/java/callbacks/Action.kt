package callbacks

/** An action run without arguments, e.g. a button press on the incoming-call screen. */
interface Action : () -> Any?
