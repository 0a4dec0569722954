/*
 * Stand-in for the PKCS#11 wrapper's slot, which stands here under an obfuscated name; the calls
 * go to the JDK's sun.security.pkcs11.wrapper.PKCS11.
 */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

public class k {
    final d module;
    final long id;

    k(d module, long id) {
        this.module = module;
        this.id = id;
    }

    public d a() {
        return module;
    }

    /** The slot info. */
    public l a_6() throws n {
        try {
            return new l(module.pkcs11.C_GetSlotInfo(id));
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    /** The token in this slot, or null when none is present. */
    public m a_7() throws n {
        return a_6().a_5() ? new m(this) : null;
    }
}
