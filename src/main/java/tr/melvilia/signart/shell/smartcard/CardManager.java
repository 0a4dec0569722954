/*
 * Manages PKCS#11 modules for signing and decryption with smart-card keys. loadModule registers
 * one initialized module per library path, and getCertificates scans every slot of every module.
 * The scan opens a session per present token on a helper thread with a five-second wait, then
 * records each X.509 certificate's module path, slot index and CKA_ID. login uses those three
 * values to reopen the slot, enter the PIN, find the matching private key and store session and
 * key in a map keyed by the certificate, which sign and decrypt then require. close tears
 * everything down, so modules must be loaded again before the next scan.
 */
package tr.melvilia.signart.shell.smartcard;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.SlotInfo;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.objects.PKCS11Object;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.Functions;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import tr.melvilia.signart.shell.rule.RuleSet;
import tr.melvilia.signart.shell.wrapper.Certificate;

/**
 * This class implements the PKCS#11 card operations.
 */
public final class CardManager {
    /** Certificate factory */
    private static CertificateFactory certificateFactory;

    static {
        // The factory is shared by every instance and used only by parseCertificate; if X.509 is
        // unavailable the exception is printed and the field stays null.
        try {
            certificateFactory = CertificateFactory.getInstance("X.509");
        } catch (CertificateException ex) {
            ex.printStackTrace(System.err);
        }
    }

    /** Resource bundle for language messages */
    private ResourceBundle messages;

    /** The list of modules. */
    private Map modules;

    /** The list of certificates. */
    private List certificates;

    /** The list of sessions. */
    private Map sessions;

    /** Provider name. */
    private String providerName;

    /** The issuer filter. */
    private RuleSet issuerFilter;

    /**
     * Stack traces from token scanning and interrupted session waits are printed here; a few other
     * failures print to the default error stream instead.
     */
    private PrintStream logStream = System.err;

    /**
     * Creates a new instance of CardManager
     */
    public CardManager() {
        // A null provider name makes loadModule use the single-argument Module.getInstance form.
        this(null);
    }

    /**
     * The message bundle comes from the PKCS#11 wrapper library and is used only by
     * getErrorMessage to turn numeric error codes into CKR_ names. The modules map keeps insertion
     * order, so scans visit modules in the order they were loaded.
     */
    public CardManager(String aProviderName) {
        this.certificates = new LinkedList();
        this.sessions = new HashMap();
        this.modules = new LinkedHashMap();
        this.issuerFilter = new RuleSet();
        this.providerName = aProviderName;
        this.messages = ResourceBundle.getBundle("iaik.pkcs.pkcs11.wrapper.ExceptionMessages");
    }

    /**
     * The path is both the map key and the value later stored in each Certificate, so login and
     * hasProtectedAuthPath must find the module under the exact same string. Loading an already
     * stored path returns at once without reinitializing it.
     */
    public final void loadModule(String modulePath) throws CardException {
        // check whether it was loaded previously
        if (this.modules.get(modulePath) != null) {
            // Any non-null entry counts as loaded; an earlier attempt that failed with a
            // PKCS11Exception stored nothing, so calling again retries the load.
            return;
        }

        // load module
        try {
            // PKCS11Exception is caught before TokenException. The other methods test a
            // TokenException for being a
            // PKCS11Exception, so it is the narrower type and must stay the first catch.
            iaik.pkcs.pkcs11.Module module;
            // A provider name, when given, is passed through to the module factory.
            if (this.providerName == null) {
                module = iaik.pkcs.pkcs11.Module.getInstance(modulePath);
            } else {
                module = iaik.pkcs.pkcs11.Module.getInstance(modulePath, this.providerName);
            }
            // initialize module
            if (modulePath.indexOf("akisp11") >= 0) {
                module.initialize(null);
            } else {
                iaik.pkcs.pkcs11.DefaultInitializeArgs initArgs = new iaik.pkcs.pkcs11.DefaultInitializeArgs();
                initArgs.setLibraryCantCreateOsThreads(false);
                initArgs.setReserved(null);
                initArgs.setOsLockingOk(false);

                module.initialize(initArgs);
            }

            // store module
            this.modules.put(modulePath, module);
        } catch (PKCS11Exception ex) {
            // PKCS#11 errors while loading are ignored
            ex.getErrorCode();
        } catch (TokenException ex) {
            // Only non-PKCS11 token errors reach this branch; PKCS11Exception is handled by the
            // earlier catch and leaves the call returning normally.
            throw new CardException("pkcs11-00", "Kart sürücüsü başlatılamadı", ex);
        } catch (IOException ex) {
            throw new CardException("pkcs11-01", "Kart sürüsücü dosyası bulunamadı:" + modulePath, ex);
        }
    }

