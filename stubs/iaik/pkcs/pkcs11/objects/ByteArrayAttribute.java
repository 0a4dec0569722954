/*
 * Stand-in for the PKCS#11 wrapper's byte array attribute: a value read from a token.
 */
package iaik.pkcs.pkcs11.objects;

public class ByteArrayAttribute {
    private final byte[] value;

    ByteArrayAttribute(Object value) {
        this.value = (byte[]) value;
    }

    /** The attribute's bytes. */
    public byte[] getByteArrayValue() {
        return value;
    }
}
