/*
 * Stand-in for the PKCS#11 wrapper's X.509 certificate object, which stands here under an
 * obfuscated name. Its static a(session, handle), from S, reads an object from the token.
 */
package iaik.pkcs.pkcs11.a;

public class ag extends m {
    private final ByteArrayAttribute id;
    private final ByteArrayAttribute value;

    ag(long handle, ByteArrayAttribute id, ByteArrayAttribute value) {
        super(handle);
        this.id = id;
        this.value = value;
    }

    /** CKA_ID. */
    public ByteArrayAttribute a_7() {
        return id;
    }

    /** CKA_VALUE, the DER encoding. */
    public ByteArrayAttribute b() {
        return value;
    }
}
