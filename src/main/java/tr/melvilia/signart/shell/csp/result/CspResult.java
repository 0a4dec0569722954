package tr.melvilia.signart.shell.csp.result;

/**
 * The outcome of a native CSP call; the native side sets the fields. toString gives them one to a
 * line, joined by CRLF.
 */
public final class CspResult
{
    private boolean result;
    private String statusCode;
    private String statusMessage;
    private int winError;

    public CspResult() {}
    
    public final boolean isResult()
    {
        return this.result;
    }

    public final String getStatusCode()
    {
        return this.statusCode;
    }

    public final String getStatusMessage()
    {
        return this.statusMessage;
    }

    public final String toString() 
    {
        return new StringBuilder().append("result=").append(result).append(" \r\n").
                                   append("statusCode=").append(statusCode).append("\r\n").
                                   append("statusMessage=").append(statusMessage).append("\r\n").
                                   append("winError=").append(winError).toString();
    }
}
