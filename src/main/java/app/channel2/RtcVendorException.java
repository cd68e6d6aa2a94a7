/*
 * Unchecked exception that keeps its message in its own field, returns it from getMessage, and
 * also holds a fixed vendor string.
 */
package app.channel2;

public final class RtcVendorException extends RuntimeException {

    public final String vendor = "unknown-vendor";

    @Override
    public final String getMessage() {
        return message;
    }

    public final String message;

    public RtcVendorException(String message) {

        this.message = message;

    }

}
