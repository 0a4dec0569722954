/*
 * Stand-in for the PKCS#11 wrapper's checked exception, which stands here under an obfuscated
 * name. The stand-in wrapper hands its calls on to the JDK's sun.security.pkcs11.wrapper.PKCS11.
 */
package iaik.pkcs.pkcs11;

public class n extends Exception {

    public n(String message, Throwable cause) {
        super(message, cause);
    }
}
