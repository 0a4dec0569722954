/*
 * Carries a CSP failure with a string code beside its message and cause; the code is set once at
 * construction and read back through getErrorCode.
 */
package tr.melvilia.signart.shell.csp;

/**
 * An error of the CSP back end, with the code that its native side or CspShell gives.
 */
public final class CspException extends Exception
{
    private final String errorCode;

    public CspException(String errorCode, String message, Throwable cause)
    {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public final String getErrorCode()
    {
        return this.errorCode;
    }
}
