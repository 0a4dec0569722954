/*
 * Reads the OS name and version once, when the class loads, into constants: the name as lowercase
 * substring tests, the version's first two numbers packed into one int for comparisons.
 */
package tr.melvilia.signart.applet;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The operating system the applet runs on.
 */
public final class Platform {
	/**
	 * The English locale keeps the lowercasing the same under every default locale.
	 */
	private static final String osName = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);

	public static final boolean isWindows = osName.indexOf("win") >= 0;
	public static final boolean isMacOs = osName.indexOf("mac") >= 0;
	/** os.version as major * 10 + minor, so "6.1" gives 61. */
	public static final int osVersion = parseVersion(System.getProperty("os.version", ""));

	private static int parseVersion(String version) {
		// Only the leading digits count: "10.0.19045" gives 100, "10" also gives 100, and a
		// version that starts with no digit gives 0.
		Matcher matcher = Pattern.compile("^(\\d+)(?:\\.(\\d+))?").matcher(version);
		if (!matcher.find()) {
			return 0;
		}
		int minor = matcher.group(2) == null ? 0 : Integer.parseInt(matcher.group(2));
		return Integer.parseInt(matcher.group(1)) * 10 + minor;
	}
}
