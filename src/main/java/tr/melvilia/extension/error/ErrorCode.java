/*
 * Lists the request errors that ExtensionException turns into text: the constant's name becomes
 * the message prefix and its format string takes the exception's arguments, as in "CHR5: Unknown
 * function: sing.".
 */
package tr.melvilia.extension.error;

/**
 * Errors of a request from the Chrome extension. %s stand for the function and parameter names.
 */
public enum ErrorCode {
	CHR1("Request file not found."),
	CHR2("Request file cannot be read."),
	CHR3("Request is not valid JSON."),
	CHR4("functionName is missing in the request."),
	CHR5("Unknown function: %s."),
	CHR6("Standard input cannot be read."),
	CHR7("Response cannot be written."),
	CHR8("functionParams is missing for function %s."),
	CHR9("Function %s is missing the parameter %s.");

	final String message;

	ErrorCode(String message) {
		this.message = message;
	}
}
