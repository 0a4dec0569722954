/*
 * Drives certificate selection, signing, decryption and certificate viewing against smart-card
 * tokens. It runs in one of two modes: as a browser applet that answers page JavaScript callbacks,
 * or as a standalone process that a browser extension starts with a length-prefixed JSON request
 * on standard input. init reads the settings from applet parameters or from that request, unpacks
 * the bundled native wrapper libraries to temp files and dispatches to one operation. Each
 * operation opens a dialog; its outcome comes back through selectCertificateCallback or
 * pinDialogCallback, which do the token work through a freshly rebuilt ShellWrapper and end in
 * finishSign or finishDecrypt. In the extension mode every answer goes out through
 * sendResponseToChrome, which writes one framed JSON reply and ends the process, so a run yields
 * at most one reply.
 */
package tr.melvilia.signart.applet;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JApplet;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import netscape.javascript.JSObject;

import org.json.simple.JSONObject;
import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import tr.melvilia.extension.browser.BrowserType;
import tr.melvilia.extension.error.ErrorCode;
import tr.melvilia.extension.error.ExtensionException;
import tr.melvilia.signart.shell.csp.CspUtil;
import tr.melvilia.signart.shell.wrapper.Certificate;
import tr.melvilia.signart.shell.wrapper.ShellException;
import tr.melvilia.signart.shell.wrapper.ShellWrapper;

/**
 * Fields hold the configuration parsed in init, plus the dialog and shell objects shared between
 * the start of an operation and its callback. The instance serves one request, since the extension
 * path exits after its first reply.
 */
@SuppressWarnings("serial")
public class SignArtApplet extends JApplet {
	/**
	 * Both flags come from the isCspSupported and isPkcs11Supported settings. reinitShell switches
	 * a flag off again when its native library could not be unpacked, so later rebuilds skip that
	 * provider.
	 */
	private boolean cspSupported = false;
	private boolean pkcs11Supported = true;
	/**
	 * Replaced on every reinitShell call, which first deinitialises the previous instance; null
	 * until the first token operation and again after a successful destroy.
	 */
	private ShellWrapper shellWrapper = null;
	private ResourceBundle messages;
	private Locale locale;
	/**
	 * Kept so selectCertificateCallback can read the dialog's outcome, and so sign and decrypt can
	 * dispose it if it is still showing.
	 */
	private CertificateDialog selectCertDialog;
	private PinDialog pinDialog;
	private PinPadDialog pinPadDialog;
	/**
	 * Temp-file paths of the unpacked native libraries, or null when unpacking failed or was not
	 * attempted.
	 */
	private String cspLibPath = null;
	private String pkcs11LibPath = null;
	/**
	 * Holds the applet-parameter payload. In the extension mode a non-null value makes
	 * selectCertificateCallback go straight on to sign, which is how fullSignProcess chains
	 * selection and signing.
	 */
	private String dataToSign;
	private String selectedCertB64;
	private String jsRequest;
	/**
	 * Names of page JavaScript functions that receive results in applet mode; each falls back to a
	 * function with the same name as its setting when unset or blank.
	 */
	private String selectCertCallbackName;
	private String signCallbackName;
	private String fullNameCallbackName;
	private String decryptCallbackName;
	private boolean fillFullName = false;
	/**
	 * decrypt sets dec_101 and decryptData sets dec_102 on particular failures; finishDecrypt
	 * reports the value only for error outcomes. It is reset to null at the start of each attempt.
	 */
	private String decryptStatusCode = null;
	/**
	 * Passed to PinDialog. The pinDialogTimeout setting overrides it, and a non-numeric value
	 * leaves this default in place.
	 */
	private int pinDialogTimeout = 1200;

	private String extensionVersion;
	private JSONObject chromeRequest;
	/**
	 * Package-visible because WindowCloseListener reads it. Only main's first argument sets it to
	 * CHROME, so an instance created any other way stays OTHER.
	 */
	BrowserType browserType = BrowserType.OTHER;

	/**
	 * Captured during class initialisation, before main redirects System.out to a log file. It
	 * therefore still refers to the process's original standard output, which is where replies to
	 * the extension go, while System.out.println lines land in the log.
	 */
	private static final PrintStream stdOut = System.out;
	/**
	 * Hidden host window for the standalone mode. It is never shown, but PIN dialogs are anchored
	 * to it for focus, and its close event ends the process.
	 */
	private static final JFrame frame = new JFrame("SignArtApplet");

	
	/**
	 * Entry point of the extension mode. Logs go to two files under the user's home directory, and
	 * the optional first argument chrome switches the instance to the extension protocol. init
	 * then runs the whole request before the frame set-up below, so a request that finishes
	 * synchronously, such as viewCertificate, exits the process inside init before these lines
	 * run.
	 */
	public static void main(String[] args) throws FileNotFoundException {
		System.setOut(new PrintStream(new File(System.getProperty("user.home") + "/SignArtApplet.log")));
		System.setErr(new PrintStream(new File(System.getProperty("user.home") + "/SignArtApplet.err.log")));
		AppLog.log(1, "SignArtApplet is working.", null);

		final SignArtApplet applet = new SignArtApplet();

		// The argument is compared after trimming and ignoring case, so " Chrome " also selects
		// the extension mode.
		if ((args.length > 0) && (args[0] != null) && (args[0].trim().equalsIgnoreCase("chrome"))) {
			applet.browserType = BrowserType.CHROME;
		}

		applet.init();
		frame.add(applet, BorderLayout.CENTER);
		frame.pack();
		frame.setLocationRelativeTo(null);

		// Packed and positioned but left invisible; dialogs are tied to it later through
		// addListener.
		frame.setVisible(false);

		// Closing the frame sends a 400 reply in the extension mode and exits the process.
		frame.addWindowListener(new WindowCloseListener(applet));
	}
	
	/**
	 * Keeps keyboard focus on a PIN dialog while the hidden frame's focus changes: both gaining
	 * and losing focus on normalFrame ask dialog to take focus. On loss, a visible JDialog
	 * reported by the event is also refocused and shown again. Each call adds another listener to
	 * the frame; earlier listeners stay attached and keep referring to their own dialog.
	 */
	public void addListener(JFrame normalFrame, final JDialog dialog) {
		AppLog.log(1, "addlistener", null);
		normalFrame.addWindowFocusListener(new WindowFocusListener() {
			@Override
			public final void windowGainedFocus(WindowEvent e) {
				SignArtApplet.requestFocusForComponent(dialog);
			}
			@Override
			public final void windowLostFocus(WindowEvent e) {
				SignArtApplet.requestFocusForComponent(dialog);
				Window wind = e.getWindow();
				if (wind instanceof JDialog && ((JDialog) wind).isVisible()) {
					JDialog d = (JDialog) wind;
					d.requestFocusInWindow();
					d.setVisible(true);
				}
			}
		});
	}

	public static void requestFocusForComponent(Component comp) {
		comp.requestFocusInWindow();
	}

