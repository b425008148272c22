// Stand-in for the XMPP server's API.
package telnolor.component.exceptions;

public class RepositoryException extends Exception {

	public RepositoryException(String message) {
		super(message);
	}

	public RepositoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
