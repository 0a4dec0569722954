/*
 * Stand-in for the PKCS#11 wrapper's initialize-arguments type, which stands here under an
 * obfuscated name; a_2 implements it over the JDK's CK_C_INITIALIZE_ARGS.
 */
package iaik.pkcs.pkcs11;

public interface b_2 {
}
