/*
 * A checked exception that carries an IabResult built from its own code and message.
 */
package fr.mivodor.donate.util;

public class IabException extends Exception {

	IabResult _result;

	public IabException(int response, String message) {
		super(message);
		_result = new IabResult(response, message);
	}

	public IabResult getResult() {
		return _result;
	}
}