    /**
     * Each session is logged out and then closed. Each module is finalized afterwards, with every
     * failure swallowed so one bad token or library does not stop the rest from being released.
     */
    public final void close() throws CardException {
        Iterator iter = this.sessions.values().iterator();
        while (iter.hasNext()) {
            TokenSession cps = (TokenSession) iter.next();
            try {
                cps.session.logout();
                cps.session.closeSession();
            } catch (Throwable e) {
                // ignore
            }
        }

        // Modules are finalized only after all their sessions have been closed above.
        iter = this.modules.values().iterator();
        while (iter.hasNext()) {
            try {
                ((iaik.pkcs.pkcs11.Module) iter.next()).finalize(null);
            } catch (Throwable e) {
                // ignore
            }
        }

        // After clearing, no module remains loaded, so loadModule must run again before the next
        // getCertificates, login, sign or decrypt.
        this.modules.clear();
        this.certificates.clear();
        this.sessions.clear();

        // Only asks the JVM to collect garbage; whether it runs is up to the runtime.
        Runtime.getRuntime().gc();
    }

    /**
     * Each call rescans all tokens, so the result reflects the cards present at that moment. The
     * issuer filtering happens inside scanTokens, and this loop copies every certificate it kept
     * into a new list so callers cannot change the internal one.
     */
    public final List getCertificates() throws CardException {
        // collect list of certificates to send back
        List certs = new LinkedList();

        // scan for certificates and update list
        scanTokens();

        // copy the certificates accepted by the filter
        Iterator iter = this.certificates.iterator();
        while (iter.hasNext()) {
            Certificate certificate = (Certificate) iter.next();

            certs.add(certificate);
        }

        return certs;
    }

