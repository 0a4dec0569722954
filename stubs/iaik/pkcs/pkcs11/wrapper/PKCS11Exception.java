/*
 * Stand-in for the PKCS#11 wrapper's PKCS11Exception: an error that a PKCS#11 module returned,
 * taken from the JDK's own wrapper, sun.security.pkcs11.wrapper.
 */
package iaik.pkcs.pkcs11.wrapper;

import iaik.pkcs.pkcs11.TokenException;

public class PKCS11Exception extends TokenException {
    private final long errorCode;

    public PKCS11Exception(sun.security.pkcs11.wrapper.PKCS11Exception cause) {
        super(cause.getMessage(), cause);
        this.errorCode = cause.getErrorCode();
    }

    /** The module's CKR_ code. */
    public long getErrorCode() {
        return errorCode;
    }
}
