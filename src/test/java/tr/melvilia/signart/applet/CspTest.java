/*
 * Sends the same kind of sign request as ChromeHostTest, but with isCspSupported true and
 * isPkcs11Supported false and the store directory passed in SIGNART_CSP_STORE. Data are SHA-1
 * DigestInfos and signatures are checked as SHA1withRSA; a wrong PIN must log the incorrect-PIN
 * message and answer _error_.
 */
package tr.melvilia.signart.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Signing with a certificate of the store that the CSP stand-in keeps, PKCS#11 off. */
class CspTest {
	static Host host;
	static Map<String, String> store;

	@BeforeAll
	static void store() throws Exception {
		host = new Host("alice", "bob:plain");
		// The same store directory that Host.certificate reads the .cer files from.
		store = Map.of("SIGNART_CSP_STORE", host.dir.resolve("store").toString());
	}

	static Process sign() throws Exception {
		return host.chrome(store, "{\"extensionVersion\":\"1.0.0\",\"language\":\"en\",\"isCspSupported\":true,\"isPkcs11Supported\":false,"
				+ "\"request\":{\"functionName\":\"sign\",\"functionParams\":{\"dataToSigns\":\""
				+ Host.dataToSigns(Host.SHA1_INFO, "SHA-1") + "\",\"signingCertificate\":\"" + host.base64("alice") + "\"}}}");
	}

	@Test
	void signsWithTheStoreCertificate() throws Exception {
		Process p = sign();
		host.typePin(Host.PIN);
		Host.assertSignAnswer(p, host.certificate("alice"), "SHA1withRSA");
	}

	@Test
	void aWrongPinAnswersError() throws Exception {
		Process p = sign();
		host.typePin("9999");
		Host.dismissUntilExit(p);
		assertTrue(host.log().contains("The PIN is incorrect."));
		assertEquals("_error_", Host.data(p).get("signature"));
	}
}
