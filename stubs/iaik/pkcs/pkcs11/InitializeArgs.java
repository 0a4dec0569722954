/*
 * Stand-in for the PKCS#11 wrapper's initialize-arguments type; DefaultInitializeArgs implements it
 * over the JDK's CK_C_INITIALIZE_ARGS.
 */
package iaik.pkcs.pkcs11;

public interface InitializeArgs {
}
