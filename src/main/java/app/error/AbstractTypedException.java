/*
 * An abstract subtype whose implicit constructor calls TypedException's no-argument form, giving
 * kind 7.
 */
package app.error;

public abstract class AbstractTypedException extends TypedException {
}