    /**
     * The certificate must come from getCertificates, because its module path, slot index and key
     * ID locate the token and key. Since reuse is set to false, every call opens a fresh session
     * and replaces any stored one for this certificate. With aForced true, the PIN-state checks
     * are bypassed.
     */
    public final void login(Certificate aCertificate, String aPassword, boolean aForced, boolean aSkipLogin)
            throws CardException {
        LoginOptions aOptions = new LoginOptions();
        aOptions.setForced(aForced);
        aOptions.setReuseSession(false);

        CardManager aSelf = this;
        if (aOptions == null)
            aOptions = new LoginOptions();

        // check whether there exists such a certificate
        if (aCertificate == null) {
            throw new CardException("pkcs11-02",
                    "Seçilen sertifika kart okuyucularda takılı kartlarda bulunamadı",
                    null);
        }

        // check form password or session
        TokenSession cps = (TokenSession) aSelf.sessions.get(aCertificate.getCertificate());
        // With reuse off, this condition is always true; cps is still kept so an older session can
        // be closed once the new one is stored.
        if (cps == null || !aOptions.isReuseSession()) {
            // find out which token is contained in the slot
            Session session = null;
            try {
                // list available slots
                iaik.pkcs.pkcs11.Module module = (iaik.pkcs.pkcs11.Module) aSelf.modules.get(aCertificate.getModule());
                // The slot index recorded during scanTokens is applied to a fresh
                // getSlotList(false) result. A reader added or removed since the scan can
                // therefore shift the index or push it out of range.
                Slot[] slotList = module.getSlotList(false);
                // find the selected slot
                Slot slot = slotList[aCertificate.getSlotIndex()];

                if (slot == null)
                    throw new CardException("pkcs11-02",
                            "Seçilen sertifika kart okuyucularda takılı kartlarda bulunamadı",
                            null);

                if (slot.getToken() == null)
                    throw new CardException("pkcs11-02",
                            "Seçilen sertifika kart okuyucularda takılı kartlarda bulunamadı",
                            null);

                // open read only session
                session = slot.getToken().openSession(true, false, null, null);

            } catch (TokenException ex) {
                throw new CardException("pkcs11-03",
                        "Seçili sertifika sistemde takılı kartlarda bulundu ama oturum açılamadı", ex);
            } catch (ArrayIndexOutOfBoundsException ex) {
                // An index beyond the current slot list ends up here, for example index 2 when
                // only two slots remain.
                throw new CardException("pkcs11-20","Verilen slot index'i hatalı.",ex);
            }
            // a login that fails closes the session it opened
            try {
                // get the token info
                TokenInfo tokenInfo = null;
                // Unless forced, the PIN state is checked before any login attempt. The final-try
                // flag is tested first, so a token reporting both final-try and locked gets
                // pkcs11-16.
                try {
                    tokenInfo = session.getToken().getTokenInfo();
                    if (!aOptions.isForced()) {
                        if (tokenInfo.isUserPinFinalTry()) {
                            throw new CardException("pkcs11-16",
                                    "Kullanıcı kart pini bloke olmadan önce sadece bir deneme hakkı bulunmaktadır", null);
                        } else if (tokenInfo.isUserPinLocked()) {
                            throw new CardException("pkcs11-18",
                                    "Kartın kullanıcı pini bloke olmuş", null);
                        }
                    }
                } catch (TokenException ex) {
                    // This is the only CardException here with an empty code string.
                    throw new CardException("", "Cannot get token info.", ex);
                }

                // logout to ensure proper state
                if (!aOptions.isReuseSession()) {
                    try {
                        session.logout();
                    } catch (TokenException ex) {
                        if (!(ex instanceof PKCS11Exception)) {
                            throw new CardException("pkcs11-09", "Unknown error during login", ex);
                        }

                        PKCS11Exception pkcs11Exception = (PKCS11Exception) ex;

                        // Error codes are compared by their resource-bundle name; an unmapped code
                        // comes back as its hex text and falls into the generic branch.
                        String message = aSelf.getErrorMessage(pkcs11Exception);
                        if (message.equals("CKR_USER_NOT_LOGGED_IN"))
                            ; // ignore
                        else if (message.equals("CKR_DEVICE_REMOVED")) {
                            throw new CardException("pkcs11-21", "Smart Card removed", ex);
                        } else {
                            throw new CardException("pkcs11-09", "Unknown error during login", ex);
                        }
                    }
                }

                // login to the card
                try {
                    // if we use protected authentication path to perform the
                    // login, we supply no PIN
                    if (tokenInfo != null && tokenInfo.isProtectedAuthenticationPath())
                        session.login(true, null);
                    else {
                        // With a protected authentication path the PIN is entered on the reader
                        // itself, so null is passed. Otherwise a null password becomes an empty
                        // PIN rather than failing here.
                        if (aPassword == null)
                            aPassword = "";
                        session.login(true, aPassword.toCharArray());
                    }
                } catch (Exception ex) {
                    // Any non-PKCS11 failure, including a runtime exception from the login call,
                    // is reported as pkcs11-09.
                    if (!(ex instanceof PKCS11Exception)) {
                        throw new CardException("pkcs11-09", "Unknown error during login", ex);
                    }

                    PKCS11Exception pkcs11Exception = (PKCS11Exception) ex;

                    // CKR_USER_ALREADY_LOGGED_IN is the only login error that lets the method
                    // continue on to the key search.
                    String message = aSelf.getErrorMessage(pkcs11Exception);
                    if (message.equals("CKR_PIN_LOCKED")) {
                        throw new CardException("pkcs11-06", "PIN is blocked", ex);
                    } else if (message.equals("CKR_PIN_EXPIRED")) {
                        throw new CardException("pkcs11-13", "PIN is expired", ex);
                    } else if (message.equals("CKR_PIN_LEN_RANGE")) {
                        throw new CardException("pkcs11-14", "PIN length is invalid", ex);
                    } else if (message.equals("CKR_PIN_INVALID")) {
                        throw new CardException("pkcs11-15", "PIN is invalid", ex);
                    } else if (message.equals("CKR_PIN_INCORRECT")) {
                        throw new CardException("pkcs11-04", "PIN is incorrect", ex);
                    } else if (message.equals("CKR_USER_ALREADY_LOGGED_IN")) {
                        // ignore
                    } else if (message.equals("CKR_USER_ANOTHER_ALREADY_LOGGED_IN")) {
                        throw new CardException("pkcs11-22", "Another user is logged in to the card", ex);
                    }
                    else if (message.equals("CKR_USER_PIN_NOT_INITIALIZED")) {
                        throw new CardException("pkcs11-23", "User PIN is not initialized", ex);
                    }
                    else if (message.equals("CKR_DEVICE_REMOVED")) {
                        throw new CardException("pkcs11-21", "Smart card is removed", ex);
                    } else if (message.equals("CKR_FUNCTION_CANCELED")) {
                        throw new CardException("pkcs11-25", "Operation is cancelled.", ex);
                    } else {
                        throw new CardException("pkcs11-09", "Unknown pkcs11 error during login", ex);
                    }
                }

                // iterate over private keys to find the correct one
                PrivateKey privateKey = aSelf.findPrivateKey(session, aCertificate.getId());

                // store the session to be reused again, closing the one it replaces
                if (cps != null) {
                    // The replaced session is closed so the token does not keep an open handle
                    // that the map no longer tracks.
                    try {
                        cps.session.closeSession();
                    } catch (TokenException ex) {
                        // ignore
                    }
                }
                cps = new TokenSession();
                cps.session = session;
                cps.privateKey = privateKey;
                // The key is whatever getCertificate returns, so sign and decrypt find this entry
                // only with a Certificate that yields an equal value.
                aSelf.sessions.put(aCertificate.getCertificate(), cps);
            } catch (CardException ex) {
                try {
                    session.closeSession();
                } catch (TokenException e) {
                    // ignore
                }
                // The opened session is closed first, so a failed login leaves no stored or
                // dangling session for this certificate.
                throw ex;
            }
        }
    }

