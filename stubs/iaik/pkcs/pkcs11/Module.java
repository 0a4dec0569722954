/*
 * Stand-in for the PKCS#11 wrapper's module. It hands every call on to the JDK's own PKCS#11
 * wrapper, sun.security.pkcs11.wrapper.PKCS11 (module jdk.crypto.cryptoki), which loads its own
 * native part. The JDK connects one PKCS11 object per path and keeps its C_Initialize to itself, so
 * that is reached through reflection; it needs --add-opens
 * jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED (Add-Opens in the jar).
 */
package iaik.pkcs.pkcs11;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import sun.security.pkcs11.wrapper.PKCS11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

public class Module {
    final PKCS11 pkcs11;
    private final String path;

    private Module(String path, PKCS11 pkcs11) {
        this.path = path;
        this.pkcs11 = pkcs11;
    }

    /** Loads the module; IOException when it can't be loaded. */
    public static Module getInstance(String modulePath) throws IOException {
        try {
            return new Module(modulePath, PKCS11.getInstance(modulePath, "C_GetFunctionList", null, true));
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new IOException(e);
        }
    }

    /** The JDK loads its own native wrapper, so wrapperPath is not needed. */
    public static Module getInstance(String modulePath, String wrapperPath) throws IOException {
        return getInstance(modulePath);
    }

    /** Initializes the module; null gives no arguments. */
    public void initialize(InitializeArgs args) throws TokenException {
        try {
            Method initialize = PKCS11.class.getDeclaredMethod("C_Initialize", Object.class);
            initialize.setAccessible(true);
            initialize.invoke(pkcs11, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof sun.security.pkcs11.wrapper.PKCS11Exception) {
                throw new PKCS11Exception((sun.security.pkcs11.wrapper.PKCS11Exception) e.getCause());
            }
            throw new TokenException("C_Initialize failed", e.getCause());
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new TokenException("C_Initialize is not reachable", e);
        }
    }

    /** Finalizes the module. */
    public void finalize(Object reserved) throws TokenException {
        try {
            pkcs11.C_Finalize(reserved);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    /** The slots, only those with a token when tokenPresent is set. */
    public Slot[] getSlotList(boolean tokenPresent) throws TokenException {
        try {
            long[] ids = pkcs11.C_GetSlotList(tokenPresent);
            Slot[] slots = new Slot[ids.length];
            for (int i = 0; i < ids.length; i++) {
                slots[i] = new Slot(this, ids[i]);
            }
            return slots;
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    @Override
    public String toString() {
        return path;
    }
}
