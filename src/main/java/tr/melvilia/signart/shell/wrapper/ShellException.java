/*
 * Checked exception carrying an error code beside the message and cause; ShellWrapper copies the
 * back end's code into it.
 */
package tr.melvilia.signart.shell.wrapper;

public final class ShellException extends Exception 
{
    private String errorCode;
    
    /**
     * Leaves the error code and the message null.
     */
    public ShellException() {}
    
    public ShellException(String errorCode, String errorMessage, Throwable throwable) 
    {
        super(errorMessage, throwable);
        this.errorCode = errorCode;
    }
    
    public final String getErrorCode() 
    {
        return this.errorCode;
    }
}
