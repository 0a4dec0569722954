/*
 * Ends the process when the hidden frame is closed. In extension mode it first sends a 400 reply
 * with order 0, and a failure to send is ignored so the exit always happens.
 */
package tr.melvilia.signart.applet;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import tr.melvilia.extension.browser.BrowserType;
import tr.melvilia.extension.error.ExtensionException;

final class WindowCloseListener extends WindowAdapter {
	
	private SignArtApplet applet;

	WindowCloseListener(SignArtApplet applet) {
		this.applet = applet;
	}

	@Override
	public final void windowClosing(WindowEvent e) {
		try {
			if (this.applet.browserType.equals(BrowserType.CHROME)) {
				this.applet.sendResponseToChrome(400, 0, "Applet window was closed by user.", null);
			}
		} catch (ExtensionException ex) {
		}
		System.exit(0);
	}
	
}
