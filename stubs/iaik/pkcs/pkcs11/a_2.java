/*
 * Stand-in for the PKCS#11 wrapper's default initialize arguments, which stand here under an
 * obfuscated name: the JDK's CK_C_INITIALIZE_ARGS, handed as they are to C_Initialize.
 */
package iaik.pkcs.pkcs11;

import static sun.security.pkcs11.wrapper.PKCS11Constants.CKF_LIBRARY_CANT_CREATE_OS_THREADS;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKF_OS_LOCKING_OK;

import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;

public class a_2 extends CK_C_INITIALIZE_ARGS implements b_2 {

    /** Whether the library may not create OS threads. */
    public void b(boolean cantCreateOsThreads) {
        flags = cantCreateOsThreads ? flags | CKF_LIBRARY_CANT_CREATE_OS_THREADS : flags & ~CKF_LIBRARY_CANT_CREATE_OS_THREADS;
    }

    /** Whether the library may use the OS locking primitives. */
    public void a(boolean osLockingOk) {
        flags = osLockingOk ? flags | CKF_OS_LOCKING_OK : flags & ~CKF_OS_LOCKING_OK;
    }

    public void a(Object reserved) {
        pReserved = reserved;
    }
}
