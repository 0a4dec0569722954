/*
 * Stand-in for the PKCS#11 wrapper's mechanism.
 */
package iaik.pkcs.pkcs11;

import static sun.security.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS;

public class Mechanism {
    /** RSA PKCS#1. */
    public static final Mechanism RSA_PKCS = new Mechanism(CKM_RSA_PKCS);

    final long mechanism;

    private Mechanism(long mechanism) {
        this.mechanism = mechanism;
    }
}
