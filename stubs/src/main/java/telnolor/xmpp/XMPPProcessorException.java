// Stand-in for the XMPP server's API.
package telnolor.xmpp;

public class XMPPProcessorException extends Exception {

	public XMPPProcessorException(String message) {
		super(message);
	}
}
