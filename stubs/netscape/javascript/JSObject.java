/*
 * Stand-in for the browser Java plug-in's netscape.javascript.JSObject. No browser runs applets
 * now, and JDK 17's jdk.jsobject module has no getWindow, so that module is left out of the build
 * and the run (--limit-modules java.se,jdk.crypto.cryptoki). The window of the page that
 * browser.AppletPage plays prints each call it receives on one line to standard output.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;

public class JSObject {

    private JSObject() {
    }

    /** The window of the page the applet runs in. */
    public static JSObject getWindow(Applet applet) {
        return new JSObject();
    }

    /** Calls the page's function: prints "function [arguments]". */
    public Object call(String function, Object[] args) {
        // Unlike the plug-in's JSObject, no JavaScript runs and the result is always null.
        System.out.println(function + " " + Arrays.toString(args));
        return null;
    }
}
