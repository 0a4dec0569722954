/*
 * Stand-in for the PKCS#11 wrapper's session, which stands here under an obfuscated name; the
 * calls go to the JDK's sun.security.pkcs11.wrapper.PKCS11.
 */
package iaik.pkcs.pkcs11;

import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_CLASS;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKU_SO;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKU_USER;

import java.util.Arrays;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.PKCS11;

import iaik.pkcs.pkcs11.a.S;
import iaik.pkcs.pkcs11.a.U;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

public class j {
    private final m token;
    private final PKCS11 pkcs11;
    private final long handle;

    j(m token, long handle) {
        this.token = token;
        this.pkcs11 = token.slot.module.pkcs11;
        this.handle = handle;
    }

    /** Closes the session. */
    public void a() throws n {
        try {
            pkcs11.C_CloseSession(handle);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    /** Logs out. */
    public void c() throws n {
        try {
            pkcs11.C_Logout(handle);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    /** Logs in as the user, or else as the security officer; a null PIN for a protected authentication path. */
    public void a(boolean user, char[] pin) throws n {
        try {
            pkcs11.C_Login(handle, user ? CKU_USER : CKU_SO, pin);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    /** Starts a search for the objects of the template's class. */
    public void a(S template) throws n {
        Long objectClass = template.objectClass();
        CK_ATTRIBUTE[] attributes = objectClass == null ? new CK_ATTRIBUTE[0]
                : new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(CKA_CLASS, objectClass.longValue()) };
        try {
            pkcs11.C_FindObjectsInit(handle, attributes);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    /** At most max of the objects found. */
    public S[] a(int max) throws n {
        long[] handles;
        try {
            handles = pkcs11.C_FindObjects(handle, max);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
        S[] objects = new S[handles.length];
        for (int i = 0; i < handles.length; i++) {
            objects[i] = S.a(this, handles[i]);
        }
        return objects;
    }

    /** Ends the search. */
    public void b() throws n {
        try {
            pkcs11.C_FindObjectsFinal(handle);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    public m a_7() {
        return token;
    }

    /** Starts signing with the key. */
    public void b(c mechanism, U key) throws n {
        try {
            pkcs11.C_SignInit(handle, new CK_MECHANISM(mechanism.mechanism), key.a());
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    public byte[] b(byte[] data) throws n {
        try {
            return pkcs11.C_Sign(handle, data);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    /** Starts decrypting with the key. */
    public void a(c mechanism, U key) throws n {
        try {
            pkcs11.C_DecryptInit(handle, new CK_MECHANISM(mechanism.mechanism), key.a());
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    public byte[] a(byte[] data) throws n {
        byte[] clear = new byte[data.length];
        try {
            int length = pkcs11.C_Decrypt(handle, 0, data, 0, data.length, 0, clear, 0, clear.length);
            return Arrays.copyOf(clear, length);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    /** The values of an object's attributes, in the order of their types. */
    public Object[] attributes(long object, long... types) throws n {
        CK_ATTRIBUTE[] attributes = new CK_ATTRIBUTE[types.length];
        for (int i = 0; i < types.length; i++) {
            attributes[i] = new CK_ATTRIBUTE(types[i]);
        }
        try {
            pkcs11.C_GetAttributeValue(handle, object, attributes);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = attributes[i].pValue;
        }
        return values;
    }
}
