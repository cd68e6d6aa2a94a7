/*
 * Lists the supported RSA padding schemes, each pairing a MultiHandler built from a distinct int
 * with an integer code.
 */
package crypto;

public enum RsaPadding {
    RSA_ECB_PKCS1Padding(new MultiHandler(0), 1),
    RSA_ECB_OAEPwithSHA_256andMGF1Padding(new MultiHandler(1), 23);

    public final int code;
    public final MultiHandler spec;

    RsaPadding(MultiHandler spec, int code) {
        this.spec = spec;
        this.code = code;
    }
}