    /**
     * The stored session and private key must come from a successful login; the same session is
     * reused by every later sign call until close or the next login.
     */
    public final byte[] sign(Certificate aCertificate, byte[] aData) throws CardException {
        CardManager aSelf = this;
        // if we haven't opened a session yet, throw an exception
        TokenSession cps = (TokenSession) aSelf.sessions.get(aCertificate.getCertificate());
        if (cps == null) {
            throw new CardException("pkcs11-00", "Hatalı API kullanımı, öncelikle karta oturum açılmadır, lütfen sistem yöneticisine durumu bildiriniz", null);
        }

        // sign the challenge
        try {
            // Each call reinitializes the operation with raw RSA PKCS#1 v1.5 padding, so aData is
            // signed as given and must already be in the form the caller wants signed, such as an
            // encoded digest.
            cps.session.signInit(iaik.pkcs.pkcs11.Mechanism.RSA_PKCS, cps.privateKey);
            return cps.session.sign(aData);
        } catch (TokenException ex) {
            if (!(ex instanceof PKCS11Exception)) {
                throw new CardException("pkcs11-09", "Bilinmeyen hata, lütfen durumu sistem yöneticisine bildiriniz", ex);
            }

            PKCS11Exception pkcs11Exception = (PKCS11Exception) ex;

            // The CKR_ name is mapped to a specific code; anything unmapped becomes pkcs11-09.
            String message = aSelf.getErrorMessage(pkcs11Exception);
            if (message.equals("CKR_PIN_INCORRECT")) {
                throw new CardException("pkcs11-04", "Pin kodu hatalı", ex);
            } else if (message.equals("CKR_DEVICE_ERROR")) {
                throw new CardException("pkcs11-12", "Kart okuma hatası", ex);
            } else if (message.equals("CKR_TOKEN_NOT_RECOGNIZED")) {
                throw new CardException("pkcs11-05", "Kart tanınamadı", ex);
            } else if (message.equals("CKR_PIN_LOCKED")) {
                throw new CardException("pkcs11-06", "Pin bloke oldu", ex);
            } else if (message.equals("CKR_CANCEL")) {
                throw new CardException("pkcs11-07", "İşlem kullanıcı tarafından iptal edildi", ex);
            } else if (message.equals("CKR_FUNCTION_FAILED")) {
                throw new CardException("pkcs11-08", "İşlem başarısız: ", ex);
            } else if (message.equals("CKR_DEVICE_REMOVED")) {
                throw new CardException("pkcs11-21", "Kart çıkartılmış", ex);
            }
            else if (message.equals("CKR_SESSION_HANDLE_INVALID")) {
                throw new CardException("pkcs11-30", "Session kaybedildi", ex);
            }else {
                throw new CardException("pkcs11-09", "Bilinmeyen hata, lütfen durumu sistem yöneticisine bildiriniz", ex);
            }
        }
    }

