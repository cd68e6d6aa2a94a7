/*
 * Exposes the shared ContactHostApiSetup singleton as the constant contactHostApi for
 * implementers.
 */
package app.channel2;

public interface ContactHostApiConstants {
    ContactHostApiSetup contactHostApi = ContactHostApiSetup.INSTANCE;
}
