package tr.melvilia.signart.shell.csp.result;

/**
 * toString always gives fixed text: result false, null status fields, winError 0, signatureSize 0
 * and a null signature, with lines joined by CRLF.
 */
public final class CspSignResult 
{   
        public CspSignResult() {}
        
        public final String toString() 
        {
            return new StringBuilder().append("result=").append(false).append(" \r\n").
                                       append("statusCode=").append((String)null).append("\r\n").
                                       append("statusMessage=").append((String)null).append("\r\n").
                                       append("winError=").append(0).append("\r\n").
                                       append("signatureSize=").append(0).append("\r\n").
                                       append("signature=").append((Object)null).toString();
        }
 }
