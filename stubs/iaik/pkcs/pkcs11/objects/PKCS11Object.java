/*
 * Stand-in for the PKCS#11 wrapper's object: an object on a token, read through the JDK's
 * sun.security.pkcs11.wrapper.PKCS11. The no-argument instances of its subclasses are search
 * templates for their object class.
 */
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_CERTIFICATE_TYPE;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_CLASS;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_ID;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_VALUE;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKC_X_509;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKO_CERTIFICATE;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKO_PRIVATE_KEY;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;

public class PKCS11Object {
    private final long handle;

    PKCS11Object(long handle) {
        this.handle = handle;
    }

    /** The object's handle. */
    public long getObjectHandle() {
        return handle;
    }

    /** The object class that a search with this template asks for; null for every object. */
    public Long objectClass() {
        return null;
    }

    /** The object at the handle: an X509PublicKeyCertificate for an X.509 certificate, a PrivateKey
     * for a private key. */
    public static PKCS11Object getInstance(Session session, long handle) throws TokenException {
        // Only CKA_ID, plus CKA_VALUE for X.509 certificates, is read, and keys never get a
        // key-type subclass, unlike the wrapper, which reads every attribute and builds e.g.
        // RSAPrivateKey.
        long objectClass = (Long) session.attributes(handle, CKA_CLASS)[0];
        if (objectClass == CKO_PRIVATE_KEY) {
            return new PrivateKey(handle, new ByteArrayAttribute(session.attributes(handle, CKA_ID)[0]));
        }
        if (objectClass != CKO_CERTIFICATE) {
            return new PKCS11Object(handle);
        }
        if ((Long) session.attributes(handle, CKA_CERTIFICATE_TYPE)[0] != CKC_X_509) {
            return new Certificate(handle);
        }
        Object[] values = session.attributes(handle, CKA_ID, CKA_VALUE);
        return new X509PublicKeyCertificate(handle, new ByteArrayAttribute(values[0]), new ByteArrayAttribute(values[1]));
    }
}
