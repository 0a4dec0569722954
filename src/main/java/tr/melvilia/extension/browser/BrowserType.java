/*
 * Tells how the applet was started and compares an extension's version with the applet's by the
 * text before the first dot, after trimming, so "1.4.2" is compatible with "1.0.0" and "2.0.0" is
 * not.
 */
package tr.melvilia.extension.browser;

/**
 * How the applet was started: as Chrome's native messaging host or in a web page.
 */
public enum BrowserType {
	CHROME, OTHER;

	private static final String VERSION = "1.0.0";

	/** The applet's version. */
	public String getVersion() {
		return VERSION;
	}

	/** True when the extension's major version equals the applet's; false for a missing version. */
	public boolean isCompatible(String extensionVersion) {
		if (extensionVersion == null) {
			return false;
		}
		return major(extensionVersion).equals(major(VERSION));
	}

	private static String major(String version) {
		return version.trim().split("\\.")[0];
	}
}
