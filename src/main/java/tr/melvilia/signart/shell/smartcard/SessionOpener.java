/*
 * Opens a PKCS#11 token session on its own thread: call setToken before start, then read
 * getSession after the thread finishes; it stays null if opening fails.
 */
package tr.melvilia.signart.shell.smartcard;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Token;

final class SessionOpener extends Thread {
    private Session session;
    private Token token;

    @Override
    public final void run() {
        try {
            session = token.openSession(true, false, null, null);
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    public final void setToken(final Token token) {
        this.token = token;
    }

    public final Session getSession() {
        return session;
    }
}
