/*
 * Stand-in for the PKCS#11 wrapper's token info: the JDK's CK_TOKEN_INFO.
 */
package iaik.pkcs.pkcs11;

import static sun.security.pkcs11.wrapper.PKCS11Constants.CKF_PROTECTED_AUTHENTICATION_PATH;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKF_USER_PIN_FINAL_TRY;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKF_USER_PIN_LOCKED;

import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;

public class TokenInfo {
    private final CK_TOKEN_INFO info;

    TokenInfo(CK_TOKEN_INFO info) {
        this.info = info;
    }

    /** The label. */
    public String getLabel() {
        return new String(info.label);
    }

    /** Whether the token has a protected authentication path. */
    public boolean isProtectedAuthenticationPath() {
        return (info.flags & CKF_PROTECTED_AUTHENTICATION_PATH) != 0;
    }

    /** Whether the next wrong user PIN locks it. */
    public boolean isUserPinFinalTry() {
        return (info.flags & CKF_USER_PIN_FINAL_TRY) != 0;
    }

    /** Whether the user PIN is locked. */
    public boolean isUserPinLocked() {
        return (info.flags & CKF_USER_PIN_LOCKED) != 0;
    }
}
