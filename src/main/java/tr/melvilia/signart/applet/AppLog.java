/*
 * Decides by one static level, shared by the whole process and changed only through setLevel,
 * whether a message is printed; a kept message goes as one line to System.out, followed by any
 * throwable's stack trace.
 */
package tr.melvilia.signart.applet;

/**
 * The applet's log. Levels: 1 info, 2 error, 64 verbose. A message is printed when its level is at
 * most the set level; the default level is 2.
 */
public final class AppLog {
	private static int level = 2;

	public static void setLevel(int newLevel) {
		level = newLevel;
	}

	/**
	 * Prints to the current System.out, which main() points at ~/SignArtApplet.log in Chrome mode,
	 * so that the real standard output carries only the answer.
	 */
	public static void log(int messageLevel, String message, Throwable t) {
		if (messageLevel > level) {
			return;
		}
		System.out.println(message);
		if (t != null) {
			t.printStackTrace(System.out);
		}
	}
}
