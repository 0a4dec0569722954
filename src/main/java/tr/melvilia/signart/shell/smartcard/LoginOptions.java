/*
 * Holds two flags for a login call, both false until set, with no checks; being package-private,
 * only code of the smartcard package can create or read it.
 */
package tr.melvilia.signart.shell.smartcard;

/**
 * Options of CardManager.login: forced skips the PIN-state checks, reuseSession keeps a session
 * stored for the certificate.
 */
final class LoginOptions {
    private boolean forced;
    private boolean reuseSession;

    public boolean isForced() {
        return forced;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public boolean isReuseSession() {
        return reuseSession;
    }

    public void setReuseSession(boolean reuseSession) {
        this.reuseSession = reuseSession;
    }
}
