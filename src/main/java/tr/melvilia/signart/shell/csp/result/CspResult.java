package tr.melvilia.signart.shell.csp.result;

/**
 * toString always gives fixed text: result false, null status fields and winError 0, with lines
 * joined by CRLF.
 */
public final class CspResult
{
    public CspResult() {}
    
    public final String toString() 
    {
        return new StringBuilder().append("result=").append(false).append(" \r\n").
                                   append("statusCode=").append((String)null).append("\r\n").
                                   append("statusMessage=").append((String)null).append("\r\n").
                                   append("winError=").append(0).toString();
    }
}