    /**
     * Uses the session and key stored by login, exactly as sign does; without a prior login it
     * fails with pkcs11-00.
     */
    public final byte[] decrypt(Certificate aCertificate, byte[] aData) throws CardException {
        CardManager aSelf = this;
        // if we haven't opened a session yet, throw an exception
        TokenSession cps = (TokenSession) aSelf.sessions.get(aCertificate.getCertificate());
        if (cps == null) {
            throw new CardException("pkcs11-00", "Hatalı API kullanımı, öncelikle karta oturum açılmadır, lütfen sistem yöneticisine durumu bildiriniz", null);
        }

        // decrypt the data
        try {
            // RSA PKCS#1 v1.5 decryption with the card's private key; aData must be a ciphertext
            // made with the matching public key and of the key's modulus length.
            cps.session.decryptInit(iaik.pkcs.pkcs11.Mechanism.RSA_PKCS, cps.privateKey);
            byte[] result = cps.session.decrypt(aData);
            return result;
        } catch (TokenException ex) {
            if (!(ex instanceof PKCS11Exception)) {
                throw new CardException("pkcs11-09", "Bilinmeyen hata, lütfen durumu sistem yöneticisine bildiriniz", ex);
            }

            PKCS11Exception pkcs11Exception = (PKCS11Exception) ex;

            // Decryption adds mappings for bad ciphertext, wrong length and key usage or type
            // mismatches on top of the errors sign handles.
            String message = aSelf.getErrorMessage(pkcs11Exception);
            if (message.equals("CKR_PIN_INCORRECT")) {
                throw new CardException("pkcs11-04", "Pin kodu hatalı", ex);
            } else if (message.equals("CKR_DEVICE_ERROR")) {
                throw new CardException("pkcs11-12", "Cihaz hatası", ex);
            } else if (message.equals("CKR_TOKEN_NOT_RECOGNIZED")) {
                throw new CardException("pkcs11-05", "Kart tanınamadı", ex);
            } else if (message.equals("CKR_PIN_LOCKED")) {
                throw new CardException("pkcs11-06", "Pin bloke oldu", ex);
            } else if (message.equals("CKR_CANCEL")) {
                throw new CardException("pkcs11-07", "İşlem kullanıcı tarafından iptal edildi", ex);
            } else if (message.equals("CKR_FUNCTION_FAILED")) {
                throw new CardException("pkcs11-08", "İşlem başarısız: ", ex);
            } else if (message.equals("CKR_DEVICE_REMOVED")) {
                throw new CardException("pkcs11-21", "Kart çıkartılmış", ex);
            }
            else if (message.equals("CKR_ENCRYPTED_DATA_INVALID")) {
                throw new CardException("pkcs11-26", "Şifreli veri hatalı veya bu private key ile şifrelenmemiş", ex);
            }
            else if (message.equals("CKR_ENCRYPTED_DATA_LEN_RANGE")) {
                throw new CardException("pkcs11-27", "Şifreli veri boyutu hatalı", ex);
            }
            else if (message.equals("CKR_KEY_FUNCTION_NOT_PERMITTED")) {
                throw new CardException("pkcs11-28", "Private key fonksiyona izin vermiyor", ex);
            }
            else if (message.equals("CKR_KEY_TYPE_INCONSISTENT")) {
                throw new CardException("pkcs11-29", "Private key fonksiyona izin vermiyor", ex);
            }
            else {
                throw new CardException("pkcs11-09", "Bilinmeyen hata, lütfen durumu sistem yöneticisine bildiriniz", ex);
            }
        }
    }

