package tr.melvilia.signart.shell.smartcard;

/**
 * Represents errors that can occur during a card operation
 */
public final class CardException extends Exception {
    /**
     * Stays null when the no-argument constructor is used; login can also set it empty.
     */
    private String code;

    public CardException() {
        super();
    }

    public CardException(String aCode, String aMessage, Throwable aEx) {
        super(aMessage, aEx);
        this.code = aCode;
    }

    public final String getCode() {
        return this.code;
    }
}
