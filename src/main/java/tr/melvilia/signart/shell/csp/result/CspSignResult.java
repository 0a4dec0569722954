/*
 * Holds what a native signing call reports: a success flag, a status code and message, a numeric
 * error value, a size and the signature bytes. CspShell.sign reads only the flag, code, message
 * and signature; the other two fields appear only in toString.
 */
package tr.melvilia.signart.shell.csp.result;

import tr.melvilia.signart.shell.csp.CspUtil;

/**
 * The outcome of a native CSP signing call; the native side sets the fields. toString gives them
 * one to a line, joined by CRLF, the signature in base64.
 */
public final class CspSignResult 
{   
        private boolean result;
        private String statusCode;
        private String statusMessage;
        private int winError;
        /**
         * Set apart from signature, and nothing here checks it against signature.length.
         */
        private int signatureSize;
        private byte[] signature;

        public CspSignResult() {}
        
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

        public final byte[] getSignature()
        {
            return this.signature;
        }

        /**
         * The first line ends with a space before its CRLF, and a null signature prints as "null".
         */
        public final String toString() 
        {
            return new StringBuilder().append("result=").append(result).append(" \r\n").
                                       append("statusCode=").append(statusCode).append("\r\n").
                                       append("statusMessage=").append(statusMessage).append("\r\n").
                                       append("winError=").append(winError).append("\r\n").
                                       append("signatureSize=").append(signatureSize).append("\r\n").
                                       append("signature=").append(signature == null ? null : CspUtil.encodeBase64(signature, CspUtil.DONT_BREAK_LINES)).toString();
        }
 }
