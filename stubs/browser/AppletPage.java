/*
 * Stand-in for the browser's Java plug-in: a page that holds SignArtApplet. It takes the page's
 * applet parameters as name=value arguments, gives the applet an AppletStub and an AppletContext
 * (the parameters, a map of streams, a document base), and calls init() and start() as a
 * plug-in does. Run it with --limit-modules java.se,jdk.crypto.cryptoki so that the JSObject
 * stand-in beside it takes the place of jdk.jsobject's.
 */
package browser;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

import tr.melvilia.signart.applet.SignArtApplet;

public class AppletPage {

    public static void main(String[] args) throws MalformedURLException {
        final Map<String, String> parameters = new HashMap<String, String>();
        for (String arg : args) {
            int equals = arg.indexOf('=');
            parameters.put(arg.substring(0, equals), arg.substring(equals + 1));
        }
        final Map<String, InputStream> streams = new HashMap<String, InputStream>();
        final AppletContext context = (AppletContext) Proxy.newProxyInstance(AppletPage.class.getClassLoader(),
                new Class[] { AppletContext.class }, (proxy, method, margs) -> {
                    switch (method.getName()) {
                    case "setStream":
                        return streams.put((String) margs[0], (InputStream) margs[1]);
                    case "getStream":
                        return streams.get(margs[0]);
                    case "getStreamKeys":
                        return streams.keySet().iterator();
                    // Any other AppletContext call, such as showDocument or getApplet, throws
                    // UnsupportedOperationException here, where a browser's plug-in carries it
                    // out.
                    default:
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
        final URL documentBase = new File("index.html").toURI().toURL();
        final JFrame page = new JFrame("SignArtApplet page");
        final SignArtApplet applet = new SignArtApplet();
        applet.setStub(new AppletStub() {
            public boolean isActive() {
                return true;
            }

            public URL getDocumentBase() {
                return documentBase;
            }

            public URL getCodeBase() {
                return documentBase;
            }

            public String getParameter(String name) {
                return parameters.get(name);
            }

            public AppletContext getAppletContext() {
                return context;
            }

            public void appletResize(int width, int height) {
                page.setSize(width, height);
            }
        });
        // Closing the window exits the JVM without the stop() and destroy() calls a plug-in makes
        // when the page is left.
        page.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        page.add(applet);
        page.pack();
        page.setVisible(true);
        applet.init();
        applet.start();
    }
}
