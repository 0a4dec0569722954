/*
 * Stand-in for the PKCS#11 wrapper's mechanism, which stands here under an obfuscated name.
 */
package iaik.pkcs.pkcs11;

import static sun.security.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS;

public class c {
    /** RSA PKCS#1. */
    public static final c a = new c(CKM_RSA_PKCS);

    final long mechanism;

    private c(long mechanism) {
        this.mechanism = mechanism;
    }
}
