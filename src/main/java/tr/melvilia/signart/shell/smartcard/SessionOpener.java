package tr.melvilia.signart.shell.smartcard;

import iaik.pkcs.pkcs11.j;
import iaik.pkcs.pkcs11.m;

/**
 * setToken must be called before start. Read getSession only after the thread finishes.
 */
final class SessionOpener extends Thread {
    private j session;
    private m token;

    @Override
    public final void run() {
        try {
            // Opens a serial, read-only session without application data or notify.
            session = token.a(true, false, null, null);
        } catch (Exception e) {
            final Exception ex = e;
            e.printStackTrace(System.err);
        }
    }

    public final void setToken(final m token) {
        this.token = token;
    }

    public final j getSession() {
        // Null if opening failed or has not completed.
        return session;
    }
}
