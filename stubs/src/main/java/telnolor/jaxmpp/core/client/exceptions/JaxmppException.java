// Stand-in for the XMPP server maker's client library: its exception type.
package telnolor.jaxmpp.core.client.exceptions;

public class JaxmppException extends Exception {

	public JaxmppException(String message) {
		super(message);
	}

	public JaxmppException(String message, Throwable cause) {
		super(message, cause);
	}
}
