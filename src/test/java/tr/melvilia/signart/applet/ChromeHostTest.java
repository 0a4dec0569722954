/*
 * Checks the Chrome native-messaging mode end to end: each test starts SignArtApplet with the
 * chrome argument through Host, sends one length-framed JSON request built by request(), and reads
 * the framed JSON answer, checking its status, opCode and data. The shared token holds alice and
 * bob; some tests make their own token. Dialogs are answered with xdotool, so the tests need a
 * display and wait for log lines in the log file under Host's home before pressing keys.
 */
package tr.melvilia.signart.applet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tr.melvilia.signart.shell.wrapper.Certificate;

/** The Chrome host's jobs on a token holding the signing certificate alice and the plain bob. */
class ChromeHostTest {
	static Host host;

	@BeforeAll
	static void token() throws Exception {
		host = new Host("alice", "bob:plain");
	}

	/**
	 * params is the inner text of functionParams and must already be JSON members with escaped
	 * quotes; the envelope fixes extension version 1.0.0, English and setFullName true.
	 */
	static String request(String function, String params) {
		return "{\"extensionVersion\":\"1.0.0\",\"language\":\"en\",\"setFullName\":true,"
				+ "\"request\":{\"functionName\":\"" + function + "\",\"functionParams\":{" + params + "}}}";
	}

	static String b64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	static String dataToSigns() throws Exception {
		return Host.dataToSigns(Host.SHA256_INFO, "SHA-256");
	}

	@Test
	void anotherMajorVersionGets304() throws Exception {
		// Major version 2 differs from the applet's 1, so the answer carries status 304; opCode is
		// still 1, as in the selectCertificate answer below.
		Process p = host.chrome(Map.of(), "{\"extensionVersion\":\"2.0.0\",\"request\":{\"functionName\":\"selectCertificate\"}}");
		JSONObject answer = Host.answer(p);
		assertEquals(304L, answer.get("status"));
		assertEquals(1L, answer.get("opCode"));
	}

	/** Only alice signs, so she is chosen without asking. */
	@Test
	void selectCertificateChoosesTheOnlySigningCertificate() throws Exception {
		JSONObject answer = Host.answer(host.chrome(Map.of(), request("selectCertificate", "")));
		assertEquals(200L, answer.get("status"));
		assertEquals(1L, answer.get("opCode"));
		JSONObject data = (JSONObject) answer.get("data");
		assertEquals(host.base64("alice"), data.get("certificateB64"));
		// fullname comes back as the hex of the name's UTF-8 bytes, so alice gives 616c696365.
		assertEquals(HexFormat.of().formatHex("alice".getBytes(StandardCharsets.UTF_8)), data.get("fullname"));
	}

	/** With no signing certificate, OK on the message row warns and leaves the dialog to Cancel. */
	@Test
	void selectCertificateWithoutSigningCertificates() throws Exception {
		Host bob = new Host("bob:plain");
		Process p = bob.chrome(Map.of(), request("selectCertificate", ""));
		// Waits for a log line holding this text before pressing keys, so the keys reach the
		// dialog and not another window.
		bob.awaitLog("certificates. Elapsed");
		// the message row, OK, and the warning's OK
		Host.keys("Down", "ctrl+Tab", "space", "Return");
		// a click on the dialog's title gives it the focus again, then Cancel
		Thread.sleep(1000);
		// %1 is the first window the search finds; the click lands 20 by 15 pixels inside it.
		Host.xdotool("search", "--onlyvisible", "--name", "Content window", "mousemove", "--window", "%1", "20", "15", "click", "1");
		Host.keys("Tab", "space");
		// The 10-second wait fails the test if Cancel did not end the process; _cancel_ in
		// certificateB64 marks the cancelled choice.
		assertTrue(p.waitFor(10, TimeUnit.SECONDS), "no answer");
		assertEquals("_cancel_", Host.data(p).get("certificateB64"));
	}

	/** alice's name holds no serial number, so her citizenship number is empty. */
	@Test
	void anAttributeMissingFromTheNameIsEmpty() throws Exception {
		assertEquals("", new Certificate(host.certificate("alice"), Certificate.CERT_TYPE_PKCS11).getCitizenshipNumber());
	}

	@Test
	void signSignsEachItem() throws Exception {
		Process p = host.chrome(Map.of(), request("sign",
				"\"dataToSigns\":\"" + dataToSigns() + "\",\"signingCertificate\":\"" + host.base64("alice") + "\""));
		host.typePin(Host.PIN);
		Host.assertSignAnswer(p, host.certificate("alice"), "SHA256withRSA");
	}

	@Test
	void fullSignProcessSignsWithTheChosenCertificate() throws Exception {
		Process p = host.chrome(Map.of(), request("fullSignProcess", "\"dataToSigns\":\"" + dataToSigns() + "\""));
		host.typePin(Host.PIN);
		Host.assertSignAnswer(p, host.certificate("alice"), "SHA256withRSA");
	}