	/**
	 * Reads the configuration and then runs the requested operation at once, so it doubles as the
	 * request dispatcher in both modes. The two configuration branches set the same fields from
	 * different sources: the extension branch from a JSON document on standard input, the applet
	 * branch from applet parameters.
	 */
	@Override
	public void init() {
		long _start_ = System.currentTimeMillis();

		// The bundle is loaded with the default locale first, so messages are available before the
		// language setting is known; both branches reload it after applying that setting.
		locale = Locale.getDefault();
		messages = ResourceBundle.getBundle("tr/melvilia/signart/applet/Bundle", locale);

		try {
			String lookAndFeel = UIManager.getSystemLookAndFeelClassName();
			// Windows and macOS with Platform.osVersion below 160 fall back to the cross-platform
			// look and feel. Any failure here is only logged, and the current look and feel
			// remains.
			if (((Platform.isWindows) || (Platform.isMacOs)) && (Platform.osVersion < 160)) {
				lookAndFeel = UIManager.getCrossPlatformLookAndFeelClassName();
			}
			UIManager.setLookAndFeel(lookAndFeel);
		} catch (Exception e) {
			AppLog.log(2, "", e);
		}

		try {
			// Swing components are configured on the event dispatch thread, and invokeAndWait
			// blocks until that is done. The empty GroupLayout only gives the content pane a
			// preferred size of 12 by 9 that can grow without limit.
			EventQueue.invokeAndWait(new Runnable() {

				public final void run() {
					long start = System.currentTimeMillis();
					GroupLayout dialogLayout = new GroupLayout(SignArtApplet.this.getContentPane());
					SignArtApplet.this.getContentPane().setLayout(dialogLayout);
					dialogLayout.setHorizontalGroup(dialogLayout.createParallelGroup(GroupLayout.LEADING).add(0, 12, Short.MAX_VALUE));
					dialogLayout.setVerticalGroup(dialogLayout.createParallelGroup(GroupLayout.LEADING).add(0, 9, Short.MAX_VALUE));
					long finish = System.currentTimeMillis();
					AppLog.log(1, "SignArtApplet components inited. Elapsed time: " + (finish - start) + " ms.", null);
				}
			});

		} catch (Exception e) {
			AppLog.log(2, messages.getString("applet_error_cannot_init_components"), e);
		}

		if (BrowserType.CHROME.equals(browserType)) {
			try {

				// The request is copied to a temp file and parsed from there; the file is removed
				// when the JVM exits.
				File dir1 = File.createTempFile("signart-applet-", ".txt");
				dir1.deleteOnExit();
				System.out.println("1-) Temp file created to get request from chrome:" + dir1.getAbsolutePath());
				String temporaryFileName = dir1.getAbsolutePath();
				try {
					InputStream in = System.in;
					byte[] szMessageLength = new byte[4];
					// the message is preceded by its length as a 4-byte little-endian integer
					in.read(szMessageLength, 0, 4);
					int size = 0;
					// Assembles the little-endian 4-byte prefix, masking each shifted byte to undo
					// sign extension: bytes 0x10 0x01 0x00 0x00 give 0x0110 = 272. A top byte of
					// 0x80 or more makes the int negative, and that is rejected below.
					size = szMessageLength[3] << 24 & 0xFF000000 | szMessageLength[2] << 16 & 0xFF0000 | szMessageLength[1] << 8 & 0xFF00 | szMessageLength[0] & 0xFF;
					if (size < 0) {
						throw new IOException("Invalid message length: " + size);
					}
					ByteArrayOutputStream msgBuffer = new ByteArrayOutputStream();
					byte[] chunk = new byte[8192];
					int remaining = size;
					// Reads in chunks of at most 8192 bytes until size bytes have arrived. End of
					// stream stops the loop early and keeps whatever was read, so a truncated
					// message reaches the parser as it is.
					while (remaining > 0) {
						int count = in.read(chunk, 0, Math.min(chunk.length, remaining));
						if (count < 0) {
							break;
						}
						msgBuffer.write(chunk, 0, count);
						remaining -= count;
					}
					byte[] msg = msgBuffer.toByteArray();
					String message = "";
					message = new String(msg, "utf-8");
					// Removes every space, tab, newline and carriage return, including those
					// inside JSON string values, so any whitespace within a value is lost too.
					message = message.trim().replaceAll(" ", "").replaceAll("\\t", "").replaceAll("\\n", "").replaceAll("\\r", "");
					FileOutputStream fstream = new FileOutputStream(temporaryFileName);
					// OutputStreamWriter without a charset uses the platform default, and the
					// FileReader below reads with the same default, so the round trip through the
					// temp file is consistent on one machine.
					OutputStreamWriter out = new OutputStreamWriter(fstream);
					out.write(message);
					out.close();
				} catch (IOException io) {
					// A read failure becomes CHR6. The outer handler only logs ExtensionException,
					// so init goes on with the defaults, and with chromeRequest still null no
					// operation runs and no reply is sent.
					throw new ExtensionException(ErrorCode.CHR6, io);
				}

				System.out.println("2-) Reading completed. Now, request has been parsing.");

				JSONObject request = null;
				String fName = temporaryFileName;
				String cspSupported = null;
				String iSPkcs11Supported = null;
				String logLevel = null;
				String _language = null;
				String _fillFullName = null;
				String _pinDialogTimeout = null;
				try {

					JSONParser parser = new JSONParser();
					FileReader requestReader = new FileReader(fName);
					// A null ContainerFactory gives json-simple's default containers, so nested
					// objects come back as JSONObject; the casts for request and functionParams
					// rely on this.
					request = (JSONObject) parser.parse(requestReader, (ContainerFactory) null);
					requestReader.close();

					// Every setting is optional: absent keys leave the field defaults, and values
					// are read through toString, so booleans and numbers may arrive either as JSON
					// literals or as strings.
					if (request.get("extensionVersion") != null) {
						this.extensionVersion = request.get("extensionVersion").toString();
					}

					if (request.get("isCspSupported") != null) {
						cspSupported = request.get("isCspSupported").toString();
					}

					if (request.get("isPkcs11Supported") != null) {
						iSPkcs11Supported = request.get("isPkcs11Supported").toString();
					}

					if (request.get("logLevel") != null) {
						logLevel = request.get("logLevel").toString();
					}

					if (request.get("language") != null) {
						_language = request.get("language").toString();
					}

					// A language code replaces both this instance's locale and the JVM default, so
					// later Locale.getDefault callers see it as well.
					if (_language != null) {
						this.locale = new Locale(_language);
						Locale.setDefault(locale);
					}

					this.messages = ResourceBundle.getBundle("tr/melvilia/signart/applet/Bundle", locale);

					if (logLevel != null) {
						try {
							// A non-numeric level is logged and the current AppLog level stays.
							int level = Integer.parseInt(logLevel);
							AppLog.setLevel(level);
						} catch (NumberFormatException nfe) {
							AppLog.log(2, "", nfe);
						}
					}

					AppLog.log(1, messages.getString("applet_info_start"), null);

					// Boolean.valueOf yields true only for "true" in any letter case; any other
					// text turns the flag off.
					if (cspSupported != null) {
						this.cspSupported = Boolean.valueOf(cspSupported).booleanValue();
					}

					if (iSPkcs11Supported != null) {
						this.pkcs11Supported = Boolean.valueOf(iSPkcs11Supported).booleanValue();
					}

					// Native libraries are unpacked only for enabled providers. A null path left
					// by a failed unpacking makes reinitShell switch that provider off.
					if (this.cspSupported) {
						this.cspLibPath = extractCspLibrary();
					}

					if (this.pkcs11Supported) {
						this.pkcs11LibPath = extractPkcs11Library();
					}

					if (request.get("selectCertificateCallback") != null) {
						this.selectCertCallbackName = request.get("selectCertificateCallback").toString();
					}
					// Blank or missing callback names fall back to the setting's own name. Only
					// the applet mode calls these functions; the extension mode replies through
					// sendResponseToChrome.
					if ((this.selectCertCallbackName == null) || (this.selectCertCallbackName.trim().equals(""))) {
						this.selectCertCallbackName = "selectCertificateCallback";
					}

					if (request.get("signCallback") != null) {
						this.signCallbackName = request.get("signCallback").toString();
					}
					if ((this.signCallbackName == null) || (this.signCallbackName.trim().equals(""))) {
						this.signCallbackName = "signCallback";
					}

					if (request.get("fullNameCallback") != null) {
						this.fullNameCallbackName = request.get("fullNameCallback").toString();
					}
					if ((this.fullNameCallbackName == null) || (this.fullNameCallbackName.trim().equals(""))) {
						this.fullNameCallbackName = "fullNameCallback";
					}

					if (request.get("setFullName") != null) {
						_fillFullName = request.get("setFullName").toString();
					}
					if (_fillFullName != null) {
						this.fillFullName = Boolean.valueOf(_fillFullName).booleanValue();
					}

					if (request.get("decryptCallback") != null) {
						this.decryptCallbackName = request.get("decryptCallback").toString();
					}
					if ((this.decryptCallbackName == null) || (this.decryptCallbackName.trim().equals(""))) {
						this.decryptCallbackName = "decryptCallback";
					}

					if (request.get("pinDialogTimeout") != null) {
						_pinDialogTimeout = request.get("pinDialogTimeout").toString();
					}
					if ((_pinDialogTimeout != null) && (!_pinDialogTimeout.trim().equals(""))) {
						try {
							// A parse failure is swallowed, so the previous timeout is kept.
							this.pinDialogTimeout = ((Integer) Integer.valueOf(_pinDialogTimeout));
						} catch (NumberFormatException e) {
						}
					}
					// The nested request object carries functionName and functionParams and is
					// dispatched after configuration; without it, nothing runs.
					if (request.get("request") != null) {
						this.chromeRequest = ((JSONObject) request.get("request"));
					}
					System.out.println("3-) Getting request from chrome has been completed.");
				} catch (FileNotFoundException fe) {
					throw new ExtensionException(ErrorCode.CHR1, fe);
				} catch (IOException ioe) {
					throw new ExtensionException(ErrorCode.CHR2, ioe);
				} catch (ParseException pe) {
					throw new ExtensionException(ErrorCode.CHR3, pe);
				}
			} catch (IOException e) {
				// Reached when the temp file cannot be created. The dispatch below still runs, but
				// chromeRequest is null, so nothing happens.
				AppLog.log(2, "SignArtApplet failed while creating temp file to get input from chrome browser", e);
			} catch (ExtensionException eex) {
				AppLog.log(2, eex.getErrorMessage(), eex);
			}
		} else {
			// Applet mode: the same settings come from applet parameters, and the operation and
			// its data are passed directly instead of in a nested request.
			SignArtApplet applet = this;
			String cspSupported = getParameter("isCspSupported");
			String iSPkcs11Supported = getParameter("isPkcs11Supported");
			String logLevel = getParameter("logLevel");
			String _language = getParameter("language");

			if (_language != null) {
				applet.locale = new Locale(_language);
				Locale.setDefault(applet.locale);
			}

			applet.messages = ResourceBundle.getBundle("tr/melvilia/signart/applet/Bundle", applet.locale);

			if (logLevel != null) {
				try {
					int level = Integer.parseInt(logLevel);
					AppLog.setLevel(level);
				} catch (NumberFormatException nfe) {
					AppLog.log(2, "", nfe);
				}
			}

			AppLog.log(1, applet.messages.getString("applet_info_start"), null);

			if (cspSupported != null) {
				applet.cspSupported = Boolean.valueOf(cspSupported).booleanValue();
			}

			if (iSPkcs11Supported != null) {
				applet.pkcs11Supported = Boolean.valueOf(iSPkcs11Supported).booleanValue();
			}

			if (applet.cspSupported) {
				applet.cspLibPath = applet.extractCspLibrary();
			}

			if (applet.pkcs11Supported) {
				applet.pkcs11LibPath = applet.extractPkcs11Library();
			}

			applet.selectCertCallbackName = applet.getParameter("selectCertificateCallback");
			if ((applet.selectCertCallbackName == null) || (applet.selectCertCallbackName.trim().equals(""))) {
				applet.selectCertCallbackName = "selectCertificateCallback";
			}

			applet.signCallbackName = applet.getParameter("signCallback");
			if ((applet.signCallbackName == null) || (applet.signCallbackName.trim().equals(""))) {
				applet.signCallbackName = "signCallback";
			}

			applet.fullNameCallbackName = applet.getParameter("fullNameCallback");
			if ((applet.fullNameCallbackName == null) || (applet.fullNameCallbackName.trim().equals(""))) {
				applet.fullNameCallbackName = "fullNameCallback";
			}

			if (applet.getParameter("setFullName") != null)
				applet.fillFullName = Boolean.valueOf(applet.getParameter("setFullName")).booleanValue();

			applet.decryptCallbackName = applet.getParameter("decryptCallback");
			if ((applet.decryptCallbackName == null) || (applet.decryptCallbackName.trim().equals(""))) {
				applet.decryptCallbackName = "decryptCallback";
			}

			// jsRequest must be selectCertificate or sign, in any letter case; anything else
			// aborts init with a NullPointerException carrying the null-data message. The same
			// happens when sign lacks its data or certificate.
			applet.jsRequest = applet.getParameter("jsRequest");
			if (!applet.jsRequest.equalsIgnoreCase("selectCertificate") && !applet.jsRequest.equalsIgnoreCase("sign"))
				throw new NullPointerException(applet.messages.getString("applet_error_null_data_param"));

			// Only sign needs the payload and the certificate; for selectCertificate both may be
			// absent.
			applet.dataToSign = applet.getParameter("dataToSignB64");
			if ((applet.jsRequest.equalsIgnoreCase("sign")) && ((applet.dataToSign == null) || (applet.dataToSign.trim().equals("")))) {
				throw new NullPointerException(applet.messages.getString("applet_error_null_data_param"));
			}
			applet.selectedCertB64 = applet.getParameter("selectedCertB64");
			if ((applet.jsRequest.equalsIgnoreCase("sign")) && ((applet.selectedCertB64 == null) || (applet.selectedCertB64.trim().equals("")))) {
				throw new NullPointerException(applet.messages.getString("applet_error_null_data_param"));
			}

			String _pinDialogTimeout = applet.getParameter("pinDialogTimeout");
			if ((_pinDialogTimeout != null) && (!_pinDialogTimeout.trim().equals(""))) {
				try {
					applet.pinDialogTimeout = ((Integer) Integer.valueOf(_pinDialogTimeout));
				} catch (NumberFormatException e) {
				}
			}

		}

		long _finish_ = System.currentTimeMillis();
		AppLog.log(1, "SignArtApplet inited. Elapsed time: " + (_finish_ - _start_) + " ms.", null);
		AppLog.log(1, "Browser version: " + this.browserType.getVersion(), null);

		// Dispatch phase: the extension mode chooses by functionName, the applet mode by
		// jsRequest.
		if (this.browserType == BrowserType.CHROME) {
			if (this.chromeRequest != null) {
				try {
					SignArtApplet applet = this;
					String functionName = null;
					if (applet.chromeRequest.get("functionName") != null) {
						functionName = applet.chromeRequest.get("functionName").toString().trim();
					}
					if (functionName == null) {
						throw new ExtensionException(ErrorCode.CHR4, null, functionName);
					}
					// selectCertificate, sign and decrypt first check extension compatibility,
					// using reply order numbers 1, 2 and 3. An incompatible version sends a 304
					// reply that ends the process before the operation starts. viewCertificate
					// skips the check.
					if (functionName.equalsIgnoreCase("selectCertificate")) {
						applet.checkBrowserVersion(applet.extensionVersion, 1);
						applet.selectCertificate();
					} else if (functionName.equalsIgnoreCase("sign")) {
						applet.checkBrowserVersion(applet.extensionVersion, 2);
						JSONObject functionParams = null;
						String dataToSigns = null;
						String signingCertificate = null;
						// functionParams must be an object holding dataToSigns, a comma-separated
						// list of base64 items, and signingCertificate, a single-line base64
						// certificate body. A missing object gives CHR8, and a missing field gives
						// CHR9 naming that field.
						if (applet.chromeRequest.get("functionParams") != null) {
							functionParams = (JSONObject) applet.chromeRequest.get("functionParams");
						}
						if (functionParams == null) {
							throw new ExtensionException(ErrorCode.CHR8, null, functionName);
						}
						if (functionParams.get("dataToSigns") != null) {
							dataToSigns = functionParams.get("dataToSigns").toString().trim();
						}
						if (dataToSigns == null) {
							throw new ExtensionException(ErrorCode.CHR9, null, functionName, "dataToSigns");
						}
						if (functionParams.get("signingCertificate") != null) {
							signingCertificate = functionParams.get("signingCertificate").toString().trim();
						}
						if (signingCertificate == null) {
							throw new ExtensionException(ErrorCode.CHR9, null, functionName, "signingCertificate");
						}
						applet.sign(dataToSigns, signingCertificate);
					} else if (functionName.equalsIgnoreCase("decrypt")) {
						applet.checkBrowserVersion(applet.extensionVersion, 3);
						JSONObject functionParams = null;
						// Decrypt reuses the sign request's field names, so dataToSigns holds the
						// items to decrypt.
						String dataToSigns = null;
						String signingCertificate = null;
						if (applet.chromeRequest.get("functionParams") != null) {
							functionParams = (JSONObject) applet.chromeRequest.get("functionParams");
						}
						if (functionParams == null) {
							throw new ExtensionException(ErrorCode.CHR8, null, functionName);
						}
						if (functionParams.get("dataToSigns") != null) {
							dataToSigns = functionParams.get("dataToSigns").toString().trim();
						}
						if (dataToSigns == null) {
							throw new ExtensionException(ErrorCode.CHR9, null, functionName, "dataToSigns");
						}
						if (functionParams.get("signingCertificate") != null) {
							signingCertificate = functionParams.get("signingCertificate").toString().trim();
						}
						if (signingCertificate == null) {
							throw new ExtensionException(ErrorCode.CHR9, null, functionName, "signingCertificate");
						}
						applet.decrypt(dataToSigns, signingCertificate);
					} else if (functionName.equalsIgnoreCase("viewCertificate")) {
						JSONObject functionParams = null;
						String encodedCertificate = null;
						if (applet.chromeRequest.get("functionParams") != null) {
							functionParams = (JSONObject) applet.chromeRequest.get("functionParams");
						}
						if (functionParams == null) {
							throw new ExtensionException(ErrorCode.CHR8, null, functionName);
						}
						if (functionParams.get("encodedCertificate") != null) {
							encodedCertificate = functionParams.get("encodedCertificate").toString().trim();
						}
						if (encodedCertificate == null) {
							throw new ExtensionException(ErrorCode.CHR9, null, functionName, "encodedCertificate");
						}
						applet.viewCertificate(encodedCertificate);
					} else if (functionName.equalsIgnoreCase("fullSignProcess")) {
						// Full sign stores the data and only starts selection.
						// selectCertificateCallback then finds dataToSign set and goes on to sign
						// with the chosen certificate, so the reply carries the signature with
						// order 2.
						applet.checkBrowserVersion(applet.extensionVersion, 2);
						JSONObject functionParams = null;
						String dataToSigns = null;
						if (applet.chromeRequest.get("functionParams") != null) {
							functionParams = (JSONObject) applet.chromeRequest.get("functionParams");
						}
						if (functionParams == null) {
							throw new ExtensionException(ErrorCode.CHR8, null, functionName);
						}
						if (functionParams.get("dataToSigns") != null) {
							dataToSigns = functionParams.get("dataToSigns").toString().trim();
							applet.dataToSign = dataToSigns;
						}
						if (dataToSigns == null) {
							throw new ExtensionException(ErrorCode.CHR9, null, functionName, "dataToSigns");
						}
						applet.selectCertificate();
					} else {
						throw new ExtensionException(ErrorCode.CHR5, null, functionName);
					}
				} catch (ExtensionException eex) {
					AppLog.log(2, eex.getErrorMessage(), eex);
					return;
				}
			}
		} else {
			// Applet mode handles only selectCertificate and sign here; decrypt and
			// viewCertificate run only through direct calls to the public methods.
			AppLog.log(1, "Browser does not support chrome extensions.", null);
			if (this.jsRequest.equalsIgnoreCase("selectCertificate")) {
				selectCertificate();
			} else if (this.jsRequest.equalsIgnoreCase("sign"))
				sign(this.dataToSign, this.selectedCertB64);
		}
	}

