/*
 * Stand-in for the PKCS#11 wrapper's certificate object; its no-argument instance is the search
 * template for certificates.
 */
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.CKO_CERTIFICATE;

public class Certificate extends PKCS11Object {

    public Certificate() {
        this(-1);
    }

    Certificate(long handle) {
        super(handle);
    }

    @Override
    public Long objectClass() {
        return CKO_CERTIFICATE;
    }
}
