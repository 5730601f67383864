package fr.mivodor.donate.util;

// Result of an in-app billing operation: Play's response code, or one of
// IabHelper's own (negative), and a message
public class IabResult {

	int _response;
	String _message;

	public IabResult(int response, String message) {
		_response = response;
		// For example, (7, "Unable to buy item") gives "Unable to buy item (response: 7:Item
		// Already Owned)".
		_message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
	}

	public int getResponse() {
		return _response;
	}

	public boolean isSuccess() {
		// Only 0 succeeds; the helper's negative codes are all failures.
		return _response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String toString() {
		return "IabResult: " + _message;
	}
}
