/*
 * Loads a native CSP library and calls its three static functions, passing certificates as base64
 * strings. getCertificates turns the strings the library returns into CSP-typed Certificate
 * objects, using one X.509 factory made in the constructor. login and sign encode the given
 * Certificate back to base64, and raise a CspException with the native status code and message
 * when the native result flag is false. The constructor must succeed before any native function
 * can be called, since it is what loads the library.
 */
package tr.melvilia.signart.shell.csp;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;

import tr.melvilia.signart.shell.csp.result.CspResult;
import tr.melvilia.signart.shell.csp.result.CspSignResult;
import tr.melvilia.signart.shell.wrapper.Certificate;

public class CspShell 
{
    private native static Object[] nativeGetCertificates() ;
    
    private native static Object nativeLogin(String encodedCertificate, String pin);
    
    private native static Object nativeSign(String encodedCertificate, byte[] data);
    
    private CertificateFactory certificateFactory;
    
    public CspShell(String libraryPath) throws CspException 
    {
        try 
        {
            // System.load needs an absolute file path; link and security failures are wrapped with
            // an empty code and message.
            System.load(libraryPath);
        }
        catch (UnsatisfiedLinkError e) 
        {
            throw new CspException("", "", e);
        }
        catch (SecurityException e) 
        {        	
            throw new CspException("", "", e);
        }
       
        try 
        {
            this.certificateFactory = CertificateFactory.getInstance("X.509");
        }
        catch (CertificateException e) 
        {
            throw new CspException("", "", e);
        }
    }
    
    /**
     * Returns null without any native call when either argument is null; otherwise the native
     * reply is read as a CspSignResult and its signature is returned only when the result flag is
     * set.
     */
    public final byte[] sign(Certificate certificate, byte[] data) throws CspException 
    {
        if ((certificate != null) && (data != null))
        {
            CspSignResult result = (CspSignResult)CspShell.nativeSign(CspShell.encodeCertificate(certificate.getCertificate()), data);
            if (!result.isResult())
            {
                throw new CspException(result.getStatusCode(), result.getStatusMessage(), null);
            }
            return result.getSignature();
        }
        return null;
    }
    
    public final List getCertificates() throws CspException 
    {
        Object certificates[];
        // A null array from the library gives a null list, not an empty one, so callers must test
        // for null.
        if ((certificates = CspShell.nativeGetCertificates()) == null)
        {
            return null;
        }
        else 
        {
            List certList = new LinkedList();
            for (int i = 0; i < certificates.length; i++) 
            {
                // Concatenation takes the element's string form, which is then read as base64 of
                // an encoded certificate.
                String encodedCertificate = "" + certificates[i];
                byte decodedData[] = CspUtil.decodeBase64(encodedCertificate);
                
                try 
                {
                    ByteArrayInputStream bais = new ByteArrayInputStream(decodedData);
                    X509Certificate x509Certificate = (X509Certificate)this.certificateFactory.generateCertificate(bais);
                    Certificate customCertificate = new Certificate(x509Certificate, Certificate.CERT_TYPE_CSP);
                    
                    certList.add(customCertificate);
                }
                catch (CertificateException e) 
                {
                    // One certificate that fails to parse ends the call, and none of the list is
                    // returned.
                    throw new CspException("", "", e);
                }
            }
            
            return certList;
        }
    }

    /**
     * The native reply is read as a CspResult; both a null reply and a reply whose flag is false
     * throw, so a normal return means neither happened.
     */
    public final void login(Certificate certificate, String pin) throws CspException 
    {
        CspResult result;
        if ((result = (CspResult)CspShell.nativeLogin(CspShell.encodeCertificate(certificate.getCertificate()), 
                                                      pin)) == null)
        {            
            throw new CspException("", "Oturum a\u00e7\u0131lmad\u0131", null);
        }
        if (!result.isResult())
        {
            throw new CspException(result.getStatusCode(), result.getStatusMessage(), null);
        }
    }
    
    /**
     * Encodes the certificate's DER bytes as base64 on one line; if encoding fails the stack trace
     * is printed and null is returned to the caller.
     */
    private static String encodeCertificate(X509Certificate certificate) 
    {
        String encodedCertificate = null;
        try 
        {
            encodedCertificate = CspUtil.encodeBase64(certificate.getEncoded(), CspUtil.DONT_BREAK_LINES);
        }
        catch (CertificateEncodingException e) 
        {
            e.printStackTrace();
        }
        
        return encodedCertificate;
    }
}
