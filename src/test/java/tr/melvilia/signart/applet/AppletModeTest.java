/*
 * Runs the applet inside AppletPage as a separate process and checks what the page prints for its
 * callbacks. Each test passes applet parameters as name=value arguments, collects standard output
 * on a daemon thread, and polls it for a line prefix; where a PIN is needed it waits for the PIN
 * dialog's line and types the PIN with xdotool. One token, made once for all tests, holds the
 * single certificate alice.
 */
package tr.melvilia.signart.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The applet in the page that the browser stand-in plays, answering through its JavaScript callbacks. */
class AppletModeTest {
	static Host host;

	@BeforeAll
	static void token() throws Exception {
		host = new Host("alice");
	}

	/** The page's output, read line by line as it comes. */
	static StringBuffer output(Process p) {
		// A StringBuffer because the reader thread appends while the test thread reads; the daemon
		// flag keeps a read still blocked on the page from holding the test JVM open.
		final StringBuffer lines = new StringBuffer();
		final BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
		Thread t = new Thread(() -> reader.lines().forEach(line -> lines.append(line).append('\n')));
		t.setDaemon(true);
		t.start();
		return lines;
	}

	/** The first output line that starts with the prefix. */
	static String await(StringBuffer output, String prefix) throws Exception {
		// 300 rounds of 100 ms give about 30 seconds; each round scans the whole output from the
		// start, so the earliest matching line wins.
		for (int i = 0; i < 300; i++) {
			for (String line : output.toString().split("\n")) {
				if (line.startsWith(prefix)) {
					return line;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no output line starts with " + prefix + ":\n" + output);
	}

	@Test
	void selectCertificateCallsThePage() throws Exception {
		Process p = host.start(Map.of(), "browser.AppletPage", "jsRequest=selectCertificate", "setFullName=true");
		StringBuffer output = output(p);
		assertEquals("fullNameCallback [alice]", await(output, "fullNameCallback"));
		assertEquals("selectCertificateCallback [" + host.base64("alice") + "]", await(output, "selectCertificateCallback"));
		// The page keeps its window open after answering, so the test ends the process itself.
		p.destroy();
	}

	@Test
	void signCallsThePageWithTheSignatures() throws Exception {
		Process p = host.start(Map.of(), "browser.AppletPage", "jsRequest=sign",
				"dataToSignB64=" + Host.dataToSigns(Host.SHA256_INFO, "SHA-256"), "selectedCertB64=" + host.base64("alice"));
		StringBuffer output = output(p);
		// In this mode the PIN dialog's log line arrives on the page's standard output, so the
		// wait is on the output, not on the log file.
		await(output, "SignArtApplet PINDialog created");
		Host.type(Host.PIN);
		String line = await(output, "signCallback [");
		// Cuts the prefix and the closing bracket, leaving the comma-separated Base64 signatures
		// that assertSigned checks against the two texts.
		Host.assertSigned(host.certificate("alice"), "SHA256withRSA", line.substring("signCallback [".length(), line.length() - 1));
		p.destroy();
	}

	@Test
	void signWithoutDataStops() throws Exception {
		Process p = host.start(Map.of(), "browser.AppletPage", "language=en", "jsRequest=sign", "selectedCertB64=" + host.base64("alice"));
		StringBuffer output = output(p);
		await(output, "Applet started.");
		// Without dataToSignB64 the failure appears on standard error, which Host.start sends to
		// the stderr file; the test then checks that no signCallback line was printed.
		Host.await(host.dir.resolve("stderr"), "java.lang.NullPointerException: A required applet parameter is empty.");
		assertTrue(output.indexOf("signCallback") < 0);
		p.destroy();
	}
}
