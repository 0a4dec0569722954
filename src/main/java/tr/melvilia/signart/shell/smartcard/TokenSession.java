package tr.melvilia.signart.shell.smartcard;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.objects.PrivateKey;

/**
 * Holds information regarding an open token session. These include the session and the private key to be used for signing.
 */
final class TokenSession {
    /**
     * Set together by login, one entry per certificate, and read by sign and decrypt.
     */
    public Session session;
    public PrivateKey privateKey;
}
