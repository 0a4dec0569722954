/*
 * Stand-in for the PKCS#11 wrapper's private key object, which stands here under an obfuscated
 * name; its no-argument instance is the search template for private keys.
 */
package iaik.pkcs.pkcs11.a;

import static sun.security.pkcs11.wrapper.PKCS11Constants.CKO_PRIVATE_KEY;

public class U extends S {
    private final ByteArrayAttribute id;

    public U() {
        this(-1, null);
    }

    U(long handle, ByteArrayAttribute id) {
        super(handle);
        this.id = id;
    }

    /** CKA_ID. */
    public ByteArrayAttribute a_7() {
        return id;
    }

    @Override
    public Long objectClass() {
        return CKO_PRIVATE_KEY;
    }
}
