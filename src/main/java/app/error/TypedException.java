/*
 * An unchecked exception carrying an int kind that is set by its constructor. Some constructors
 * take the kind from the caller; others fix it and build their own message. Any kind-13 exception
 * skips stack-trace capture. Kind 16 always reports a fixed header as its message.
 */
package app.error;

import android.os.Parcel;

import java.util.Arrays;

public class TypedException extends RuntimeException {
    /**
     * The fixed-kind constructors use 3, 7, 12, 14 and 17.
     */
    public final int kind;

    public TypedException(int kind) {
        // Kind 13 skips capturing a stack trace.
        super(null, null, true, kind != 13);
        this.kind = kind;
    }

    @Override
    public String getMessage() {
        return switch (kind) {
            case 16 -> "Chain of Causes for CompositeException In Order Received =>";
            // Other kinds return the stored message. For the Throwable constructor that is the
            // cause's toString, or null when there is no cause.
            default -> super.getMessage();
        };
    }

    public TypedException(Throwable cause) {
        super(cause);
        this.kind = 17;
    }

    public TypedException(
            int kind,
            String message,
            Throwable cause) {
        super(message, cause, true, kind != 13);
        this.kind = kind;
    }

    public TypedException(String message, int kind) {
        super(message, null, true, kind != 13);
        this.kind = kind;
    }

    public TypedException() {
        super("Requires API level 31");
        this.kind = 7;
    }

    /**
     * For example, name "x", expected ["a","b"] and available ["c"] produce "Could not find 'x'.
     * Looked for: [a, b], but only found: [c]."
     */
    public TypedException(String name, String[] expected, String[] available) {
        super("Could not find '" + name + "'. " +
                "Looked for: " + Arrays.toString(expected) + ", " +
                "but only found: " + Arrays.toString(available) + ".");
        this.kind = 12;
    }

    /**
     * The boolean is ignored; the result has no message and kind 3.
     */
    public TypedException(boolean unused) {
        super();
        this.kind = 3;
    }

    public TypedException(String message, Parcel parcel) {
        // Appends the parcel state, for example " Parcel: pos=8 size=32".
        super(message + " Parcel: pos=" + parcel.dataPosition() + " size=" + parcel.dataSize());
        this.kind = 14;
    }
}
