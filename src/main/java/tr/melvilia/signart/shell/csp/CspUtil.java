/*
 * Converts between bytes and Base64 text with java.util.Base64: encoding uses the MIME encoder,
 * which breaks lines every 76 characters with CRLF, unless the DONT_BREAK_LINES bit is set; other
 * option bits are ignored, and decoding accepts either form.
 */
package tr.melvilia.signart.shell.csp;

import java.util.Base64;

/**
 * Base64 for certificates and data passed to and from the CSP back end and the browser.
 */
public final class CspUtil
{
    /** Option: one line without breaks. */
    public static final int DONT_BREAK_LINES = 8;

    public static String encodeBase64(byte[] data, int options)
    {
        if ((options & DONT_BREAK_LINES) != 0)
        {
            return Base64.getEncoder().encodeToString(data);
        }
        return Base64.getMimeEncoder().encodeToString(data);
    }

    /** Line breaks in the text are skipped. */
    public static byte[] decodeBase64(String data)
    {
        return Base64.getMimeDecoder().decode(data);
    }
}