    /**
     * Opens a temporary read-only session only to read the token info, then closes it in every
     * case. It uses the same module and slot lookup as login, so it also needs the module loaded
     * and the slot index still valid.
     */
    public final boolean hasProtectedAuthPath(Certificate aCertificate) throws CardException {
        Session session = null;

        try {
            // list available slots
            iaik.pkcs.pkcs11.Module module = (iaik.pkcs.pkcs11.Module) this.modules.get(aCertificate.getModule());
            // As in login, the slot is located by the index recorded at scan time.
            Slot[] slotList = module.getSlotList(false);
            // find the selected slot
            Slot slot = slotList[aCertificate.getSlotIndex()];

            if (slot == null)
                throw new CardException("pkcs11-02",
                        "Seçilen sertifika kart okuyucularda takılı kartlarda bulunamadı",
                        null);

            if (slot.getToken() == null)
                throw new CardException("pkcs11-02",
                        "Seçilen sertifika kart okuyucularda takılı kartlarda bulunamadı",
                        null);

            // open read only session
            session = slot.getToken().openSession(true, false, null, null);

        } catch (TokenException ex) {
            throw new CardException("pkcs11-03",
                    "Seçili sertifika sistemde takılı kartlarda bulundu ama oturum açılamadı", ex);
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw new CardException("pkcs11-20","Verilen slot index'i hatalı.",ex);
        }

        // Token info is read through the temporary session, which therefore must have opened
        // successfully above.
        try {
            TokenInfo tokenInfo;

            tokenInfo = session.getToken().getTokenInfo();

            if (tokenInfo != null && tokenInfo.isProtectedAuthenticationPath()) {
                return true;
            }
        } catch (TokenException ex) {
            throw new CardException("pkcs11-09", "An error occured while getting token info.", ex);
        } finally {
            // This runs on both the true and false paths. A failure to close throws pkcs11-09,
            // which replaces the pending return value or exception.
            try {
                session.closeSession();
            } catch (TokenException ex) {
                throw new CardException("pkcs11-09", "Unknown error while closing session.", ex);
            }
        }

        // Reached when the token info is null or reports no protected authentication path.
        return false;
    }