	@Test
	void decryptDecryptsEachItem() throws Exception {
		// PKCS#1 v1.5 encryption with alice's public key, so only her private key on the token can
		// reverse it; doFinal resets the cipher to its initialized state, so one instance serves
		// both texts.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, host.certificate("alice").getPublicKey());
		String one = b64(cipher.doFinal("clear one".getBytes(StandardCharsets.UTF_8)));
		String two = b64(cipher.doFinal("two".getBytes(StandardCharsets.UTF_8)));
		Process p = host.chrome(Map.of(), request("decrypt",
				"\"dataToSigns\":\"" + one + "," + two + "\",\"signingCertificate\":\"" + host.base64("alice") + "\""));
		// decrypt logs no PIN dialog; it opens after the card is reopened for the certificate
		host.awaitLog("Applet closed.");
		Host.type(Host.PIN);
		JSONObject answer = Host.answer(p);
		// opCode 3 marks a decrypt answer, as 2 marks sign and 1 selectCertificate; decryptedData
		// holds the clear texts in Base64, comma-separated in request order.
		assertEquals(3L, answer.get("opCode"));
		String[] clear = ((String) ((JSONObject) answer.get("data")).get("decryptedData")).split(",");
		assertArrayEquals("clear one".getBytes(StandardCharsets.UTF_8), Base64.getDecoder().decode(clear[0]));
		assertArrayEquals("two".getBytes(StandardCharsets.UTF_8), Base64.getDecoder().decode(clear[1]));
	}

	/** The host waits for the viewer, which reads a file holding the base64 certificate. */
	@Test
	void viewCertificateStartsTheViewer() throws Exception {
		Path bin = Files.createDirectories(host.dir.resolve("bin"));
		Path viewer = bin.resolve("rundll32.exe");
		Path viewed = host.dir.resolve("viewed");
		// A shell script named rundll32.exe, placed first on PATH, records its call: it copies its
		// second argument, the file the host passes, into viewed and appends its first argument;
		// the one-second sleep shows whether the host waits for it.
		Files.writeString(viewer, "#!/bin/sh\nsleep 1\ncp \"$2\" " + viewed + " && echo \"$1\" >> " + viewed + "\n");
		viewer.toFile().setExecutable(true);
		Process p = host.chrome(Map.of("PATH", bin + ":" + System.getenv("PATH")),
				request("viewCertificate", "\"encodedCertificate\":\"" + host.base64("alice") + "\""));
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		// The expected text shows that the file holds the Base64 certificate with no line break
		// and that the first argument is cryptext.dll,CryptExtOpenCER.
		assertEquals(host.base64("alice") + "cryptext.dll,CryptExtOpenCER\n", Files.readString(viewed));
	}

	@Test
	void failuresAnswerOrLogTheirError() throws Exception {
		String signParams = "\"dataToSigns\":\"" + dataToSigns() + "\",\"signingCertificate\":\"" + host.base64("alice") + "\"";
		// a wrong PIN shows its warning, then answers _error_
		Process p = host.chrome(Map.of(), request("sign", signParams));
		host.typePin("9999");
		Host.dismissUntilExit(p);
		// log() reads the whole log file, which start deleted before this process, so the message
		// comes from this run.
		assertTrue(host.log().contains("The PIN is incorrect."));
		assertEquals("_error_", Host.data(p).get("signature"));

		// no PIN typed before the timeout cancels
		p = host.chrome(Map.of(), request("sign", signParams).replace("\"language\"", "\"pinDialogTimeout\":3,\"language\""));
		assertEquals("_cancel_", Host.data(p).get("signature"));

		// a certificate on no token
		String carol = "\"dataToSigns\":\"AAAA\",\"signingCertificate\":\"" + new Host("carol").base64("carol") + "\"";
		p = host.chrome(Map.of(), request("sign", carol));
		Host.dismissUntilExit(p);
		assertEquals("_error_", Host.data(p).get("signature"));
		p = host.chrome(Map.of(), request("decrypt", carol));
		Host.dismissUntilExit(p);
		JSONObject data = Host.data(p);
		assertEquals("_error_", data.get("decryptedData"));
		assertEquals("dec_101", data.get("statusCode"));

		// request errors are logged
		p = host.chrome(Map.of(), request("sign", "\"signingCertificate\":\"x\""));
		// These requests get no answer the test reads, so it waits for their CHR9 and CHR5 log
		// lines and then ends the process, which may still be running.
		host.awaitLog("CHR9: Function sign is missing the parameter dataToSigns.");
		p.destroy();
		p = host.chrome(Map.of(), request("sing", ""));
		host.awaitLog("CHR5: Unknown function: sing.");
		p.destroy();
	}
}
