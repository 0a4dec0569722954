/*
 * Stand-in for the PKCS#11 wrapper's session; the calls go to the JDK's
 * sun.security.pkcs11.wrapper.PKCS11.
 */
package iaik.pkcs.pkcs11;

import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_CLASS;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKU_SO;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKU_USER;

import java.util.Arrays;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.PKCS11;

import iaik.pkcs.pkcs11.objects.PKCS11Object;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

public class Session {
    private final Token token;
    private final PKCS11 pkcs11;
    private final long handle;

    Session(Token token, long handle) {
        this.token = token;
        this.pkcs11 = token.slot.module.pkcs11;
        this.handle = handle;
    }

    /** Closes the session. */
    public void closeSession() throws TokenException {
        try {
            pkcs11.C_CloseSession(handle);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    /** Logs out. */
    public void logout() throws TokenException {
        try {
            pkcs11.C_Logout(handle);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    /** Logs in as the user, or else as the security officer; a null PIN for a protected authentication path. */
    public void login(boolean user, char[] pin) throws TokenException {
        try {
            pkcs11.C_Login(handle, user ? CKU_USER : CKU_SO, pin);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    /** Starts a search for the objects of the template's class. */
    public void findObjectsInit(PKCS11Object template) throws TokenException {
        // Only the template's object class goes into the search, unlike the wrapper's Session,
        // which passes every attribute set in the template.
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
    public PKCS11Object[] findObjects(int max) throws TokenException {
        long[] handles;
        try {
            handles = pkcs11.C_FindObjects(handle, max);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
        PKCS11Object[] objects = new PKCS11Object[handles.length];
        for (int i = 0; i < handles.length; i++) {
            objects[i] = PKCS11Object.getInstance(this, handles[i]);
        }
        return objects;
    }

    /** Ends the search. */
    public void findObjectsFinal() throws TokenException {
        try {
            pkcs11.C_FindObjectsFinal(handle);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    public Token getToken() {
        return token;
    }

    /** Starts signing with the key. */
    public void signInit(Mechanism mechanism, PrivateKey key) throws TokenException {
        try {
            pkcs11.C_SignInit(handle, new CK_MECHANISM(mechanism.mechanism), key.getObjectHandle());
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    public byte[] sign(byte[] data) throws TokenException {
        try {
            return pkcs11.C_Sign(handle, data);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    /** Starts decrypting with the key. */
    public void decryptInit(Mechanism mechanism, PrivateKey key) throws TokenException {
        try {
            pkcs11.C_DecryptInit(handle, new CK_MECHANISM(mechanism.mechanism), key.getObjectHandle());
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    public byte[] decrypt(byte[] data) throws TokenException {
        byte[] clear = new byte[data.length];
        try {
            int length = pkcs11.C_Decrypt(handle, 0, data, 0, data.length, 0, clear, 0, clear.length);
            return Arrays.copyOf(clear, length);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    /** The values of an object's attributes, in the order of their types. */
    public Object[] attributes(long object, long... types) throws TokenException {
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
