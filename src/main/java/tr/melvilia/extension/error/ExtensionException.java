/*
 * Carries one request error whose message is built once, in the constructor, from its ErrorCode
 * and names; getErrorMessage returns that text unchanged.
 */
package tr.melvilia.extension.error;

/**
 * An error of a request from the Chrome extension, with its code and the names it concerns.
 */
public class ExtensionException extends Exception {

	public ExtensionException(ErrorCode errorCode, Throwable cause, String... args) {
		// CHR9 with sign and dataToSigns gives "CHR9: Function sign is missing the parameter
		// dataToSigns."; fewer names than %s places make String.format throw here instead.
		super(errorCode.name() + ": " + String.format(errorCode.message, (Object[]) args), cause);
	}

	/** The code and its message with the arguments filled in. */
	public String getErrorMessage() {
		return getMessage();
	}
}
