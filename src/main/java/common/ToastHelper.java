package common;

/**
 * Base of the pipeline step states (State.Ok, State.Eos, State.Wait, State.Retry) that a step's
 * advance returns; each state class gives its own toString.
 */
public abstract class ToastHelper {
}
