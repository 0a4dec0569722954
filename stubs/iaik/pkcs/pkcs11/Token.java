/*
 * Stand-in for the PKCS#11 wrapper's token; the calls go to the JDK's
 * sun.security.pkcs11.wrapper.PKCS11.
 */
package iaik.pkcs.pkcs11;

import static sun.security.pkcs11.wrapper.PKCS11Constants.CKF_RW_SESSION;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKF_SERIAL_SESSION;

import sun.security.pkcs11.wrapper.CK_NOTIFY;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

public class Token {
    final Slot slot;

    Token(Slot slot) {
        this.slot = slot;
    }

    public Slot getSlot() {
        return slot;
    }

    /** The token info. */
    public TokenInfo getTokenInfo() throws TokenException {
        try {
            return new TokenInfo(slot.module.pkcs11.C_GetTokenInfo(slot.id));
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    /** Opens a session. */
    public Session openSession(boolean serialSession, boolean rwSession, Object application, Object notify) throws TokenException {
        long flags = (serialSession ? CKF_SERIAL_SESSION : 0) | (rwSession ? CKF_RW_SESSION : 0);
        try {
            return new Session(this, slot.module.pkcs11.C_OpenSession(slot.id, flags, application, (CK_NOTIFY) notify));
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }
}
