/*
 * Puts a CSP back end (CspShell) and a PKCS#11 back end (CardManager) behind one interface.
 * initCsp, and loadPkcs11 followed by initPkcs11, set up the back ends and raise flags. Each
 * operation first requires at least one flag, then dispatches on the certificate's type and wraps
 * back-end exceptions in ShellException with the back end's code. getCertificates gathers both
 * lists so that a certificate known to both appears once, in its CSP form. An operation on a
 * certificate whose back end was never set up finds a null field, so callers must initialize the
 * back end that matches their certificates.
 */
package tr.melvilia.signart.shell.wrapper;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import tr.melvilia.signart.shell.csp.CspException;
import tr.melvilia.signart.shell.csp.CspShell;
import tr.melvilia.signart.shell.smartcard.CardException;
import tr.melvilia.signart.shell.smartcard.CardManager;

public final class ShellWrapper 
{
	private CspShell cspShell;
	private CardManager pkcs11Shell;

	/**
	 * Only the init methods set these to true, and nothing resets them.
	 */
	private boolean cspInitialized = false;
	private boolean pkcs11Initialized = false;

	/**
	 * A null path is ignored and leaves CSP off; a failed load leaves the flag false and rethrows
	 * with the CSP error code.
	 */
	public final void initCsp(String libraryPath) throws ShellException
	{
		if (libraryPath != null)
		{
			try
			{
				this.cspShell = new CspShell(libraryPath);
				this.cspInitialized = true;
			}
			catch (CspException cspException)
			{
				throw new ShellException(cspException.getErrorCode(), "Csp initialize error", cspException);
			}
		}
	}

	/**
	 * Creates the manager and raises the PKCS#11 flag, which initPkcs11 depends on; a null path
	 * does nothing.
	 */
	public final void loadPkcs11(String libraryPath) throws ShellException
	{
		if (libraryPath != null)
		{
			this.pkcs11Shell = new CardManager(libraryPath);
			this.pkcs11Initialized = true;
		}
	}

	/**
	 * Throws with an empty code when the path is null or loadPkcs11 has not run; otherwise loads
	 * the module into the existing manager.
	 */
	public final void initPkcs11(String libraryPath) throws ShellException
	{
		if ((libraryPath != null) && (this.pkcs11Initialized)) 
		{
			try {
				this.pkcs11Shell.loadModule(libraryPath);
			}
			catch (CardException cardException) 
			{
				throw new ShellException(cardException.getCode(), "Pkcs11 initialize error", cardException);
			}
		}
		else 
		{
			throw new ShellException("", "Pkcs11Shell is not initialized.", null);
		}
	}

	/**
	 * Back-end errors are swallowed, so one failing back end still lets the other's certificates
	 * through; if neither yields a list the result is an empty list, never null.
	 */
	public final List getCertificates() throws ShellException 
	{
		List certList = null;
		if (!isInitialized()) {
			throw new ShellException("shellWrapper-00", "ShellWrapper baslatilamamis", null);
		}
		
		certList = new LinkedList();
		List cspCerts = null, pkcs11Certs = null;
		if (this.cspInitialized)
		{
			try 
			{
				cspCerts = this.cspShell.getCertificates();
			}
			catch (CspException cspException)
			{
				// ignored
			}
		}

		if (this.pkcs11Initialized)
		{
			try 
			{
				pkcs11Certs = this.pkcs11Shell.getCertificates();
			}
			catch (CardException cardException)
			{
				// ignored
			}
		}
		
		// The merge runs only when both lists exist; with one list, that list object itself is
		// returned.
		if ((cspCerts != null) && (pkcs11Certs != null))
		{
			certList = ShellWrapper.mergeCertificates(cspCerts, pkcs11Certs);
		}
		else if (cspCerts != null)
		{
			certList = cspCerts;
		}
		else if (pkcs11Certs != null)
		{
			certList = pkcs11Certs;
		}

		return certList;
	}

