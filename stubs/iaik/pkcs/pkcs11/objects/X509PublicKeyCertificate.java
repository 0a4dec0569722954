/*
 * Stand-in for the PKCS#11 wrapper's X.509 certificate object. Its static getInstance(session,
 * handle), from PKCS11Object, reads an object from the token.
 */
package iaik.pkcs.pkcs11.objects;

public class X509PublicKeyCertificate extends Certificate {
    private final ByteArrayAttribute id;
    private final ByteArrayAttribute value;

    X509PublicKeyCertificate(long handle, ByteArrayAttribute id, ByteArrayAttribute value) {
        super(handle);
        this.id = id;
        this.value = value;
    }

    /** CKA_ID. */
    public ByteArrayAttribute getId() {
        return id;
    }

    /** CKA_VALUE, the DER encoding. */
    public ByteArrayAttribute getValue() {
        return value;
    }
}