	/**
	 * Writes one reply in the extension's framing and ends the JVM. The JSON from ChromeResponse
	 * is logged through System.out, then written to the saved original stdout after a 4-byte
	 * little-endian length. functionResponse always gets appletVersion added, so callers may pass
	 * null. Because System.exit follows, a successful call never returns to its caller; code after
	 * it runs only when writing throws.
	 */
	public void sendResponseToChrome(int responseCode, int functionOrderNumber, String responseMessage, JSONObject functionResponse) throws ExtensionException {
		try {
			if (functionResponse == null) {
				 functionResponse = new JSONObject();
			}
			functionResponse.put("appletVersion", this.browserType.getVersion());
			ChromeResponse chromeResponse = new ChromeResponse(responseCode, functionOrderNumber, responseMessage, functionResponse);
			System.out.println(chromeResponse.toString());

			// getBytes uses the platform default charset, so the length counts encoded bytes
			// rather than characters, and the prefix matches the body actually written.
			byte[] rawResponse = chromeResponse.toString().getBytes();
			int responseLength = rawResponse.length;

			// 4-byte little-endian length prefix expected by the browser
			byte[] bytes = new byte[] { (byte) responseLength, (byte) (responseLength >> 8), (byte) (responseLength >> 16), (byte) (responseLength >>> 24) };

			// For a 300-byte body the prefix is 0x2C 0x01 0x00 0x00. Writing through stdOut rather
			// than System.out keeps the reply out of the log file.
			stdOut.write(bytes);
			stdOut.write(rawResponse);
			stdOut.flush();

			System.exit(0);
		} catch (IOException ioe) {
			throw new ExtensionException(ErrorCode.CHR7, ioe);
		}
	}