	/**
	 * protectedAuthPath reaches only the PKCS#11 login, while the CSP login takes the PIN alone.
	 * Codes shellWrapper-00, -01 and -02 mark no back end, no certificate and an unknown type.
	 */
	public final void login(Certificate certificate, String pin,
	                        boolean protectedAuthPath) throws ShellException {

		if (!isInitialized()) {
			throw new ShellException("shellWrapper-00", "ShellWrapper baslatilamadi", null);
		}

		if (certificate == null) {
			throw new ShellException("shellWrapper-01", "Sertifika bulunamadi", null);
		}

		if (certificate.getCertificateType() == Certificate.CERT_TYPE_CSP) {
			try {
				this.cspShell.login(certificate, pin);
			}
			catch (CspException cspException) {
				throw new ShellException(cspException.getErrorCode(), "CspShell login hatasi", cspException);
			}
		}

		else if (certificate.getCertificateType() == Certificate.CERT_TYPE_PKCS11) {
			try {
				this.pkcs11Shell.login(certificate, pin, protectedAuthPath, false);
			}
			catch (CardException cardException) {
				throw new ShellException(cardException.getCode(), "Pkcs11Shell login hatasi", cardException);
			}
		}
		else {
			throw new ShellException("shellWrapper-02", "Sertifika turu bilinmiyor", null);
		}
	}

	/**
	 * digestAlgorithm is read only for CSP certificates, where it must be "sha1" or "sha2";
	 * otherwise code shellWrapper-03 is thrown, and it passes the catch because it is not a
	 * CspException. PKCS#11 certificates get data unchanged.
	 */
	public final byte[] sign(Certificate certificate, byte[] data,
	                         String digestAlgorithm) throws ShellException {
		byte[] signedData = null;

		if (!isInitialized()) 
		{
			throw new ShellException("shellWrapper-00", "ShellWrapper baslatilamadi", null);
		}

		if (certificate == null) 
		{
			throw new ShellException("shellWrapper-01", "Sertifika takili kartlarda bulunamadi", null);
		}

		if (certificate.getCertificateType() == Certificate.CERT_TYPE_CSP) 
		{
			try 
			{
				// DER prefix of the DigestInfo for the requested digest algorithm
				byte[] digestInfoPrefix;
				if (digestAlgorithm.equals("sha1"))
				{
					digestInfoPrefix = new BigInteger("300906052b0e03021a0500", 16).toByteArray();
				}
				else if (digestAlgorithm.equals("sha2"))
				{
					digestInfoPrefix = new BigInteger("300D06096086480165030402010500", 16).toByteArray();
				}
				else
				{
					throw new ShellException("shellWrapper-03", "Given digest algorithm is not supported.", null);
				}

				// strip the DigestInfo header so that only the hash is passed on
				int hashStart = -1;
				for (int i = 0; i < data.length; i++)
				{
					if (data[i] == digestInfoPrefix[0])
					{
						int dataIndex = i;
						int prefixIndex;
						for (prefixIndex = 0; prefixIndex < digestInfoPrefix.length && dataIndex < data.length
								&& data[dataIndex] == digestInfoPrefix[prefixIndex]; prefixIndex++, dataIndex++) {}
						if (prefixIndex == digestInfoPrefix.length)
						{
							hashStart = dataIndex;
							break;
						}
					}
				}

				byte[] hash;
				if (hashStart >= 0)
				{
					// skip the OCTET STRING tag and length bytes
					hashStart += 2;
					// Everything from there to the end of data becomes the hash. Example: a 4-byte
					// prefix found at offset 0 of 30 bytes gives hashStart 4, then 6, and a
					// 24-byte hash.
					int hashLength = data.length - hashStart;
					hash = new byte[hashLength];
					System.arraycopy(data, hashStart, hash, 0, hashLength);
				}
				else
				{
					// Without the prefix, data is treated as a bare hash and passed on whole.
					hash = data;
				}

				signedData = this.cspShell.sign(certificate, hash);
			}
			catch (CspException cspException) 
			{
				throw new ShellException(cspException.getErrorCode(), "CspShell sign hatasi", cspException);
			}
		}

		else if (certificate.getCertificateType() == Certificate.CERT_TYPE_PKCS11) 
		{
			try 
			{
				signedData = this.pkcs11Shell.sign(certificate, data);
			}
			catch (CardException cardException) 
			{
				throw new ShellException(cardException.getCode(), "Pkcs11Shell sign hatasi", cardException);
			}
		}
		
		else 
		{
			throw new ShellException("shellWrapper-02", "Sertifika turu bilinmiyor", null);
		}

		return signedData;
	}
	
