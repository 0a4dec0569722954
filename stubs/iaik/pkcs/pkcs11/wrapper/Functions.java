/*
 * Stand-in for the PKCS#11 wrapper's Functions: the hex form that keys ExceptionMessages.
 */
package iaik.pkcs.pkcs11.wrapper;

public class Functions {

    /** The value as 8 upper-case hex digits, for example 000000A0. */
    public static String toFullHexString(int value) {
        return String.format("%08X", value);
    }
}
