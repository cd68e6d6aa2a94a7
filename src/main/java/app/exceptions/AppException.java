/*
 * Abstract base for the application's unchecked exceptions; it adds no members.
 */
package app.exceptions;

public abstract class AppException extends RuntimeException {
}
