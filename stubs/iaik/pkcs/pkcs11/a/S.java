/*
 * Stand-in for the PKCS#11 wrapper's object, which stands here under an obfuscated name: an
 * object on a token, read through the JDK's sun.security.pkcs11.wrapper.PKCS11. The no-argument
 * instances of its subclasses are search templates for their object class.
 */
package iaik.pkcs.pkcs11.a;

import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_CERTIFICATE_TYPE;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_CLASS;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_ID;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_VALUE;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKC_X_509;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKO_CERTIFICATE;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKO_PRIVATE_KEY;

import iaik.pkcs.pkcs11.j;
import iaik.pkcs.pkcs11.n;

public class S {
    private final long handle;

    S(long handle) {
        this.handle = handle;
    }

    /** The object's handle. */
    public long a() {
        return handle;
    }

    /** The object class that a search with this template asks for; null for every object. */
    public Long objectClass() {
        return null;
    }

    /** The object at the handle: an ag for an X.509 certificate, a U for a private key. */
    public static S a(j session, long handle) throws n {
        long objectClass = (Long) session.attributes(handle, CKA_CLASS)[0];
        if (objectClass == CKO_PRIVATE_KEY) {
            return new U(handle, new ByteArrayAttribute(session.attributes(handle, CKA_ID)[0]));
        }
        if (objectClass != CKO_CERTIFICATE) {
            return new S(handle);
        }
        if ((Long) session.attributes(handle, CKA_CERTIFICATE_TYPE)[0] != CKC_X_509) {
            return new m(handle);
        }
        Object[] values = session.attributes(handle, CKA_ID, CKA_VALUE);
        return new ag(handle, new ByteArrayAttribute(values[0]), new ByteArrayAttribute(values[1]));
    }
}
