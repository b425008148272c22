// Stand-in for the XMPP server's API.
package telnolor.db;

import telnolor.component.exceptions.RepositoryException;

public class TelnolorDBException extends RepositoryException {

	public TelnolorDBException(String message) {
		super(message);
	}
}
