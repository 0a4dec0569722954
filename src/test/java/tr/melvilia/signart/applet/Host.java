/*
 * Runs the program the way its users do, for the applet tests. The constructor runs make-token.sh
 * into a fresh temporary directory, which then holds softhsm2.conf, lib, the store of .cer files
 * and a home directory; start launches a JVM of the current java.home with that environment,
 * standard error into dir/stderr and user.home set to home, and chrome then writes one
 * length-prefixed request on standard input. answer reads the reply in the same framing, the await
 * methods poll files for text, and the xdotool helpers type into dialogs. dataToSigns builds the
 * data that assertSigned later checks.
 */
package tr.melvilia.signart.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Drives the program as its users do: the Chrome host and the applet page as processes, on a
 * SoftHSM2 token made by scripts/make-token.sh, with the dialogs typed into by xdotool.
 */
final class Host {
	/**
	 * The PIN make-token.sh sets on the token; tests type it into the PIN dialog, and "9999"
	 * serves as a wrong one.
	 */
	static final String PIN = "1234";
	/** The DER header of a SHA-256 DigestInfo. */
	static final String SHA256_INFO = "3031300d060960864801650304020105000420";
	/**
	 * The DER header of a SHA-1 DigestInfo; with the 20-byte digest appended it makes 15 + 20 = 35
	 * bytes, just as SHA256_INFO plus 32 bytes makes 51.
	 */
	static final String SHA1_INFO = "3021300906052b0e03021a05000414";
	/**
	 * The clear inputs shared by dataToSigns and assertSigned, so item i on each side refers to
	 * TEXTS[i].
	 */
	static final String[] TEXTS = { "first", "second" };

	final Path dir;
	final Path home;

	/** A token holding the named certificates, as make-token.sh takes them. */
	Host(String... certificates) throws Exception {
		// Each Host gets its own temporary directory, so tokens of different Hosts never share
		// files; nothing here deletes it.
		dir = Files.createTempDirectory("signart-token");
		home = Files.createDirectories(dir.resolve("home"));
		List<String> command = new ArrayList<String>(Arrays.asList("bash", "scripts/make-token.sh", dir.toString(), PIN));
		command.addAll(Arrays.asList(certificates));
		Process p = new ProcessBuilder(command).inheritIO().start();
		// make-token.sh gets the directory, the PIN, then each certificate argument as given, such
		// as bob:plain; a nonzero exit fails the calling test.
		assertTrue(p.waitFor() == 0, "make-token.sh failed");
	}

