/*
 * Stand-in for the PKCS#11 wrapper's checked exception. The stand-in wrapper hands its calls on to
 * the JDK's sun.security.pkcs11.wrapper.PKCS11.
 */
package iaik.pkcs.pkcs11;

public class TokenException extends Exception {

    public TokenException(String message, Throwable cause) {
        super(message, cause);
    }
}
