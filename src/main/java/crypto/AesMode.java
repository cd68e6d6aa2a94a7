/*
 * Lists the supported AES cipher modes, each pairing a MultiHandler built from a distinct int with
 * an integer code.
 */
package crypto;

public enum AesMode {
    AES_CBC_PKCS7Padding(new MultiHandler(2), 1),
    AES_GCM_NoPadding(new MultiHandler(3), 23);

    public final int code;
    public final MultiHandler spec;

    AesMode(MultiHandler spec, int code) {
        this.spec = spec;
        this.code = code;
    }
}