	X509Certificate certificate(String name) throws Exception {
		// Reads dir/store/<name>.cer as written by make-token.sh; a name it did not make throws
		// FileNotFoundException.
		try (InputStream in = new FileInputStream(dir.resolve("store/" + name + ".cer").toFile())) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	String base64(String name) throws Exception {
		return Base64.getEncoder().encodeToString(certificate(name).getEncoded());
	}

	/** Two DigestInfos of "first" and "second", as a page sends them. */
	static String dataToSigns(String prefix, String algorithm) throws Exception {
		String[] items = new String[TEXTS.length];
		// Each item is the prefix bytes followed by the digest of the text, in Base64; items are
		// joined with commas in TEXTS order.
		for (int i = 0; i < TEXTS.length; i++) {
			ByteArrayOutputStream info = new ByteArrayOutputStream();
			info.write(HexFormat.of().parseHex(prefix));
			info.write(MessageDigest.getInstance(algorithm).digest(TEXTS[i].getBytes(StandardCharsets.UTF_8)));
			items[i] = Base64.getEncoder().encodeToString(info.toByteArray());
		}
		return String.join(",", items);
	}

	/**
	 * Signature with an algorithm such as SHA256withRSA hashes the text and wraps the digest in
	 * its DigestInfo itself, so a pass shows the host signed exactly the DigestInfo dataToSigns
	 * built, with PKCS#1 v1.5 padding.
	 */
	static void assertSigned(X509Certificate certificate, String algorithm, String signatures) throws Exception {
		String[] items = signatures.split(",");
		// Checking the count first makes an answer with extra items fail too; the loop alone would
		// only catch a short one.
		assertEquals(TEXTS.length, items.length, signatures);
		for (int i = 0; i < TEXTS.length; i++) {
			Signature verifier = Signature.getInstance(algorithm);
			verifier.initVerify(certificate);
			verifier.update(TEXTS[i].getBytes(StandardCharsets.UTF_8));
			assertTrue(verifier.verify(Base64.getDecoder().decode(items[i])), "signature " + i);
		}
	}

	/** The host's answer to a sign, opCode 2, holds a signature of each item. */
	static void assertSignAnswer(Process p, X509Certificate certificate, String algorithm) throws Exception {
		JSONObject answer = answer(p);
		assertEquals(2L, answer.get("opCode"));
		assertSigned(certificate, algorithm, (String) ((JSONObject) answer.get("data")).get("signature"));
	}

	/** Starts the main class with the flags the README gives. */
	Process start(Map<String, String> env, String mainClass, String... args) throws IOException {
		// Deleting the old log first lets log and awaitLog see only this process's lines, since
		// tests of one class share a Host.
		Files.deleteIfExists(home.resolve("SignArtApplet.log"));
		// --limit-modules keeps jdk.jsobject out so the JSObject on the class path is used,
		// --add-opens lets Module's reflective call reach the JDK's C_Initialize, and user.home
		// moves the log file into home.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"--limit-modules", "java.se,jdk.crypto.cryptoki", "--add-modules", "jdk.crypto.cryptoki",
				"--add-opens", "jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED",
				"-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), mainClass));
		command.addAll(Arrays.asList(args));
		// Redirecting to a file truncates it, so stderr holds only the latest process's output.
		ProcessBuilder builder = new ProcessBuilder(command).redirectError(dir.resolve("stderr").toFile());
		builder.environment().put("SOFTHSM2_CONF", dir.resolve("softhsm2.conf").toString());
		builder.environment().put("LD_LIBRARY_PATH", dir.resolve("lib").toString());
		// env goes in last, so a test's values replace these defaults, as the PATH in
		// ChromeHostTest does.
		builder.environment().putAll(env);
		Process p = builder.start();
		// a failed test leaves no dialog behind
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroyForcibly));
		return p;
	}

	/** Starts the Chrome host and sends it one framed request. */
	Process chrome(Map<String, String> env, String request) throws IOException {
		Process p = start(env, SignArtApplet.class.getName(), "chrome");
		byte[] message = request.getBytes(StandardCharsets.UTF_8);
		OutputStream in = p.getOutputStream();
		// Native-messaging framing: a 4-byte length, written little-endian here, then the UTF-8
		// JSON; the length counts bytes, so a 300-byte message is preceded by 2C 01 00 00.
		in.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(message.length).array());
		in.write(message);
		// Flushes so the frame leaves now; standard input stays open.
		in.flush();
		return p;
	}

	/** The framed answer of the host. */
	static JSONObject answer(Process p) throws Exception {
		InputStream out = p.getInputStream();
		// readNBytes returns fewer than 4 bytes only at end of stream, so a process that exits
		// without answering fails with "no answer".
		byte[] length = out.readNBytes(4);
		assertTrue(length.length == 4, "no answer");
		int size = ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt();
		JSONObject answer = (JSONObject) new JSONParser().parse(new String(out.readNBytes(size), StandardCharsets.UTF_8));
		// Gives the process up to 10 seconds to exit after answering, without failing if it is
		// still running.
		p.waitFor(10, TimeUnit.SECONDS);
		return answer;
	}

	static JSONObject data(Process p) throws Exception {
		return (JSONObject) answer(p).get("data");
	}

	String log() throws IOException {
		return read(home.resolve("SignArtApplet.log"));
	}

	static String read(Path file) throws IOException {
		// A missing file reads as empty, so polling can start before the process creates it.
		return Files.exists(file) ? Files.readString(file) : "";
	}

	/** Waits until the log holds the text. */
	void awaitLog(String text) throws Exception {
		await(home.resolve("SignArtApplet.log"), text);
	}

	/** Waits until the file holds the text. */
	static void await(Path file, String text) throws Exception {
		// Polls every 100 ms for about 30 seconds; the final assert reads the file again, so a
		// write after the last round still passes.
		for (int i = 0; i < 300 && !read(file).contains(text); i++) {
			Thread.sleep(100);
		}
		assertTrue(read(file).contains(text), file.getFileName() + " lacks: " + text);
	}

	/** Waits for the PIN dialog, which puts the focus in its PIN field, and types the PIN and Enter. */
	void typePin(String pin) throws Exception {
		awaitLog("PINDialog created");
		type(pin);
	}

	static void type(String pin) throws Exception {
		// The one-second pause gives the dialog time to take focus; xdotool types into whichever
		// window has it, 50 ms per key.
		Thread.sleep(1000);
		xdotool("type", "--delay", "50", pin);
		xdotool("key", "Return");
	}

	/** Presses the keys one after another, a second apart. */
	static void keys(String... keys) throws Exception {
		for (String key : keys) {
			Thread.sleep(1000);
			xdotool("key", key);
		}
	}

	/** Presses Enter on the warnings the process shows until it ends. */
	static void dismissUntilExit(Process p) throws Exception {
		// Up to 15 rounds of waiting 2 seconds for exit and pressing Return if still running,
		// about 30 seconds before failing.
		for (int i = 0; i < 15 && !p.waitFor(2, TimeUnit.SECONDS); i++) {
			xdotool("key", "Return");
		}
		assertTrue(!p.isAlive(), "no answer");
	}

	static void xdotool(String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList("xdotool"));
		command.addAll(Arrays.asList(args));
		// waitFor makes each xdotool call finish before the next; its exit code is not checked.
		new ProcessBuilder(command).inheritIO().start().waitFor();
	}
}
