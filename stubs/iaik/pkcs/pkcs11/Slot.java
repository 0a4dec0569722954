/*
 * Stand-in for the PKCS#11 wrapper's slot; the calls go to the JDK's
 * sun.security.pkcs11.wrapper.PKCS11.
 */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

public class Slot {
    final Module module;
    final long id;

    Slot(Module module, long id) {
        this.module = module;
        this.id = id;
    }

    public Module getModule() {
        return module;
    }

    /** The slot info. */
    public SlotInfo getSlotInfo() throws TokenException {
        try {
            return new SlotInfo(module.pkcs11.C_GetSlotInfo(id));
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    /** The token in this slot, or null when none is present. */
    public Token getToken() throws TokenException {
        return getSlotInfo().isTokenPresent() ? new Token(this) : null;
    }
}