	/**
	 * Only PKCS#11 certificates can be decrypted; CSP ones throw with an empty code.
	 */
	public final byte[] decrypt(Certificate certificate, byte[] data) throws ShellException 
	{
		byte[] clearData;
		
		if (!isInitialized())
		{
	 		throw new ShellException("shellWrapper-00", "ShellWrapper baslatilamadi", null);
	 	}
		
		if (certificate == null)
		{
			throw new ShellException("shellWrapper-01", "Sertifika takili kartlarda bulunamadi", null);			
		}
		
		if (certificate.getCertificateType() == Certificate.CERT_TYPE_CSP)
		{
			throw new ShellException("", "Decrypt function is not supported for CSP.", null);
		}
		
		else if (certificate.getCertificateType() == Certificate.CERT_TYPE_PKCS11)
		{
			try
			{
				clearData = this.pkcs11Shell.decrypt(certificate, data);
			}
			catch (CardException cardException)
			{
				throw new ShellException(cardException.getCode(), "Pkcs11Shell decrypt error.", cardException);
			}
		}
		
		else 
		{
			throw new ShellException("shellWrapper-02", "Sertifika turu bilinmiyor", null);
		}
		
		return clearData;
	}

	/**
	 * Closes the manager but keeps both the manager and the flag, so later calls still reach the
	 * same manager; does nothing when loadPkcs11 never ran.
	 */
	public final void deinitPkcs11() throws ShellException
	{
		if (this.pkcs11Initialized) 
		{
			try 
			{
				this.pkcs11Shell.close();
			}
			catch (CardException cardException)
			{
				throw new ShellException(cardException.getCode(), "Pkcs11Shell deinitialize error", cardException);
			}
		}
	}
	
	/**
	 * Returns what CardManager.hasProtectedAuthPath reports for the certificate, whatever its
	 * type, and false when PKCS#11 was never loaded.
	 */
	public final boolean isLoggedIn(Certificate certificate) throws ShellException 
	{
		if (this.pkcs11Initialized)
		{
			try 
			{
				return this.pkcs11Shell.hasProtectedAuthPath(certificate);
			}
			catch (CardException cardException)
			{
				throw new ShellException(cardException.getCode(), "", cardException);
			}
		}
		else 
		{
			return false;
		}		
	}

	/**
	 * Removes from pkcs11Certs, in place, each certificate equal to a CSP one, then returns a new
	 * list of all CSP certificates followed by the remaining PKCS#11 ones. X509Certificate.equals
	 * compares encoded forms. Example: CSP [A, B] and PKCS#11 [B, C] give [A, B, C], with the CSP
	 * copy of B. When a CSP certificate equals several PKCS#11 entries, only the last of them is
	 * removed.
	 */
	private static List mergeCertificates(List cspCerts, List pkcs11Certs)
	{
		for(Iterator i = cspCerts.iterator(); i.hasNext(); )
		{
			Certificate cspCert = (Certificate)i.next();
			Certificate found = null;
			for(Iterator j = pkcs11Certs.iterator(); j.hasNext(); )
			{
				Certificate pkcs11Cert = (Certificate)j.next();
				if(cspCert.getCertificate().equals(pkcs11Cert.getCertificate()))
				{
					found = pkcs11Cert;
				}
			}
			
			if(found != null) 
			{
				pkcs11Certs.remove(found);
			}
		}
			
		List joinedCertList = new LinkedList();
		joinedCertList.addAll(cspCerts);
		joinedCertList.addAll(pkcs11Certs);
		return joinedCertList;
	}
	
    private boolean isInitialized()
    {
    	if(this.cspInitialized || this.pkcs11Initialized) { return true; }
    	else { return false; }
    }
}
