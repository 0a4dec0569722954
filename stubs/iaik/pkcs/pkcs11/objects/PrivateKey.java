/*
 * Stand-in for the PKCS#11 wrapper's private key object; its no-argument instance is the search
 * template for private keys.
 */
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.CKO_PRIVATE_KEY;

public class PrivateKey extends PKCS11Object {
    private final ByteArrayAttribute id;

    public PrivateKey() {
        this(-1, null);
    }

    PrivateKey(long handle, ByteArrayAttribute id) {
        super(handle);
        this.id = id;
    }

    /** CKA_ID. */
    public ByteArrayAttribute getId() {
        return id;
    }

    @Override
    public Long objectClass() {
        return CKO_PRIVATE_KEY;
    }
}