	/**
	 * Applet teardown releases the token session through deinitShell.
	 */
	@Override
	public void destroy() {
		deinitShell();
	}

	/**
	 * Deinitialises PKCS#11 on the current wrapper and drops it. A failure is logged and the
	 * reference is kept. Does nothing when no shell was created.
	 */
	private void deinitShell() {
		if (this.shellWrapper != null)
			try {
				this.shellWrapper.deinitPkcs11();
				this.shellWrapper = null;
				AppLog.log(1, this.messages.getString("applet_info_end"), null);
			} catch (ShellException e) {
				AppLog.log(2, this.messages.getString("shell_error_cannot_deinit"), e);
			}
	}

	/**
	 * Builds a fresh ShellWrapper for every token operation, so no state from a previous module
	 * carries over. It runs privileged, so native loading is checked only against this code's own
	 * permissions, not its callers'. A blank moduleName tries a fixed per-OS list of PKCS#11
	 * modules; otherwise only the named module is tried. Each module that fails to initialise is
	 * logged at level 64 and skipped, so any subset may end up loaded.
	 */
	private void reinitShell(final String moduleName) {
		AccessController.doPrivileged(new PrivilegedAction() {
			public final Object run() {
				SignArtApplet.this.deinitShell();
				SignArtApplet.this.shellWrapper = new ShellWrapper();
				// CSP is initialised from the unpacked library. A null path disables CSP for the
				// rest of the run, while an init failure is only logged and leaves the flag on.
				if (SignArtApplet.this.cspSupported)
					if (SignArtApplet.this.cspLibPath != null)
						try {
							SignArtApplet.this.shellWrapper.initCsp(SignArtApplet.this.cspLibPath);
							AppLog.log(1, SignArtApplet.this.messages.getString("applet_info_csp_inited"), null);
						} catch (ShellException e) {
							AppLog.log(2, SignArtApplet.this.messages.getString("shell_error_cannot_init_csp"), e);
						}
					else
						SignArtApplet.this.cspSupported = false;
				if (SignArtApplet.this.pkcs11Supported) {
					if (SignArtApplet.this.pkcs11LibPath != null) {
						try {
							// A loadPkcs11 failure is logged, but the module loop below still runs
							// against the wrapper.
							SignArtApplet.this.shellWrapper.loadPkcs11(SignArtApplet.this.pkcs11LibPath);
							AppLog.log(1, SignArtApplet.this.messages.getString("applet_info_pkcs11_inited"), null);
						} catch (ShellException e) {
							AppLog.log(2, SignArtApplet.this.messages.getString("shell_error_cannot_init_pkcs11"), e);
						}
						String[] modules = (String[]) null;
						if ((moduleName == null) || (moduleName.trim().length() <= 0)) {
							String osName = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);

							// The OS is chosen by substrings of the lower-cased os.name: win
							// first, then nix or nux, then mac.
							if (osName.indexOf("win") >= 0) {
								modules = new String[] { "gclib.dll", "akisp11.dll", "aetpkss1.dll", "siecap11.dll", "etpkcs11.dll", "iidp11.dll" };
							} else if ((osName.indexOf("nix") >= 0) || (osName.indexOf("nux") >= 0)) {
								modules = new String[] { "libakisp11.so", "libeTPkcs11.so" };
							} else if (osName.indexOf("mac") >= 0)
								modules = new String[] { "libeTPkcs11.dylib", "libakisp11.dylib", "libaetpkss.dylib" };
						} else {
							modules = new String[] { moduleName };
						}

						for (int i = 0; i < modules.length; i++) {
							String module = modules[i];
							try {
								long start = System.currentTimeMillis();
								SignArtApplet.this.shellWrapper.initPkcs11(module);
								long finish = System.currentTimeMillis();
								AppLog.log(1, SignArtApplet.this.messages.getString("applet_info_pkcs11_module_loaded") + module + " . Elapsed time: " + (finish - start) + " ms.", null);
							} catch (ShellException e) {
								AppLog.log(64, "", e);
							}
						}
					} else {
						SignArtApplet.this.pkcs11Supported = false;
					}

				}

				return null;
			}
		});
	}

	/**
	 * Starts selection by creating the certificate dialog. The outcome arrives later in
	 * selectCertificateCallback, which reads getResult and getSelectedCertificate from the dialog
	 * kept in selectCertDialog. A leftover PIN dialog is disposed first.
	 */
	public void selectCertificate() {
		long _start_ = System.currentTimeMillis();
		if (this.pinDialog != null) {
			this.pinDialog.dispose();
			this.pinDialog = null;
		}
		this.selectCertDialog = new CertificateDialog(this, false);
		long _finish_ = System.currentTimeMillis();
		AppLog.log(1, "SignArtApplet SelectCertificateDialog created. Elapse time: " + (_finish_ - _start_) + " ms.", null);
	}

	/**
	 * Completes selection. result starts as _error_ and becomes the base64 DER of the chosen
	 * certificate; it stays _cancel_ on cancel and becomes _error_ on any other outcome. Applet
	 * mode passes it to the page's select callback. The extension mode either goes on into sign
	 * for a pending full sign or replies with order 1.
	 */
	public void selectCertificateCallback() {
		String result = "_error_";
		String nameParam = "";
		if (this.selectCertDialog != null) {
			result = this.selectCertDialog.getResult();

			if (result.equals("_ok_")) {
				Certificate selectedCertificate = this.selectCertDialog.getSelectedCertificate();

				if (selectedCertificate != null) {
					try {
						byte[] encodedSelectedCert = selectedCertificate.getCertificate().getEncoded();
						// DONT_BREAK_LINES keeps the base64 on one line, the form that
						// parseCertificate later wraps in PEM armour.
						result = CspUtil.encodeBase64(encodedSelectedCert, CspUtil.DONT_BREAK_LINES);

						// Applet mode caches the whole Certificate wrapper, module included, in
						// the applet context under signart_cert, and sign and decrypt read it back
						// to skip enumerating tokens. A caching IOException is logged but result
						// keeps the certificate; an encoding failure turns it into _error_.
						if (this.browserType.equals(BrowserType.OTHER)) {
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							ObjectOutputStream oos = new ObjectOutputStream(bos);
							oos.writeObject(selectedCertificate);
							oos.close();
							getAppletContext().setStream("signart_cert", new ByteArrayInputStream(bos.toByteArray()));
							bos.close();
						}
					} catch (CertificateEncodingException e) {
						AppLog.log(2, this.messages.getString("applet_error_encode"), e);
						result = "_error_";
					} catch (IOException e) {
						AppLog.log(2, this.messages.getString("applet_error_cache"), e);
					} catch (Exception e) {
						AppLog.log(2, "UNKNOWN EXCEPTION", e);
					}
					// The subject CN is fetched only when setFullName is on. Applet mode hands it
					// to the page at once; the extension mode sends it with the reply.
					if (this.fillFullName) {
						nameParam = selectedCertificate.getSubjectCN();
						if (BrowserType.OTHER.equals(this.browserType)) {
							callJavaScript(this.fullNameCallbackName, new Object[] { nameParam });
						}
					}
				} else {
					AppLog.log(2, this.messages.getString("applet_error_select_certificate"), null);
					result = "_error_";
				}
			} else if (result.equals("_cancel_")) {
				AppLog.log(1, this.messages.getString("applet_info_user_cancelled"), null);
			} else {
				AppLog.log(2, this.messages.getString("applet_error_select_certificate"), null);
			}
		} else {
			AppLog.log(2, this.messages.getString("applet_error_select_certificate_dialog"), null);
		}

		if (BrowserType.CHROME.equals(this.browserType)) {
			// a full sign process goes on to sign its data with the chosen certificate
			if ((this.dataToSign != null) && !result.equals("_error_") && !result.equals("_cancel_")) {
				sign(this.dataToSign, result);
				return;
			}
			// A failed reply falls back to a plain 500 reply; either call exits the process when
			// writing succeeds.
			boolean sendResult = respondWithCertificate(result, nameParam);
			if (!sendResult)
				try {
					sendResponseToChrome(500, 1, "An error occured while executing selectCertificateCallback.", null);
				} catch (ExtensionException eex) {
					AppLog.log(2, eex.getErrorMessage(), eex);
				}
		} else {
			callJavaScript(this.selectCertCallbackName, new Object[] { result });
		}
	}

	/**
	 * Hex-encodes the UTF-8 bytes of arg in lower case, two digits per byte: "Ab" gives 4162, and
	 * a byte 0xC3 gives c3 because each nibble is masked after the shift. nameParam defaults to
	 * empty, so an unset name gives an empty fullname.
	 */
	private String toHex(String arg) {
		String str = "";
		try {
			byte[] bytes = arg.getBytes("UTF8");
			for (int i = 0; i < bytes.length; i++) {
				char[] hex = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
				char[] val = { hex[(bytes[i] >> 4 & 0xF)], hex[(bytes[i] & 0xF)] };
				str = str + new String(val);
			}
		} catch (UnsupportedEncodingException e) {
			AppLog.log(2, e.getMessage(), e);
		}
		return str;
	}

	/**
	 * Sends the selection reply with code 200 and order 1. sendResponseToChrome exits on success,
	 * so false reaches the caller only when writing failed.
	 */
	private boolean respondWithCertificate(String returnCerBase64, String name) {
		boolean success = false;

		try {
			String nameHex = toHex(name);
			JSONObject functionResponse = new JSONObject();
			functionResponse.put("certificateB64", returnCerBase64);
			functionResponse.put("fullname", nameHex);
			sendResponseToChrome(200, 1, "Sertifika secildi.", functionResponse);
			success = true;
		} catch (ExtensionException eex) {
			AppLog.log(2, eex.getErrorMessage(), eex);
		}
		return success;
	}

	/**
	 * Prepares signing of comma-separated base64 items with a certificate given as base64 DER. The
	 * Certificate wrapper is looked up first in the signart_cert cache, matched by X509Certificate
	 * equality, and otherwise by scanning getCertificates. The items are then decoded, earlier
	 * dialogs are closed, the shell is rebuilt for the certificate's module, and a PIN dialog is
	 * opened. That dialog gets the type pinDialogCallbackSign and a map whose keys
	 * pinDialogCallback reads back. A certificate that cannot be parsed or found shows a warning
	 * and finishes with _error_ at once.
	 */
	public void sign(String b64EncodedDataToSigns, String selectedCertStr) {
		System.out.println("tr.melvilia.signart.applet.SignArtApplet.sign(), data: " + b64EncodedDataToSigns);
		long _start_ = System.currentTimeMillis();
		Certificate selectedCertificate = null;
		X509Certificate selectedCert = null;
		try {
			selectedCert = parseCertificate(selectedCertStr);
		} catch (CertificateException e) {
			AppLog.log(2, this.messages.getString("applet_error_b64_to_x509_cert"), e);
		}

		if (selectedCert != null) {
			try {
				// Only selectCertificateCallback in applet mode writes this entry; otherwise the
				// lookup ends in the token scan below. Any exception here is logged and ignored.
				InputStream certBinaryInputStream = getAppletContext().getStream("signart_cert");
				if (certBinaryInputStream != null) {
					ObjectInputStream ois = new ObjectInputStream(certBinaryInputStream);
					Certificate cachedCertificate = (Certificate) ois.readObject();
					ois.close();

					certBinaryInputStream.close();
					if (cachedCertificate.getCertificate().equals(selectedCert)) {
						selectedCertificate = cachedCertificate;
					}
				} else {
					AppLog.log(2, this.messages.getString("applet_error_get_cache"), null);
				}
			} catch (Exception e) {
				AppLog.log(2, this.messages.getString("applet_error_get_cache"), e);
			}
			if (selectedCertificate == null) {
				// getCertificates rebuilds the shell with the default module list before listing,
				// so this scan can find a certificate on any of those tokens.
				for (Iterator i = getCertificates().iterator(); i.hasNext();) {
					Certificate cert = (Certificate) i.next();
					if (cert.getCertificate().equals(selectedCert)) {
						selectedCertificate = cert;
						break;
					}
				}
			}
			if (selectedCertificate != null) {
				// Items are split on commas and each is trimmed before decoding, so "QUJD, REVG"
				// yields two byte arrays. The list order fixes the order of the signatures in the
				// result.
				String[] dataArray = b64EncodedDataToSigns.split(",");
				List<byte[]> dataList = new LinkedList<byte[]>();
				for (String aDataArray : dataArray) {
					dataList.add(CspUtil.decodeBase64(aDataArray.trim()));
				}

				if (this.pinDialog != null) {
					this.pinDialog.dispose();
					this.pinDialog = null;
				}

				if ((this.selectCertDialog != null) && (this.selectCertDialog.isShowing())) {
					this.selectCertDialog.dispose();
				}

				boolean loggedIn = false;
				try {
					// Rebuilds the shell with only the certificate's module. A token that reports
					// an existing login gets the pin-pad dialog instead of PIN entry, and a
					// ShellException leaves loggedIn false.
					reinitShell(selectedCertificate.getModule());
					loggedIn = this.shellWrapper.isLoggedIn(selectedCertificate);
				} catch (ShellException e) {
					AppLog.log(2, "", e);
				}
				Map<String, Object> callbackParams = new HashMap<String, Object>();
				callbackParams.put("pinDialogCallbackParamCert", selectedCertificate);
				callbackParams.put("pinDialogCallbackParamData", dataList);
				if (loggedIn) {
					this.pinPadDialog = new PinPadDialog(this, false, selectedCertificate, "pinDialogCallbackSign", callbackParams);
					addListener(frame, this.pinPadDialog);
				} else {
					this.pinDialog = new PinDialog(this, false, selectedCertificate, pinDialogTimeout, "pinDialogCallbackSign", callbackParams);
					addListener(frame, this.pinDialog);
				}
			} else {
				AppLog.log(2, this.messages.getString("applet_error_cannot_find_certificate"), null);
				JOptionPane.showMessageDialog(null, this.messages.getString("applet_warning_select_certificate"), this.messages.getString("applet_warning_title"), 2);
				finishSign("_error_", null);
			}
		} else {
			AppLog.log(2, this.messages.getString("applet_error_certificate_not_valid"), null);
			JOptionPane.showMessageDialog(null, this.messages.getString("applet_warning_select_certificate"), this.messages.getString("applet_warning_title"), 2);
			finishSign("_error_", null);
		}

		long _finish_ = System.currentTimeMillis();
		AppLog.log(1, "SignArtApplet PINDialog created. Elapse time: " + (_finish_ - _start_) + " ms.", null);
	}

	/**
	 * Turns the sign outcome into the result string. For _ok_, each signature is base64-encoded on
	 * one line and the results are joined with commas, with a null entry becoming _error_: [sigA,
	 * null] gives "<base64 of sigA>,_error_". An empty list turns the outcome into _error_, while
	 * _cancel_ and errors pass through unchanged. The string goes to the page's sign callback or,
	 * in extension mode, into a reply with order 2.
	 */
	private void finishSign(String callbackResult, List<byte[]> data) {
		String signature = callbackResult;
		if (callbackResult.equals("_ok_")) {
			if (data.size() <= 0) {
				signature = "_error_";
			} else {
				AppLog.log(1, "USER_OP_OK:", null);

				StringBuffer signatureBuffer = new StringBuffer();
				for (byte[] aData : data) {
					if (aData != null) {
						signatureBuffer.append(CspUtil.encodeBase64(aData, CspUtil.DONT_BREAK_LINES));
					} else {
						signatureBuffer.append("_error_");
					}
					signatureBuffer.append(",");
				}
				// Drops the trailing comma; the list is non-empty here, so one is always present.
				signatureBuffer.deleteCharAt(signatureBuffer.length() - 1);
				signature = signatureBuffer.toString();
			}
		} else if (callbackResult.equals("_cancel_")) {
			AppLog.log(1, this.messages.getString("applet_info_user_cancelled"), null);
		} else {
			AppLog.log(2, this.messages.getString("applet_error_sign"), null);
		}
		if (BrowserType.CHROME.equals(this.browserType)) {
			boolean sendResult = respondWithSignature(signature);
			if (!sendResult)
				try {
					sendResponseToChrome(500, 2, "An error occured while executing signCallback.", null);
				} catch (ExtensionException eex) {
					AppLog.log(2, eex.getErrorMessage(), eex);
				}
		} else {
			callJavaScript(this.signCallbackName, new Object[] { signature });
		}
	}

	/**
	 * Sends the signature reply with code 200 and order 2; false reaches the caller only when
	 * writing failed.
	 */
	private boolean respondWithSignature(String returnSignature) {
		boolean success = false;

		try {
			JSONObject functionResponse = new JSONObject();
			functionResponse.put("signature", returnSignature);
			sendResponseToChrome(200, 2, "Imzalama islemi tamamlandi.", functionResponse);
			success = true;
		} catch (ExtensionException eex) {
			AppLog.log(2, eex.getErrorMessage(), eex);
		}
		return success;
	}

	/**
	 * Shows a certificate in the Windows certificate viewer: the given text is written as it is to
	 * a temp .cer file, which rundll32 opens with cryptext.dll. In extension mode it waits for the
	 * viewer to close and then exits without writing a reply; in applet mode it returns at once.
	 * Errors are only logged, and the 0 or -1 result of run is discarded.
	 */
	public void viewCertificate(final String encodedCertificate) {
		AccessController.doPrivileged(new PrivilegedAction<String>() {
			public final String run() {
				try {
					File f = File.createTempFile("cert", ".cer");
					f.deleteOnExit();
					FileOutputStream fos = new FileOutputStream(f);
					fos.write(encodedCertificate.getBytes());
					fos.close();

					Process viewer = Runtime.getRuntime().exec("rundll32.exe cryptext.dll,CryptExtOpenCER " + f.getAbsolutePath());
					if (browserType.equals(BrowserType.CHROME))
						viewer.waitFor();
					return "0";
				} catch (Exception e) {
					AppLog.log(1, "viewCertificate error.", e);
				}
				return "-1";
			}
		});
		if (this.browserType.equals(BrowserType.CHROME))
			System.exit(0);
	}

	/**
	 * Mirrors sign for decryption, using the pinDialogCallbackDecrypt type. It sets
	 * decryptStatusCode to dec_101 when the certificate cannot be parsed or found, so
	 * finishDecrypt can report it. Unlike sign, it does not tie the PIN dialogs to the hidden
	 * frame with addListener.
	 */
	public void decrypt(String b64EncodedDataToDecrypts, String selectedCertStr) {
		Certificate selectedCertificate = null;
		X509Certificate selectedCert = null;
		this.decryptStatusCode = null;
		try {
			selectedCert = parseCertificate(selectedCertStr);
		} catch (CertificateException e) {
			AppLog.log(2, this.messages.getString("applet_error_b64_to_x509_cert"), e);
		}

		if (selectedCert != null) {
			try {
				InputStream certBinaryInputStream = getAppletContext().getStream("signart_cert");
				if (certBinaryInputStream != null) {
					ObjectInputStream ois = new ObjectInputStream(certBinaryInputStream);
					Certificate cachedCertificate = (Certificate) ois.readObject();
					ois.close();

					certBinaryInputStream.close();
					if (cachedCertificate.getCertificate().equals(selectedCert)) {
						selectedCertificate = cachedCertificate;
					}
				} else {
					AppLog.log(2, this.messages.getString("applet_error_get_cache"), null);
				}
			} catch (Exception e) {
				AppLog.log(2, this.messages.getString("applet_error_get_cache"), e);
			}
			if (selectedCertificate == null) {
				List<Certificate> certList = getCertificates();
				for (Iterator i = certList.iterator(); i.hasNext();) {
					Certificate cert = (Certificate) i.next();
					if (cert.getCertificate().equals(selectedCert)) {
						selectedCertificate = cert;
						break;
					}
				}
			}
			if (selectedCertificate != null) {
				String[] dataArray = b64EncodedDataToDecrypts.split(",");
				List<byte[]> dataList = new LinkedList<byte[]>();
				for (String aDataArray : dataArray) {
					dataList.add(CspUtil.decodeBase64(aDataArray.trim()));
				}

				if (this.pinDialog != null) {
					this.pinDialog.dispose();
					this.pinDialog = null;
				}

				if ((this.selectCertDialog != null) && (this.selectCertDialog.isShowing())) {
					this.selectCertDialog.dispose();
				}

				boolean loggedIn = false;
				try {
					reinitShell(selectedCertificate.getModule());
					loggedIn = this.shellWrapper.isLoggedIn(selectedCertificate);
				} catch (ShellException e) {
					AppLog.log(2, "", e);
				}
				Map<String, Object> callbackParams = new HashMap<String, Object>();
				callbackParams.put("pinDialogCallbackParamCert", selectedCertificate);
				callbackParams.put("pinDialogCallbackParamData", dataList);
				if (!loggedIn)
					this.pinDialog = new PinDialog(this, false, selectedCertificate, pinDialogTimeout, "pinDialogCallbackDecrypt", callbackParams);
				else
					this.pinPadDialog = new PinPadDialog(this, false, selectedCertificate, "pinDialogCallbackDecrypt", callbackParams);
			} else {
				AppLog.log(2, this.messages.getString("applet_error_cannot_find_certificate"), null);
				JOptionPane.showMessageDialog(null, this.messages.getString("applet_warning_select_certificate"), this.messages.getString("applet_warning_title"), 2);

				this.decryptStatusCode = "dec_101";
				finishDecrypt("_error_", null);
			}
		} else {
			AppLog.log(2, this.messages.getString("applet_error_certificate_not_valid"), null);
			JOptionPane.showMessageDialog(null, this.messages.getString("applet_warning_select_certificate"), this.messages.getString("applet_warning_title"), 2);

			this.decryptStatusCode = "dec_101";
			finishDecrypt("_error_", null);
		}
	}

	/**
	 * Joins results the same way as finishSign, but forwards the status code only for outcomes
	 * other than _ok_ and _cancel_. Applet mode passes result and status as two arguments to the
	 * decrypt callback; the extension mode replies with order 3.
	 */
	private void finishDecrypt(String callbackResult, List<byte[]> data) {
		String decrypted = callbackResult;
		String statusCode = null;
		if (callbackResult.equals("_ok_")) {
			if (data.size() <= 0) {
				decrypted = "_error_";
			} else {
				StringBuffer decryptedBuffer = new StringBuffer();
				for (byte[] aData : data) {
					if (aData != null) {
						decryptedBuffer.append(CspUtil.encodeBase64(aData, CspUtil.DONT_BREAK_LINES));
					} else {
						decryptedBuffer.append("_error_");
					}
					decryptedBuffer.append(",");
				}
				decryptedBuffer.deleteCharAt(decryptedBuffer.length() - 1);
				decrypted = decryptedBuffer.toString();
			}
		} else if (callbackResult.equals("_cancel_")) {
			AppLog.log(1, this.messages.getString("applet_info_user_cancelled"), null);
		} else {
			AppLog.log(2, this.messages.getString("applet_error_decrypt"), null);
			statusCode = this.decryptStatusCode;
		}
		if (BrowserType.CHROME.equals(this.browserType)) {
			boolean sendResult = respondWithDecryptResult(decrypted, statusCode);
			if (!sendResult)
				try {
					sendResponseToChrome(500, 3, "An error occured while executing signCallback.", null);
				} catch (ExtensionException eex) {
					AppLog.log(2, eex.getErrorMessage(), eex);
				}
		} else {
			callJavaScript(this.decryptCallbackName, new Object[] { decrypted, statusCode });
		}
	}

	/**
	 * Sends the decryption reply with code 200 and order 3, including statusCode even when it is
	 * null.
	 */
	private boolean respondWithDecryptResult(String returnDecryptedData, String returnStatusCode) {
		boolean success = false;

		try {
			JSONObject functionResponse = new JSONObject();
			functionResponse.put("decryptedData", returnDecryptedData);
			functionResponse.put("statusCode", returnStatusCode);
			sendResponseToChrome(200, 3, "Sifre cozme islemi tamamlandi.", functionResponse);
			success = true;
		} catch (ExtensionException eex) {
			AppLog.log(2, eex.getErrorMessage(), eex);
		}
		return success;
	}

	/**
	 * Rebuilds the shell with the default module list and returns every certificate it finds; a
	 * listing failure returns an empty list.
	 */
	public List getCertificates() {
		reinitShell(null);
		List certList = new LinkedList();
		try {
			certList = this.shellWrapper.getCertificates();
		} catch (ShellException e) {
			AppLog.log(2, this.messages.getString("applet_error_get_certificates"), e);
		}
		return certList;
	}

	/**
	 * Logs in with the PIN and decrypts each item in order. It returns the results, or null on any
	 * failure after showing a warning. Login errors are handled as in signData, except that
	 * pkcs11-18 falls through to the generic message and the dialogs have no parent. The
	 * decryption errors pkcs11-26 and pkcs11-12 also set decryptStatusCode to dec_102.
	 */
	private List<byte[]> decryptData(Certificate certificate, final List<byte[]> data, final String pin) {
		reinitShell(certificate.getModule());
		this.decryptStatusCode = null;
		List<byte[]> signatures = new LinkedList<byte[]>();
		ShellException lastException;
		String userOpMsg;
		try {
			this.shellWrapper.login(certificate, pin, false);
		} catch (ShellException e) {
			lastException = e;
			// These two codes ask for confirmation in a yes/no dialog, where 0 is yes, before
			// retrying login with the last argument true. Answering no returns null, and a retry
			// failure goes through the checks below like a first failure.
			if ((e.getErrorCode().equals("pkcs11-16")) || (e.getErrorCode().equals("pkcs11-17"))) {
				String errMsg;
				if (e.getErrorCode().equals("pkcs11-16")) {
					errMsg = this.messages.getString("applet_confirm_user_pin_final_try");
					userOpMsg = this.messages.getString("applet_info_user_pin_final_try");
				} else {
					errMsg = this.messages.getString("applet_confirm_so_pin_final_try");
					userOpMsg = this.messages.getString("applet_info_so_pin_final_try");
				}
				AppLog.log(1, userOpMsg, lastException);
				int ret = JOptionPane.showConfirmDialog(null, errMsg, this.messages.getString("applet_confirm_title"), 0);

				if (ret == 0)
					try {
						this.shellWrapper.login(certificate, pin, true);
						lastException = null;
					} catch (ShellException retryException) {
						lastException = retryException;
					}
				else {
					return null;
				}
			}
			// Each known code maps to its own warning, and every branch returns null, so no
			// decryption is tried after a failed login.
			if (lastException != null) {
				if ((lastException.getErrorCode().equals("pkcs11-04")) || (lastException.getErrorCode().equals("csp-07"))) {
					AppLog.log(2, this.messages.getString("applet_error_incorrect_pin"), lastException);
					JOptionPane.showMessageDialog(null, this.messages.getString("applet_warning_incorrect_pin"), this.messages.getString("applet_warning_title"), 2);

					return null;
				}
				if (lastException.getErrorCode().equals("pkcs11-02")) {
					AppLog.log(2, this.messages.getString("applet_error_cannot_find_certificate"), lastException);
					JOptionPane.showMessageDialog(null, this.messages.getString("applet_warning_cannot_find_certificate"), this.messages.getString("applet_warning_title"), 2);

					return null;
				}
				if ((lastException.getErrorCode().equals("pkcs11-06")) || (lastException.getErrorCode().equals("pkcs11-19"))) {
					AppLog.log(2, this.messages.getString("applet_error_pin_blocked"), lastException);
					JOptionPane.showMessageDialog(null, this.messages.getString("applet_warning_pin_blocked"), this.messages.getString("applet_warning_title"), 2);

					return null;
				}
				if (lastException.getErrorCode().equals("pkcs11-11")) {
					AppLog.log(2, this.messages.getString("applet_error_no_priv_key"), lastException);
					JOptionPane.showMessageDialog(null, this.messages.getString("applet_warning_no_priv_key"), this.messages.getString("applet_warning_title"), 2);

					return null;
				}
				if (lastException.getErrorCode().equals("pkcs11-13")) {
					AppLog.log(2, this.messages.getString("applet_error_no_priv_key"), lastException);
					JOptionPane.showMessageDialog(null, this.messages.getString("applet_warning_pin_expired"), this.messages.getString("applet_warning_title"), 2);

					return null;
				}
				if (lastException.getErrorCode().equals("pkcs11-14")) {
					AppLog.log(2, this.messages.getString("applet_error_no_priv_key"), lastException);
					JOptionPane.showMessageDialog(null, this.messages.getString("applet_warning_pin_length_invalid"), this.messages.getString("applet_warning_title"), 2);

					return null;
				}
				if (lastException.getErrorCode().equals("pkcs11-15")) {
					AppLog.log(2, this.messages.getString("applet_error_no_priv_key"), lastException);

					JOptionPane.showMessageDialog(null, this.messages.getString("applet_warning_pin_invalid"), this.messages.getString("applet_warning_title"), 2);

					return null;
				}
				if (lastException.getErrorCode().equals("pkcs11-23")) {
					AppLog.log(2, this.messages.getString("applet_error_no_priv_key"), lastException);
					JOptionPane.showMessageDialog(null, this.messages.getString("applet_warning_pin_not_inited"), this.messages.getString("applet_warning_title"), 2);

					return null;
				}
				if (lastException.getErrorCode().equals("pkcs11-21")) {
					AppLog.log(2, this.messages.getString("applet_error_device_removed"), lastException);
					JOptionPane.showMessageDialog(null, this.messages.getString("applet_warning_device_removed"), this.messages.getString("applet_warning_title"), 2);

					return null;
				}
				if (lastException.getErrorCode().equals("pkcs11-25")) {
					AppLog.log(2, this.messages.getString("applet_info_user_cancelled"), lastException);
					JOptionPane.showMessageDialog(null, this.messages.getString("applet_warning_operation_cancelled"), this.messages.getString("applet_warning_title"), 2);

					return null;
				}
				AppLog.log(2, "", lastException);
				JOptionPane.showMessageDialog(null, this.messages.getString("applet_warning_decrypt_error"), this.messages.getString("applet_warning_title"), 2);

				return null;
			}
		}
		try {
			// The first failing item aborts the whole batch; results already decrypted are
			// discarded by returning null.
			for (byte[] aData : data) {
				signatures.add(this.shellWrapper.decrypt(certificate, aData));
			}
		} catch (ShellException e) {
			lastException = e;
			if (lastException.getErrorCode().equals("pkcs11-26")) {
				AppLog.log(2, this.messages.getString("applet_error_decrypt_invalid_data"), lastException);
				JOptionPane.showMessageDialog(null, this.messages.getString("applet_warning_decrypt_invalid_data"), this.messages.getString("applet_warning_title"), 2);

				this.decryptStatusCode =  "dec_102";
			} else if (lastException.getErrorCode().equals("pkcs11-27")) {
				AppLog.log(2, this.messages.getString("applet_error_decrypt_data_len_range"), lastException);
				JOptionPane.showMessageDialog(null, this.messages.getString("applet_warning_decrypt_data_len_range"), this.messages.getString("applet_warning_title"), 2);
			} else if (lastException.getErrorCode().equals("pkcs11-28")) {
				AppLog.log(2, this.messages.getString("applet_error_decrypt_not_supported"), lastException);
				JOptionPane.showMessageDialog(null, this.messages.getString("applet_warning_decrypt_not_supported"), this.messages.getString("applet_warning_title"), 2);
			} else if (lastException.getErrorCode().equals("pkcs11-29")) {
				AppLog.log(2, this.messages.getString("applet_error_decrypt_not_supported"), lastException);
				JOptionPane.showMessageDialog(null, this.messages.getString("applet_warning_decrypt_not_supported"), this.messages.getString("applet_warning_title"), 2);
			} else if (lastException.getErrorCode().equals("pkcs11-12")) {
				AppLog.log(2, this.messages.getString("applet_error_decrypt_invalid_data"), lastException);
				JOptionPane.showMessageDialog(null, this.messages.getString("applet_warning_decrypt_invalid_data"), this.messages.getString("applet_warning_title"), 2);

				this.decryptStatusCode = "dec_102";
			} else {
				AppLog.log(2, this.messages.getString("shell_error_decrypt"), lastException);
				JOptionPane.showMessageDialog(null, this.messages.getString("applet_warning_decrypt_error"), this.messages.getString("applet_warning_title"), 2);
			}
			return null;
		}

		return signatures;
	}

	/**
	 * Rebuilds the shell for the certificate's module, logs in and signs each item with sha1. It
	 * returns one signature per item in input order, or null after showing a warning on any
	 * failure. Warnings are parented to the PIN dialog.
	 */
	private List<byte[]> signData(Certificate certificate, final List<byte[]> data, final String pin) {
		reinitShell(certificate.getModule());
		List<byte[]> signatures = new LinkedList<byte[]>();
		ShellException lastException;
		String userOpMsg;
		try {
			this.shellWrapper.login(certificate, pin, false);
		} catch (ShellException e) {
			lastException = e;
			if ((e.getErrorCode().equals("pkcs11-16")) || (e.getErrorCode().equals("pkcs11-17"))) {
				String errMsg;
				if (e.getErrorCode().equals("pkcs11-16")) {
					errMsg = this.messages.getString("applet_confirm_user_pin_final_try");
					userOpMsg = this.messages.getString("applet_info_user_pin_final_try");
				} else {
					errMsg = this.messages.getString("applet_confirm_so_pin_final_try");
					userOpMsg = this.messages.getString("applet_info_so_pin_final_try");
				}
				AppLog.log(1, userOpMsg, lastException);
				// Same confirmation flow as in decryptData; only a yes answer (0) retries the
				// login with the last argument true.
				int ret = JOptionPane.showConfirmDialog(this.pinDialog, errMsg, this.messages.getString("applet_confirm_title"), 0);

				if (ret == 0)
					try {
						this.shellWrapper.login(certificate, pin, true);
						lastException = null;
					} catch (ShellException retryException) {
						lastException = retryException;
					}
				else {
					return null;
				}
			}
			if (lastException != null) {
				String errorCode = lastException.getErrorCode();
				if ((errorCode.equals("pkcs11-04")) || (errorCode.equals("csp-07"))) {
					AppLog.log(2, this.messages.getString("applet_error_incorrect_pin"), lastException);
					JOptionPane.showMessageDialog(this.pinDialog, this.messages.getString("applet_warning_incorrect_pin"), this.messages.getString("applet_warning_title"), 2);

					return null;
				}
				if (errorCode.equals("pkcs11-02")) {
					AppLog.log(2, this.messages.getString("applet_error_cannot_find_certificate"), lastException);
					JOptionPane.showMessageDialog(this.pinDialog, this.messages.getString("applet_warning_cannot_find_certificate"), this.messages.getString("applet_warning_title"), 2);

					return null;
				}
				// pkcs11-18 is grouped here with the blocked-PIN codes.
				if ((errorCode.equals("pkcs11-06")) || (errorCode.equals("pkcs11-19")) || (errorCode.equals("pkcs11-18"))) {
					AppLog.log(2, this.messages.getString("applet_error_pin_blocked"), lastException);
					JOptionPane.showMessageDialog(this.pinDialog, this.messages.getString("applet_warning_pin_blocked"), this.messages.getString("applet_warning_title"), 2);

					return null;
				}
				if (errorCode.equals("pkcs11-11")) {
					AppLog.log(2, this.messages.getString("applet_error_no_priv_key"), lastException);
					JOptionPane.showMessageDialog(this.pinDialog, this.messages.getString("applet_warning_no_priv_key"), this.messages.getString("applet_warning_title"), 2);

					return null;
				}
				if (errorCode.equals("pkcs11-13")) {
					AppLog.log(2, this.messages.getString("applet_error_no_priv_key"), lastException);
					JOptionPane.showMessageDialog(this.pinDialog, this.messages.getString("applet_warning_pin_expired"), this.messages.getString("applet_warning_title"), 2);

					return null;
				}
				if (errorCode.equals("pkcs11-14")) {
					AppLog.log(2, this.messages.getString("applet_error_no_priv_key"), lastException);
					JOptionPane.showMessageDialog(this.pinDialog, this.messages.getString("applet_warning_pin_length_invalid"), this.messages.getString("applet_warning_title"), 2);

					return null;
				}
				if (errorCode.equals("pkcs11-15")) {
					AppLog.log(2, this.messages.getString("applet_error_no_priv_key"), lastException);
					JOptionPane.showMessageDialog(this.pinDialog, this.messages.getString("applet_warning_pin_invalid"), this.messages.getString("applet_warning_title"), 2);

					return null;
				}
				if (errorCode.equals("pkcs11-23")) {
					AppLog.log(2, this.messages.getString("applet_error_no_priv_key"), lastException);
					JOptionPane.showMessageDialog(this.pinDialog, this.messages.getString("applet_warning_pin_not_inited"), this.messages.getString("applet_warning_title"), 2);

					return null;
				}
				if (errorCode.equals("pkcs11-21")) {
					AppLog.log(2, this.messages.getString("applet_error_device_removed"), lastException);
					JOptionPane.showMessageDialog(this.pinDialog, this.messages.getString("applet_warning_device_removed"), this.messages.getString("applet_warning_title"), 2);

					return null;
				}
				if (errorCode.equals("pkcs11-25")) {
					AppLog.log(2, this.messages.getString("applet_info_user_cancelled"), lastException);
					JOptionPane.showMessageDialog(this.pinDialog, this.messages.getString("applet_warning_operation_cancelled"), this.messages.getString("applet_warning_title"), 2);

					return null;
				}
				AppLog.log(2, "", lastException);
				JOptionPane.showMessageDialog(this.pinDialog, this.messages.getString("applet_warning_sign_error"), this.messages.getString("applet_warning_title"), 2);

				return null;
			}
		}
		try {
			// A single signing failure discards all signatures; the caller turns null into
			// _error_.
			for (byte[] adata : data) {
				byte[] signature = this.shellWrapper.sign(certificate, adata, "sha1");
				signatures.add(signature);
			}
		} catch (ShellException e) {
			AppLog.log(2, this.messages.getString("shell_error_sign"), e);
			return null;
		}
		return signatures;
	}

	/**
	 * Receives a PIN dialog's outcome and routes it by callbackType to signData or decryptData,
	 * reading the certificate and data back from the map built in sign or decrypt. _ok_ runs the
	 * token operation and finishes with its results, or with _error_ when it returned null.
	 * _cancel_ finishes with _cancel_. Any other outcome or type finishes nothing.
	 */
	public void pinDialogCallback(String callbackResult, String pin, String callbackType, Map callbackParams) {
		if (callbackType.equals("pinDialogCallbackSign")) {
			List signatures;
			if (callbackResult.equals("_ok_")) {
				signatures = signData((Certificate) callbackParams.get("pinDialogCallbackParamCert"), (List) callbackParams.get("pinDialogCallbackParamData"), pin);

				if (signatures == null) {
					finishSign("_error_", signatures);
					return;
				}

				finishSign("_ok_", signatures);
			} else if (callbackResult.equals("_cancel_")) {
				finishSign(callbackResult, null);
				return;
			}
		} else if (callbackType.equals("pinDialogCallbackDecrypt")) {
			List decryptedData;
			if (callbackResult.equals("_ok_")) {
				decryptedData = decryptData((Certificate) callbackParams.get("pinDialogCallbackParamCert"), (List) callbackParams.get("pinDialogCallbackParamData"), pin);

				if (decryptedData == null) {
					finishDecrypt("_error_", decryptedData);
					return;
				}

				finishDecrypt("_ok_", decryptedData);
			} else if (callbackResult.equals("_cancel_")) {
				finishDecrypt(callbackResult, (List) null);
			}
		}
	}

	/**
	 * Copies the bundled PKCS#11 wrapper that matches the OS and data model to a temp file deleted
	 * on exit, and returns its path. It returns null when no resource fits the OS or copying
	 * fails, and reinitShell then disables PKCS#11.
	 */
	private String extractPkcs11Library() {
		long _start_ = System.currentTimeMillis();
		String pkcs11LibPath = null;
		try {
			String osName = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);
			InputStream binaryReader = null;

			long _finish_ = 0L;
			String systemInformation = "";
			if (osName.indexOf("win") >= 0) {
				// Windows and Linux pick the 64- or 32-bit wrapper from sun.arch.data.model; macOS
				// uses one jnilib for both.
				if (System.getProperty("sun.arch.data.model").equals("64")) {
					binaryReader = SignArtApplet.class.getResourceAsStream("/libpkcs11wrapper64.dll");
					systemInformation = "Windows 64 bit";
				} else {
					binaryReader = SignArtApplet.class.getResourceAsStream("/libpkcs11wrapper32.dll");
					systemInformation = "Windows 32 bit";
				}
			} else if ((osName.indexOf("nix") >= 0) || (osName.indexOf("nux") >= 0)) {
				if (System.getProperty("sun.arch.data.model").equals("64")) {
					binaryReader = SignArtApplet.class.getResourceAsStream("/libpkcs11wrapper64.so");
					systemInformation = "Linux 64 bit";
				} else {
					binaryReader = SignArtApplet.class.getResourceAsStream("/libpkcs11wrapper32.so");
					systemInformation = "Linux 32 bit";
				}
			} else if (osName.indexOf("mac") >= 0) {
				binaryReader = SignArtApplet.class.getResourceAsStream("/libpkcs11wrapper.jnilib");
				systemInformation = "Mac";
			}

			if (binaryReader == null) {
				AppLog.log(2, this.messages.getString("applet_error_pkcs11_not_available_os") + osName, null);
				return null;
			}

			File tempPkcs11Wrapper = File.createTempFile("SignArtAppletPkcs11Wrap", null);
			tempPkcs11Wrapper.deleteOnExit();
			FileOutputStream binaryWriter = new FileOutputStream(tempPkcs11Wrapper);
			byte[] buffer = new byte[500000];
			int length;
			// read returns -1 at end of stream, which ends the loop; a 0-length read just repeats
			// it.
			while ((length = binaryReader.read(buffer, 0, buffer.length)) >= 0) {
				binaryWriter.write(buffer, 0, length);
			}
			binaryWriter.close();
			binaryReader.close();

			pkcs11LibPath = tempPkcs11Wrapper.getAbsolutePath();
			_finish_ = System.currentTimeMillis();

			AppLog.log(1, this.messages.getString("applet_info_pkcs11wrapper_copied") + systemInformation + ". Elapsed Time: " + (_finish_ - _start_) + " ms.", null);
		} catch (IOException e) {
			AppLog.log(2, this.messages.getString("applet_error_cannot_copy_pkcs11wrapper"), e);
		}
		return pkcs11LibPath;
	}

	/**
	 * Copies the bundled CspShellJNI.dll to a temp file whatever the OS, and returns its path, or
	 * null when copying fails.
	 */
	private String extractCspLibrary() {
		String cspLibPath = null;
		try {
			InputStream binaryReader = SignArtApplet.class.getResourceAsStream("/CspShellJNI.dll");

			File tempPkcs11Wrapper = File.createTempFile("SignArtAppletCspShellJNI", null);
			tempPkcs11Wrapper.deleteOnExit();
			FileOutputStream binaryWriter = new FileOutputStream(tempPkcs11Wrapper);
			byte[] buffer = new byte[500000];
			int length;
			while ((length = binaryReader.read(buffer, 0, buffer.length)) >= 0) {
				binaryWriter.write(buffer, 0, length);
			}
			binaryWriter.close();
			binaryReader.close();

			cspLibPath = tempPkcs11Wrapper.getAbsolutePath();
			AppLog.log(1, this.messages.getString("applet_info_csp_copied"), null);
		} catch (IOException e) {
			AppLog.log(2, this.messages.getString("applet_error_cannot_copy_csp"), e);
		}
		return cspLibPath;
	}

	/**
	 * Walks up the container chain from this applet to the first Frame ancestor; returns null when
	 * there is none, for example before the applet is added to a window.
	 */
	public Frame findParentFrame() {
		Container parent;
		for (parent = this; (parent != null) && !(parent instanceof Frame); parent = parent.getParent()) {
		}
		return (Frame) parent;
	}

	/**
	 * Rebuilds a PEM block around a single-line base64 body and parses it as X.509. Null or blank
	 * input returns null, which callers treat as an invalid certificate; malformed input throws
	 * CertificateException.
	 */
	private static X509Certificate parseCertificate(String selectedCertStr) throws CertificateException {
		if ((selectedCertStr == null) || (selectedCertStr.trim().equals("")))
			return null;
		String beginCert = "-----BEGIN CERTIFICATE-----\n";
		String endCert = "-----END CERTIFICATE-----";
		String pemCert = beginCert + selectedCertStr + "\n" + endCert;
		byte[] derCert = pemCert.getBytes();
		ByteArrayInputStream is = new ByteArrayInputStream(derCert);
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		X509Certificate cert = (X509Certificate) cf.generateCertificate(is);
		return cert;
	}

	/**
	 * Calls a page JavaScript function through the plugin's JSObject bridge. Any failure,
	 * including a missing window, is logged and reported as false.
	 */
	private boolean callJavaScript(String function, Object[] args) {
		boolean success = false;

		try {
			JSObject window = JSObject.getWindow(this);
			if (window == null) {
				throw new Exception();
			}

			window.call(function, args);
			success = true;
		} catch (Exception e) {
			AppLog.log(2, this.messages.getString("applet_error_javascript"), e);
		}
		return success;
	}

	/**
	 * An incompatible extension version produces a 304 reply with the given order number, which
	 * ends the process, so the caller's operation never starts. If that reply cannot be written,
	 * the operation goes ahead.
	 */
	private void checkBrowserVersion(String extensionVersion, int functionOrder) {
		if (!this.browserType.isCompatible(extensionVersion)) {
			try {
				sendResponseToChrome(304, functionOrder, "Eklenti ve java applet versiyonlari uyusmadigi icin islem tamamlanamadi. Java applet'inizi guncelleyip tekrar deneyiniz.", new JSONObject());
			} catch (ExtensionException eex) {
				AppLog.log(2, eex.getErrorMessage(), eex);
			}
		}
	}
}