    /**
     * Scans the list of tokens and updates the list of certificates. Certificates are filtered
     * by the issuer filter; if the filter cannot be evaluated they are kept.
     */
    private void scanTokens() {
        // first clear the previously set certificate list
        this.certificates.clear();

        // Slot names already seen through gclib and akisp11 modules; matching slots are skipped
        List gclibNames = new LinkedList();
        List akispNames = new LinkedList();

        // Because the issuer filter is cleared and the same two exclusion rules are added again,
        // rules never pile up across repeated scans.
        this.issuerFilter.clear();
        this.issuerFilter.addRule("!prime", "iidp11", "*", false);
        this.issuerFilter.addRule("!siemens", "siecap11", "*", false);

        // iterate over all modules
        Iterator iter = this.modules.keySet().iterator();
        // Modules are visited in load order. Slot names are added to the two name lists only while
        // earlier modules are scanned, so which duplicate slot gets skipped depends on that order.
        while (iter.hasNext()) {
            String moduleName = (String) iter.next();
            iaik.pkcs.pkcs11.Module module = (iaik.pkcs.pkcs11.Module) this.modules.get(moduleName);
            try {
                // get the slot list
                Slot[] slotList = module.getSlotList(false);

                // A module with no slots is skipped without any further calls.
                if (slotList.length == 0)
                    continue;
                // iterate over all available slots
                for (int j = 0; j < slotList.length; j++) {
                    Slot slot = slotList[j];
                    SlotInfo slotInfo = slot.getSlotInfo();

                    // check only non-gclib slots
                    boolean skip = false;
                    // A slot is skipped when its description contains, ignoring case, a name
                    // already recorded; Pattern.quote keeps special characters in reader names
                    // from acting as regex syntax. For example, a recorded name "Reader A" matches
                    // the description "USB Reader A 00". Trailing NUL padding is removed from the
                    // recorded name, and in this loop from the description as well.
                    Iterator iter2 = gclibNames.iterator();
                    while (iter2.hasNext()) {
                        String gclibName = (String) iter2.next();
                        gclibName = gclibName.replaceAll("\0", "");
                        String slotName = slotInfo.getSlotDescription().replaceAll("\0", "");
                        if (slotName.matches("(?i).*" + Pattern.quote(gclibName.trim()) + ".*"))
                            skip = true;
                    }

                    // The second list is checked the same way, except that NUL characters are
                    // removed only from the recorded name.
                    iter2 = akispNames.iterator();
                    while (iter2.hasNext()) {
                        String akispName = (String) iter2.next();
                        akispName = akispName.replaceAll("\0", "");
                        String slotName = slotInfo.getSlotDescription();
                        if (slotName.matches("(?i).*" + Pattern.quote(akispName.trim()) + ".*"))
                            skip = true;
                    }

                    // Any exception while checking token presence also skips the slot rather than
                    // ending the scan.
                    try {
                        // skip uninitalized tokens
                        if (skip || !slotInfo.isTokenPresent())
                            continue;
                    } catch (Exception ex) {
                        continue;
                    }

                    // open a session in another thread
                    final Token token = slot.getToken();

                    // create the session opener thread
                    final SessionOpener opener = new SessionOpener();
                    // Opening the session runs on a separate thread so a slow or hung token cannot
                    // block the scan indefinitely.
                    opener.setToken(token);
                    opener.start();

                    // try to open a session
                    Session session = null;
                    try {
                        // After at most five seconds, getSession is read whether or not the thread
                        // has finished. A null result simply skips this slot.
                        opener.join(5 * 1000); // wait 5 seconds for
                        // session open to return
                        session = opener.getSession();
                    } catch (InterruptedException ex) {
                        ex.printStackTrace(this.logStream);
                        continue;
                    }

                    // if successful, get certificates listed
                    if (session != null) {
                        // The slot description is recorded only once a session has opened, so only
                        // slots that were actually read can cause later matching slots to be
                        // skipped.
                        try {
                            // add gclib token names
                            if (moduleName.matches("(?i).*gclib.*"))
                                gclibNames.add(slotInfo.getSlotDescription());
                            else if (moduleName.matches("(?i).*akisp11.*"))
                                akispNames.add(slotInfo.getSlotDescription());

                            // find certificate objects
                            iaik.pkcs.pkcs11.objects.Certificate template = new iaik.pkcs.pkcs11.objects.Certificate();
                            // A certificate template with no attributes set matches every
                            // certificate object. The search returns at most 1000 objects per
                            // token.
                            session.findObjectsInit(template);
                            PKCS11Object[] objects = session.findObjects(1000);
                            session.findObjectsFinal();

                            // parse the returned certificates and add them
                            // to the list
                            for (int i = 0; i < objects.length; i++) {
                                // Objects not already typed as X.509 certificates are re-read by
                                // handle; any that fail to read or are of another certificate type
                                // are logged and skipped.
                                X509PublicKeyCertificate dco = null;
                                // if it is already a certificate object, use it
                                if (objects[i] instanceof X509PublicKeyCertificate) {
                                    dco = (X509PublicKeyCertificate) objects[i];
                                } else {
                                    // otherwise get the certificate object
                                    // using the handle
                                    long handle = objects[i]
                                            .getObjectHandle();
                                    try {
                                        dco = (X509PublicKeyCertificate) X509PublicKeyCertificate
                                                .getInstance(session, handle);
                                    } catch (TokenException ex) {
                                        ex.printStackTrace();
                                        continue;
                                    } catch (ClassCastException ex) {
                                        ex.printStackTrace();
                                        continue;
                                    }
                                }
                                // parse the certificate
                                X509Certificate cert = parseCertificate(dco);
                                // Bytes that do not parse as X.509 yield null and are skipped
                                // without any message.
                                if (cert != null) {
                                    // check whether it should be filtered out
                                    Certificate incert = new Certificate(cert, Certificate.CERT_TYPE_PKCS11);
                                    // Module path, slot index j and CKA_ID are exactly what login
                                    // later uses to reopen the slot and match the private key.
                                    incert.setModule(moduleName);
                                    incert.setSlotIndex(j);
                                    incert.setId(dco.getId().getByteArrayValue());
                                    try {
                                        // The filter receives the token label, the module's string
                                        // form and the issuer CN; only a true result keeps the
                                        // certificate.
                                        boolean addToList = this.issuerFilter.evaluate(token.getTokenInfo().getLabel(),
                                                token.getSlot().getModule().toString(), incert.getIssuerCN());
                                        if (addToList) {
                                            this.certificates.add(incert);
                                        }
                                    } catch (Exception ex) {
                                        // add anyway here
                                        this.certificates.add(incert);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any other failure while reading this token is logged and ends work
                            // on this slot, leaving certificates already added in place.
                            e.printStackTrace(this.logStream);
                        } finally {
                            // The scan session is always closed here, so getCertificates leaves no
                            // sessions open; login opens its own.
                            session.closeSession();
                        }
                    }
                }
            } catch (TokenException ex) {
                // A slot-list or slot-info failure abandons the rest of this module's slots, and
                // the scan moves on to the next module.
                ex.printStackTrace(this.logStream);
            }
        }
    }

    /**
     * Finds the private key corresponding to the given public key identifier.
     *
     * @param session
     *                The open session of the token.
     * @param id
     *                A byte array containing the value of the CKA_ID attribute
     *                of the public key.
     * @return The private key.
     */
    private PrivateKey findPrivateKey(Session session, byte[] id)
            throws CardException {
        // get the private key for the session/card
        PKCS11Object[] objects = null;
        // A private-key template with no attributes set matches every private key the logged-in
        // session can see, up to 1000 objects.
        try {
            // create the search template
            PrivateKey template = new PrivateKey();
            session.findObjectsInit(template);
            objects = session.findObjects(1000);
            session.findObjectsFinal();
        } catch (TokenException ex) {
            // A removed card gets its own code; every other search failure, PKCS#11 or not,
            // becomes pkcs11-10.
            if (ex instanceof PKCS11Exception) {
                PKCS11Exception pkcs11Exception = (PKCS11Exception) ex;

                String message = getErrorMessage(pkcs11Exception);
                if (message.equals("CKR_DEVICE_REMOVED")) {
                    throw new CardException("pkcs11-21", "Smart Card is removed", ex);
                } else {
                    throw new CardException("pkcs11-10", "Kartta gizli anahtar aranırken hata oluştu, işleme devam edilemiyor", ex);
                }
            }

            throw new CardException("pkcs11-10", "Kartta gizli anahtar aranırken hata oluştu, işleme devam edilemiyor", ex);
        }

        // return the private key whose ID matches
        for (int i = 0; i < objects.length; i++) {
            // The CKA_ID taken from the certificate is compared byte by byte with each key's ID,
            // and the first match is returned.
            if (objects[i] instanceof PrivateKey) {
                PrivateKey key = (PrivateKey) objects[i];
                if (Arrays.equals(key.getId().getByteArrayValue(), id)) {
                    return key;
                }
            }
        }
        // Thrown after a successful login; login then closes the card session it opened.
        throw new CardException("pkcs11-11", "Bu sertifikaya karşılık gelen gizli anahtar bulunamadı", null);
    }

    /**
     * Parses a certificate object that was read from a card and
     * returns an X509 certificate.
     *
     * @param dco
     *                The certificate object.
     * @return The X509 certificate or null if the certificate cannot be parsed.
     */
    private static X509Certificate parseCertificate(X509PublicKeyCertificate dco) {
        // parse the certificate
        try {
            // The certificate's CKA_VALUE bytes are parsed by the shared X.509 factory.
            ByteArrayInputStream stream = new ByteArrayInputStream(dco
                    .getValue().getByteArrayValue());
            X509Certificate certificate = (X509Certificate) certificateFactory
                    .generateCertificate(stream);

            return certificate;
        } catch (CertificateException ex) {
            // Returning null lets scanTokens skip a certificate that cannot be parsed instead of
            // ending the whole scan.
            return null;
        }
    }

    private String getErrorMessage(PKCS11Exception ex) {
        // The key is 0x followed by the full-width hex form of the error code. For example, code
        // 0xA0 gives the zero-padded hex of 160, which callers expect the bundle to map to
        // CKR_PIN_INCORRECT.
        String message = "0x" + Functions.toFullHexString((int) ex.getErrorCode());
        try {
            // If the key is missing, the hex string itself is returned, which matches none of the
            // CKR_ comparisons, so callers fall through to their generic branch.
            message = this.messages.getString(message);
        } catch (MissingResourceException e) {
            // ignore
        }
        // Surrounding whitespace is trimmed so exact equals comparisons against CKR_ names still
        // match.
        return message.trim();
    }
}
