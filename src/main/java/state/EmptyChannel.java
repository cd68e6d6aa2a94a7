/*
 * A stateless CallError, shared through INSTANCE.
 */
package state;

public final class EmptyChannel implements CallError {

    public static final EmptyChannel INSTANCE = new EmptyChannel();
}
