/*
 * Wraps an X509Certificate with a type tag telling which back end supplied it, plus a module, slot
 * index and id set through setters. The getters for names, dates and serial return text, and each
 * returns an empty string when no X509Certificate is held. getToken builds a TokenReference from
 * the module and slot on first use and then keeps it.
 */
package tr.melvilia.signart.shell.wrapper;

import iaik.pkcs.pkcs11.TokenReference;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

public class Certificate implements Serializable
{
	/**
	 * Values of certificateType; ShellWrapper dispatches login, sign and decrypt on them.
	 */
	public static final int CERT_TYPE_CSP = 0;
	public static final int CERT_TYPE_PKCS11 = 1;

	private X509Certificate certificate;
	private int certificateType;

	private byte[] id;
	
	private String module;
	private int slotIndex;
    private TokenReference token;

    public Certificate(X509Certificate certificate, int certificateType)
    {
        this.certificate = certificate;
        this.certificateType = certificateType;
    }

    /**
     * Returns the text after "attribute=" up to the next comma or the end of the string. For
     * example, "CN=Alpha, O=Beta" with "CN" gives "Alpha". The result is not trimmed, so a value
     * that follows ", " keeps its leading space. A name without the attribute gives "".
     */
    private String getAttribute(String principal, String attribute)
    {
        attribute += "=";
        if (principal.indexOf(attribute) == -1) {
            return "";
        }
        int findex = attribute.length() + principal.indexOf(attribute);
        int sindex = principal.indexOf(",", findex);
        if (sindex == -1) {
            return principal.substring(findex);
        }
        return principal.substring(findex, sindex);
    }

    public String getIssuerCN()
    {
        if(getCertificate() == null) { return ""; }
        // The issuer name is read as text and the first "CN=" anywhere in it is taken.
        return getAttribute(getCertificate().getIssuerDN().toString(), "CN");
    }

    public String getSubjectCN()
    {
    	if(getCertificate() == null) { return ""; }
        return getAttribute(getCertificate().getSubjectDN().toString(), "CN");
    }

    public String getValidFrom()
    {
    	if(getCertificate() == null) { return ""; }
    	// A new formatter per call, since SimpleDateFormat instances are not thread-safe; it uses
    	// the default time zone, so the day shown can differ from the UTC date.
    	SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    	return dateFormat.format(getCertificate().getNotBefore());
    }

    public String getValidTo()
    {
    	if(getCertificate() == null) { return ""; }
    	SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    	return dateFormat.format(getCertificate().getNotAfter());
    }

    public String getCitizenshipNumber()
    {
    	if(getCertificate() == null) { return ""; }
        // Reads the SERIALNUMBER attribute of the subject name; the result is "" when the subject
        // has none.
        return getAttribute(getCertificate().getSubjectDN().toString(), "SERIALNUMBER");
    }
    
    public String getSerialNumber()
    {
    	if(getCertificate() == null) { return ""; }
    	// Lowercase hexadecimal without leading zeros; for example a serial of 255 gives "ff".
    	return getCertificate().getSerialNumber().toString(16);
    }
    
    public String toString()
    {
    	return getSubjectCN();
    }
    
    public X509Certificate getCertificate() {
		return certificate;
	}
	
	public int getCertificateType() {
		return certificateType;
	}
	
	public byte[] getId() {
		return id;
	}
	
	public void setId(byte[] id) {
		this.id = id;
	}
	
	public String getModule() {
		return module;
	}
	
	public void setModule(String module) {
		this.module = module;
	}
	
	public int getSlotIndex() {
		return slotIndex;
	}
	
	public void setSlotIndex(int slotIndex) {
		this.slotIndex = slotIndex;
	}

	public TokenReference getToken() {
		// Built from the module and slot index current at the first call; later setModule or
		// setSlotIndex calls do not change the cached reference.
		if(token == null) {
			token = new TokenReference(module, slotIndex);
		}
		
		return token;
	}
	
}
