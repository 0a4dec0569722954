/*
 * Stand-in for the PKCS#11 wrapper's slot info: the JDK's CK_SLOT_INFO.
 */
package iaik.pkcs.pkcs11;

import static sun.security.pkcs11.wrapper.PKCS11Constants.CKF_TOKEN_PRESENT;

import sun.security.pkcs11.wrapper.CK_SLOT_INFO;

public class SlotInfo {
    private final CK_SLOT_INFO info;

    SlotInfo(CK_SLOT_INFO info) {
        this.info = info;
    }

    /** The slot description. */
    public String getSlotDescription() {
        return new String(info.slotDescription);
    }

    /** Whether a token is present. */
    public boolean isTokenPresent() {
        return (info.flags & CKF_TOKEN_PRESENT) != 0;
    }
}
