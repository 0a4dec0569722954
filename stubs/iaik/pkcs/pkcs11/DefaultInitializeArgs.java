/*
 * Stand-in for the PKCS#11 wrapper's default initialize arguments: the JDK's CK_C_INITIALIZE_ARGS,
 * handed as they are to C_Initialize.
 */
package iaik.pkcs.pkcs11;

import static sun.security.pkcs11.wrapper.PKCS11Constants.CKF_LIBRARY_CANT_CREATE_OS_THREADS;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKF_OS_LOCKING_OK;

import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;

public class DefaultInitializeArgs extends CK_C_INITIALIZE_ARGS implements InitializeArgs {

    /** Whether the library may not create OS threads. */
    public void setLibraryCantCreateOsThreads(boolean cantCreateOsThreads) {
        flags = cantCreateOsThreads ? flags | CKF_LIBRARY_CANT_CREATE_OS_THREADS : flags & ~CKF_LIBRARY_CANT_CREATE_OS_THREADS;
    }

    /** Whether the library may use the OS locking primitives. */
    public void setOsLockingOk(boolean osLockingOk) {
        flags = osLockingOk ? flags | CKF_OS_LOCKING_OK : flags & ~CKF_OS_LOCKING_OK;
    }

    public void setReserved(Object reserved) {
        pReserved = reserved;
    }
}
