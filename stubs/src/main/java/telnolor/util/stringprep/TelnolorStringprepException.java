// Stand-in for the XMPP server's API.
package telnolor.util.stringprep;

public class TelnolorStringprepException extends Exception {

	public TelnolorStringprepException(String message) {
		super(message);
	}
}
