/*
 * Stand-in for the PKCS#11 wrapper's certificate object, which stands here under an obfuscated
 * name; its no-argument instance is the search template for certificates.
 */
package iaik.pkcs.pkcs11.a;

import static sun.security.pkcs11.wrapper.PKCS11Constants.CKO_CERTIFICATE;

public class m extends S {

    public m() {
        this(-1);
    }

    m(long handle) {
        super(handle);
    }

    @Override
    public Long objectClass() {
        return CKO_CERTIFICATE;
    }
}
