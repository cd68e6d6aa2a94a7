/*
 * Unchecked base exception for ble errors; its constructors forward message and cause to
 * RuntimeException.
 */
package ble;

public class BleException extends RuntimeException {
    public BleException() {
    }

    public BleException(String message) {
        super(message);
    }

    public BleException(String message, Throwable cause) {
        super(message, cause);
    }
}
